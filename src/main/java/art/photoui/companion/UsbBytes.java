/*
 * Reads and writes unsigned 16- and 32-bit little-endian fields in byte arrays, throwing
 * IOException instead of an index error when a field would run past the array; u32 returns long so
 * that values of 2^31 and above stay positive.
 */
package art.photoui.companion;

import java.io.IOException;

/** Little-endian field codec for USB buffers. */
public final class UsbBytes {
    private static void bounds(byte[] bytes, int offset, int width) throws IOException {
        // Comparing offset with length − width avoids the int overflow that offset + width could
        // hit.
        if (bytes == null || offset < 0 || width < 1 || offset > bytes.length - width) {
            throw new IOException("USB field out of bounds");
        }
    }

    public static int u16(byte[] bytes, int offset) throws IOException {
        bounds(bytes, offset, 2);
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    public static long u32(byte[] bytes, int offset) throws IOException {
        bounds(bytes, offset, 4);
        return (bytes[offset] & 0xFFL)
                | ((bytes[offset + 1] & 0xFFL) << 8)
                | ((bytes[offset + 2] & 0xFFL) << 16)
                | ((bytes[offset + 3] & 0xFFL) << 24);
    }

    public static void put(byte[] bytes, int offset, long value, int width) throws IOException {
        if (width != 2 && width != 4) {
            throw new IOException("Unsupported USB field width");
        }
        bounds(bytes, offset, width);
        for (int index = 0; index < width; ++index) {
            // Writes the low byte first and drops bits above the width, so 0x1234 at width 2
            // stores 0x34 then 0x12.
            bytes[offset + index] = (byte) (value >>> (index * 8));
        }
    }
}
