/*
 * Walks JPEG marker segments from the start-of-image marker and returns width and height from the
 * first start-of-frame header, skipping other segments by their length fields. The walk stops at
 * end-of-image or start-of-scan. It throws IOException when the data is not JPEG, a segment runs
 * past the end, or no usable frame header appears before the stop.
 */
package art.photoui.companion;

import java.io.IOException;

/** Conservative, bounded walk over JPEG headers to recover the actual top-level dimensions. */
public final class JpegBounds {
    public static int[] dimensions(byte[] jpeg) throws IOException {
        if (jpeg.length < 4 || (jpeg[0] & 255) != 0xff || (jpeg[1] & 255) != 0xd8)
            throw new IOException("ไม่ใช่ JPEG");
        int p = 2;
        while (p < jpeg.length) {
            if ((jpeg[p++] & 255) != 0xff) throw new IOException("JPEG marker ไม่ถูกต้อง");
            while (p < jpeg.length && (jpeg[p] & 255) == 0xff) p++;
            if (p >= jpeg.length) break; int marker = jpeg[p++] & 255;
            if (marker == 0xd9 || marker == 0xda) break;
            // TEM, restart and SOI markers carry no length field, so the scan continues straight
            // after them.
            if (marker == 1 || marker >= 0xd0 && marker <= 0xd8) continue;
            if (p > jpeg.length - 2) break;
            int length = ((jpeg[p] & 255) << 8) | (jpeg[p + 1] & 255);
            if (length < 2 || length > jpeg.length - p) throw new IOException("JPEG segment ไม่ครบ");
            // Frame headers occupy C0..CF except C4, C8 and CC, which are the Huffman table, the
            // reserved JPG marker and the arithmetic conditioning markers.
            boolean frame = marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
            if (!frame) { p += length; continue; }
            if (length < 8) break;
            // A frame header holds the length, then a precision byte, then height and width as
            // big-endian 16-bit values.
            int height = ((jpeg[p + 3] & 255) << 8) | (jpeg[p + 4] & 255);
            int width = ((jpeg[p + 5] & 255) << 8) | (jpeg[p + 6] & 255);
            // A zero size or more than 12 million pixels ends the walk and leads to the exception
            // below.
            if (width <= 0 || height <= 0 || (long) width * height > 12_000_000L) break;
            return new int[]{width, height};
        }
        throw new IOException("อ่านขนาด JPEG ไม่ได้");
    }
}
