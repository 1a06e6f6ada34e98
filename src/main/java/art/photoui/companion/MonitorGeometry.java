/*
 * Fits a numerator:denominator rectangle, 3:2 unless given, between the side reserves and above
 * the footer, and centers it there. width and height keep the whole clamped area.
 */
package art.photoui.companion;

public final class MonitorGeometry {
    public final int left, top, right, bottom, width, height;
    public final int footerTop;

    public MonitorGeometry(int w, int h, int reserve, int footer) {
        this(w, h, reserve, reserve, footer);
    }

    public MonitorGeometry(int w, int h, int leftReserve, int rightReserve, int footer) {
        this(w, h, leftReserve, rightReserve, footer, 3, 2);
    }

    public MonitorGeometry(int w, int h, int leftReserve, int rightReserve, int footer, int numerator, int denominator) {
        width = Math.max(1, w);
        height = Math.max(1, h);
        // Footer and reserves are capped at a third of the height or width. For example, 1100 by
        // 700 with reserves of 100, footer 0 and 3:2 gives scale min(300, 350) = 300, so the
        // rectangle is 900 by 600 at left 100, top 50.
        footerTop = Math.max(1, height - Math.min(footer, height / 3));
        leftReserve = Math.min(leftReserve, width / 3);
        rightReserve = Math.min(rightReserve, width / 3);
        int available = Math.max(1, width - leftReserve - rightReserve);
        float scale = Math.min(available / (float) Math.max(1, numerator),
                footerTop / (float) Math.max(1, denominator));
        int drawWidth = Math.max(1, (int) (numerator * scale));
        int drawHeight = Math.max(1, (int) (denominator * scale));
        left = leftReserve + (available - drawWidth) / 2;
        right = left + drawWidth;
        top = (footerTop - drawHeight) / 2;
        bottom = top + drawHeight;
    }
}
