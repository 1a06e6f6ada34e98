/*
 * Draws a luma histogram of 128 bins, or a waveform of 64 rows by 128 columns, as a rounded panel
 * in an offscreen bitmap. It then copies that bitmap into the target at the region's top-left
 * corner. The bitmap is repainted only when its size, the bins array, the mode or the appearance
 * revision changes; otherwise the cached image is simply copied again. close frees the bitmap, and
 * the next draw recreates it.
 */
package art.photoui.companion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

/** Cached drawing for histogram, waveform and their frame. */
public final class MonitorHistogram {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint copy = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap cache;
    private Canvas canvas;
    private int[] bins;
    private boolean waveform;
    /**
     * appearance bumps revision, and paintedRevision records the revision last painted.
     */
    private volatile int revision;
    private int paintedRevision = -1;
    private volatile int base = 0xff142b2b, accent = 0xff79dec7, opacity = 65;

    public void appearance(int baseColor, int accentColor, int alpha) {
        base = baseColor; accent = accentColor; opacity = alpha; revision++;
    }

    public void draw(Canvas target, int[] newBins, boolean wave, int[] region, float density) {
        // Bins of the wrong length for the mode, or a null region, skip drawing silently. region
        // is [left, top, right, bottom] and must have a positive size, because Bitmap.createBitmap
        // rejects zero or negative sizes.
        if (newBins == null || newBins.length != (wave ? PreviewTools.WAVE_W * PreviewTools.WAVE_H : 128)
                || region == null) return;
        int w = region[2] - region[0], h = region[3] - region[1];
        boolean rebuild = cache == null || cache.getWidth() != w || cache.getHeight() != h;
        if (rebuild) {
            close();
            cache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(cache);
        }
        // newBins != bins compares references, so refilling the same array with new counts does
        // not repaint. Callers must pass a different array for new data to show.
        if (rebuild || newBins != bins || wave != waveform || paintedRevision != revision) {
            bins = newBins; waveform = wave;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // opacity is a percent clamped to 0..100 and scaled to an alpha byte, so 65 gives 165.
            int alpha = Math.max(0, Math.min(100, opacity)) * 255 / 100;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(alpha << 24 | (base & 0xffffff));
            canvas.drawRoundRect(0, 0, w, h, 12 * density, 12 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(0x59000000 | (accent & 0xffffff));
            canvas.drawRoundRect(density / 2, density / 2,
                    w - density / 2, h - density / 2, 12 * density, 12 * density, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffd6e6e1);
            paint.setTextSize(9 * density);
            String label = wave ? (w < 85 * density ? "Wave · Y" : "Waveform · Y")
                    : (w < 85 * density ? "Histo · Y" : "Histogram · Y");
            if (paint.measureText(label) > w - 6 * density) paint.setTextSize(7 * density);
            canvas.drawText(label, 3 * density, 12 * density, paint);
            float innerBottom = h - 4 * density, innerTop = 20 * density;
            float graphHeight = Math.max(1, innerBottom - innerTop);
            // max starts at 1 so that all-zero bins divide safely and draw nothing.
            int max = 1;
            for (int value : bins) max = Math.max(max, value);
            paint.setColor(accent);
            if (wave) {
                paint.setStrokeWidth(1);
                paint.setColor(0xff34434b);
                for (int line = 0; line < 3; line++) {
                    float y = innerTop + graphHeight * line / 2;
                    canvas.drawLine(0, y, w, y, paint);
                }
                for (int row = 0; row < PreviewTools.WAVE_H; row++) for (int column = 0; column < PreviewTools.WAVE_W; column++) {
                    int value = bins[row * PreviewTools.WAVE_W + column];
                    if (value == 0) continue;
                    // A cell's alpha grows with the square root of its share of the peak, from 45
                    // up to 255. A cell holding a quarter of max gets 45 + 0.5 * 210 = 150.
                    paint.setColor((accent & 0xffffff) | (Math.min(255, 45 + (int) (Math.sqrt(value / (double) max) * 210)) << 24));
                    canvas.drawRect(w * column / (float) PreviewTools.WAVE_W, innerTop + graphHeight * row / PreviewTools.WAVE_H,
                            w * (column + 1) / (float) PreviewTools.WAVE_W, innerTop + graphHeight * (row + 1) / PreviewTools.WAVE_H, paint);
                }
            } else {
                // Each of the 128 bars is at least 1 pixel wide, and bars are scaled so the
                // largest bin reaches innerTop.
                paint.setStrokeWidth(Math.max(1, w / 128f));
                for (int column = 0; column < 128; column++) {
                    float x = w * column / 128f;
                    canvas.drawLine(x, innerBottom, x, innerBottom - bins[column] * graphHeight / max, paint);
                }
            }
            paintedRevision = revision;
        }
        target.drawBitmap(cache, region[0], region[1], copy);
    }

    public void close() {
        if (cache != null) { cache.recycle(); cache = null; canvas = null; }
    }
}
