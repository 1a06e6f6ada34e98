/*
 * Builds two 64-value row templates by averaging twelve frame signatures, then steers incoming
 * signatures toward one of them. signature reduces a 64x64 ARGB image to the per-mille share of
 * dark pixels in each row. accept is the per-frame entry point: while learn has armed a profile it
 * adds samples to a template, and otherwise it runs classify and waits for repeated agreeing
 * results before reporting a switch. classify scores only rows in the top and bottom sixteen where
 * the templates differ strongly, and ready needs at least four such rows and equal template sizes.
 * All state is guarded by the object's monitor.
 */
package art.photoui.companion;

import java.util.Arrays;

/** Learns two reference row silhouettes and classifies incoming frames against them.
 * Classification stays off until the two templates differ clearly near the top and bottom edges. */
public final class AutoAspect {
    public static final int ROWS = 64, SAMPLES = 12;
    private final int[][] templates = new int[2][];
    private final int[] widths = new int[2], heights = new int[2], sum = new int[ROWS];
    /**
     * learning holds the profile being learned, or -1 when none is. candidate and streak track
     * repeated classify results. count, learnW and learnH belong to the current learning run.
     */
    private int learning = -1, candidate = -1, streak, count, learnW, learnH;
    /**
     * last is the time of the last sample accepted and lastSwitch the time of the last reported
     * switch; both are -1 when unset.
     */
    private long last = -1, lastSwitch = -1;

    public synchronized void restore(int profile, int[] row, int width, int height) {
        if (profile < 0 || profile > 1) return;
        // A row that fails valid, or a non-positive size, is stored as null, which keeps ready
        // false until both profiles hold data again.
        templates[profile] = valid(row) && width > 0 && height > 0 ? row.clone() : null;
        widths[profile] = width; heights[profile] = height; resetFlow();
    }
    public synchronized void clear() { templates[0] = templates[1] = null; learning = -1; resetFlow(); }
    public synchronized void resetFlow() { candidate = -1; streak = 0; last = -1; lastSwitch = -1; count = 0; learning = -1; }
    public synchronized void learn(int profile) {
        if (profile < 0 || profile > 1) throw new IllegalArgumentException("profile");
        learning = profile; count = 0; last = -1; Arrays.fill(sum, 0);
    }
    public boolean learning() { synchronized (this) { return learning >= 0; } }
    public synchronized int[] template(int profile) { return templates[profile] == null ? null : templates[profile].clone(); }
    public synchronized int height(int profile) { return heights[profile]; }
    public synchronized int width(int profile) { return widths[profile]; }
    private static boolean valid(int[] r) { if (r == null || r.length != ROWS) return false; for (int v : r) if (v < 0 || v > 1000) return false; return true; }
    private int features() {
        if (templates[0] == null || templates[1] == null || widths[0] != widths[1] || heights[0] != heights[1]) return 0;
        int n = 0; for (int i = 0; i < ROWS; i++) if (edge(i) && different(i)) n++; return n;
    }
    private static boolean edge(int i) { return i < 16 || i >= 48; }
    /**
     * A row counts only when one template is at least 850 and the other at most 350 per mille
     * dark, for example 900 against 200.
     */
    private boolean different(int i) { int a = templates[0][i], b = templates[1][i]; return Math.max(a, b) >= 850 && Math.min(a, b) <= 350; }
    public boolean ready() { synchronized (this) { return features() >= 4; } }
    public synchronized int classify(int[] row, int width, int height) {
        if (!valid(row) || !ready() || width != widths[0] || height != heights[0]) return -1;
        // Rows at 850 or more count as bright, so a frame with more than 52 of its 64 rows at that
        // level is never classified.
        int bright = 0; for (int v : row) if (v >= 850) bright++; if (bright > 52) return -1;
        int[] score = new int[2]; int features = 0;
        for (int i = 0; i < ROWS; i++) if (edge(i) && different(i)) { features++; score[0] += Math.abs(row[i] - templates[0][i]); score[1] += Math.abs(row[i] - templates[1][i]); }
        int best = score[1] < score[0] ? 1 : 0; int delta = score[1 - best] - score[best];
        // Both tests use integer means per feature row. The best mean error must be at most 100
        // and the mean gap to the other template at least 300. For example, scores of 400 and 2000
        // over four rows give 100 and 400, so the lower-scoring profile is returned.
        return score[best] / features > 100 || delta / features < 300 ? -1 : best;
    }
    public synchronized int accept(int[] row, int width, int height, long now, int current, boolean stable) {
        // A sample closer than 200 to the previous one is dropped without moving last, so the
        // spacing is measured from the last accepted sample.
        if (!valid(row) || last >= 0 && now - last < 200) return -1;
        // A gap over 600 breaks continuity: the pending candidate is dropped and a learning run
        // restarts its sum from zero.
        if (last >= 0 && now - last > 600) { candidate = -1; streak = 0; if (learning >= 0) { count = 0; Arrays.fill(sum, 0); } }
        last = now;
        if (learning >= 0) {
            if (count == 0) { learnW = width; learnH = height; }
            // A size change during learning cancels it and returns 12. A finished run returns 10
            // or 11 for the learned profile, which callers must tell apart from profile numbers.
            if (width != learnW || height != learnH) { learning = -1; return 12; }
            for (int i = 0; i < ROWS; i++) sum[i] += row[i];
            if (++count < SAMPLES) return -1;
            int profile = learning, avg[] = new int[ROWS];
            // The integer mean covers exactly SAMPLES rows. Each sum is at most 12000, so it
            // cannot overflow.
            for (int i = 0; i < ROWS; i++) avg[i] = sum[i] / SAMPLES;
            templates[profile] = avg; widths[profile] = width; heights[profile] = height;
            learning = -1; candidate = -1; streak = 0; return 10 + profile;
        }
        if (!stable) { candidate = -1; streak = 0; return -1; }
        int found = classify(row, width, height);
        if (found < 0 || found == current) { candidate = -1; streak = 0; return -1; }
        if (candidate != found) { candidate = found; streak = 1; } else streak++;
        // A switch needs six consecutive agreeing samples and, after an earlier switch, at least
        // 2000 since that switch. Until then the streak is kept.
        if (streak < 6 || lastSwitch >= 0 && now - lastSwitch < 2000) return -1;
        candidate = -1; streak = 0; lastSwitch = now; return found;
    }
    public static int[] signature(int[] argb) {
        if (argb.length != 64 * 64) throw new IllegalArgumentException("64x64 signature");
        int[] row = new int[ROWS];
        for (int y = 0; y < ROWS; y++) { int dark = 0;
            // Luma uses weights that sum to 256, with rounding. Only columns 4 to 59 are read,
            // giving 56 samples per row, and a pixel counts as dark below 24.
            for (int x = 4; x < 60; x++) { int c = argb[y * 64 + x], l = ((c >> 16 & 255) * 77 + (c >> 8 & 255) * 150 + (c & 255) * 29 + 128) >> 8; if (l < 24) dark++; }
            // For example, 28 dark pixels out of 56 give 500.
            row[y] = dark * 1000 / 56;
        }
        return row;
    }
}
