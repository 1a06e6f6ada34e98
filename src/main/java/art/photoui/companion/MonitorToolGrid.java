/*
 * Arranges children row by row into fixed 48dp cells inside a 4dp margin: one column below 96dp of
 * width, two from there up. onMeasure decides the column count and stores it, and onLayout reuses
 * it, so layout relies on a preceding measure.
 */
package art.photoui.companion;

import android.content.Context;
import android.view.ViewGroup;

/** Control grid of 48dp rows that uses two columns once it is at least 96dp wide. */
public final class MonitorToolGrid extends ViewGroup {
    private int columns = 1;

    public MonitorToolGrid(Context context) {
        super(context);
        setClipChildren(true);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        columns = width >= dp(96) ? 2 : 1;
        int margin = dp(4);
        int height = dp(48);
        int cellWidth = Math.max(1, (width - margin * 2) / columns);
        // Height is the row count rounded up plus both margins: 5 children in 2 columns take 3
        // rows, so 3 × 48dp + 8dp = 152dp.
        setMeasuredDimension(width,
                ((getChildCount() + columns - 1) / columns) * height + margin * 2);
        for (int index = 0; index < getChildCount(); ++index) {
            getChildAt(index).measure(
                    MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int margin = dp(4);
        // Integer division can leave a few pixels, fewer than the column count, unused at the
        // right.
        int cellWidth = Math.max(1, (getWidth() - margin * 2) / columns);
        int cellHeight = dp(48);
        for (int index = 0; index < getChildCount(); ++index) {
            int x = margin + (index % columns) * cellWidth;
            int y = margin + (index / columns) * cellHeight;
            getChildAt(index).layout(x, y, x + cellWidth, y + cellHeight);
        }
    }
}
