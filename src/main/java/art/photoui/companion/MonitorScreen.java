/*
 * Lays out a full-area backdrop plus video, two tool panels and a scope inside the padded area,
 * using rectangles that MonitorLayout computes from size, density, aspect ratio and the tool
 * switches. tools and aspect store settings and request a new layout only when something changes.
 * onMeasure rebuilds the layout and sizes every child exactly. onLayout places the children from
 * that same layout and hands it to the first child, which must be a VideoSurface because of the
 * cast.
 */
package art.photoui.companion;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Monitor screen: the first child fills the whole area; the video, tool and scope children
 * are placed from a {@link MonitorLayout} built for the current aspect and tool settings.
 */
public final class MonitorScreen extends FrameLayout {
    private boolean inset;
    private boolean scope;
    private int aspectW = 16;
    private int aspectH = 9;
    private MonitorLayout layout;

    public MonitorScreen(Context context) {
        super(context);
    }

    public void tools(boolean inset, boolean scope) {
        if (this.inset != inset || this.scope != scope) {
            this.inset = inset;
            this.scope = scope;
            requestLayout();
        }
    }

    /**
     * Builds a separate layout with the inset forced on, leaving the stored one untouched, and
     * reports whether that layout found room for an inset.
     */
    public boolean insetFits() {
        int availableWidth = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        int availableHeight = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());
        MonitorLayout probe =
                new MonitorLayout(availableWidth, availableHeight, aspectW, aspectH,
                        getResources().getDisplayMetrics().density, true, scope);
        return probe.inset != null;
    }

    public void aspect(int aspectW, int aspectH) {
        // Ratios are compared by cross-multiplying in long, so 32:18 counts as equal to 16:9 (16 ×
        // 18 = 32 × 9 = 288) and the stored terms stay 16:9; zero or negative terms are ignored.
        if (aspectW > 0 && aspectH > 0
                && (long) this.aspectW * aspectH != (long) aspectW * this.aspectH) {
            this.aspectW = aspectW;
            this.aspectH = aspectH;
            requestLayout();
        }
    }

    /**
     * Rectangles are {left, top, right, bottom} relative to the padded area: child 0 gets all of
     * it, children 1 to 3 get the video and tool rectangles, and every later child gets the scope
     * rectangle or a 1-pixel placeholder when the layout has none.
     */
    private int[] bounds(int index, int width, int height) {
        if (index == 0) {
            return new int[] {0, 0, width, height};
        }
        if (index == 1) {
            return layout.video;
        }
        if (index == 2) {
            return layout.leftTools;
        }
        if (index == 3) {
            return layout.rightTools;
        }
        return layout.scope == null ? new int[] {0, 0, 1, 1} : layout.scope;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The requested sizes are used whatever the measure mode, and each child is measured
        // exactly, at least 1 pixel per side.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int availableWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        int availableHeight = Math.max(1, height - getPaddingTop() - getPaddingBottom());
        layout = new MonitorLayout(availableWidth, availableHeight, aspectW, aspectH,
                getResources().getDisplayMetrics().density, inset, scope);
        for (int index = 0; index < getChildCount(); ++index) {
            int[] bounds = bounds(index, availableWidth, availableHeight);
            getChildAt(index).measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, bounds[2] - bounds[0]), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(1, bounds[3] - bounds[1]), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Nothing can be placed until a measure pass has built the layout.
        if (layout == null) {
            return;
        }
        int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        for (int index = 0; index < getChildCount(); ++index) {
            int[] bounds = bounds(index, availableWidth, availableHeight);
            getChildAt(index).layout(bounds[0] + paddingLeft, bounds[1] + paddingTop,
                    bounds[2] + paddingLeft, bounds[3] + paddingTop);
        }
        if (getChildCount() > 0) {
            ((VideoSurface) getChildAt(0)).viewportLayout(layout);
        }
    }
}
