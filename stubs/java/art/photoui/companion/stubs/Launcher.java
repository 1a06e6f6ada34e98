/*
 * Starts the app the README's way: MainActivity under Robolectric (the Android host here) on a
 * landscape phone screen, with the capture-device stand-in plugged in and the permission
 * stand-ins answering, then carries out a person's actions from -Dactions. Run by the Maven
 * profile "start"; the plain test run leaves it out.
 */
package art.photoui.companion.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        String video = System.getProperty("video", "mjpeg"), picture = System.getProperty("picture");
        String allow = System.getProperty("allow", "camera,usb");
        PermissionStandIn.allow = allow.contains("camera");
        UsbManagerStandIn.allow = allow.contains("usb");
        List<CaptureDevice> devices = new ArrayList<>();
        for (int number = 1; number <= Integer.parseInt(System.getProperty("devices", "1")); number++) {
            CaptureDevice device = new CaptureDevice(number, picture == null ? null : new File(picture), video.equals("yuy2"),
                    System.getProperty("transfer", "iso").equals("bulk"), video.equals("mjpeg-no-huffman"));
            device.plug();
            devices.add(device);
        }
        Person person = new Person().start();
        for (List<String> action : actions(System.getProperty("actions", ""))) {
            String verb = action.get(0), argument = action.size() > 1 ? action.get(1) : null;
            switch (verb) {
                case "click": person.click(argument); break;
                case "long": person.longPress(argument); break;
                case "slide": person.slide(Integer.parseInt(argument), Integer.parseInt(action.get(2))); break;
                case "touch": {
                    float[] at = new float[action.size() - 1];
                    for (int i = 0; i < at.length; i++) at[i] = Float.parseFloat(action.get(i + 1));
                    person.touch(at);
                    break;
                }
                case "wait": person.run(Long.parseLong(argument)); break;
                case "back": person.back(); break;
                case "pause": person.pause(); break;
                case "resume": person.resume(); break;
                case "recreate": person.recreate(); break;
                case "frame": for (CaptureDevice device : devices) device.picture(new File(argument)); break;
                case "stall": for (CaptureDevice device : devices) device.stalled = true; break;
                case "unplug": for (CaptureDevice device : devices) device.unplug(); person.idle(); break;
                case "plug": for (CaptureDevice device : devices) device.plug(); person.idle(); break;
                case "shot": person.shot(new File(argument)); System.out.println("shot: " + argument); break;
                case "print": System.out.println(person.report()); break;
                default: throw new IllegalArgumentException("unknown action: " + String.join(" ", action));
            }
        }
        person.destroy();
    }

    /** Actions are separated by ';' or new lines, their words by spaces; quotes keep spaces in a word. */
    static List<List<String>> actions(String text) {
        List<List<String>> actions = new ArrayList<>();
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (char c : (text + ";").toCharArray()) {
            if (quote != 0 && c != quote) word.append(c);
            else if (c == '"' || c == '\'') { if (quote == 0) { quote = c; if (word == null) word = new StringBuilder(); } else quote = 0; }
            else if (c == ' ' || c == '\t' || c == ';' || c == '\n') {
                if (word != null) { words.add(word.toString()); word = null; }
                if (c != ' ' && c != '\t' && !words.isEmpty()) { actions.add(words); words = new ArrayList<>(); }
            } else (word == null ? word = new StringBuilder() : word).append(c);
        }
        return actions;
    }
}
