/*
 * Stand-in for Android's runtime-permission prompt (a Robolectric shadow of Activity, whose
 * requestPermissions Robolectric only records, leaving a second request unanswered). It answers as a person who allows: the
 * permissions are granted and the activity hears onRequestPermissionsResult on the main looper.
 * Set allow to false to refuse.
 */
package art.photoui.companion.stubs;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@Implements(Activity.class)
public class PermissionStandIn extends ShadowActivity {
    public static volatile boolean allow = true;
    @RealObject private Activity activity;

    @Implementation
    protected void requestPermissions(String[] permissions, int requestCode) {
        new Handler(Looper.getMainLooper()).post(() -> {
            int[] results = new int[permissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            activity.onRequestPermissionsResult(requestCode, permissions, results);
        });
    }

    @Resetter
    public static void reset() { allow = true; }
}
