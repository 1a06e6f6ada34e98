/*
 * Exercises UvcNative's frame assembly from end to end. Each test creates a native handle over the
 * read end of a pipe and runs the transport on a single background thread. It writes payload
 * records into the write end with send and collects every frame the sink delivers in a
 * synchronized list. expect waits for a given count, then stops the run and checks that it
 * returned 0 with no extra frames. close stops and destroys the handle and closes both pipe ends;
 * a handle left at 0 skips stop and destroy.
 */
package art.photoui.companion;

import art.photoui.companion.stubs.CaptureDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static art.photoui.companion.UvcRulesTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The native transport's rules, fed through the usbdevfs stand-in: one pipe record a packet or bulk transfer. */
@RunWith(RobolectricTestRunner.class)
public class UvcNativeTest {
    /**
     * FID, EOF and ERR are the UVC payload header bits 0, 1 and 6. ISO and BULK are the transfer
     * kinds and MJPEG and YUY2 the encodings handed to UvcNative.run.
     */
    static final int FID = 1, EOF = 2, ERR = 0x40, ISO = 1, BULK = 2, MJPEG = 0, YUY2 = 1;
    final int[] pipe = CaptureDevice.pipe();
    /**
     * Synchronized because the sink adds frames on the executor's thread while expect reads the
     * size on the test thread.
     */
    final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    final ExecutorService thread = Executors.newSingleThreadExecutor();
    long handle;

    @After public void close() throws Exception {
        // Stop comes first so that the run returns. The executor is then drained, so no worker is
        // still inside native code when destroy is called on the handle.
        if (handle != 0) UvcNative.stop(handle);
        thread.shutdown();
        thread.awaitTermination(5, TimeUnit.SECONDS);
        if (handle != 0) UvcNative.destroy(handle);
        CaptureDevice.close(pipe[0]);
        CaptureDevice.close(pipe[1]);
    }

    /** Sends one UVC payload: a 2-byte header with these flags, then the body. */
    void send(int flags, int... body) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The first byte is the header length, which counts itself, and 0x80 is the UVC
        // end-of-header bit.
        record.write(2);
        record.write(0x80 | flags);
        record.write(bytes(body), 0, body.length);
        assertTrue(CaptureDevice.write(pipe[1], record.toByteArray()));
    }

    Future<Integer> run(int kind, int largest, int encoding, int raw) throws IOException {
        handle = UvcNative.create(pipe[0]);
        // The handle is stored before the run is submitted, so close can stop and destroy it
        // whatever the test does; 0x81 is endpoint 1 IN.
        return thread.submit(() -> UvcNative.run(handle, 0x81, kind, 64, 64, largest, encoding, raw, frames::add));
    }

    /** Waits until count frames came, then stops the run, which must end with 0. */
    void expect(Future<Integer> run, int count) throws Exception {
        for (long end = System.currentTimeMillis() + 3000; frames.size() < count && System.currentTimeMillis() < end; ) Thread.sleep(10);
        // The extra 300 ms lets frames that should not come show up, so the size check below
        // catches extra frames as well as missing ones.
        Thread.sleep(300);
        UvcNative.stop(handle);
        assertEquals(0, (int) run.get(3, TimeUnit.SECONDS));
        assertEquals(count, frames.size());
    }

    /**
     * Packets 1 to 3 make the first frame, ended by EOF. The FID change on the sixth packet ends
     * the second frame (5, 6), and its own bytes start a third frame that never ends, so two
     * frames arrive.
     */
    @Test public void frameSplitOverPacketsEndsOnEofOrFidChangeAndStopEndsTheRun() throws Exception {
        Future<Integer> run = run(ISO, 64, MJPEG, 32);
        send(0, 0xFF, 0xD8, 1);
        send(0, 2, 3);
        send(EOF, 4);
        send(FID, 0xFF, 0xD8, 5);
        send(FID, 6);
        send(0, 0xFF, 0xD8, 7);
        expect(run, 2);
        assertArrayEquals(bytes(0xFF, 0xD8, 1, 2, 3, 4), frames.get(0));
        assertArrayEquals(bytes(0xFF, 0xD8, 5, 6), frames.get(1));
    }

    @Test public void bulkTransfersCarryPayloadsToo() throws Exception {
        Future<Integer> run = run(BULK, 64, MJPEG, 32);
        send(0, 0xFF, 0xD8, 1);
        send(EOF, 2);
        expect(run, 1);
        assertArrayEquals(bytes(0xFF, 0xD8, 1, 2), frames.get(0));
    }

    @Test public void errorsBrokenStartsWrongSizesAndOversizeFramesAreDropped() throws Exception {
        // largest 8 and raw 4 are tiny so that short payloads reach the size rules; only the last
        // payload, exactly 4 bytes, makes a frame.
        Future<Integer> run = run(ISO, 8, YUY2, 4);
        send(0, 1, 2);
        send(ERR | EOF, 3, 4);           // ERR drops the frame
        send(FID | EOF, 1, 2, 3);        // YUY2 of the wrong size
        send(EOF, 1, 2, 3, 4, 5, 6, 7);
        send(EOF, 8, 9);                 // past the largest frame
        send(FID | EOF, 9, 8, 7, 6);     // whole
        expect(run, 1);
        assertArrayEquals(bytes(9, 8, 7, 6), frames.get(0));
    }

    /**
     * The first payload does not begin with 0xFF 0xD8, and the third has it only after a byte, so
     * the start-of-image marker must open the frame.
     */
    @Test public void mjpegWithoutStartOfImageIsDropped() throws Exception {
        Future<Integer> run = run(ISO, 64, MJPEG, 32);
        send(EOF, 0x12, 0xD8, 1);
        send(FID | EOF, 0xFF, 0xD8, 2);
        send(EOF, 3, 0xFF, 0xD8);
        expect(run, 1);
        assertArrayEquals(bytes(0xFF, 0xD8, 2), frames.get(0));
    }

    @Test public void stalledStreamEndsWithNonzeroAndAGoneDeviceThrows() throws Exception {
        Future<Integer> run = run(ISO, 64, MJPEG, 32);
        // After only a partial frame nothing more comes, and the run must end by itself with a
        // nonzero result within 8 seconds.
        send(0, 0xFF, 0xD8);
        assertNotEquals(0, (int) run.get(8, TimeUnit.SECONDS));
        UvcNative.destroy(handle);
        run = run(ISO, 64, MJPEG, 32);
        // Closing the write end gives the native reader end of stream, which the run must report
        // as IOException.
        CaptureDevice.close(pipe[1]);
        try {
            run.get(5, TimeUnit.SECONDS);
            fail("a gone device ends the run with IOException");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test public void sinkExceptionEndsTheRun() throws Exception {
        handle = UvcNative.create(pipe[0]);
        Future<Integer> run = thread.submit(() -> UvcNative.run(handle, 0x81, ISO, 64, 64, 64, MJPEG, 32, image -> {
            throw new IllegalStateException("sink " + Arrays.toString(image));
        }));
        send(EOF, 0xFF, 0xD8);
        try {
            run.get(5, TimeUnit.SECONDS);
            fail("the sink's exception ends the run");
        } catch (ExecutionException e) {
            // The sink saw 0xFF and 0xD8, which as signed bytes print as -1 and -40.
            assertEquals("sink [-1, -40]", e.getCause().getMessage());
        }
    }

    @Test public void stopBeforeTheRunEndsItAtOnceAndCreateRefusesAMissingDescriptor() throws Exception {
        handle = UvcNative.create(pipe[0]);
        UvcNative.stop(handle);
        // A stop that comes before run is called still ends the run at once with 0.
        assertEquals(0, (int) thread.submit(() -> UvcNative.run(handle, 0x81, ISO, 64, 64, 64, MJPEG, 32, frames::add)).get(3, TimeUnit.SECONDS));
        assertThrows(IOException.class, () -> UvcNative.create(-1));
    }
}
