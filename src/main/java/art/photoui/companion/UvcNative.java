/*
 * JNI bindings to the uvc_transport library, loaded at class initialisation. create returns a
 * handle that run, stop and destroy all take, and run hands frames to the Sink.
 */
package art.photoui.companion;

import java.io.IOException;

/** Native UVC streaming transport. */
public final class UvcNative {
    static { System.loadLibrary("uvc_transport"); }
    public interface Sink { void frame(byte[] image); }
    public static native long create(int fd) throws IOException;
    public static native void destroy(long handle);
    public static native int run(long handle, int address, int kind, int capacity, int payloadSize, int maxFrame, int encoding, int rawSize, Sink sink) throws IOException;
    public static native void stop(long handle);
}
