/*
 * Plays the host's and a person's part around MainActivity under Robolectric: it starts the
 * activity through its lifecycle, finds views by their text or content description (in the top
 * dialog if one shows, else in the activity), taps, long-presses and slides them as a person
 * would, runs the app for a while (the main looper and SystemClock advance in steps while the
 * capture and render threads run in real time), and reads back what a person sees: the status
 * message, the surface's picture, the latest toast, the clipboard and the last started intent.
 * The launcher and the tests share it.
 */
package art.photoui.companion.stubs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import art.photoui.companion.MainActivity;
import art.photoui.companion.VideoSurface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

public final class Person {
    private static final long STEP = 20;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** Starts MainActivity as Android does: create, start, resume and a visible window. */
    public Person start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return this;
    }

    public void pause() { controller.pause(); idle(); }
    public void resume() { controller.resume(); idle(); }
    public void destroy() { controller.pause().stop().destroy(); idle(); }
    /** The activity is destroyed and built anew on the same saved preferences. */
    public void recreate() { destroy(); start(); }

    public void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The app runs for ms: the main looper and SystemClock advance in steps, the threads in real time. */
    public void run(long ms) { waitFor(() -> false, ms); }

    /** Runs the app until the condition holds, for at most ms; returns whether it came. */
    public boolean waitFor(BooleanSupplier condition, long ms) {
        long end = SystemClock.elapsedRealtime() + ms;
        while (!condition.getAsBoolean()) {
            if (SystemClock.elapsedRealtime() >= end) return false;
            try { Thread.sleep(STEP); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        }
        return true;
    }

    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private View root() {
        Dialog top = dialog();
        return top != null ? top.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Views under root, in drawing order, that match. */
    public static <T extends View> List<T> views(View root, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && match.test(type.cast(root))) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(views(((ViewGroup) root).getChildAt(i), type, match));
        return found;
    }

    private static boolean labelled(View view, String label, boolean prefix) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence description = view.getContentDescription();
        for (CharSequence said : new CharSequence[] {text, description})
            if (said != null && (prefix ? said.toString().startsWith(label) : said.toString().equals(label))) return true;
        return false;
    }

    /** Whether a shown view of the top dialog (else the activity) has text that contains part. */
    public boolean shows(String part) {
        return !views(root(), TextView.class, view -> view.isShown() && view.getText().toString().contains(part)).isEmpty();
    }

    /** The view or list item whose text or content description is label (or, failing that, starts with it). */
    public void click(String label) { act(label, false); }

    public void longPress(String label) { act(label, true); }

    private void act(String label, boolean longPress) {
        for (boolean prefix : new boolean[] {false, true}) {
            Dialog top = dialog();
            ListView list = top instanceof AlertDialog ? ((AlertDialog) top).getListView() : null;
            if (list != null && !longPress) for (int i = 0; i < list.getCount(); i++) {
                String item = String.valueOf(list.getItemAtPosition(i));
                if (prefix ? item.startsWith(label) : item.equals(label)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                    idle();
                    return;
                }
            }
            List<View> found = views(root(), View.class, view -> view.isShown() && labelled(view, label, prefix));
            // A tool panel leaves the monitor's own controls within reach.
            if (found.isEmpty() && top != null) found = views(activity.getWindow().getDecorView(), View.class, view -> view.isShown() && labelled(view, label, prefix));
            if (!found.isEmpty()) {
                if (longPress) found.get(0).performLongClick(); else found.get(0).performClick();
                idle();
                return;
            }
        }
        throw new IllegalStateException("nothing to " + (longPress ? "long-press" : "click") + " labelled \"" + label + "\"");
    }

    /** Moves the nth seek bar (from 1) of the top dialog to value, as a person's drag does. */
    public void slide(int n, int value) {
        List<SeekBar> bars = views(root(), SeekBar.class, View::isShown);
        if (n < 1 || n > bars.size()) throw new IllegalStateException("no seek bar " + n + " to slide");
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bars.get(n - 1), "setProgressInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        idle();
    }

    public VideoSurface surface() { return views(activity.getWindow().getDecorView(), VideoSurface.class, view -> true).get(0); }

    /** A tap (two numbers) or a drag (four), at fractions of the video view's width and height. */
    public void touch(float... at) {
        VideoSurface surface = surface();
        float w = surface.getWidth(), h = surface.getHeight();
        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] * w, at[1] * h, 0));
        float x = at[0], y = at[1];
        if (at.length == 4) for (int step = 1; step <= 10; step++) {
            x = at[0] + (at[2] - at[0]) * step / 10; y = at[1] + (at[3] - at[1]) * step / 10;
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x * w, y * h, 0));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x * w, y * h, 0));
        idle();
    }

    /** Cancels the top dialog, as the back key does. */
    public void back() {
        Dialog top = dialog();
        if (top == null) throw new IllegalStateException("no dialog to go back from");
        top.cancel();
        idle();
    }

    /** What the surface shows now, or null before its first picture. */
    public Bitmap picture() { return ((SurfaceStandIn) Shadow.extract(surface())).shown(); }

    public String text(String field) { return String.valueOf(((TextView) ReflectionHelpers.getField(activity, field)).getText()); }

    public boolean messageShown() { return ((View) ReflectionHelpers.getField(activity, "message")).getVisibility() == View.VISIBLE; }

    public String toast() { return ShadowToast.getTextOfLatestToast(); }

    public String clipboard() {
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        return clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
    }

    public Intent startedIntent() { return shadowOf(activity).peekNextStartedActivity(); }

    /** A PNG of the screen as a person sees it: the surface's picture, the views above it, any dialog on top. */
    public void shot(File file) throws IOException {
        View decor = activity.getWindow().getDecorView(), screen = (View) surface().getParent();
        Bitmap image = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(0xFF000000);
        Bitmap picture = picture();
        int[] at = new int[2];
        surface().getLocationInWindow(at);
        if (picture != null) canvas.drawBitmap(picture, at[0], at[1], null);
        // The surface lies beneath the window, which is clear where the surface shows through.
        Drawable screenBackground = screen.getBackground(), decorBackground = decor.getBackground();
        screen.setBackground(null);
        decor.setBackground(null);
        decor.draw(canvas);
        screen.setBackground(screenBackground);
        decor.setBackground(decorBackground);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (!shown.isShowing()) continue;
            WindowManager.LayoutParams attributes = shown.getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Math.round(attributes.dimAmount * 255) << 24);
            View window = shown.getWindow().getDecorView();
            int horizontal = Gravity.getAbsoluteGravity(attributes.gravity, 0) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int left = horizontal == Gravity.RIGHT ? image.getWidth() - window.getWidth() - attributes.x
                    : horizontal == Gravity.LEFT ? attributes.x : (image.getWidth() - window.getWidth()) / 2;
            canvas.save();
            canvas.translate(left, (image.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    /** The status message, the side info and stats, the latest toast, the clipboard and the last started intent. */
    public String report() {
        return "message: " + text("message") + (messageShown() ? "" : " (hidden)")
                + "\nside info: " + text("sideInfo") + "\nstats: " + text("stats")
                + "\ntoast: " + toast() + "\nclipboard: " + clipboard() + "\nintent: " + startedIntent();
    }
}
