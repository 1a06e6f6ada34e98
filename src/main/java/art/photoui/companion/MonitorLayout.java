/*
 * Computes the Monitor rectangles from the view size, the video size and the density. The video is
 * fitted by MonitorGeometry between a left underlay and the right action column. A left tool rail
 * sits at the top, and an optional scope above an optional inset square sit at the bottom left.
 * inset and scope are null when not requested or when they do not fit.
 */
package art.photoui.companion;

/** Deterministic Monitor geometry. All rectangles are [left, top, right, bottom] in pixels. */
public final class MonitorLayout {
    public static final int RIGHT_ACTIONS = 3;
    public final int[] video, leftTools, rightTools, inset, scope;
    public final int rightColumns;

    private static int px(float dp, float density) { return Math.max(1, Math.round(dp * density)); }

    public MonitorLayout(int width, int height, int videoWidth, int videoHeight,
                  float density, boolean hasInset, boolean hasScope) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        int margin = px(4, density), button = px(48, density);
        // Uses one column if three 48dp buttons plus two margins fit the height, and two
        // otherwise. At density 1 that needs 152 pixels.
        rightColumns = height >= button * RIGHT_ACTIONS + margin * 2 ? 1 : 2;
        int rightWidth = Math.min(width / 4, px(56, density) * rightColumns);
        int underlay = Math.min(width / 3, px(64, density));
        MonitorGeometry geometry = new MonitorGeometry(width, height, underlay, rightWidth,
                0, videoWidth, videoHeight);
        video = new int[]{geometry.left, geometry.top, geometry.right, geometry.bottom};
        int railRight = Math.max(1, Math.min(px(56, density), geometry.left - margin * 2));
        int safeBottom = height - margin;
        leftTools = new int[]{margin, margin, margin + railRight,
                Math.min(safeBottom, margin + px(168, density))};
        // The row count is the actions divided by the columns, rounded up, so two columns give two
        // rows.
        int rightHeight = button * ((RIGHT_ACTIONS + rightColumns - 1) / rightColumns) + margin * 2;
        rightTools = new int[]{width - rightWidth, 0, width,
                Math.min(height, rightHeight)};
        int below = Math.max(0, safeBottom - leftTools[3] - margin);
        int scopeHeight = hasScope ? Math.min(px(64, density), below) : 0;
        int insetWidth = hasInset ? Math.min(px(160, density), Math.min(geometry.left - margin * 2,
                below - (hasScope ? scopeHeight + margin : 0))) : 0;
        // When both are wanted and the inset would be under 64dp, the scope shrinks to 40dp if
        // there is room, and the inset is sized again.
        if (hasInset && hasScope && insetWidth < px(64, density)
                && below >= px(64, density) + px(40, density) + margin) {
            scopeHeight = px(40, density);
            insetWidth = Math.min(px(160, density), Math.min(geometry.left - margin * 2,
                    below - scopeHeight - margin));
        }
        inset = insetWidth >= px(64, density)
                ? new int[]{margin, safeBottom - insetWidth, margin + insetWidth, safeBottom} : null;
        int scopeBottom = inset != null ? inset[1] - margin : safeBottom;
        // The scope sits just above the inset, or at the bottom when there is none, and never
        // rises above the tool rail plus a margin.
        int scopeTop = Math.max(leftTools[3] + margin, scopeBottom - scopeHeight);
        int scopeWidth = Math.min(px(160, density), geometry.left - margin * 2);
        scope = hasScope && scopeWidth >= px(48, density)
                && scopeBottom - scopeTop >= px(32, density)
                ? new int[]{margin, scopeTop, margin + scopeWidth, scopeBottom} : null;
    }

    public static boolean intersects(int[] first, int[] second) {
        // Edges that only touch do not count, and a null rectangle never intersects anything.
        return first != null && second != null && first[0] < second[2] && first[2] > second[0]
                && first[1] < second[3] && first[3] > second[1];
    }
}
