/*
 * Stateless helpers for the preview overlays: a zebra test against a threshold set by a
 * percentage, a luma waveform histogram, and the normalised crop rectangle for a zoom centred on a
 * point.
 */
package art.photoui.companion;

import java.util.Arrays;

/** Deterministic preview diagnostics and camera-area maths, testable without Android UI. */
public final class PreviewTools {
    public static final int WAVE_W = 128;
    public static final int WAVE_H = 64;

    public static int threshold(int percentSetting) {
        int percent = Math.max(50, Math.min(100, percentSetting));
        // Rounds up: 95% gives (24225 + 99) / 100 = 243, and the setting is held to 50–100%.
        return (percent * 255 + 99) / 100;
    }

    /** Counts luma values into a WAVE_W by WAVE_H waveform; {@code out} must have WAVE_W*WAVE_H entries. */
    public static void waveform(int[] luma, int width, int height, int[] out) {
        if (width < 1 || height < 1 || luma.length < width * height || out.length != WAVE_W * WAVE_H) {
            throw new IllegalArgumentException("waveform size");
        }
        Arrays.fill(out, 0);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int value = Math.max(0, Math.min(255, luma[y * width + x]));
                int column = x * WAVE_W / width;
                // Rows are inverted so bright values land at the top: luma 255 maps to row 0 and 0
                // to row 63, while 128 gives 63 − 8064 / 255 = 63 − 31 = 32.
                int row = WAVE_H - 1 - (value * (WAVE_H - 1) / 255);
                ++out[row * WAVE_W + column];
            }
        }
    }

    public static boolean zebra(int luma, int thresholdValue, int x, int y) {
        // Marks 3 of every 10 diagonals of constant x + y, giving slanted stripes.
        return luma >= thresholdValue && ((x + y) % 10) < 3;
    }

    /** Returns {left,top,right,bottom} in normalised frame coordinates. */
    public static float[] region(int scale, float centreX, float centreY) {
        // Only 2 and 4 pass through; any other integer scale means no zoom.
        return region((float) (scale == 2 || scale == 4 ? scale : 1), centreX, centreY);
    }

    /**
     * Returns the same four coordinates for fractional scales; the centre is clamped so the
     * region stays inside the frame.
     */
    public static float[] region(float scale, float centreX, float centreY) {
        // NaN or infinite scales become 1, and the rest clamp to 1–4. At scale 2, half is 0.25, so
        // a centre of 0.9 is pulled back to 0.75, giving 0.5 to 1.0.
        float finiteScale = Float.isNaN(scale) || Float.isInfinite(scale) ? 1f : scale;
        float clampedScale = Math.max(1f, Math.min(4f, finiteScale));
        float half = (1f / clampedScale) / 2f;
        float x = Float.isNaN(centreX) ? .5f : Math.max(half, Math.min(1f - half, centreX));
        float y = Float.isNaN(centreY) ? .5f : Math.max(half, Math.min(1f - half, centreY));
        return new float[] {x - half, y - half, x + half, y + half};
    }
}
