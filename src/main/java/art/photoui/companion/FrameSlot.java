/*
 * Holds at most one pending frame plus two counters. source identifies the producer session, and
 * epoch changes whenever queued frames become stale. A producer gets its token from startSource
 * and passes it to offer. A consumer calls take, which empties the slot, and checks the frame's
 * epoch or source against current or sourceCurrent to drop work that a later start, stop or clear
 * has replaced. Every access goes through the object's monitor.
 */
package art.photoui.companion;

/** Single live-frame slot whose generation tokens reject superseded stream events. */
public final class FrameSlot {
    public static final class Frame {
        /**
         * The byte array is kept as passed to offer, not copied.
         */
        public final byte[] data; public final long receivedAt, epoch, source; public final int encoding, width, height;
        Frame(byte[] data, long receivedAt, long epoch, long source, int encoding, int width, int height) {
            this.data = data; this.receivedAt = receivedAt; this.epoch = epoch; this.source = source;
            this.encoding = encoding; this.width = width; this.height = height;
        }
    }
    private Frame latest;
    private long epoch, source;
    private boolean active;

    /** Starts a new source and invalidates frames from earlier sources and epochs. */
    public synchronized long startSource() { source++; epoch++; active = true; latest = null; return source; }
    /**
     * Incrementing source makes tokens from the stopped session fail both offer and sourceCurrent.
     */
    public synchronized void stopSource() { source++; active = false; clearFrames(); }
    public synchronized void clearFrames() { epoch++; latest = null; }
    public synchronized boolean current(long expectedEpoch) { return active && epoch == expectedEpoch; }
    public synchronized boolean sourceCurrent(long expectedSource) { return active && source == expectedSource; }

    /**
     * Atomically accepts a frame only while the given source is the active one, tagging it with the current epoch.
     */
    public synchronized boolean offer(byte[] data, long receivedAt, long expectedSource,
                                      int encoding, int w, int h) {
        // YUY2 carries two bytes per pixel, so its length must match the frame size exactly.
        if (!active || expectedSource != source || data == null || data.length <= 0
                || data.length > UvcDescriptors.MAX_FRAME
                || (encoding != UvcDescriptors.MJPEG && encoding != UvcDescriptors.YUY2)
                || w < 16 || w > 1920 || h < 16 || h > 1080 || (w & 1) != 0
                || (encoding == UvcDescriptors.YUY2 && data.length != w * h * 2)) return false;
        // A new offer replaces any frame not yet taken, so only the latest one survives.
        latest = new Frame(data, receivedAt, epoch, expectedSource, encoding, w, h);
        return true;
    }
    public synchronized Frame take() { Frame f = latest; latest = null; return f; }
    public boolean hasFrame() { synchronized (this) { return latest != null; } }
}
