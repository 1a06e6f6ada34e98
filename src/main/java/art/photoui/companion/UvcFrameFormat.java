/*
 * Returns a frame's actual width and height, failing with IOException when the frame does not fit
 * the bounds. MJPEG sizes come from JpegBounds.dimensions. A YUY2 frame is checked only by its
 * length, which must equal requestedWidth×requestedHeight×2, and the requested values are then
 * returned. Both encodings then face the MAX_FRAME and 1920×1080 limits.
 */
package art.photoui.companion;

import java.io.IOException;

public final class UvcFrameFormat {
    public static int[] dimensions(byte[] image, int encoding, int requestedWidth, int requestedHeight) throws IOException {
        final int[] out;
        if (encoding == UvcDescriptors.MJPEG) out = JpegBounds.dimensions(image);
        else if (encoding == UvcDescriptors.YUY2) {
            if (requestedWidth < 16 || requestedWidth > 1920 || requestedHeight < 16 || requestedHeight > 1080
                    || (requestedWidth & 1) != 0 || image.length != requestedWidth * requestedHeight * 2)
                throw new IOException("UVC YUY2 payload size changed; renegotiate capture");
            out = new int[] { requestedWidth, requestedHeight };
        } else throw new IOException("Unsupported UVC frame encoding");
        if (image.length > UvcDescriptors.MAX_FRAME || out[0] < 16 || out[1] < 16 || out[0] > 1920 || out[1] > 1080)
            throw new IOException("Actual UVC frame exceeds 1920×1080 bounds");
        return out;
    }
}
