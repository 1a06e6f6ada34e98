/*
 * Converts an ARGB frame to 8-bit luma and counts it into a 128-bin histogram. It then either
 * hands the luma to FocusPeaking or zeroes the peaking buffer. The shorter overloads supply a
 * density of 10 per mille, a new FocusPeaking on every call with strict true, and a null roi, and
 * all of them end in the last overload.
 */
package art.photoui.companion;

import java.util.Arrays;

/** Single-pass luminance histogram and optional focus peaking. */
public final class MonitorAnalysis {
    public static void compute(int[] pixels, int w, int h, boolean computePeaking,
                               int[] luma, int[] histogram, int[] peaking) {
        compute(pixels, w, h, computePeaking, luma, histogram, peaking, 10);
    }

    public static void compute(int[] pixels, int w, int h, boolean computePeaking,
                               int[] luma, int[] histogram, int[] peaking, int densityPerMille) {
        compute(pixels, w, h, computePeaking, luma, histogram, peaking,
                densityPerMille, new FocusPeaking(), true);
    }

    /** Reuses the caller's FocusPeaking instance; strict is passed through to it. */
    public static void compute(int[] pixels, int w, int h, boolean computePeaking,
                               int[] luma, int[] histogram, int[] peaking,
                               int densityPerMille, FocusPeaking focusPeaking,
                               boolean strict) {
        compute(pixels, w, h, computePeaking, luma, histogram, peaking,
                densityPerMille, focusPeaking, strict, null);
    }

    public static void compute(int[] pixels, int w, int h, boolean computePeaking,
                               int[] luma, int[] histogram, int[] peaking,
                               int densityPerMille, FocusPeaking focusPeaking,
                               boolean strict, int[] roi) {
        // The frame is capped at 720 by 480, every buffer must hold at least w * h entries, and
        // the histogram must be exactly 128 long.
        if (w < 1 || h < 1 || w > 720 || h > 480 || pixels.length < w * h
                || luma.length < w * h || histogram.length != 128 || peaking.length < w * h) {
            throw new IllegalArgumentException("ขนาดภาพวิเคราะห์ไม่ถูกต้อง");
        }
        int n = w * h;
        Arrays.fill(histogram, 0);
        for (int i = 0; i < n; i++) {
            int p = pixels[i];
            // The weights 77 + 150 + 29 sum to 256 and the + 128 rounds, so y stays in 0..255 and
            // alpha is ignored. Pure red gives (255 * 77 + 128) >> 8 = 77.
            int y = ((((p >> 16) & 255) * 77) + (((p >> 8) & 255) * 150)
                    + ((p & 255) * 29) + 128) >> 8;
            luma[i] = y;
            // Each bin covers two luma levels, so 255 lands in bin 127.
            histogram[y >> 1]++;
        }
        if (computePeaking) {
            focusPeaking.apply(luma, w, h, peaking, densityPerMille, strict, roi);
        } else {
            // Only the first n entries are zeroed, and any longer tail is left as it is.
            Arrays.fill(peaking, 0, n, 0);
        }
    }
}
