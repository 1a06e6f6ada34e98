/*
 * Stand-in for the USB permission prompt (a Robolectric shadow of UsbManager, whose
 * requestPermission Robolectric leaves to a system service it lacks). It answers as a person who
 * allows: the device is granted and the PendingIntent is sent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED, on the main looper as Android does. Set allow to false to refuse.
 */
package art.photoui.companion.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbManagerStandIn extends ShadowUsbManager {
    public static volatile boolean allow = true;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (allow) grantPermission(device);
            try {
                intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
            } catch (PendingIntent.CanceledException ignored) {
                // Nobody waits for the answer any more.
            }
        });
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        CaptureDevice.unplugAll();
        allow = true;
    }
}
