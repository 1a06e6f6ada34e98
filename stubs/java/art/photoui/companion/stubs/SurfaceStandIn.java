/*
 * Stand-in for a SurfaceView's surface (a Robolectric shadow of SurfaceView, whose holder has no
 * lockHardwareCanvas and never reports a surface). Its holder's lockHardwareCanvas gives a canvas
 * on a bitmap of the view's size, unlockCanvasAndPost keeps that bitmap as what the surface shows
 * (shown()), and the callbacks hear surfaceCreated and surfaceDestroyed as the view is attached
 * and detached.
 */
package art.photoui.companion.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private final Set<SurfaceHolder.Callback> callbacks = new CopyOnWriteArraySet<>();
    private Bitmap drawing;
    private volatile Bitmap shown;

    private final SurfaceHolder holder = new SurfaceHolder() {
        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return lockHardwareCanvas(); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockHardwareCanvas(); }
        @Override public synchronized Canvas lockHardwareCanvas() {
            if (view.getWidth() < 1 || view.getHeight() < 1) return null;
            drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }
        @Override public synchronized void unlockCanvasAndPost(Canvas canvas) { shown = drawing; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
        @Override public Surface getSurface() { return null; }
    };

    /** What the surface shows: the bitmap last posted, or null before the first. */
    public Bitmap shown() { return shown; }

    @Override @Implementation
    protected SurfaceHolder getHolder() { return holder; }

    @Override @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceCreated(holder);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : callbacks) callback.surfaceDestroyed(holder);
    }
}
