/*
 * Tests the pure-Java rules behind a UVC connection, without the native transport. These cover
 * descriptor parsing, mode ranking and endpoint choice in UvcDescriptors, and the PROBE/COMMIT
 * exchange in UvcNegotiation against the scripted Device port. They also cover the request
 * whitelist in UvcControls, JPEG and YUY2 size checks and decoding, Mjpeg's Huffman table
 * insertion, FrameSlot's source and epoch rules, and UvcRecovery's restart budget. Descriptor
 * blobs are built byte by byte from nested helpers, and blob puts the same three leading
 * descriptors ahead of the given parts, so byte offsets into a blob are fixed. The static bytes
 * helper is shared with UvcNativeTest.
 */
package art.photoui.companion;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules that connecting and watching rest on: descriptors, negotiation, controls and frame formats. */
public class UvcRulesTest {
    /**
     * The 16-byte GUID as it sits in an uncompressed format descriptor; one test changes its first
     * byte to get a GUID the parser must refuse.
     */
    static final int[] YUY2_GUID = {0x59, 0x55, 0x59, 0x32, 0, 0, 0x10, 0, 0x80, 0, 0, 0xAA, 0, 0x38, 0x9B, 0x71};

    /** One descriptor: its length, its type, then the body. */
    static byte[] desc(int type, int... body) {
        byte[] out = new byte[body.length + 2];
        // The length byte counts the two header bytes, so desc(4, 1, 1) gives {4, 4, 1, 1}.
        out[0] = (byte) out.length; out[1] = (byte) type;
        for (int i = 0; i < body.length; i++) out[i + 2] = (byte) body[i];
        return out;
    }

    static int[] le(long... values) {
        int[] out = new int[values.length * 4];
        // i / 4 picks the value and i % 4 its byte, lowest first, so 333333, which is 0x00051615,
        // becomes 0x15, 0x16, 0x05, 0x00.
        for (int i = 0; i < out.length; i++) out[i] = (int) (values[i / 4] >> 8 * (i % 4)) & 255;
        return out;
    }

    static int[] join(int[]... parts) {
        int[] out = new int[0];
        // Each part is appended by growing the array to the new total and copying the part in
        // after the old end.
        for (int[] part : parts) { int at = out.length; out = Arrays.copyOf(out, at + part.length); System.arraycopy(part, 0, out, at, part.length); }
        return out;
    }

    /** A frame descriptor (subtype 7 MJPEG, 5 uncompressed); intervals empty means continuous min, max, step. */
    static byte[] frame(int subtype, int index, int width, int height, long[] discrete, long... continuous) {
        // Subtype, frame index and capabilities 0, then width and height as 16-bit values, low
        // byte first.
        int[] head = {subtype, index, 0, width & 255, width >> 8, height & 255, height >> 8};
        long[] intervals = discrete.length > 0 ? discrete : continuous;
        // After the head come minimum and maximum bit rate (both 1), the buffer size width ×
        // height × 2 and the default interval. Then come the interval count (0 for continuous) and
        // the intervals, so one discrete interval makes 30 bytes in all.
        return desc(0x24, join(head, le(1, 1, (long) width * height * 2, intervals[0]), new int[] {discrete.length}, le(intervals)));
    }

    static byte[] blob(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Interface descriptor fields: number, alternate, endpoint count, class 14, subclass,
        // protocol and name index.
        out.writeBytes(desc(4, 0, 0, 0, 14, 1, 0, 0));      // VideoControl interface
        // This header's bytes land at offsets 9 to 15 of every blob, so its version sits at 12 and
        // 13.
        out.writeBytes(desc(0x24, 1, 0x10, 0x01, 0, 0));    // its header, UVC 1.1
        out.writeBytes(desc(4, 1, 0, 0, 14, 2, 0, 0));      // VideoStreaming interface
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /**
     * MJPEG format descriptor of 11 bytes: subtype 6, format index 1, two frame descriptors
     * declared, flags 1, default frame index 1, then four zero bytes.
     */
    static final byte[] MJPEG = desc(0x24, 6, 1, 2, 1, 1, 0, 0, 0, 0);
    /**
     * Frame intervals are in units of 100 ns, so 333333 is 30 frames a second.
     */
    static final long[] THIRTY = {333333};

    /** An uncompressed format descriptor with one frame, its GUID and its bits a pixel. */
    static byte[] uncompressed(int index, int[] guid, int bits) { return desc(0x24, join(new int[] {4, index, 1}, guid, new int[] {bits, 1, 0, 0, 0, 0})); }

    /**
     * Fails the test unless the blob yields exactly one mode.
     */
    static UvcDescriptors.Mode only(byte[]... parts) throws IOException {
        UvcDescriptors parsed = UvcDescriptors.parse(blob(parts));
        assertEquals(1, parsed.modes.size());
        return parsed.modes.get(0);
    }

    @Test public void descriptorsRejectMalformedBlobsAndUnsupportedFrames() {
        assertThrows(IOException.class, () -> UvcDescriptors.parse(null));
        assertThrows(IOException.class, () -> UvcDescriptors.parse(new byte[4]));
        byte[] zeroLength = blob(MJPEG, frame(7, 1, 640, 480, THIRTY));
        // The frame descriptor is the last 30 bytes, so this index is its length byte; a zero
        // length must be refused.
        zeroLength[zeroLength.length - 30] = 0;
        assertThrows(IOException.class, () -> UvcDescriptors.parse(zeroLength));
        byte[] overrun = blob(MJPEG, frame(7, 1, 640, 480, THIRTY));
        // Dropping the last byte leaves the frame descriptor claiming one byte more than the blob
        // holds.
        assertThrows(IOException.class, () -> UvcDescriptors.parse(Arrays.copyOf(overrun, overrun.length - 1)));
        assertThrows(IOException.class, () -> UvcDescriptors.parse(blob(desc(4, 1, 1)))); // short interface
        // 2560×1440 is refused, and so is the odd width 641.
        assertThrows(IOException.class, () -> UvcDescriptors.parse(blob(MJPEG, frame(7, 1, 2560, 1440, THIRTY))));
        assertThrows(IOException.class, () -> UvcDescriptors.parse(blob(MJPEG, frame(7, 1, 641, 480, THIRTY))));
        // A frame after an unsupported format (H.264, subtype 16) is not taken for MJPEG.
        assertThrows(IOException.class, () -> UvcDescriptors.parse(blob(MJPEG, desc(0x24, 16, 2, 1, 0), frame(7, 1, 640, 480, THIRTY))));
    }

    @Test public void uncompressedFramesCountOnlyAsYuy2WithItsGuidAndSixteenBits() throws IOException {
        UvcDescriptors.Mode mode = only(uncompressed(1, YUY2_GUID, 16), frame(5, 1, 640, 480, THIRTY));
        assertEquals(UvcDescriptors.YUY2, mode.encoding);
        // maxFrame for 640×480 YUY2 is 640 × 480 × 2 = 614400 bytes.
        assertEquals(640 * 480 * 2, mode.maxFrame);
        int[] nv12 = YUY2_GUID.clone();
        nv12[0] = 0x4E;
        assertThrows(IOException.class, () -> UvcDescriptors.parse(blob(uncompressed(1, nv12, 16), frame(5, 1, 640, 480, THIRTY))));
        // 12 bits a pixel is refused even with the right GUID.
        assertThrows(IOException.class, () -> UvcDescriptors.parse(blob(uncompressed(1, YUY2_GUID, 12), frame(5, 1, 640, 480, THIRTY))));
    }

    @Test public void intervalIsTheFastestAtOrBelowThirtyFramesElseTheFastestListed() throws IOException {
        // In 100 ns units these are 60, 15 and 30 fps; 333333 is the fastest not above 30.
        assertEquals(333333, only(MJPEG, frame(7, 1, 640, 480, new long[] {166666, 666666, 333333})).interval);
        // 50 and 100 fps are both above 30, so the fastest, 100000, is taken.
        assertEquals(100000, only(MJPEG, frame(7, 1, 640, 480, new long[] {200000, 100000})).interval);
        // A continuous range from 100000 to 1000000 in steps of 100000; the first step that
        // reaches 333333 is 400000, which is 25 fps.
        assertEquals(400000, only(MJPEG, frame(7, 1, 640, 480, new long[0], 100000, 1000000, 100000)).interval);
        assertEquals(300000, only(MJPEG, frame(7, 1, 640, 480, new long[0], 100000, 350000, 100000)).interval);
        // A continuous range whose minimum of 500000 lies above its maximum of 100000 is refused.
        assertThrows(IOException.class, () -> UvcDescriptors.parse(blob(MJPEG, frame(7, 1, 640, 480, new long[0], 500000, 100000, 1))));
    }

    @Test public void rankingPrefersMjpegNearTheTargetOr640x480OnLowBandwidth() throws IOException {
        UvcDescriptors parsed = UvcDescriptors.parse(blob(uncompressed(2, YUY2_GUID, 16), frame(5, 1, 1280, 720, THIRTY), MJPEG,
                frame(7, 1, 640, 480, THIRTY), frame(7, 2, 1280, 720, THIRTY), frame(7, 3, 1920, 1080, new long[] {1000000})));
        List<String> normal = new ArrayList<>(), low = new ArrayList<>();
        for (UvcDescriptors.Mode mode : parsed.ranked(false)) normal.add(mode.toString());
        for (UvcDescriptors.Mode mode : parsed.ranked(true)) low.add(mode.toString());
        // With normal bandwidth, MJPEG 1280×720 leads and the only YUY2 mode comes last. The 10
        // fps 1920×1080 mode sits behind both 30 fps MJPEG modes.
        assertEquals(Arrays.asList("MJPEG 1280×720 / 30.0 fps", "MJPEG 640×480 / 30.0 fps", "MJPEG 1920×1080 / 10.0 fps", "YUY2 1280×720 / 30.0 fps"), normal);
        // On low bandwidth 640×480 moves to the front while YUY2 stays last.
        assertEquals("MJPEG 640×480 / 30.0 fps", low.get(0));
        assertEquals("YUY2 1280×720 / 30.0 fps", low.get(3));
    }

    @Test public void endpointIsBulkElseTheSmallestIsochronousThatCarriesThePayload() throws IOException {
        // Interface 1 at alternates 1 and 2, each with one endpoint.
        byte[] alt1 = desc(4, 1, 1, 1, 14, 2, 0, 0), alt2 = desc(4, 1, 2, 1, 14, 2, 0, 0);
        // Endpoint fields are address, attributes (5 isochronous, 2 bulk), a 16-bit max packet
        // size and interval. 0x1400 means 1024 bytes with two extra transactions, 3072 in all,
        // while 0x0400 means a plain 1024.
        UvcDescriptors iso = UvcDescriptors.parse(blob(MJPEG, frame(7, 1, 640, 480, THIRTY),
                alt2, desc(5, 0x81, 5, 0x00, 0x14, 1), alt1, desc(5, 0x81, 5, 0x00, 0x04, 1), desc(5, 0x02, 5, 0, 4, 1)));
        UvcDescriptors.Mode mode = iso.modes.get(0);
        // 800 bytes fit alternate 1's 1024, the smaller of the two.
        assertEquals(1, iso.endpoint(mode, 800).alternate);
        // 2000 bytes need alternate 2's 3072.
        assertEquals(3072, iso.endpoint(mode, 2000).capacity);
        // 4000 fits no endpoint, and a payload of 0 is refused too.
        assertThrows(IOException.class, () -> iso.endpoint(mode, 4000));
        assertThrows(IOException.class, () -> iso.endpoint(mode, 0));
        // The bulk endpoint, attributes 2 with 512-byte packets, sits in alternate 0 and is chosen
        // over the isochronous one even for a payload of 100000.
        UvcDescriptors bulk = UvcDescriptors.parse(blob(MJPEG, frame(7, 1, 640, 480, THIRTY), desc(5, 0x81, 2, 0, 2, 0), alt1, desc(5, 0x81, 5, 0, 4, 1)));
        assertEquals(2, bulk.endpoint(bulk.modes.get(0), 100000).kind);
    }

    /** A device's side of PROBE/COMMIT, answering with what it is told to. */
    static final class Device implements UvcNegotiation.Port {
        /**
         * length is what GET_LEN answers, and a negative value makes GET_LEN return 0 bytes.
         * frameIndex -1 echoes the probe's own frame index.
         */
        int length = 34, frameIndex = -1;
        /**
         * Both are written into every GET_CUR answer at offsets 18 and 22, the probe's maximum
         * frame size and maximum payload transfer size.
         */
        long frameSize = 640 * 480 * 2, payload = 3072;
        final List<String> calls = new ArrayList<>();
        byte[] probe, commit;

        @Override public int control(boolean in, int request, int selector, int iface, byte[] data) throws IOException {
            // Every request first passes UvcControls.check, so a request the whitelist refuses
            // fails negotiation here too. The log entry is request/selector/length in decimal.
            UvcControls.check(in, request, selector, iface, data.length);
            calls.add(request + "/" + selector + "/" + data.length);
            // GET_LEN (0x85) writes the length into the first two bytes.
            if (request == 0x85) { if (length < 0) return 0; UsbBytes.put(data, 0, length, 2); return 2; }
            // SET_CUR (0x01) on selector 1, the probe, keeps a copy for GET_CUR to echo.
            if (request == 0x01 && selector == 1) { probe = data.clone(); return data.length; }
            // GET_CUR (0x81) echoes the stored probe, then overrides frame index, frame size and
            // payload as configured.
            if (request == 0x81) {
                System.arraycopy(probe, 0, data, 0, data.length);
                if (frameIndex >= 0) data[3] = (byte) frameIndex;
                UsbBytes.put(data, 18, frameSize, 4);
                UsbBytes.put(data, 22, payload, 4);
                return data.length;
            }
            // Any other request is kept as the commit.
            commit = data.clone();
            return data.length;
        }
    }

    static UvcDescriptors isoDevice(int version, boolean yuy2) throws IOException {
        // One 640×480 frame in either format, plus alternate 1 with an isochronous endpoint of 3 ×
        // 1024 bytes.
        byte[] blob = blob(yuy2 ? uncompressed(1, YUY2_GUID, 16) : MJPEG,
                frame(yuy2 ? 5 : 7, 1, 640, 480, THIRTY), desc(4, 1, 1, 1, 14, 2, 0, 0), desc(5, 0x81, 5, 0x00, 0x14, 1));
        // Writes the UVC version, low byte first, over the header's version field; 0x110 is UVC
        // 1.1.
        blob[12] = (byte) version; blob[13] = (byte) (version >> 8);
        return UvcDescriptors.parse(blob);
    }

    @Test public void negotiationProbesThenCommitsTheDevicesAnswer() throws IOException {
        UvcDescriptors descriptors = isoDevice(0x110, false);
        Device device = new Device();
        UvcNegotiation.Result result = UvcNegotiation.start(device, descriptors, descriptors.modes.get(0));
        // 133/1/2 is GET_LEN on the probe, then SET_CUR probe, GET_CUR probe (129) and SET_CUR
        // commit. The last three are 34 bytes each, the length GET_LEN answered.
        assertEquals(Arrays.asList("133/1/2", "1/1/34", "129/1/34", "1/2/34"), device.calls);
        assertEquals(3072, result.payload);
        assertEquals(640 * 480 * 2, result.frameBytes);
        assertEquals(333333, result.interval);
        assertArrayEquals(device.commit, result.commit);
        // The probe asked for format index 1 and frame index 1, bytes 2 and 3.
        assertEquals(1, device.probe[2]);
        assertEquals(1, device.probe[3]);
    }

    @Test public void probeLengthFallsBackByVersionWithoutGetLen() throws IOException {
        // Without GET_LEN, the probe length follows the UVC version: 1.0 gives 26, 1.1 gives 34
        // and 1.5 gives 48.
        int[][] expected = {{0x100, 26}, {0x110, 34}, {0x150, 48}};
        for (int[] pair : expected) {
            UvcDescriptors descriptors = isoDevice(pair[0], false);
            Device device = new Device();
            device.length = -1;
            assertEquals(pair[1], UvcNegotiation.start(device, descriptors, descriptors.modes.get(0)).commit.length);
        }
        Device odd = new Device();
        // A GET_LEN answer of 30 matches no probe length and is refused.
        odd.length = 30;
        UvcDescriptors descriptors = isoDevice(0x110, false);
        assertThrows(IOException.class, () -> UvcNegotiation.start(odd, descriptors, descriptors.modes.get(0)));
    }

    @Test public void probeAnswersThatDifferOrCannotBeCarriedFailBeforeCommit() throws IOException {
        UvcDescriptors mjpeg = isoDevice(0x110, false), yuy2 = isoDevice(0x110, true);
        Device otherFrame = new Device(), tooLarge = new Device(), wrongSize = new Device(), noPayload = new Device();
        // otherFrame answers frame 2 instead of 1, and tooLarge a payload above the 3072 that the
        // only alternate carries. noPayload answers a payload of 0, and wrongSize a frame of 1000
        // bytes where 640×480 YUY2 needs 614400.
        otherFrame.frameIndex = 2;
        tooLarge.payload = 4000;
        wrongSize.frameSize = 1000;
        noPayload.payload = 0;
        for (Device device : new Device[] {otherFrame, tooLarge, noPayload}) {
            assertThrows(IOException.class, () -> UvcNegotiation.start(device, mjpeg, mjpeg.modes.get(0)));
            // A null commit shows the failure came before SET_CUR on the commit.
            assertNull(device.commit);
        }
        assertThrows(IOException.class, () -> UvcNegotiation.start(wrongSize, yuy2, yuy2.modes.get(0)));
        assertNull(wrongSize.commit);
    }

    @Test public void controlsLetOnlyProbeAndCommitRequestsThrough() throws IOException {
        // SET_CUR on probe and commit, and GET_CUR on the probe, pass at each of the three probe
        // lengths and on interfaces 1, 255 and 0.
        for (int length : new int[] {26, 34, 48}) {
            UvcControls.check(false, 0x01, 1, 1, length);
            UvcControls.check(false, 0x01, 2, 255, length);
            UvcControls.check(true, 0x81, 1, 0, length);
        }
        // GET_LEN passes on the probe with 2 bytes.
        UvcControls.check(true, 0x85, 1, 1, 2);
        // The uncommented entries are GET_LEN on the commit, GET_LEN of 4 bytes, a 30-byte probe,
        // and interfaces 256 and -1.
        Object[][] refused = {
            {true, 0x82, 1, 1, 34},   // GET_MIN
            {true, 0x01, 1, 1, 34},   // SET_CUR read
            {false, 0x81, 1, 1, 34},  // GET_CUR written
            {true, 0x81, 2, 1, 34},   // GET_CUR on commit
            {false, 0x01, 3, 1, 34},  // still-image probe
            {true, 0x85, 2, 1, 2},
            {true, 0x85, 1, 1, 4},
            {false, 0x01, 1, 1, 30},
            {true, 0x81, 1, 256, 34},
            {false, 0x01, 2, -1, 34}};
        for (Object[] request : refused)
            assertThrows(Arrays.toString(request), IOException.class, () -> UvcControls.check((boolean) request[0], (int) request[1], (int) request[2], (int) request[3], (int) request[4]));
    }

    /**
     * SOI, an APP0 of length 4 and a DHT of length 3 come first. Next is a baseline frame header
     * (0xFFC0) of length 11 whose height 0x021C is 540 and width 0x03C0 is 960, then a scan and
     * EOI. Segment lengths count their own two length bytes.
     */
    static final byte[] JPEG = bytes(0xFF, 0xD8, 0xFF, 0xE0, 0, 4, 1, 2, 0xFF, 0xC4, 0, 3, 0, 0xFF, 0xC0, 0, 11, 8, 0x02, 0x1C, 0x03, 0xC0, 1, 1, 0x11, 0,
            0xFF, 0xDA, 0, 2, 9, 9, 0xFF, 0xD9);

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // Each int keeps its low 8 bits, so 0xFF becomes -1.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test public void jpegBoundsReadTheFrameHeaderPastOtherSegments() throws IOException {
        // The frame header is reached after skipping APP0 and DHT by their lengths.
        assertArrayEquals(new int[] {960, 540}, JpegBounds.dimensions(JPEG));
        // Refused: no start of image, an APP0 claiming 40 bytes past the end, and a scan before
        // any frame header.
        assertThrows(IOException.class, () -> JpegBounds.dimensions(bytes(0xFF, 0xD9, 0, 0)));
        assertThrows(IOException.class, () -> JpegBounds.dimensions(bytes(0xFF, 0xD8, 0xFF, 0xE0, 0, 40, 1)));
        assertThrows(IOException.class, () -> JpegBounds.dimensions(bytes(0xFF, 0xD8, 0xFF, 0xDA, 0, 2, 0xFF, 0xD9)));
    }

    @Test public void frameFormatChecksSizesByEncoding() throws IOException {
        // For MJPEG the size comes from the frame header, so 960×540 passes against a 640×480
        // mode.
        assertArrayEquals(new int[] {960, 540}, UvcFrameFormat.dimensions(JPEG, UvcDescriptors.MJPEG, 640, 480));
        // YUY2 must be exactly width × height × 2, here 1024 bytes; 1022 is refused.
        assertArrayEquals(new int[] {32, 16}, UvcFrameFormat.dimensions(new byte[32 * 16 * 2], UvcDescriptors.YUY2, 32, 16));
        assertThrows(IOException.class, () -> UvcFrameFormat.dimensions(new byte[32 * 16 * 2 - 2], UvcDescriptors.YUY2, 32, 16));
        byte[] wide = JPEG.clone();
        // Bytes 20 and 21 hold the width; 0x0781 is 1921.
        wide[20] = 0x07; wide[21] = (byte) 0x81;  // 1921 wide
        assertThrows(IOException.class, () -> UvcFrameFormat.dimensions(wide, UvcDescriptors.MJPEG, 640, 480));
        // An encoding value of 2 is refused.
        assertThrows(IOException.class, () -> UvcFrameFormat.dimensions(JPEG, 2, 640, 480));
    }

    @Test public void mjpegWithoutHuffmanTablesGetsThemBeforeItsScan() throws IOException {
        // JPEG already has a DHT segment, so the same array comes back.
        assertSame(JPEG, Mjpeg.complete(JPEG));
        // bare holds SOI, a quantization table (0xFFDB) of length 3, the scan and EOI, with no
        // Huffman tables.
        byte[] bare = bytes(0xFF, 0xD8, 0xFF, 0xDB, 0, 3, 7, 0xFF, 0xDA, 0, 2, 9, 0xFF, 0xD9);
        byte[] completed = Mjpeg.complete(bare);
        // 432 bytes of Huffman tables go in at offset 7, right before the scan, so everything from
        // the scan on now starts at offset 439.
        assertEquals(bare.length + 432, completed.length);
        assertArrayEquals(Arrays.copyOf(bare, 7), Arrays.copyOf(completed, 7));
        assertArrayEquals(bytes(0xFF, 0xC4, 0x00, 0x1F), Arrays.copyOfRange(completed, 7, 11));
        assertArrayEquals(Arrays.copyOfRange(bare, 7, bare.length), Arrays.copyOfRange(completed, 439, completed.length));
        // Refused: no start of image, no scan, and a quantization table whose length of 30 runs
        // past the end.
        assertThrows(IOException.class, () -> Mjpeg.complete(bytes(0xFF, 0xD9, 0, 0)));
        assertThrows(IOException.class, () -> Mjpeg.complete(bytes(0xFF, 0xD8, 0xFF, 0xDB, 0, 3, 7, 0xFF, 0xD9)));
        assertThrows(IOException.class, () -> Mjpeg.complete(bytes(0xFF, 0xD8, 0xFF, 0xDB, 0, 30, 7, 0)));
    }

    @Test public void yuy2DecodesLimitedRangeLumaAndChroma() throws IOException {
        byte[] frame = new byte[16 * 16 * 2];
        // Every pixel pair is Y 235 with U and V at 128, which is limited-range white.
        for (int i = 0; i < frame.length; i += 4) { frame[i] = frame[i + 2] = (byte) 235; frame[i + 1] = frame[i + 3] = (byte) 128; }
        // Offset 256 is pixel 128, the start of row 8. It holds two black pixels (Y 16), then Y
        // 81, U 90, V 240, which must decode as strong red with little blue.
        System.arraycopy(bytes(16, 128, 16, 128, 81, 90, 81, 240), 0, frame, 256, 8);
        int[] out = new int[256];
        Yuy2.decode(frame, 16, 16, out);
        assertEquals(0xFFFFFFFF, out[0]);
        assertEquals(0xFF000000, out[129]);
        assertTrue((out[130] >> 16 & 255) > 230 && (out[130] & 255) < 30);
        // Refused: 100 bytes for a 16×16 frame that needs 512, and an output of 10 ints for 256
        // pixels.
        assertThrows(IOException.class, () -> Yuy2.decode(new byte[100], 16, 16, out));
        assertThrows(IOException.class, () -> Yuy2.decode(frame, 16, 16, new int[10]));
    }

    @Test public void frameSlotKeepsTheLatestFrameOfTheCurrentSourceOnly() {
        FrameSlot slot = new FrameSlot();
        byte[] jpeg = {1};
        // Before startSource no offer is accepted.
        assertFalse(slot.offer(jpeg, 1, 0, 0, 640, 480));
        long first = slot.startSource();
        assertTrue(slot.offer(new byte[] {2}, 1, first, 0, 640, 480));
        // The second offer replaces the first, so take returns it and then null.
        assertTrue(slot.offer(jpeg, 2, first, 0, 640, 480));
        FrameSlot.Frame frame = slot.take();
        assertSame(jpeg, frame.data);
        assertNull(slot.take());
        assertTrue(slot.current(frame.epoch));
        // clearFrames makes the taken frame's epoch stale but leaves the source current.
        slot.clearFrames();
        assertFalse(slot.current(frame.epoch));
        assertTrue(slot.sourceCurrent(first));
        // These offers are refused. They differ from accepted ones only in the fourth argument (1
        // with a 640×480 byte buffer, or 2) or in a width of 641.
        assertFalse(slot.offer(new byte[640 * 480], 3, first, 1, 640, 480));
        assertFalse(slot.offer(jpeg, 3, first, 0, 641, 480));
        assertFalse(slot.offer(jpeg, 3, first, 2, 640, 480));
        long second = slot.startSource();
        // A new startSource makes the first source token stale.
        assertFalse(slot.offer(jpeg, 3, first, 0, 640, 480));
        assertTrue(slot.offer(jpeg, 3, second, 0, 640, 480));
        // stopSource drops the waiting frame and the source, so later offers fail.
        slot.stopSource();
        assertFalse(slot.hasFrame());
        assertFalse(slot.sourceCurrent(second));
        assertFalse(slot.offer(jpeg, 4, second, 0, 640, 480));
    }

    @Test public void recoveryAllowsTwoRestartsUnlessTheStreamRanLongEnough() {
        UvcRecovery recovery = new UvcRecovery();
        // The first two restarts pass, and the third, with 1999 in its second argument, is
        // refused. A call with 2000 passes again, and stalls then reports 1.
        assertTrue(recovery.restart(0, 0));
        assertTrue(recovery.restart(2, 5000));
        assertFalse(recovery.restart(30, 1999));
        assertTrue(recovery.restart(3, 2000));
        assertEquals(1, recovery.stalls());
    }
}
