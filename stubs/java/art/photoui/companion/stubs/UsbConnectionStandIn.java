/*
 * Stand-in for the connection to the capture device (a Robolectric shadow of UsbDeviceConnection,
 * which Robolectric leaves without descriptors, class requests or a file descriptor). It answers
 * the UVC class requests as a device does: GET_LEN on PROBE gives 34, SET_CUR PROBE keeps the
 * block, GET_CUR PROBE returns it with the frame size and payload size filled in, and SET_CUR
 * COMMIT sets the mode that it streams. Alternate setting 1 (for bulk, the COMMIT) starts the
 * stream and alternate 0 stops it. Its stream thread sends the picture about 30 times a second as
 * UVC payloads into a pipe whose read end is getFileDescriptor(), one record a payload, with FID
 * toggled for each frame and EOF on a frame's last payload.
 */
package art.photoui.companion.stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import art.photoui.companion.UsbBytes;
import art.photoui.companion.UvcControls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(UsbDeviceConnection.class)
public class UsbConnectionStandIn {
    static final int ISO_PAYLOAD = 3072, BULK_PAYLOAD = 16384, PROBE_LENGTH = 34;
    private CaptureDevice capture;
    private int[] pipe;
    private final byte[] probe = new byte[PROBE_LENGTH];
    private volatile int width, height;
    private volatile boolean open, streaming;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        capture = CaptureDevice.of(device);
        if (capture == null) return;
        pipe = CaptureDevice.pipe();
        open = true;
        capture.connections.add(this);
        Thread stream = new Thread(this::stream, "UVC stand-in stream");
        stream.setDaemon(true);
        stream.start();
    }

    @Implementation
    protected byte[] getRawDescriptors() { return open ? capture.descriptors() : null; }

    @Implementation
    protected int getFileDescriptor() { return open ? pipe[0] : -1; }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) { return open; }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        if (intf.getId() == 1) streaming = false;
        return open;
    }

    @Implementation
    protected boolean setInterface(UsbInterface intf) {
        if (open && intf.getId() == 1 && !capture.bulk) streaming = intf.getAlternateSetting() == 1;
        return open;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        int selector = value >> 8;
        boolean in = (requestType & 0x80) != 0;
        if (!open || index != 1 || buffer == null || length > buffer.length) return -1;
        if (in && request == UvcControls.GET_LEN && selector == UvcControls.PROBE && length >= 2) {
            buffer[0] = PROBE_LENGTH; buffer[1] = 0;
            return 2;
        }
        int moved = Math.min(length, PROBE_LENGTH);
        if (!in && request == UvcControls.SET_CUR && selector == UvcControls.PROBE) {
            System.arraycopy(buffer, 0, probe, 0, moved);
            return moved;
        }
        int frame = (selector == UvcControls.PROBE ? probe[3] : buffer[3]) & 255;
        if (frame < 1 || frame > capture.frames.length) return -1;
        int frameWidth = capture.frames[frame - 1][0], frameHeight = capture.frames[frame - 1][1];
        if (in && request == UvcControls.GET_CUR && selector == UvcControls.PROBE) {
            try {
                UsbBytes.put(probe, 18, frameWidth * frameHeight * 2, 4);
                UsbBytes.put(probe, 22, capture.bulk ? BULK_PAYLOAD : ISO_PAYLOAD, 4);
            } catch (IOException e) {
                return -1;
            }
            System.arraycopy(probe, 0, buffer, 0, moved);
            return moved;
        }
        if (!in && request == UvcControls.SET_CUR && selector == UvcControls.COMMIT) {
            width = frameWidth; height = frameHeight;
            if (capture.bulk) streaming = true;
            return moved;
        }
        return -1;
    }

    @Implementation
    protected void close() {
        if (pipe == null) return;
        open = false; streaming = false;
        CaptureDevice.close(pipe[0]);
        capture.connections.remove(this);
    }

    /** The device is gone: the stream thread ends and closes the write end, so readers meet its end. */
    void unplugged() { open = false; streaming = false; }

    private void stream() {
        int fid = 0, count = 0;
        long next = System.nanoTime();
        try {
            while (open) {
                if (!streaming || capture.stalled || width == 0) {
                    Thread.sleep(10);
                    next = System.nanoTime();
                    continue;
                }
                byte[] frame = capture.encode(width, height);
                int limit = capture.bulk ? BULK_PAYLOAD : ISO_PAYLOAD;
                for (int at = 0; at < frame.length && open && streaming; ) {
                    // The first payload of a frame carries a 12-byte header with PTS and SCR.
                    int header = at == 0 ? 12 : 2, size = Math.min(limit - header, frame.length - at);
                    byte[] record = new byte[header + size];
                    record[0] = (byte) header;
                    record[1] = (byte) (0x80 | fid | (at + size == frame.length ? 0x02 : 0) | (header == 12 ? 0x0C : 0));
                    if (header == 12) { UsbBytes.put(record, 2, count, 4); UsbBytes.put(record, 6, count, 4); }
                    System.arraycopy(frame, at, record, header, size);
                    while (open && streaming && !CaptureDevice.write(pipe[1], record)) { }
                    at += size;
                }
                fid ^= 1;
                count++;
                next += 33_333_333L;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                else next = System.nanoTime();
            }
        } catch (InterruptedException | IOException ignored) {
            // The stream ends with the thread.
        } finally {
            CaptureDevice.close(pipe[1]);
        }
    }
}
