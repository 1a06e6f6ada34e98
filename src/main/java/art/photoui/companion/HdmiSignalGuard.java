/*
 * Holds two independent checks. present debounces a missing-signal flag: after any loss, only the
 * third consecutive good report returns true. bars samples fixed points in the first three rows
 * against an eight-bar colour sequence. The debounce fields are not synchronized.
 */
package art.photoui.companion;

/** Debounces HDMI signal loss and recognizes a colour-bars test pattern. */
public final class HdmiSignalGuard {
    private boolean waiting; private int good;
    public void reset() { waiting = false; good = 0; }
    public boolean present(boolean missing) {
        if (missing) { waiting = true; good = 0; return false; }
        if (waiting && ++good < 3) return false;
        waiting = false; good = 0; return true;
    }

    /** Checks the first three rows for eight bars: white, yellow, cyan, green, magenta, red, blue, black. */
    public static boolean bars(int[] argb, int width) {
        if (width < 32 || width > 1920 || argb == null || argb.length < width * 3) return false;
        final int[] expected = {1, 2, 3, 4, 5, 6, 7, 9};
        for (int row = 0; row < 3; row++) for (int bar = 0; bar < expected.length; bar++)
            for (int sample = -1; sample <= 1; sample++) {
                // Bar centres sit at odd sixteenths of the width. For example, width 640 puts bar
                // 0 at 40 and, with an offset of max(1, 640/64) = 10, samples 30, 40 and 50.
                int x = width * (1 + 2 * bar) / 16 + Math.max(1, width / 64) * sample;
                int pixel = argb[row * width + x], r = pixel >> 16 & 255,
                    g = pixel >> 8 & 255, b = pixel & 255, id;
                // Each sample is classed by loose per-channel limits, with mid-range values
                // falling to 0. Any sample that lands in the wrong class fails the whole test.
                id = r >= 170 && g >= 170 && b >= 170 ? 1 : r >= 150 && g >= 150 && b <= 95 ? 2
                    : r <= 95 && g >= 150 && b >= 150 ? 3 : r <= 95 && g >= 150 && b <= 95 ? 4
                    : r >= 150 && g <= 95 && b >= 150 ? 5 : r >= 150 && g <= 95 && b <= 95 ? 6
                    : r <= 95 && g <= 95 && b >= 150 ? 7 : r <= 75 && g <= 75 && b <= 75 ? 9 : 0;
                if (id != expected[bar]) return false;
            }
        return true;
    }
}
