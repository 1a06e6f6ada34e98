package art.photoui.companion;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import art.photoui.companion.stubs.CaptureDevice;
import art.photoui.companion.stubs.Person;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.function.IntBinaryOperator;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;

/** Drives MainActivity as the app joins it, with the capture-device stand-in plugged in. */
@RunWith(RobolectricTestRunner.class)
public abstract class MonitorTestBase {
    static final long FRAMES = 15_000;
    final Person person = new Person();
    CaptureDevice device;

    @After public void stopApp() { if (person.activity != null && !person.activity.isDestroyed()) person.destroy(); }

    CaptureDevice plug(boolean yuy2, boolean bulk, boolean withoutTables) throws IOException {
        device = new CaptureDevice(1, null, yuy2, bulk, withoutTables);
        device.plug();
        return device;
    }

    /** Plugs in the default device, starts the app and taps เชื่อมต่อ until the picture shows. */
    Person watching() throws IOException {
        plug(false, false, false);
        person.start();
        person.click("เชื่อมต่อ");
        live();
        return person;
    }

    void live() { assertTrue("picture presented: " + person.report() + "\n" + log(), person.waitFor(() -> !person.messageShown() && person.picture() != null, FRAMES)); }

    /** Runs until the picture was drawn anew after now, so that a setting's effect shows. */
    void redrawn() { person.run(400); live(); }

    /** The layout that the surface draws by. */
    MonitorLayout layout() { return ReflectionHelpers.getField(person.surface(), "viewport"); }

    /** The video rectangle where the surface draws the picture: left, top, right, bottom. */
    int[] video() { return layout().video; }

    /** The surface's pixel at fractions of the video rectangle. */
    int pixel(float x, float y) {
        int[] video = video();
        return person.picture().getPixel(Math.round(video[0] + x * (video[2] - video[0] - 1)), Math.round(video[1] + y * (video[3] - video[1] - 1)));
    }

    static boolean near(int color, int red, int green, int blue) {
        return Math.abs(Color.red(color) - red) < 40 && Math.abs(Color.green(color) - green) < 40 && Math.abs(Color.blue(color) - blue) < 40;
    }

    /** How many surface pixels inside the rectangle match. */
    int count(int[] rect, IntPredicate match) {
        Bitmap picture = person.picture();
        int found = 0;
        for (int y = rect[1]; y < rect[3]; y += 2) for (int x = rect[0]; x < rect[2]; x += 2) if (match.test(picture.getPixel(x, y))) found++;
        return found;
    }

    SharedPreferences preferences() { return person.activity.getSharedPreferences("monitor", 0); }

    String log() {
        synchronized (person.activity) { return String.join("\n", (ArrayDeque<String>) ReflectionHelpers.getField(person.activity, "diagnostics")); }
    }

    boolean hasIcon(String label) { return hasIcon(person.activity.getWindow().getDecorView(), label); }

    static boolean hasIcon(View root, String label) { return !Person.views(root, MonitorIcon.class, icon -> icon.isShown() && label.equals(icon.getContentDescription())).isEmpty(); }

    MonitorIcon icon(String label) { return Person.views(person.activity.getWindow().getDecorView(), MonitorIcon.class, icon -> label.equals(String.valueOf(icon.getContentDescription()))).get(0); }

    /** A 960x540 picture file whose pixel at x, y has the colour that paint gives. */
    static File picture(IntBinaryOperator paint) throws IOException {
        BufferedImage image = new BufferedImage(960, 540, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 540; y++) for (int x = 0; x < 960; x++) image.setRGB(x, y, paint.applyAsInt(x, y));
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }
}
