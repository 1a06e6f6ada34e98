/*
 * Makes a JPEG frame decodable on its own. complete checks the start bytes and walks the marker
 * segments up to the first scan marker, 218. If no segment with marker 196 came before the scan,
 * it returns a copy with the bytes of DHT inserted just before the scan marker. Otherwise it
 * returns the same array, not a copy.
 */
package art.photoui.companion;

import java.io.IOException;

public final class Mjpeg {
    private static final String STANDARD = "ffc4001f0000010501010101010100000000000000000102030405060708090a0bffc400b5100002010303020403050504040000017d01020300041105122131410613516107227114328191a1082342b1c11552d1f02433627282090a161718191a25262728292a3435363738393a434445464748494a535455565758595a636465666768696a737475767778797a838485868788898a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae1e2e3e4e5e6e7e8e9eaf1f2f3f4f5f6f7f8f9faffc4001f0100030101010101010101010000000000000102030405060708090a0bffc400b51100020102040403040705040400010277000102031104052131061241510761711322328108144291a1b1c109233352f0156272d10a162434e125f11718191a262728292a35363738393a434445464748494a535455565758595a636465666768696a737475767778797a82838485868788898a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae2e3e4e5e6e7e8e9eaf2f3f4f5f6f7f8f9fa";
    private static final byte[] DHT = table();
    /**
     * Each pair of hex digits becomes one byte, so DHT is half as long as STANDARD.
     */
    private static byte[] table() {
        byte[] result = new byte[STANDARD.length() / 2];
        for (int index = 0; index < result.length; index++) result[index] = (byte)
            Integer.parseInt(STANDARD.substring(index * 2, index * 2 + 2), 16);
        return result;
    }
    public static byte[] complete(byte[] frame) throws IOException {
        if (frame == null || frame.length < 4 || frame.length > UvcDescriptors.MAX_FRAME
                || (frame[0] & 255) != 255 || (frame[1] & 255) != 216) {
            throw new IOException("Invalid MJPEG SOI");
        }
        boolean table = false;
        int offset = 2;
        // offset + 3 < length keeps the marker and both length bytes in range. A frame that ends,
        // or reaches marker 217, before any scan falls through to the final throw.
        while (offset + 3 < frame.length) {
            if ((frame[offset] & 255) != 255) throw new IOException("Invalid MJPEG marker");
            int marker = frame[offset + 1] & 255;
            // A 255 following a 255 is padding, so the loop steps one byte and reads again.
            if (marker == 255) { offset++; continue; }
            if (marker == 217) break;
            // The big-endian length counts its own two bytes but not the marker, so the next
            // segment starts at offset + 2 + length.
            int length = ((frame[offset + 2] & 255) << 8) | (frame[offset + 3] & 255);
            if (length < 2 || length > frame.length - offset - 2) throw new IOException("Invalid MJPEG segment");
            if (marker == 196) table = true;
            if (marker == 218) {
                if (table) return frame;
                // This keeps the output under the same 8 MiB cap. For example, a 1000-byte frame
                // with the scan at offset 600 grows to 1000 + DHT.length bytes, and the old bytes
                // 600..999 follow DHT.
                if (frame.length > UvcDescriptors.MAX_FRAME - DHT.length) throw new IOException("MJPEG tables exceed limit");
                byte[] completed = new byte[frame.length + DHT.length];
                System.arraycopy(frame, 0, completed, 0, offset);
                System.arraycopy(DHT, 0, completed, offset, DHT.length);
                System.arraycopy(frame, offset, completed, offset + DHT.length, frame.length - offset);
                return completed;
            }
            offset += 2 + length;
        }
        throw new IOException("MJPEG scan missing");
    }
}
