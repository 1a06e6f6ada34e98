/*
 * Marks focus-peaking pixels in a luma plane. A first pass scores each pixel from its
 * four-neighbour contrast and Laplacian and builds a histogram of strong scores. From that
 * histogram it picks a cut level that keeps roughly densityPerMille of the scanned pixels. The
 * stored threshold follows that level by at most 8 per call and resets when the frame size
 * changes. A second pass rewrites strengths to either 0 or one fixed marker value. An instance
 * carries state between frames and is not synchronized.
 */
package art.photoui.companion;

import java.util.Arrays;

/** Scene-adaptive peaking with deterministic dense-detail quota and hysteresis. */
public final class FocusPeaking {
    /** Strong-edge magnitude cutoff. */
    private static final int MIN_EDGE = 24;
    /**
     * Histogram of signals at or above MIN_EDGE, indexed by signal value, rebuilt on every call.
     */
    private final int[] scores = new int[256];
    private int threshold = 64, width, height;

    public void reset() { threshold = 64; width = height = 0; }
    public int threshold() { return threshold; }

    public void apply(int[] y, int width, int height, int[] strengths, int densityPerMille,
                      boolean strict) { apply(y, width, height, strengths, densityPerMille, strict, null); }

    /** {@code roi} is left, top, right, bottom in full-frame coordinates. */
    public void apply(int[] y, int width, int height, int[] strengths, int densityPerMille,
                      boolean strict, int[] roi) {
        if (width < 1 || height < 1 || width > 720 || height > 480 || y.length < width * height
                || strengths.length < width * height) throw new IllegalArgumentException("Peaking bounds");
        if (this.width != width || this.height != height) { reset(); this.width = width; this.height = height; }
        Arrays.fill(strengths, 0, width * height, 0); Arrays.fill(scores, 0);
        // The scanned region stays one pixel inside the roi and at least two from the frame edges,
        // so the reads at i±1 and i±width stay in bounds.
        int left = roi == null ? 2 : Math.max(2, roi[0] + 1), top = roi == null ? 2 : Math.max(2, roi[1] + 1);
        int right = roi == null ? width - 2 : Math.min(width - 2, roi[2] - 1);
        int bottom = roi == null ? height - 2 : Math.min(height - 2, roi[3] - 1);
        int qualified = 0, strongSeen = 0;
        for (int py = top; py < bottom; py++) for (int px = left; px < right; px++) {
            int i = py * width + px, c = y[i], l = y[i - 1], r = y[i + 1], a = y[i - width], b = y[i + width];
            int contrast = Math.max(c, Math.max(Math.max(l, r), Math.max(a, b))) -
                    Math.min(c, Math.min(Math.min(l, r), Math.min(a, b)));
            int laplace = Math.abs(4 * c - l - r - a - b), ax = Math.abs(l - r), ay = Math.max(ax, Math.abs(a - b));
            // Contrast below 20 scores zero. Strict mode subtracts half the larger directional
            // gradient, which damps plain straight edges. The result is doubled and capped at 255.
            int signal = contrast < 20 ? 0 : Math.min(255, Math.max(0, laplace - (strict ? ay / 2 : 0)) * 2);
            strengths[i] = signal; qualified++;
            if (signal >= MIN_EDGE) { scores[signal]++; strongSeen++; }
        }
        // Density is clamped to 5..30 per mille. For example, 100000 scanned pixels at 12 give a
        // desired count of 1200, and the count is never below 1.
        int desired = Math.max(1, qualified * Math.max(5, Math.min(30, densityPerMille)) / 1000);
        int kept = 0, shown = 255;
        while (shown > MIN_EDGE && kept + scores[shown] < desired) kept += scores[shown--];
        // The threshold moves a third of the way toward shown, at least one and at most 8 per
        // call. For example, 64 heading toward 40 steps to 56.
        int delta = shown - threshold; int step = delta / 3; if (step == 0 && delta != 0) step = delta > 0 ? 1 : -1;
        threshold = Math.max(MIN_EDGE, Math.min(255, threshold + Math.max(-8, Math.min(8, step))));
        // ties is how many pixels at the shown level are still needed to reach desired.
        int cut = Math.max(shown, threshold), ties = Math.max(0, desired - kept), tieCount = scores[shown];
        int tiesSeen = 0, firstStrong = -1;
        for (int py = top; py < bottom; py++) for (int px = left; px < right; px++) {
            int i = py * width + px; int signal = strengths[i]; strengths[i] = 0;
            if (signal < cut) continue;
            if (firstStrong < 0) firstStrong = i;
            // Ties at the cut are thinned by a fixed position hash so the same pixels stay marked across frames.
            if (signal != shown || tieCount <= ties || ((px * 73856093L ^ py * 19349663L) & 0x7fffffffL) % Math.max(1, tieCount) < ties) {
                strengths[i] = 0xe6ff5030; tiesSeen++;
            }
        }
        // When strong pixels passed the cut but none was marked, the first one is marked so the
        // overlay is not left empty.
        if (tiesSeen == 0 && strongSeen > 0 && firstStrong >= 0) strengths[firstStrong] = 0xe6ff5030;
    }
}
