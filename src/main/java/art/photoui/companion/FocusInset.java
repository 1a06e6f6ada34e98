/*
 * Computes the screen rectangle for a square inset and a normalized crop window around a point
 * that is clamped to keep the window inside the frame.
 */
package art.photoui.companion;

/** Geometry helpers for the focus-assist inset. */
public final class FocusInset {
    /** Largest square up to {@code maxSize} that fits either layout, anchored bottom-left inside the margin; null below {@code minSize}. */
    public static int[] bounds(int w, int h, int freeWidth, int reservedHeight, int maxSize, int minSize, int margin) {
        int inset = 2 * margin;
        // The square is tried against the width beside the frame and against the height above the
        // reserved band, and the larger result is kept. With h 600, margin 10, freeWidth 300, w
        // 1000, reservedHeight 200 and maxSize 400, the options are min(280, 580) = 280 and
        // min(380, 980) = 380, so size is 380.
        int size = Math.max(Math.min(maxSize, Math.min(freeWidth - inset, h - inset)), Math.min(maxSize, Math.min(h - reservedHeight - inset, w - inset)));
        if (size < minSize) return null;
        int bottom = h - margin;
        return new int[]{margin, bottom - size, size + margin, bottom};
    }
    /** Crop coordinates are normalized: left, top, right, bottom. */
    public static float[] crop(float x, float y, float size, float frameWidth, float frameHeight, int zoom) {
        float cropWidth = Math.min(1, size / Math.max(1, frameWidth) / zoom);
        float cropHeight = Math.min(1, size / Math.max(1, frameHeight) / zoom);
        // Clamping the centre by half the crop size keeps all four edges within 0..1; a full-size
        // crop pins the centre at 0.5.
        x = Math.max(cropWidth / 2, Math.min(1 - cropWidth / 2, x));
        y = Math.max(cropHeight / 2, Math.min(1 - cropHeight / 2, y));
        return new float[]{x - cropWidth / 2, y - cropHeight / 2, x + cropWidth / 2, y + cropHeight / 2};
    }
}
