/*
 * Computes a pixel rectangle inset from the frame edges by percentages. dilate then clears the
 * overlay and stamps small coloured squares from each marked pixel of a focus-peaking mask inside
 * that rectangle. bounds produces the area argument of dilate, and a null area means the whole
 * frame.
 */
package art.photoui.companion;

import java.util.Arrays;

/** Peaking region of interest and mask dilation. */
public final class PeakingArea {
    /** Pixel rectangle {left, top, right, bottom} inset by the clamped edge percentages. */
    public static int[] bounds(int width, int height, int leftPercent, int topPercent,
                               int rightPercent, int bottomPercent) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("area dimensions");
        }
        // Each edge inset is capped at 40%, so the area keeps at least 20% of each side; a
        // 1920-wide frame with left and right at 10 spans 192 to 1728.
        return new int[] {
                width * clamp(leftPercent) / 100,
                height * clamp(topPercent) / 100,
                width - width * clamp(rightPercent) / 100,
                height - height * clamp(bottomPercent) / 100
        };
    }

    public static int clamp(int percent) {
        return Math.max(0, Math.min(40, percent));
    }

    /** Clears {@code out} and stamps a peaking-coloured square for every marked pixel inside the area. */
    public static void dilate(int[] mask, int[] out, int width, int height, int stampSize,
                              int[] area) {
        if (width < 1 || height < 1 || mask.length < width * height || out.length < width * height) {
            throw new IllegalArgumentException("area mask");
        }
        Arrays.fill(out, 0, width * height, 0);
        int left = area == null ? 0 : Math.max(0, area[0]);
        int top = area == null ? 0 : Math.max(0, area[1]);
        int right = area == null ? width : Math.min(width, area[2]);
        int bottom = area == null ? height : Math.min(height, area[3]);
        // Stamps are 1 to 3 pixels square and grow right and down from the marked pixel. They are
        // clipped to the area, so nothing outside it is written.
        int radius = Math.max(1, Math.min(3, stampSize));
        for (int y = top; y < bottom; ++y) {
            for (int x = left; x < right; ++x) {
                if (mask[y * width + x] != 0) {
                    for (int stampY = 0; stampY < radius && y + stampY < bottom; ++stampY) {
                        for (int stampX = 0; stampX < radius && x + stampX < right; ++stampX) {
                            out[(y + stampY) * width + x + stampX] = 0xE6FF5030;
                        }
                    }
                }
            }
        }
    }
}
