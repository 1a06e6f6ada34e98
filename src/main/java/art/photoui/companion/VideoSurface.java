/*
 * Shows a live video feed from frames handed in by callers as compressed JPEG data or packed YUY2,
 * decoded and drawn on one background thread with zoom, framing, focus peaking, zebra, histogram
 * or waveform scopes, a focus inset and guide grids. offerUvc stores each frame in a FrameSlot and
 * schedule queues a single drain task, which takes frames until the slot is empty.
 * slot.current(epoch) is checked at several steps so that frames from a stopped or restarted
 * source are dropped. Settings are written from the UI thread into volatile fields, while the
 * bitmaps, buffers and signal state are touched only on the renderer thread. close must be the
 * last call, since it stops the executor for good.
 */
package art.photoui.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoSurface extends SurfaceView implements SurfaceHolder.Callback {
  /**
   * Holds the pending frame and the source epoch; offer, take and current are the only ways drain
   * learns what to draw and whether it is still wanted.
   */
  private final FrameSlot slot = new FrameSlot();
  /**
   * A single thread runs all decoding, analysis, drawing and reset tasks in order, so the
   * non-volatile render fields below never need locking.
   */
  private final ExecutorService renderer = Executors.newSingleThreadExecutor();
  /**
   * True while a drain task is queued or running, so a burst of offers queues at most one drain.
   */
  private final AtomicBoolean queued = new AtomicBoolean();
  private final Listener listener;
  /**
   * Mutable RGB_565 output lets a JPEG decode reuse the previous bitmap through inBitmap.
   */
  private final BitmapFactory.Options options = new BitmapFactory.Options();
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final Paint lines = new Paint();
  private final RectF destination = new RectF();
  private MonitorHistogram scopePainter;
  /**
   * The most recently decoded frame, owned by the renderer thread; reused for the next decode when
   * possible and recycled when replaced.
   */
  private Bitmap bitmap;
  /**
   * YUY2 conversion buffer; it only grows, so a smaller frame reuses a larger array.
   */
  private int[] videoRgb;
  /**
   * sample, mask, pixels, luma and marks are the downscaled analysis copies; pixels is reused as
   * the overlay colours written into mask.
   */
  private Bitmap sample;
  private Canvas sampleCanvas;
  private Bitmap mask;
  private int[] pixels;
  private int[] luma;
  private int[] marks;
  private int[] signalRows;
  /**
   * Guide mode: 0 none, 1 thirds, 2 quarters.
   */
  private volatile int grid;
  private volatile boolean ready, closed;
  /**
   * True only while mask and the scope snapshots match the frame on screen; cleared on reset,
   * signal loss, failure or when every overlay is off.
   */
  private boolean analysisValid;
  private boolean signalAnnounced;
  /**
   * Starts at -1 so the first frame always differs from hdmiRevision and resets the signal guard.
   */
  private int signalRevision = -1;
  private final HdmiSignalGuard signalGuard = new HdmiSignalGuard();
  public final AutoAspect aspectDetector = new AutoAspect();
  private volatile boolean autoAspect;
  private volatile int autoProfile;
  private volatile boolean insetEnabled = true;
  private volatile int insetZoom = 2;
  /**
   * Written by drawInset on the renderer thread and read by touch handling on the UI thread to
   * decide whether touches move the inset focus.
   */
  private volatile boolean insetDrawn;
  private Bitmap edgeSample;
  private Canvas edgeCanvas;
  /**
   * 64 by 64 downscaled copy fed to AutoAspect.signature.
   */
  private final int[] edgePixels = new int[64 * 64];
  /**
   * -1 means the aspect check runs on the next frame; otherwise it is the elapsedRealtime of the
   * last check.
   */
  private long autoAt = -1L;
  private final Paint insetPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Rect insetSource = new Rect();
  private final RectF insetDestination = new RectF();
  private volatile int hdmiAspect;
  /**
   * Bumped only when the guard-bar setting flips, which tells drain to reset the signal guard.
   */
  private volatile int hdmiRevision;
  private volatile boolean guardBars;
  /**
   * Percent applied to the frame height when laying out, clamped to 75..150.
   */
  private volatile int stretch = 100;
  private volatile boolean peaking, histogram, zebra, waveform;
  /**
   * Bumped by every overlay setting change and every reset; analyze compares it with
   * analyzedRevision to force fresh analysis, a detector reset and an immediate scope refresh.
   */
  private volatile int overlayRevision;
  /**
   * Published copies for readers on other threads; null when no valid analysis exists.
   */
  private volatile int[] histogramSnapshot;
  private volatile int[] waveSnapshot;
  private volatile int zebraLevel = 95;
  /**
   * Focus zoom factor, always 1, 2 or 4.
   */
  private volatile int zoom = 1;
  private volatile int framePercent = 100;
  /**
   * Normalized centre of the viewed region, also the inset focus point; 0.5 is the middle.
   */
  private volatile float zoomX = .5f;
  private volatile float zoomY = .5f;
  /**
   * Where the picture was last drawn, in view pixels; touch handling maps touches through these.
   */
  private volatile float pictureLeft;
  private volatile float pictureTop;
  private volatile float pictureWidth = 1f;
  private volatile float pictureHeight = 1f;
  private final Rect sourceRect = new Rect();
  private final Rect overlayRect = new Rect();
  private float touchX;
  private float touchY;
  private float downX;
  private float downY;
  private boolean tapMoved;
  private final int[] waveCells = new int[PreviewTools.WAVE_W * PreviewTools.WAVE_H];
  /**
   * elapsedRealtime of the last scope snapshot, -1 before the first.
   */
  private long scopeAt = -1;
  private volatile int peakSize = 1;
  private volatile int peakDensity = 10;
  private volatile MonitorLayout viewport;
  private final Paint peakPaint = new Paint();
  /**
   * Peaking area margins passed through PeakingArea.clamp.
   */
  private volatile int peakLeft = 20;
  private volatile int peakTop = 16;
  private volatile int peakRight = 18;
  private volatile int peakBottom = 22;
  private final FocusPeaking detector = new FocusPeaking();
  private volatile boolean filterStrongEdges = true;
  private final int[] bins = new int[128];
  private final Rect sampleRect = new Rect();
  private long analysisAt = -1L;
  private int analyzedRevision = -1;
  /**
   * Last dimensions reported to the listener; resetting them to 0 makes the next frame report
   * again.
   */
  private int lastWidth;
  private int lastHeight;
  /**
   * Set once a frame is accepted after a reset, so a queued reset task that runs later does not
   * blank a picture that is already arriving.
   */
  private volatile boolean accepting;

  /**
   * Every callback runs on the renderer thread with the source value carried by the frame.
   */
  public interface Listener {
    /**
     * Receives detection codes 0 to 9 unchanged; learned receives codes of 10 and up minus 10.
     */
    void automatic(long source, int profile);
    void learned(long source, int profile);
    /**
     * Times in milliseconds: decode is from take to decoded bitmap, render is drawing and posting,
     * total is from receivedAt to posting.
     */
    void presented(long source, long decode, long render, long total);
    void dimensions(long source, int width, int height);

    void failed(long source, String reason);
  }

  /**
   * Registers the holder callback so surfaceCreated and surfaceDestroyed drive the ready flag.
   */
  public VideoSurface(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    scopePainter = new MonitorHistogram();
    getHolder().addCallback(this);
    getHolder().setFormat(PixelFormat.OPAQUE);
    options.inMutable = true;
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    lines.setStrokeWidth(1f);
    lines.setColor(Color.rgb(255, 85, 55));
  }

  /**
   * Clamps to 100..200, so 250 becomes 200 and 50 becomes 100; it only takes effect while the
   * focus zoom is 1.
   */
  public void framing(int percent) {
    framePercent = Math.max(100, Math.min(200, percent));
  }

  public void centerView() {
    zoomX = zoomY = .5f;
  }

  /**
   * Focus zoom wins over framing: zoom 4 gives 4 whatever framePercent is, while zoom 1 with
   * framePercent 150 gives 1.5.
   */
  private float magnification() {
    return zoom > 1 ? zoom : framePercent / 100f;
  }

  public void scopeAppearance(int base, int accent, int opacity) {
    scopePainter.appearance(base, accent, opacity);
  }

  public void autoOptions(boolean enabled, int profile) {
    autoAspect = enabled;
    autoProfile = profile;
  }

  public void viewportLayout(MonitorLayout layout) {
    viewport = layout;
  }

  /**
   * Any value other than 4, including 3, becomes 2.
   */
  public void insetOptions(boolean enabled, int zoom) {
    insetEnabled = enabled;
    insetZoom = zoom == 4 ? 4 : 2;
  }

  private volatile int backdrop = Color.BLACK;

  public void backdrop(int color) {
    backdrop = color;
  }

  public boolean insetVisible() {
    return insetDrawn;
  }

  /**
   * Bumping the revision makes the next analysis rebuild with the new bounds and reset the
   * detector.
   */
  public void peakingArea(int left, int top, int right, int bottom) {
    peakLeft = PeakingArea.clamp(left);
    peakTop = PeakingArea.clamp(top);
    peakRight = PeakingArea.clamp(right);
    peakBottom = PeakingArea.clamp(bottom);
    overlayRevision++;
  }

  /**
   * The revision changes only when guard actually toggles, so repeated calls with the same flag
   * keep the guard state.
   */
  public void hdmiOptions(int aspect, boolean guard, int percent) {
    hdmiAspect = HdmiAspect.choice(aspect);
    if (guardBars != guard) hdmiRevision++;
    guardBars = guard;
    stretch = Math.max(75, Math.min(150, percent));
  }

  /**
   * Returns the shared published array itself, or null.
   */
  public int[] histogramData() {
    return histogramSnapshot;
  }

  public int[] waveformData() {
    return waveSnapshot;
  }

  /**
   * Factors other than 2 or 4 fall back to 1, which turns focus zoom off.
   */
  public void tools(boolean zebraOn, int level, boolean waveformOn, int zoomFactor) {
    zebra = zebraOn;
    zebraLevel = level;
    waveform = waveformOn;
    zoom = zoomFactor == 2 || zoomFactor == 4 ? zoomFactor : 1;
    overlayRevision++;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // At scale 1 touches either move the inset focus or count as a tap; when magnified they pan or
    // recenter the visible region.
    float scale = magnification();
    if (scale == 1f) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        downX = event.getX();
        downY = event.getY();
        tapMoved = false;
        if (insetEnabled && insetDrawn) { selectFocus(event); }
        return true;
      }

      if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        // Movement beyond the system touch slop turns the gesture into a drag, so lifting does not
        // click.
        float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (Math.abs(event.getX() - downX) > slop
            || Math.abs(event.getY() - downY) > slop) { tapMoved = true; }
        if (insetEnabled && insetDrawn) { selectFocus(event); }
        return true;
      }

      if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        if (insetEnabled && insetDrawn) { selectFocus(event); }
        else if (!tapMoved) { performClick(); }
      }
      return true;
    }
    // Normalizes to the picture: with pictureLeft 100 and pictureWidth 800, a touch at 500 gives x
    // = 0.5.
    float x = (event.getX() - pictureLeft) / Math.max(1f, pictureWidth);
    float y = (event.getY() - pictureTop) / Math.max(1f, pictureHeight);
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // Refusing a down outside the picture means the rest of that gesture is not delivered here.
      if (x < 0 || x > 1 || y < 0 || y > 1) { return false; }
      if (zoom > 1) {
        // Recenters on the touched spot: at scale 2 with the region starting at 0.25, a touch at x
        // = 1 gives 0.25 + 1/2 = 0.75.
        float[] r = PreviewTools.region(scale, zoomX, zoomY);
        zoomX = r[0] + Math.max(0, Math.min(1, x)) / scale;
        zoomY = r[1] + Math.max(0, Math.min(1, y)) / scale;
      }
      touchX = x;
      touchY = y;
    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
      // Pans against the finger: the new centre is the region centre minus the drag divided by
      // scale, so dragging right by 0.2 at scale 2 shifts the centre left by 0.1.
      float[] r = PreviewTools.region(scale, zoomX, zoomY);
      zoomX = (r[0] + r[2]) / 2f - (x - touchX) / scale;
      zoomY = (r[1] + r[3]) / 2f - (y - touchY) / scale;
      touchX = x;
      touchY = y;
    }
    return true;
  }

  private void selectFocus(MotionEvent event) {
    // Touches outside the drawn picture leave the focus point unchanged.
    if (event.getX() < pictureLeft
        || event.getX() > pictureLeft + pictureWidth
        || event.getY() < pictureTop
        || event.getY() > pictureTop + pictureHeight) { return; }
    zoomX = Math.max(0f,
        Math.min(1f,
            (event.getX() - pictureLeft) / Math.max(1f, pictureWidth)));
    zoomY = Math.max(0f,
        Math.min(1f,
            (event.getY() - pictureTop) / Math.max(1f, pictureHeight)));
  }

  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }

  public void overlays(boolean peakingOn, boolean histogramOn) {
    peaking = peakingOn;
    histogram = histogramOn;
    overlayRevision++;
  }

  public void filterStrongEdges(boolean filter) {
    filterStrongEdges = filter;
    overlayRevision++;
  }

  public void displayOptions(int thickness, int density, int guides) {
    // Clamps thickness to 1..3, density to 5..30 and guides to 0..2.
    peakSize = Math.max(1, Math.min(3, thickness));
    peakDensity = Math.max(5, Math.min(30, density));
    grid = Math.max(0, Math.min(2, guides));
    overlayRevision++;
  }

  /**
   * accepting is cleared before the epoch changes so the reset task blanks the screen unless a new
   * frame arrives first.
   */
  public synchronized long startSource() {
    accepting = false;
    long epoch = slot.startSource();
    resetDisplay();
    return epoch;
  }

  public synchronized void stopSource() {
    slot.stopSource();
    resetDisplay();
  }

  /**
   * Synchronized with start, stop and clear so an offer never interleaves with an epoch change;
   * frames are dropped until the surface exists.
   */
  public synchronized void offerUvc(
      byte[] data, int encoding, int width, int height, long receivedAt, long source) {
    if (!ready || closed) { return; }
    // Drain is scheduled only when the slot accepted the frame.
    if (slot.offer(data, receivedAt, source, encoding, width, height)) {
      accepting = true;
      schedule();
    }
  }

  public synchronized void clear() {
    slot.clearFrames();
    resetDisplay();
  }

  /**
   * Fields read by other threads are reset at once, while renderer-owned state is reset by a task
   * queued behind any running drain, so it never races the drawing code.
   */
  private void resetDisplay() {
    overlayRevision++;
    histogramSnapshot = null;
    waveSnapshot = null;
    zoomX = zoomY = .5f;
    accepting = false;
    if (closed) { return; }
    try {
      renderer.execute(new Runnable() {
        public void run() {
          analysisValid = false;
          insetDrawn = false;
          autoAt = -1L;
          aspectDetector.resetFlow();
          lastWidth = lastHeight = 0;
          signalGuard.reset();
          signalAnnounced = false;
          // accepting is read when the task runs, not when it was queued.
          if (!accepting) { blank(); }
        }
      });
    } catch (RejectedExecutionException ignored) {
      // The renderer has already been shut down.
    }
  }

  /**
   * compareAndSet lets exactly one caller queue drain; on rejection the flag is cleared so it
   * cannot stay stuck true.
   */
  private void schedule() {
    if (!closed && queued.compareAndSet(false, true)) {
      try {
        renderer.execute(drain);
      } catch (RejectedExecutionException ignored) {
        queued.set(false);
      }
    }
  }

  private final Runnable drain = new Runnable() {
    // Loops until the slot is empty or the view is closed; frames from an old epoch or arriving
    // while no surface exists are skipped without drawing.
    public void run() {
      try {
        while (!closed) {
          FrameSlot.Frame frame = slot.take();
          if (frame == null) { return; }
          if (!ready || !slot.current(frame.epoch)) { continue; }
          long started = SystemClock.elapsedRealtime();
          try {
            byte[] image = frame.encoding == UvcDescriptors.MJPEG
                ? Mjpeg.complete(frame.data) : frame.data;
            int[] dimensions = UvcFrameFormat.dimensions(
                image, frame.encoding, frame.width, frame.height);
            Bitmap decoded;
            // YUY2 is converted into videoRgb and copied into an ARGB_8888 bitmap, reusing the
            // previous one when size, config and mutability match.
            if (frame.encoding == UvcDescriptors.YUY2) {
              if (videoRgb == null || videoRgb.length < frame.width * frame.height) {
                videoRgb = new int[frame.width * frame.height];
              }
              Yuy2.decode(frame.data, frame.width, frame.height, videoRgb);
              if (bitmap == null || !bitmap.isMutable() || bitmap.getWidth() != frame.width
                  || bitmap.getHeight() != frame.height
                  || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                decoded = Bitmap.createBitmap(
                    frame.width, frame.height, Bitmap.Config.ARGB_8888);
              } else {
                decoded = bitmap;
              }
              decoded.setPixels(videoRgb, 0, frame.width, 0, 0, frame.width, frame.height);
            } else {
              // The first decode tries to reuse the previous bitmap; if the decoder rejects it,
              // the retry decodes into a new bitmap.
              options.inBitmap = bitmap;
              try {
                decoded = BitmapFactory.decodeByteArray(
                    image, 0, image.length, options);
              } catch (IllegalArgumentException reusedBufferRejected) {
                options.inBitmap = null;
                decoded = BitmapFactory.decodeByteArray(
                    image, 0, image.length, options);
              }
              // Throwing sends a failed decode to the catch below so the listener hears about it.
              if (decoded == null) {
                throw new IllegalArgumentException("อ่าน JPEG ไม่สำเร็จ");
              }
            }
            // The old bitmap is recycled only when a different bitmap replaced it.
            if (bitmap != null && decoded != bitmap) { bitmap.recycle(); }
            bitmap = decoded;
            long rendered = SystemClock.elapsedRealtime();
            // A guard toggle restarts signal detection and allows a fresh announcement.
            if (signalRevision != hdmiRevision) {
              signalRevision = hdmiRevision;
              signalGuard.reset();
              signalAnnounced = false;
            }
            // Three rows at 2/10, 5/10 and 8/10 of the height are packed end to end into
            // signalRows; for a 1080-row frame that is rows 216, 540 and 864.
            if (frame.width > 0 && guardBars) {
              int sampleWidth = bitmap.getWidth();
              int sampleHeight = bitmap.getHeight();
              if (signalRows == null || signalRows.length < sampleWidth * 3) {
                signalRows = new int[sampleWidth * 3];
              }
              for (int i = 0; i < 3; i++) {
                bitmap.getPixels(signalRows, i * sampleWidth, sampleWidth,
                    0, (i * 3 + 2) * sampleHeight / 10, sampleWidth, 1);
              }
              boolean missing = !signalGuard.present(HdmiSignalGuard.bars(signalRows, sampleWidth));
              // A missing signal blanks and notifies only once per episode; signalAnnounced is
              // cleared when the signal returns so the next loss is reported again. continue
              // leaves the blank screen in place.
              if (missing) {
                analysisValid = false;
                histogramSnapshot = null;
                waveSnapshot = null;
                if (!signalAnnounced && slot.current(frame.epoch)) {
                  blank();
                  listener.failed(frame.source,
                      "พบลายแถบสีในภาพ Capture\n"
                          + "พักการแสดงภาพ · ตรวจสัญญาณ HDMI");
                  signalAnnounced = true;
                }
                continue;
              }
              signalAnnounced = false;
            }
            // Dimensions are reported only when they change from the last report.
            if (frame.width > 0 && slot.current(frame.epoch)
                && (lastWidth != dimensions[0] || lastHeight != dimensions[1])) {
              lastWidth = dimensions[0];
              lastHeight = dimensions[1];
              listener.dimensions(frame.source, dimensions[0], dimensions[1]);
            }
            // Epoch and readiness are checked again before the costlier analysis and drawing.
            if (!ready || !slot.current(frame.epoch)) { continue; }
            // The aspect check also runs while the detector is learning even with auto aspect off,
            // and at most once every 200 ms.
            if ((autoAspect || aspectDetector.learning())
                && (autoAt < 0 || rendered - autoAt >= 200)) {
              autoAt = rendered;
              if (edgeSample == null) {
                edgeSample = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                edgeCanvas = new Canvas(edgeSample);
              }
              edgeCanvas.drawBitmap(bitmap, null, new Rect(0, 0, 64, 64), paint);
              edgeSample.getPixels(edgePixels, 0, 64, 0, 0, 64, 64);
              int detection = aspectDetector.accept(
                  AutoAspect.signature(edgePixels),
                  bitmap.getWidth(),
                  bitmap.getHeight(),
                  rendered,
                  autoProfile,
                  autoAspect);
              if (slot.current(frame.epoch)) {
                // Codes of 10 and up are learned offsets: 13 reports learned with 3, 4 reports
                // automatic with 4, and negative codes report nothing.
                if (detection >= 10) {
                  listener.learned(frame.source, detection - 10);
                } else if (detection >= 0) {
                  listener.automatic(frame.source, detection);
                }
              }
            }
            if (peaking || histogram || zebra || waveform) {
              analyze(bitmap, rendered);
            } else {
              // Marking the analysis invalid keeps a stale mask from being drawn when an overlay
              // is turned on again.
              analysisValid = false;
            }
            if (!ready || !slot.current(frame.epoch)) { continue; }
            Canvas canvas = null;
            try {
              // A null canvas skips the frame; the finally posts only a canvas that was actually
              // locked.
              canvas = getHolder().lockHardwareCanvas();
              if (canvas == null) { continue; }
              // Checked once more while holding the canvas, since the surface or source may have
              // changed during analysis.
              if (ready && slot.current(frame.epoch)) {
                canvas.drawColor(backdrop);
                // Both dimensions are scaled by 100 so that the height can carry the stretch
                // percent as an integer; frames without a width ignore the aspect choice and
                // stretch.
                int frameWidth = frame.width > 0
                    ? HdmiAspect.width(hdmiAspect, bitmap.getWidth()) * 100
                    : bitmap.getWidth() * 100;
                int frameHeight = frame.width > 0
                    ? HdmiAspect.height(hdmiAspect, bitmap.getHeight()) * stretch
                    : bitmap.getHeight() * 100;
                // A layout set by viewportLayout is used as given; otherwise one is built from the
                // canvas size on each frame.
                MonitorLayout layout = viewport;
                if (layout == null) {
                  layout = new MonitorLayout(canvas.getWidth(), canvas.getHeight(),
                      frameWidth, frameHeight,
                      getResources().getDisplayMetrics().density, insetEnabled,
                      histogram || waveform);
                }
                destination.set(layout.video[0], layout.video[1],
                    layout.video[2], layout.video[3]);
                float scale = magnification();
                // region holds normalized left, top, right and bottom; on a 1920-wide bitmap, 0.25
                // to 0.75 selects columns 480 to 1440.
                float[] region = PreviewTools.region(scale, zoomX, zoomY);
                sourceRect.set(Math.round(region[0] * bitmap.getWidth()),
                    Math.round(region[1] * bitmap.getHeight()),
                    Math.round(region[2] * bitmap.getWidth()),
                    Math.round(region[3] * bitmap.getHeight()));
                // Published so touch handling on the UI thread maps touches to the picture just
                // drawn.
                pictureLeft = destination.left;
                pictureTop = destination.top;
                pictureWidth = destination.width();
                pictureHeight = destination.height();
                canvas.drawBitmap(bitmap, sourceRect, destination, paint);
                if (analysisValid && (peaking || zebra)) {
                  // The same normalized region is applied to the smaller mask so the overlay lines
                  // up with the cropped video.
                  overlayRect.set(Math.round(region[0] * mask.getWidth()),
                      Math.round(region[1] * mask.getHeight()),
                      Math.round(region[2] * mask.getWidth()),
                      Math.round(region[3] * mask.getHeight()));
                  canvas.drawBitmap(mask, overlayRect, destination, peakPaint);
                }
                if (scale > 1f) {
                  lines.setStyle(Paint.Style.FILL);
                  lines.setColor(0xFFFBD56A);
                  lines.setTextSize(16f * getResources()
                      .getDisplayMetrics().scaledDensity);
                  canvas.drawText((zoom > 1 ? "โฟกัส " + zoom + "×" : "ขยาย "
                          + framePercent + "%") + " · ตัดขอบภาพ",
                      destination.left + 8f, destination.top + 24f
                          * getResources().getDisplayMetrics().density, lines);
                }
                if (histogram || waveform) {
                  // Waveform takes priority when both scopes are on.
                  scopePainter.draw(canvas,
                      waveform ? waveSnapshot : histogramSnapshot,
                      waveform, layout.scope,
                      getResources().getDisplayMetrics().density);
                }
                // Drawn after the scopes so the inset sits on top of them.
                drawInset(canvas, bitmap, layout);
                if (grid > 0) {
                  lines.setColor(0x90FFFFFF);
                  lines.setStrokeWidth(getResources()
                      .getDisplayMetrics().density);
                  // Mode 1 draws two lines each way at thirds, mode 2 three lines at quarters.
                  for (int i = 1; i < (grid == 1 ? 3 : 4); i++) {
                    float x = destination.left + destination.width() * i
                        / (grid == 1 ? 3f : 4f);
                    float y = destination.top + destination.height() * i
                        / (grid == 1 ? 3f : 4f);
                    canvas.drawLine(x, destination.top, x,
                        destination.bottom, lines);
                    canvas.drawLine(destination.left, y,
                        destination.right, y, lines);
                  }
                }
              } else { canvas.drawColor(Color.BLACK); continue; }
            } finally {
              if (canvas != null) {
                getHolder().unlockCanvasAndPost(canvas);
              }
            }
            long finished = SystemClock.elapsedRealtime();
            if (slot.current(frame.epoch)) {
              listener.presented(frame.source, rendered - started,
                  finished - rendered, finished - frame.receivedAt);
            }
          } catch (Exception ex) {
            // Failures on stale frames are dropped silently; for frames with a width the overlays
            // are also cleared and the screen blanked.
            if (ready && slot.current(frame.epoch)) {
              if (frame.width > 0) {
                analysisValid = false;
                histogramSnapshot = null;
                waveSnapshot = null;
                blank();
              }
              listener.failed(frame.source, "แสดงภาพไม่สำเร็จ · " + ex.getMessage());
            }
          }
        }
      } finally {
        // Cleared before checking the slot, so a frame offered after take returned null, while
        // queued was still true, still gets a drain.
        queued.set(false);
        if (!closed && slot.hasFrame()) { schedule(); }
      }
    }
  };

  /**
   * Draws only without magnification; insetDrawn becomes true only after every step finishes, so
   * touch handling never acts on a half-drawn inset.
   */
  private void drawInset(Canvas canvas, Bitmap source, MonitorLayout layout) {
    insetDrawn = false;
    if (!insetEnabled || magnification() != 1f) { return; }
    float density = getResources().getDisplayMetrics().density;
    int[] rectangle = layout.inset;
    if (rectangle == null) { return; }
    insetDestination.set(rectangle[0], rectangle[1], rectangle[2], rectangle[3]);
    float[] crop = FocusInset.crop(zoomX, zoomY, insetDestination.width(),
        destination.width(), destination.height(), insetZoom);
    // Crop fractions become pixels clamped to the bitmap: 0.4 to 0.6 on 1920 by 1080 gives 768,
    // 432, 1152, 648; right and bottom are at least 1.
    insetSource.set(
        Math.max(0, (int) (crop[0] * source.getWidth())),
        Math.max(0, (int) (crop[1] * source.getHeight())),
        Math.min(source.getWidth(), Math.max(1, (int) Math.ceil(crop[2] * source.getWidth()))),
        Math.min(source.getHeight(), Math.max(1, (int) Math.ceil(crop[3] * source.getHeight())))
    );
    canvas.drawBitmap(source, insetSource, insetDestination, paint);
    insetPaint.setColor(0xFFF5CE77);
    insetPaint.setStyle(Paint.Style.STROKE);
    insetPaint.setStrokeWidth(density);
    canvas.drawRect(insetDestination, insetPaint);
    // Outlines the matching region on the main picture so the inset's source is visible.
    canvas.drawRect(
        destination.left + crop[0] * destination.width(),
        destination.top + crop[1] * destination.height(),
        destination.left + crop[2] * destination.width(),
        destination.top + crop[3] * destination.height(),
        insetPaint);
    // The label band is clipped to the inset so it cannot spill onto the picture.
    canvas.save();
    canvas.clipRect(insetDestination);
    insetPaint.setStyle(Paint.Style.FILL);
    insetPaint.setColor(0xC0000000);
    canvas.drawRect(rectangle[0], rectangle[3] - 16f * density,
        rectangle[2], rectangle[3], insetPaint);
    insetPaint.setColor(Color.WHITE);
    insetPaint.setTextSize(10f * density);
    canvas.drawText("Focus " + insetZoom + "×", rectangle[0] + 3f * density,
        rectangle[3] - 4f * density, insetPaint);
    canvas.restore();
    insetDrawn = true;
  }

  private void analyze(Bitmap source, long now) {
    // With only scopes on, work is skipped for 200 ms after a valid pass at the same revision;
    // peaking or zebra analyse every frame.
    if (!(peaking || zebra) && analysisValid && analyzedRevision == overlayRevision
        && analysisAt >= 0 && now - analysisAt < 200) { return; }
    if (pixels == null) {
      // Allocated once at the 720 by 480 maximum, which every sample size fits.
      pixels = new int[720 * 480];
      luma = new int[720 * 480];
      marks = new int[720 * 480];
    }
    // Fits the frame inside 720 by 480 keeping its shape: 1920 by 1080 uses min(0.375, 0.444) =
    // 0.375 and gives 720 by 405.
    float ratio = Math.min(720f / source.getWidth(), 480f / source.getHeight());
    int width = Math.max(1, Math.round(source.getWidth() * ratio));
    int height = Math.max(1, Math.round(source.getHeight() * ratio));
    // sample and mask always share one size, so a normalized region maps to both the same way.
    if (sample == null || sample.getWidth() != width || sample.getHeight() != height) {
      if (sample != null) { sample.recycle(); }
      if (mask != null) { mask.recycle(); }
      sample = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      sampleCanvas = new Canvas(sample);
    }
    if (analyzedRevision != overlayRevision) { detector.reset(); }
    sampleRect.set(0, 0, width, height);
    sampleCanvas.drawBitmap(source, null, sampleRect, paint);
    sample.getPixels(pixels, 0, width, 0, 0, width, height);
    int[] peakingBounds = PeakingArea.bounds(width, height,
        peakLeft, peakTop, peakRight, peakBottom);
    MonitorAnalysis.compute(pixels, width, height, peaking, luma, bins, marks,
    peakDensity, detector, filterStrongEdges, peakingBounds);
    // pixels becomes the overlay buffer: peaking writes its marks into it, otherwise it is zeroed
    // so zebra starts from transparent.
    if (peaking) { PeakingArea.dilate(marks, pixels, width, height, peakSize, peakingBounds); }
    else { Arrays.fill(pixels, 0, width * height, 0); }
    if (zebra) {
      int threshold = PreviewTools.threshold(zebraLevel);
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int index = y * width + x;
          // Zebra paints only pixels peaking left empty, so peaking wins where both apply.
          if (pixels[index] == 0 && PreviewTools.zebra(luma[index], threshold, x, y)) {
            pixels[index] = 0xC8FFFFFF;
          }
        }
      }
    }
    if (peaking || zebra) { mask.setPixels(pixels, 0, width, 0, 0, width, height); }
    // Scopes refresh at most every 200 ms unless settings changed; clones keep readers from seeing
    // arrays being overwritten.
    if (scopeAt < 0 || now - scopeAt >= 200 || analyzedRevision != overlayRevision) {
      if (histogram) { histogramSnapshot = bins.clone(); }
      if (waveform) { PreviewTools.waveform(luma, width, height, waveCells); waveSnapshot = waveCells.clone(); }
      scopeAt = now;
    }
    analysisAt = now;
    analyzedRevision = overlayRevision;
    analysisValid = true;
  }

  private void blank() {
    // Cleared even without a surface, so touches stop steering an inset that is no longer shown;
    // drawing errors are ignored because this runs on reset and failure paths.
    insetDrawn = false;
    if (!ready) { return; }
    Canvas canvas = null;
    try {
      canvas = getHolder().lockHardwareCanvas();
      if (canvas != null) { canvas.drawColor(Color.BLACK); }
    } catch (Exception ignored) {
    } finally {
      if (canvas != null) {
        try {
          getHolder().unlockCanvasAndPost(canvas);
        } catch (Exception ignored) {
        }
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // clear resets state and queues a blank now that a surface exists.
    ready = true;
    clear();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // ready is dropped first so a running drain stops drawing before the reset task is queued.
    ready = false;
    clear();
  }

  public synchronized void close() {
    // Repeated calls do nothing; the recycle task is queued before shutdown so it runs after tasks
    // already pending, and later schedule or reset calls skip the executor.
    if (!closed) {
      closed = true;
      accepting = false;
      slot.stopSource();
      renderer.execute(new Runnable() {
        public void run() {
          if (bitmap != null) { bitmap.recycle(); }
          if (sample != null) { sample.recycle(); }
          if (mask != null) { mask.recycle(); }
          if (edgeSample != null) { edgeSample.recycle(); }
          scopePainter.close();
        }
      });
      renderer.shutdown();
    }
  }
}
