/*
 * Converts a YUY2 frame into opaque ARGB ints, using integer coefficients scaled by 256 with
 * rounding (+128, >>8) and clamping each channel to 0..255.
 */
package art.photoui.companion;

import java.io.IOException;

public final class Yuy2 {
    private static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
    private static int pixel(int y, int u, int v) {
        int c = 298 * (y - 16);
        int r = clamp((c + 409 * v + 128) >> 8), g = clamp((c - 100 * u - 208 * v + 128) >> 8);
        int b = clamp((c + 516 * u + 128) >> 8);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
    public static void decode(byte[] src, int width, int height, int[] out) throws IOException {
        if (width < 16 || height < 16 || width > 1920 || height > 1080 || (width & 1) != 0 || src.length != width * height * 2 || out.length < width * height)
            throw new IOException("Invalid UVC YUY2 frame");
        // Each 4 bytes (Y0 U Y1 V) yield two pixels that share one U/V pair, so out receives
        // exactly width×height values.
        for (int i = 0, p = 0; i < src.length; i += 4) {
            int u = (src[i + 1] & 255) - 128, v = (src[i + 3] & 255) - 128;
            out[p++] = pixel(src[i] & 255, u, v);
            out[p++] = pixel(src[i + 2] & 255, u, v);
        }
    }
}
