/*
 * Negotiates a stream with the camera through a Port that performs control transfers on the mode's
 * streaming interface. It sizes the probe block, sets PROBE and reads it back, then checks the
 * device's answer against the chosen mode. It confirms that some endpoint can carry the payload,
 * then sends the same bytes as COMMIT. Result keeps the committed block along with the device's
 * payload, frame size and interval.
 */
package art.photoui.companion;

import java.io.IOException;
import java.util.Arrays;

/** UVC 1.0/1.1/1.5 PROBE/COMMIT negotiator. */
public final class UvcNegotiation {
    public static final class Result {
        public final byte[] commit; public final int payload, frameBytes, interval;
        Result(byte[] commit, int payload, int bytes, int interval) { this.commit = commit; this.payload = payload; frameBytes = bytes; this.interval = interval; }
    }

    public interface Port {
        /** Returns actual bytes transferred. */
        int control(boolean in, int request, int selector, int iface, byte[] data) throws IOException;
    }

    public static Result start(Port port, UvcDescriptors desc, UvcDescriptors.Mode mode) throws IOException {
        final byte[] size = new byte[2]; int len = 0;
        // Without a 2-byte GET_LEN answer on the probe control, the length falls back by version:
        // 0x110, for example, gives 34.
        if (port.control(true, UvcControls.GET_LEN, UvcControls.PROBE, mode.iface, size) == 2) len = UsbBytes.u16(size, 0);
        else len = desc.version >= 0x150 ? 48 : desc.version >= 0x110 ? 34 : 26;
        if (!UvcControls.block(len)) throw new IOException("Unsupported UVC probe length " + len);
        byte[] probe = new byte[len]; UsbBytes.put(probe, 0, 1, 2);
        probe[2] = (byte) mode.format; probe[3] = (byte) mode.frame;
        UsbBytes.put(probe, 4, mode.interval, 4); UsbBytes.put(probe, 18, mode.maxFrame, 4);
        if (port.control(false, UvcControls.SET_CUR, UvcControls.PROBE, mode.iface, probe) != probe.length) throw new IOException("UVC SET PROBE failed");
        int got = port.control(true, UvcControls.GET_CUR, UvcControls.PROBE, mode.iface, probe);
        if (!UvcControls.block(got) || got > probe.length)
            throw new IOException("UVC GET PROBE failed");
        byte[] commit = Arrays.copyOf(probe, got);
        long frame = UsbBytes.u32(commit, 18), payload = UsbBytes.u32(commit, 22), iv = UsbBytes.u32(commit, 4);
        if ((commit[2]&255) != mode.format || (commit[3]&255) != mode.frame || frame < 1 ||
            frame > UvcDescriptors.MAX_FRAME || payload < 1 || payload > 1048576 || iv < 1 || iv > Integer.MAX_VALUE)
            throw new IOException("Capture returned invalid/different PROBE");
        if (mode.encoding == UvcDescriptors.YUY2 && frame != mode.width * mode.height * 2L) throw new IOException("UVC YUY2 size mismatch");
        // Called only for its exception, so the call fails before COMMIT when no endpoint on the
        // interface can carry the negotiated payload.
        desc.endpoint(mode, payload);
        if (port.control(false, UvcControls.SET_CUR, UvcControls.COMMIT, mode.iface, commit) != commit.length) throw new IOException("UVC COMMIT failed");
        return new Result(commit, (int) payload, (int) frame, (int) iv);
    }
}
