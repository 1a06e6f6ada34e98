/*
 * Checks every class request before UvcCapture sends it, so only the video-streaming requests that
 * PROBE/COMMIT negotiation needs reach the device: GET_LEN on the probe control with a 2-byte
 * answer, SET_CUR on probe or commit, and GET_CUR on probe, each with a 26-, 34- or 48-byte block
 * for UVC 1.0, 1.1 or 1.5. Anything else throws IOException before the transfer.
 */
package art.photoui.companion;

import java.io.IOException;

/** Allow-list for UVC streaming control transfers. */
public final class UvcControls {
    public static final int SET_CUR = 0x01, GET_CUR = 0x81, GET_LEN = 0x85, PROBE = 1, COMMIT = 2;

    /** Whether length is a probe or commit block: 26, 34 or 48 bytes for UVC 1.0, 1.1 or 1.5. */
    static boolean block(int length) { return length == 26 || length == 34 || length == 48; }

    static void check(boolean in, int request, int selector, int unit, int length) throws IOException {
        // The unit goes into wIndex as the streaming interface number, one byte wide.
        boolean allowed = unit >= 0 && unit <= 255 && (
                request == GET_LEN && in && selector == PROBE && length == 2
                || request == SET_CUR && !in && (selector == PROBE || selector == COMMIT) && block(length)
                || request == GET_CUR && in && selector == PROBE && block(length));
        if (!allowed) throw new IOException(String.format("UVC control refused: request 0x%02x %s selector %d unit %d length %d",
                request, in ? "in" : "out", selector, unit, length));
    }
}
