/*
 * Opens a USB video device, claims its control interface, then tries the parsed streaming modes in
 * ranked order until one negotiates, each probed with its streaming interface claimed and set to
 * alternate 0. Once a mode is committed, it selects the alternate setting that fits the negotiated
 * payload and hands the connection's file descriptor to a native reader, which calls frame() for
 * every delivered frame. When a native run ends with a nonzero result, UvcRecovery decides whether
 * to drop to alternate 0, re-send the commit and stream again. stop() may come from another thread
 * and works through the volatile stopped flag and the lock-guarded native handle.
 */
package art.photoui.companion;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

/** Streams frames from a USB Video Class capture device. */
public final class UvcCapture implements Runnable, UvcNative.Sink {
    /**
     * Receives progress text, each frame together with the mode it was captured in, and one
     * finished call whose argument is null unless an error was recorded.
     */
    public interface Output {
        void status(String message);
        void frame(byte[] image, UvcDescriptors.Mode mode);
        void finished(String error);
    }
    public volatile String description = "UVC";
    public final UsbDevice device;
    private final UsbManager manager;
    private final boolean lowBandwidth;
    private final Output output;
    private volatile boolean stopped;
    /**
     * Elapsed-realtime milliseconds of the last frame, volatile so other threads can read it.
     */
    public volatile long frameAt;
    /**
     * handle is the native reader instance and is zero whenever none exists; the per-run counters
     * are reset before each native run and feed the recovery decision.
     */
    private long handle, runFrames, firstFrameAt, lastFrameAt;
    private UsbDeviceConnection connection;
    private UsbInterface control, stream, active;
    private boolean controlClaimed, streamClaimed;
    private UvcDescriptors.Mode mode;
    public UvcCapture(UsbManager manager, UsbDevice device, boolean lowBandwidth, Output output) {
        this.manager = manager; this.device = device; this.lowBandwidth = lowBandwidth; this.output = output;
    }
    public static boolean matches(UsbDevice device) {
        // Video class with a video streaming (2) interface.
        for (int i = 0; i < device.getInterfaceCount(); i++) { UsbInterface j = device.getInterface(i);
            if (j.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO && j.getInterfaceSubclass() == 2) return true; } return false;
    }
    /**
     * Finds the interface with this id and alternate setting, and throws when Android exposes no
     * such pair.
     */
    private UsbInterface iface(int id, int alt) throws IOException {
        for (int i = 0; i < device.getInterfaceCount(); i++) { UsbInterface j = device.getInterface(i);
            if (j.getId() == id && j.getAlternateSetting() == alt) return j; }
        throw new IOException("UVC interface/alternate not exposed by Android"); }
    /**
     * Sends a class request to an interface: 0xA1 reads from the device and 0x21 writes to it, the
     * selector goes in the high byte of wValue (selector 2 gives 0x0200), the unit goes in wIndex,
     * and the timeout is one second.
     */
    private int transfer(boolean in, int req, int sel, int unit, byte[] data) throws IOException {
        // Refuse control transfers once capture has been stopped.
        if (stopped) throw new IOException("UVC stopped");
        UvcControls.check(in, req, sel, unit, data.length);
        return connection.controlTransfer(in ? 0xA1 : 0x21, req, sel << 8, unit, data, data.length, 1000); }
    @Override public void run() {
        UvcDescriptors.Endpoint endpoint = null; String err = null;
        try {
            connection = manager.openDevice(device);
            if (connection == null) throw new IOException("เปิด UVC ไม่ได้ ตรวจสิทธิ์ USB/Camera");
            UvcDescriptors d = UvcDescriptors.parse(connection.getRawDescriptors());
            output.status("UVC · พบ " + d.modes.size() + " โหมดภาพ กำลังเจรจา Capture");
            control = iface(d.control, 0);
            if (!connection.claimInterface(control, true)) throw new IOException("UVC control ถูกใช้งานโดยแอปอื่น");
            // prior keeps the most recent failure, so the real cause is thrown when no mode
            // negotiates.
            controlClaimed = true; UvcNegotiation.Result committed = null; IOException prior = null;
            for (UvcDescriptors.Mode candidate : d.ranked(lowBandwidth)) {
                if (stopped) break;
                try { stream = iface(candidate.iface, 0);
                    if (!connection.claimInterface(stream, true)) throw new IOException("UVC stream ถูกใช้งานอยู่");
                    streamClaimed = true; if (!connection.setInterface(stream)) throw new IOException("ตั้ง UVC alternate 0 ไม่สำเร็จ");
                    committed = UvcNegotiation.start(new UvcNegotiation.Port() { @Override public int control(boolean in, int req, int sel, int unit, byte[] data) throws IOException { return transfer(in, req, sel, unit, data); } }, d, candidate);
                    mode = candidate; break;
                } catch (IOException e) {
                    // Releasing and clearing the stream lets the next candidate claim its
                    // interface, and it keeps the finally block from touching an interface that is
                    // no longer claimed.
                    prior = e; if (streamClaimed) connection.releaseInterface(stream); streamClaimed = false; stream = null;
                }
            }
            if (stopped) return; if (committed == null || mode == null) throw prior == null ? new IOException("ไม่มีโหมด UVC ที่เจรจาได้") : prior;
            endpoint = d.endpoint(mode, committed.payload);
            active = iface(endpoint.iface, endpoint.alternate);
            UvcRecovery recovery = new UvcRecovery();
            while (!stopped) {
                if (!connection.setInterface(active))
                    throw new IOException("เปิด UVC alternate ไม่สำเร็จ");
                // The interval is in 100 ns units, so 333333 gives 10,000,000 / 333333 = 30.0 fps.
                description = (mode.encoding == UvcDescriptors.MJPEG ? "MJPEG " : "YUY2 ") + mode.width + "×" + mode.height + " · " + String.format(Locale.US, "%.1f", 10_000_000.0 / committed.interval) + " fps ที่ Capture ยอมรับ";
                output.status("HDMI Capture · รอภาพจาก HDMI\n" + description);
                runFrames = 0; lastFrameAt = 0; firstFrameAt = 0;
                // Creating the handle under the lock means stop() either sees stopped first or
                // finds a handle it can interrupt.
                synchronized (this) {
                    if (stopped) break;
                    handle = UvcNative.create(connection.getFileDescriptor());
                }
                int result;
                try {
                    // Blocks until the native reader ends; raw frames are sized at 2 bytes per
                    // pixel, so 1920×1080 gives 4,147,200.
                    result = UvcNative.run(handle, endpoint.address, endpoint.kind, endpoint.capacity,
                        committed.payload, Math.max(committed.frameBytes, mode.maxFrame),
                        mode.encoding, mode.width * mode.height * 2, this);
                } finally {
                    // The handle is zeroed under the lock so that stop() and the outer finally
                    // never use a destroyed handle.
                    synchronized (this) { if (handle != 0) { UvcNative.destroy(handle); handle = 0; } }
                }
                // A zero result counts as a normal end, and only other results lead to a restart.
                if (stopped || result == 0) break;
                if (!recovery.restart(runFrames, lastFrameAt - firstFrameAt))
                    throw new IOException("UVC ไม่ส่งเฟรมครบ ตรวจ HDMI/โหมดกล้อง แล้วแตะเริ่มเพื่อลองใหม่");
                // Drop back to alternate 0, then re-commit the negotiated
                // parameters before streaming again.
                output.status("ไม่มีเฟรมครบ · เริ่ม Capture ใหม่ (" + recovery.stalls() + "/2)");
                connection.setInterface(stream);
                Thread.sleep(300);
                // A write that transfers fewer bytes than the commit block is treated as failure.
                if (transfer(false, UvcControls.SET_CUR, UvcControls.COMMIT, mode.iface, committed.commit) != committed.commit.length)
                    throw new IOException("UVC restart COMMIT failed");
            }
        } catch (IOException e) { if (!stopped) err = e.getMessage(); }
        catch (LinkageError e) { err = "ไม่พบตัวรับ UVC สำหรับ CPU เครื่องนี้"; }
        catch (Exception e) { if (!stopped) err = e.getMessage(); }
        finally {
            // Setting stopped first makes late frame callbacks and control transfers do nothing
            // during teardown.
            stopped = true; synchronized (this) { if (handle != 0) { UvcNative.destroy(handle); handle = 0; } }
            if (connection != null) {
                // Each cleanup step has its own try block, so one failure does not skip the rest,
                // and only the first error is kept.
                try { if (streamClaimed && stream != null) connection.setInterface(stream); }
                catch (RuntimeException restoreError) { if (err == null) err = "UVC alternate cleanup: " + restoreError.getMessage(); }
                try { if (streamClaimed && stream != null) connection.releaseInterface(stream); }
                catch (RuntimeException releaseError) { if (err == null) err = "UVC stream cleanup: " + releaseError.getMessage(); }
                try { if (controlClaimed && control != null) connection.releaseInterface(control); }
                catch (RuntimeException releaseError) { if (err == null) err = "UVC control cleanup: " + releaseError.getMessage(); }
                try { connection.close(); } catch (RuntimeException closeError) { if (err == null) err = "UVC close: " + closeError.getMessage(); }
            }
            // Reached on every path, so finished is called once per run.
            output.finished(err);
        }
    }
    @Override public void frame(byte[] image) {
        // Runs on the capture thread inside UvcNative.run and records the first and last frame
        // times of the current run.
        if (stopped) return; frameAt = SystemClock.elapsedRealtime();
        if (runFrames++ == 0) firstFrameAt = frameAt; lastFrameAt = frameAt; output.frame(image, mode); }
    /**
     * Shares the lock with handle creation and destruction, so the native stop only ever gets a
     * live handle.
     */
    public synchronized void stop() { stopped = true; if (handle != 0) UvcNative.stop(handle); }
}
