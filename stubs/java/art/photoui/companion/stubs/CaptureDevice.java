/*
 * Stand-in for a USB Video Class 1.1 HDMI capture device, which these machines lack. It plays the
 * device's part: its UsbDevice with a VideoControl interface 0 and a VideoStreaming interface 1, a
 * real UVC descriptor set (MJPEG or uncompressed YUY2, one frame at the picture's own size and one
 * at 640x480), and the picture that its stream sends, encoded for the committed mode. Plugging and
 * unplugging add it to or remove it from Robolectric's UsbManager and send the attach or detach
 * broadcast. Its connections are UsbConnectionStandIn; the pipe they stream into reaches the native
 * transport through the usbdevfs stand-in (usbdevfs.c), whose JNI part gives the pipe.
 */
package art.photoui.companion.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.RuntimeEnvironment;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import static org.robolectric.Shadows.shadowOf;

public final class CaptureDevice {
    static { System.loadLibrary("usbdevfs_stub"); }
    public static native int[] pipe();
    public static native boolean write(int fd, byte[] record);
    public static native void close(int fd);

    public static final File SAMPLE = new File("stubs/sample.png");
    private static final byte[] YUY2_GUID = {0x59, 0x55, 0x59, 0x32, 0, 0, 0x10, 0, (byte) 0x80, 0, 0, (byte) 0xAA, 0, 0x38, (byte) 0x9B, 0x71};
    private static final Map<String, CaptureDevice> plugged = new ConcurrentHashMap<>();

    public final UsbDevice device;
    public final boolean yuy2, bulk, withoutTables;
    /** Frame sizes by frame index - 1: the picture's own size, then 640x480 unless that is the same. */
    final int[][] frames;
    final List<UsbConnectionStandIn> connections = new CopyOnWriteArrayList<>();
    public volatile boolean stalled;
    private volatile BufferedImage picture;
    private BufferedImage encodedPicture;
    private byte[] encoded;
    private int encodedWidth, encodedHeight;

    /** Device number (1, 2, ...) names it in /dev/bus/usb; picture null means the sample picture. */
    public CaptureDevice(int number, File picture, boolean yuy2, boolean bulk, boolean withoutTables) throws IOException {
        this.yuy2 = yuy2; this.bulk = bulk; this.withoutTables = withoutTables;
        picture(picture == null ? SAMPLE : picture);
        BufferedImage image = this.picture;
        frames = image.getWidth() == 640 && image.getHeight() == 480 ? new int[][] {{640, 480}}
                : new int[][] {{image.getWidth(), image.getHeight()}, {640, 480}};
        UsbInterface control = new UsbInterface(0, 0, "Video Control", 14, 1, 0);
        UsbInterface stream = new UsbInterface(1, 0, "Video Streaming", 14, 2, 0);
        UsbInterface streaming = new UsbInterface(1, 1, "Video Streaming", 14, 2, 0);
        control.setEndpoints(new UsbEndpoint[0]);
        stream.setEndpoints(bulk ? new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 512, 0)} : new UsbEndpoint[0]);
        streaming.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 5, 0x1400, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "UVC", 0x80, 250);
        configuration.setInterfaces(bulk ? new UsbInterface[] {control, stream} : new UsbInterface[] {control, stream, streaming});
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", number + 1), 0x534d, 0x2108 + number, 0xEF, 2, 1,
                "Stand-in", "HDMI Capture " + number, "1.00", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "0001"; }
                });
    }

    /** Switches the picture that the stream sends. */
    public void picture(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new IOException("not a picture: " + file);
        picture = image;
    }

    static CaptureDevice of(UsbDevice device) { return device == null ? null : plugged.get(device.getDeviceName()); }

    public void plug() {
        plugged.put(device.getDeviceName(), this);
        shadowOf(usb()).addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** The detach broadcast is queued before the stream ends, so the app hears of the unplug first. */
    public void unplug() {
        plugged.remove(device.getDeviceName());
        shadowOf(usb()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        for (UsbConnectionStandIn connection : connections) connection.unplugged();
    }

    static void unplugAll() {
        for (CaptureDevice capture : plugged.values()) for (UsbConnectionStandIn connection : capture.connections) connection.unplugged();
        plugged.clear();
    }

    private static UsbManager usb() { return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE); }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** What getRawDescriptors returns: the device descriptor, then the whole configuration. */
    byte[] descriptors() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, 18, 1, 0x00, 0x02, 0xEF, 2, 1, 64, 0x4d, 0x53, device.getProductId() & 255, device.getProductId() >> 8, 0, 1, 1, 2, 0, 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, 8, 0x0B, 0, 2, 14, 3, 0, 0);                                  // interface association
        put(body, 9, 4, 0, 0, 0, 14, 1, 0, 0);                                  // VideoControl interface
        put(body, 13, 0x24, 1, 0x10, 0x01, 40, 0, 0x80, 0x8D, 0x5B, 0, 1, 1);   // VC header, UVC 1.1
        put(body, 18, 0x24, 2, 1, 0x01, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0);  // camera terminal
        put(body, 9, 0x24, 3, 2, 0x01, 0x01, 0, 1, 0);                          // output terminal
        put(body, 9, 4, 1, 0, bulk ? 1 : 0, 14, 2, 0, 0);                       // VideoStreaming, alternate 0
        int formatLength = yuy2 ? 27 : 11, total = 14 + formatLength + 30 * frames.length;
        put(body, 14, 0x24, 1, 1, total & 255, total >> 8, 0x81, 0, 2, 0, 0, 0, 1, 0);  // input header
        if (yuy2) {
            put(body, 27, 0x24, 4, 1, frames.length);
            body.write(YUY2_GUID, 0, 16);
            put(body, 16, 1, 0, 0, 0, 0);
        } else put(body, 11, 0x24, 6, 1, frames.length, 1, 1, 0, 0, 0, 0);
        for (int index = 0; index < frames.length; index++) {
            int width = frames[index][0], height = frames[index][1], size = width * height * 2;
            put(body, 30, 0x24, yuy2 ? 5 : 7, index + 1, 0, width & 255, width >> 8, height & 255, height >> 8);
            for (int value : new int[] {size * 240, size * 240, size, 333333}) putInt(body, value);
            put(body, 1);
            putInt(body, 333333);
        }
        if (bulk) put(body, 7, 5, 0x81, 2, 0x00, 0x02, 0);                      // bulk IN, 512 bytes
        else {
            put(body, 9, 4, 1, 1, 1, 14, 2, 0, 0);                              // VideoStreaming, alternate 1
            put(body, 7, 5, 0x81, 5, 0x00, 0x14, 1);                            // isochronous IN, 3 x 1024 bytes
        }
        int length = 9 + body.size();
        put(out, 9, 2, length & 255, length >> 8, 2, 1, 0, 0x80, 250);
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, int... bytes) { for (int value : bytes) out.write(value); }

    /** A 4-byte little-endian field. */
    private static void putInt(ByteArrayOutputStream out, int value) { put(out, value & 255, value >> 8 & 255, value >> 16 & 255, value >>> 24); }

    /** The picture scaled to width x height, as JPEG (its Huffman tables left out when asked) or as YUY2. */
    synchronized byte[] encode(int width, int height) throws IOException {
        BufferedImage image = picture;
        if (image == encodedPicture && width == encodedWidth && height == encodedHeight) return encoded;
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        encoded = yuy2 ? yuy2(scaled) : jpeg(scaled);
        encodedPicture = image; encodedWidth = width; encodedHeight = height;
        return encoded;
    }

    private byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.92f);
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        byte[] jpeg = out.toByteArray();
        if (!withoutTables) return jpeg;
        // Many capture devices leave out the DHT segments (0xFFC4) before the scan.
        ByteArrayOutputStream stripped = new ByteArrayOutputStream();
        stripped.write(jpeg, 0, 2);
        int at = 2;
        while ((jpeg[at + 1] & 255) != 0xDA) {
            int length = (jpeg[at + 2] & 255) << 8 | jpeg[at + 3] & 255;
            if ((jpeg[at + 1] & 255) != 0xC4) stripped.write(jpeg, at, length + 2);
            at += length + 2;
        }
        stripped.write(jpeg, at, jpeg.length - at);
        return stripped.toByteArray();
    }

    private static byte[] yuy2(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        byte[] out = new byte[width * height * 2];
        for (int i = 0, o = 0; i < rgb.length; i += 2, o += 4) {
            int u = 0, v = 0;
            for (int k = 0; k < 2; k++) {
                int r = rgb[i + k] >> 16 & 255, g = rgb[i + k] >> 8 & 255, b = rgb[i + k] & 255;
                out[o + 2 * k] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                u += ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v += ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
            }
            out[o + 1] = (byte) (u / 2);
            out[o + 3] = (byte) (v / 2);
        }
        return out;
    }
}
