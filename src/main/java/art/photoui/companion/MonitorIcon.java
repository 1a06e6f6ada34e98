/*
 * A focusable, clickable view that draws one of eight glyphs, chosen by kind, with a text label on
 * a rounded background. The activated, pressed, focused and enabled states change its fill, border
 * and glyph, and every state or label change invalidates the view so onDraw repaints it. A long
 * press shows the current label as a toast.
 */
package art.photoui.companion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.Toast;

/** Small canvas-drawn monitor icon; text is supplementary. */
public final class MonitorIcon extends View {
    public static final int POWER = 0, SETTINGS = 1, PEAKING = 2, HISTOGRAM = 3,
            GRID = 4, ZEBRA = 5, ZOOM = 6, FRAME = 7;
    private final int kind;
    private String label;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int accent = 0xff79dec7, base = 0xff142b2b, opacity = 65;

    public MonitorIcon(Context context, int kind, String label, OnClickListener click) {
        super(context);
        this.kind = kind; this.label = label;
        setContentDescription(label); setClickable(true); setFocusable(true);
        setOnClickListener(click);
        // The toast reads this.label at press time, so it shows the latest text set through label.
        setOnLongClickListener(v -> { Toast.makeText(getContext(), this.label, Toast.LENGTH_SHORT).show(); return true; });
    }

    /**
     * The parameter order puts accent before base, which is the reverse of
     * MonitorHistogram.appearance.
     */
    public void appearance(int accentColor, int baseColor, int alpha) {
        accent = accentColor; base = baseColor; opacity = alpha; invalidate();
    }

    /**
     * Pressed and focused set the border strength in onDraw, so a drawable-state change must
     * repaint.
     */
    @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }

    public void label(String next) {
        // next must not be null, because equals is called on it. An unchanged label skips the
        // redraw.
        if (!next.equals(label)) { label = next; setContentDescription(next); invalidate(); }
    }

    @Override public void setActivated(boolean activated) {
        super.setActivated(activated); invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // The glyph center sits 5dp above the middle to leave room for the label. The radius is at
        // most 10dp and at most a quarter of the smaller side.
        float centerX = getWidth() / 2f, centerY = getHeight() / 2f - 5 * density, radius = Math.min(10 * density, Math.min(getWidth() / 4f, getHeight() / 4f));
        paint.setStyle(Paint.Style.FILL);
        // An activated icon is filled with accent at an opacity capped at 45; any other is filled
        // with base at the set opacity.
        paint.setColor(MonitorStyle.alpha(isActivated() ? accent : base,
                isActivated() ? Math.min(45, opacity) : opacity));
        canvas.drawRoundRect(2 * density, 2 * density, getWidth() - 2 * density,
                getHeight() - 2 * density, 10 * density, 10 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        // The border opacity is 80 when activated, 65 when pressed or focused, and 25 otherwise.
        paint.setColor(MonitorStyle.alpha(accent, isActivated() ? 80 : isPressed() || isFocused() ? 65 : 25));
        canvas.drawRoundRect(2 * density, 2 * density, getWidth() - 2 * density,
                getHeight() - 2 * density, 10 * density, 10 * density, paint);
        paint.setColor(isActivated() ? accent : 0xffdae7ef);
        // setAlpha after setColor replaces the color's alpha, dimming the glyph and label when the
        // view is disabled.
        paint.setAlpha(isEnabled() ? 255 : 80);
        paint.setStrokeWidth(1.8f * density);
        paint.setStyle(Paint.Style.STROKE);
        if (kind == POWER) {
            // Angles start at three o'clock and run clockwise. Starting at -45 and sweeping 270
            // ends at 225, which leaves a 90-degree gap at the top where the vertical stroke
            // enters.
            canvas.drawArc(centerX - radius, centerY - radius, centerX + radius,
                    centerY + radius, -45, 270, false, paint);
            canvas.drawLine(centerX, centerY - radius * 1.3f, centerX, centerY, paint);
        }
        if (kind == SETTINGS) {
            canvas.drawCircle(centerX, centerY, radius * .7f, paint);
            canvas.drawCircle(centerX, centerY, radius * .25f, paint);
            for (int tooth = 0; tooth < 8; tooth++) {
                double angle = tooth * Math.PI / 4;
                canvas.drawLine(centerX + (float) Math.cos(angle) * radius * .8f,
                        centerY + (float) Math.sin(angle) * radius * .8f,
                        centerX + (float) Math.cos(angle) * radius * 1.12f,
                        centerY + (float) Math.sin(angle) * radius * 1.12f, paint);
            }
        }
        if (kind == PEAKING) {
            for (int corner = 0; corner < 4; corner++) {
                canvas.save();
                // Each pass draws the top-left bracket, with arms two thirds of the radius long,
                // under a further 90-degree rotation. save and restore stop the rotations from
                // adding up.
                canvas.rotate(corner * 90, centerX, centerY);
                canvas.drawLine(centerX - radius, centerY - radius,
                        centerX - radius / 3, centerY - radius, paint);
                canvas.drawLine(centerX - radius, centerY - radius,
                        centerX - radius, centerY - radius / 3, paint);
                canvas.restore();
            }
            canvas.drawCircle(centerX, centerY, radius * .2f, paint);
        }
        if (kind == HISTOGRAM) {
            // This local base shadows the color field and holds the baseline y.
            float base = centerY + radius;
            canvas.drawLine(centerX - radius, base, centerX + radius, base, paint);
            for (int bar = 0; bar < 5; bar++) {
                float x = centerX - radius + bar * radius / 2;
                canvas.drawLine(x, base, x, base - radius * new float[]{.5f, 1.1f, 1.8f, .8f, 1.3f}[bar], paint);
            }
        }
        if (kind == FRAME) {
            float height = radius * .65f;
            canvas.drawRect(centerX - radius, centerY - height,
                    centerX + radius, centerY + height, paint);
            canvas.drawLine(centerX - radius * .4f, centerY + radius * .25f,
                    centerX + radius * .4f, centerY - radius * .25f, paint);
            canvas.drawLine(centerX + radius * .4f, centerY - radius * .25f,
                    centerX + radius * .05f, centerY - radius * .25f, paint);
        }
        if (kind == GRID) {
            float left = centerX - radius, top = centerY - radius,
                    right = centerX + radius, bottom = centerY + radius;
            canvas.drawRect(left, top, right, bottom, paint);
            for (int line = 1; line < 3; line++) {
                // Lines at -radius/3 and +radius/3 split the square into thirds in each direction.
                float offset = -radius + (2f * radius * line / 3);
                canvas.drawLine(centerX + offset, top, centerX + offset, bottom, paint);
                canvas.drawLine(left, centerY + offset, right, centerY + offset, paint);
            }
        }
        if (kind == ZEBRA) {
            canvas.save();
            float left = centerX - radius, top = centerY - radius,
                    right = centerX + radius, bottom = centerY + radius;
            canvas.clipRect(left, top, right, bottom);
            // Each stripe is a 45-degree diagonal shifted by one radius, and shifts -3..3 cover
            // the square. The outline is drawn after restore so the clip does not cut it.
            for (int stripe = -3; stripe < 4; stripe++) {
                canvas.drawLine(left + stripe * radius, bottom, right + stripe * radius, top, paint);
            }
            canvas.restore();
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (kind == ZOOM) {
            canvas.drawCircle(centerX - 2 * density, centerY - 2 * density, radius * .65f, paint);
            canvas.drawLine(centerX + radius * .35f, centerY + radius * .35f, centerX + radius, centerY + radius, paint);
            canvas.drawLine(centerX - radius * .45f, centerY - 2 * density, centerX + radius * .15f, centerY - 2 * density, paint);
            canvas.drawLine(centerX - 2 * density, centerY - radius * .45f, centerX - 2 * density, centerY + radius * .15f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(8 * density);
        float labelWidth = paint.measureText(label);
        if (labelWidth > getWidth() - 8 * density) {
            // An overlong label is scaled to fit the width minus 8dp, but not below 6dp. For
            // example, 50dp of text with 40dp free shrinks from 8dp to 6.4dp.
            paint.setTextSize(Math.max(6 * density, 8 * density * (getWidth() - 8 * density) / labelWidth));
        }
        canvas.drawText(label, centerX, centerY + radius + 12 * density, paint);
    }
}
