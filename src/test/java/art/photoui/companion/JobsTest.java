/*
 * Runs MainActivity end to end under Robolectric. A Person helper taps, slides and reads views,
 * and a CaptureDevice feeds the pictures. Each test covers one user-facing job: start hints,
 * connecting, stopping, unplugging, stall recovery, the focus, exposure and grid tools, framing,
 * touch, appearance, A/B profiles, the connection menu, about, copying stats, restoring settings
 * and the lifecycle. Most tests begin with watching() from MonitorTestBase, which plugs the
 * default device, connects and waits in live() until a picture is presented. After each change of
 * setting, redrawn() lets 400 ms pass and waits again, so the pixels that are checked already show
 * the change.
 */
package art.photoui.companion;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RadioButton;

import art.photoui.companion.stubs.CaptureDevice;
import art.photoui.companion.stubs.PermissionStandIn;
import art.photoui.companion.stubs.Person;
import art.photoui.companion.stubs.UsbManagerStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One short test for each job of ../shared/JOBS.md, numbered as there. */
public class JobsTest extends MonitorTestBase {
    /**
     * ARGB reference colours for near(). The alpha byte plays no part in the comparison.
     */
    static final int RED = 0xFFD23232, WHITE = 0xFFFFFFFF;

    /**
     * Splits the expected colour into channels and uses the base check, which allows less than 40
     * per channel; for RED that is 210, 50, 50.
     */
    static boolean near(int color, int expected) { return near(color, Color.red(expected), Color.green(expected), Color.blue(expected)); }

    /**
     * Reads the message view as it is now, with no time passing, so it can lag behind state
     * changes until status() advances the clock past the 500 ms refresh.
     */
    String message() { return person.text("message"); }

    /** The status message once the screen has refreshed it (every 500 ms). */
    String status() { person.run(550); return message(); }

    /** Taps at fractions of the picture (two numbers) or drags between two such points (four). */
    void touchPicture(float... at) {
        // person.touch takes fractions of the surface view, so each fraction of the video
        // rectangle is first mapped to surface pixels and then divided by the view's size; for
        // example, with video x from 100 to 1000 on an 1100-wide view, 0.5 becomes (100 + 450) /
        // 1100 = 0.5.
        int[] video = video();
        View surface = person.surface();
        float[] view = new float[at.length];
        // Even indexes are x values and odd indexes are y values, so a two-value call maps one
        // point and a four-value call maps both ends of a drag.
        for (int i = 0; i < at.length; i++)
            view[i] = i % 2 == 0 ? (video[0] + at[i] * (video[2] - video[0])) / surface.getWidth() : (video[1] + at[i] * (video[3] - video[1])) / surface.getHeight();
        person.touch(view);
    }

    /**
     * Opens the menu icon and then clicks each label in turn down the nested dialogs; with no
     * labels, as in job15, it only opens the top menu.
     */
    void menu(String... labels) { person.click("ตั้งค่า"); for (String label : labels) person.click(label); }

    /**
     * With no device plugged, the message must start with the no-device hint, and each drawer must
     * show its three icons.
     */
    @Test public void job01StartShowsMonitorWithDrawersAndDeviceHint() throws Exception {
        person.start();
        assertTrue(message(), message().startsWith("ยังไม่พบ Capture"));
        View left = ReflectionHelpers.getField(person.activity, "leftDrawer"), right = ReflectionHelpers.getField(person.activity, "rightDrawer");
        for (String label : new String[] {"เชื่อมต่อ", "จัดภาพ", "ตั้งค่า"}) assertTrue(label, hasIcon(left, label));
        for (String label : new String[] {"โฟกัส", "แสง", "ตาราง"}) assertTrue(label, hasIcon(right, label));
        // The view behind the surface must have a plain black ColorDrawable background; any other
        // drawable type makes the cast fail.
        assertEquals(Color.BLACK, ((ColorDrawable) ((View) person.surface().getParent()).getBackground()).getColor());
        plug(false, false, false);
        // The device is plugged only after the first start, so the activity is recreated to check
        // the hint shown when a device is already present at start.
        person.recreate();
        assertTrue(message(), message().startsWith("พบ Capture · กดเชื่อมต่อเพื่อรับภาพ"));
    }

    /**
     * Each row passes yuy2, bulk and withoutTables to plug(): MJPEG over isochronous, MJPEG over
     * bulk without tables, and YUY2 over isochronous. Each kind must show a 960×540 picture in a
     * 16:9 rectangle.
     */
    @Test public void job02ConnectShowsThePictureInMjpegAndYuy2OverIsochronousAndBulk() throws Exception {
        boolean[][] kinds = {{false, false, false}, {false, true, true}, {true, false, false}};
        for (boolean[] kind : kinds) {
            plug(kind[0], kind[1], kind[2]);
            person.start();
            person.click("เชื่อมต่อ");
            live();
            assertEquals("ภาพรับ\n960×540", person.text("sideInfo"));
            int[] video = video();
            // The drawn rectangle may differ from 16:9 by at most 0.02, which allows for
            // whole-pixel rounding of its edges.
            assertEquals(16 / 9f, (video[2] - video[0]) / (float) (video[3] - video[1]), 0.02f);
            // On failure, the assertion message gives the sampled pixel in hex.
            assertTrue(Integer.toHexString(pixel(.25f, .25f)), near(pixel(.25f, .25f), RED));
            assertTrue(near(pixel(.2f, .8f), 50, 80, 210));
            assertTrue(near(pixel(.8f, .8f), WHITE));
            // Every pass destroys the activity and unplugs its device before the next kind,
            // because @After only tears down the last activity.
            person.destroy();
            device.unplug();
        }
    }

    /**
     * The permission flags are static, so each refusal is switched on just before the step that
     * should meet it and switched off again before the next step.
     */
    @Test public void job02RefusalsAndTheChooserEndInTheirMessages() throws Exception {
        person.start();
        person.click("เชื่อมต่อ");
        assertTrue(status().startsWith("ยังไม่พบ HDMI Capture (UVC)"));
        // Camera permission is refused before plugging, so the attempt that the plug-in starts
        // already meets the refusal.
        PermissionStandIn.allow = false;
        plug(false, false, false);
        person.idle();
        assertTrue(status(), status().startsWith("ต้องอนุญาต Camera สำหรับ USB video"));
        PermissionStandIn.allow = true;
        // Next, USB access is refused, and the connect tap must end in the retry message rather
        // than a picture.
        UsbManagerStandIn.allow = false;
        person.click("เชื่อมต่อ");
        assertEquals("ไม่ได้รับสิทธิ์ USB · กดเชื่อมต่อเพื่อลองใหม่", status());
        UsbManagerStandIn.allow = true;
        // A second device, numbered 2, joins the first one, so connecting must offer a chooser
        // instead of opening a device directly.
        new CaptureDevice(2, null, false, false, false).plug();
        person.click("เชื่อมต่อ");
        assertTrue(person.shows("เลือก HDMI Capture"));
        person.back();
        assertEquals("ยกเลิกการเชื่อมต่อ", status());
        person.click("เชื่อมต่อ");
        // Each chooser entry is labelled with the device name, its vendor:product pair and its bus
        // path.
        person.click("HDMI Capture 2 · 534d:210a · /dev/bus/usb/001/003");
        live();
        assertTrue(log().contains("กำลังเปิด UVC Capture 534d:210a"));
    }

    /**
     * After a stop, the icon turns into a disabled wait icon until the capture thread ends. The
     * connect icon must then return within 3000 ms, and the picture must clear to black.
     */
    @Test public void job03StopWaitsForTheCaptureThreadThenOffersToConnect() throws Exception {
        watching();
        // The icon is clicked directly and the ui runnable is run by hand, so the wait state is
        // checked before the capture thread has a chance to finish.
        icon("หยุดเชื่อมต่อ").performClick();
        ((Runnable) ReflectionHelpers.getField(person.activity, "ui")).run();
        assertEquals("รอ", icon("รอ").getContentDescription());
        assertFalse(icon("รอ").isEnabled());
        assertTrue(person.waitFor(() -> hasIcon("เชื่อมต่อ"), 3000));
        assertTrue(message().startsWith("หยุดเชื่อมต่อ Capture แล้ว"));
        assertTrue(person.messageShown());
        assertTrue(person.waitFor(() -> pixel(.25f, .25f) == Color.BLACK, 2000));
    }

    /**
     * Unplugging while connected stops the stream and waits for the device. Plugging back in
     * reconnects only while a connection is still wanted. After the user stops, unplugging and
     * plugging again must only show the connect hint.
     */
    @Test public void job04UnplugStopsAndPlugReconnectsOnlyWhileWanted() throws Exception {
        watching();
        device.unplug();
        person.idle();
        assertTrue(log().contains("ถอด Capture แล้ว · รอเสียบกลับ"));
        assertTrue(person.waitFor(() -> !icon("หยุดเชื่อมต่อ").isActivated(), 3000));
        device.plug();
        person.idle();
        live();
        person.click("หยุดเชื่อมต่อ");
        assertTrue(person.waitFor(() -> hasIcon("เชื่อมต่อ"), 3000));
        device.unplug();
        device.plug();
        // 600 ms is enough for one 500 ms status refresh after the plug-in.
        person.run(600);
        assertEquals("พบ UVC Capture · ตั้งกล้องโหมดวิดีโอแล้วกดเชื่อมต่อ", message());
        assertFalse(icon("เชื่อมต่อ").isActivated());
    }

    /**
     * A stalled device must first clear the picture with a stall message. The test then expects
     * exactly two restart attempts, (1/2) and (2/2), and a give-up message, with no third attempt
     * in the log.
     */
    @Test public void job05StalledFramesClearThePictureThenRestartTwiceAndGiveUp() throws Exception {
        watching();
        device.stalled = true;
        assertTrue(person.waitFor(() -> message().startsWith("ภาพสดหยุด") && person.messageShown(), 4000));
        assertTrue(person.waitFor(() -> pixel(.25f, .25f) == Color.BLACK, 2000));
        assertTrue(person.waitFor(() -> message().startsWith("UVC ไม่ส่งเฟรมครบ"), 30_000));
        assertTrue(log().contains("เริ่ม Capture ใหม่ (1/2)"));
        assertTrue(log().contains("เริ่ม Capture ใหม่ (2/2)"));
        assertFalse(log().contains("(3/2)"));
    }

    /**
     * Peaking marks must appear in the colour 255, 80, 48, the same colour that PeakingArea stamps
     * as 0xE6FF5030. The tests then check inset zoom, main-picture zoom, the return to the
     * overview, and detail settings stored in preferences under their keys.
     */
    @Test public void job06FocusPanelPeakingInsetZoomAndDetails() throws Exception {
        watching();
        person.click("โฟกัส");
        person.click("Peaking");
        redrawn();
        // count() samples every second pixel in both directions, so the assertion needs at least
        // one marked pixel on that grid.
        assertTrue(count(video(), color -> near(color, 255, 80, 48)) > 0);
        person.click("4×");
        assertEquals(4, preferences().getInt("focusInsetZoom", 0));
        person.click("ขยายภาพหลัก…");
        person.click("2×");
        redrawn();
        // At 2× zoom, the red sample point at 0.35, 0.45 must move away; going back to the
        // overview must bring it back.
        assertFalse(near(pixel(.35f, .45f), RED));
        person.click("กลับภาพรวม");
        redrawn();
        assertTrue(near(pixel(.35f, .45f), RED));
        person.click("โฟกัส");
        person.click("รายละเอียด Peaking ▸");
        person.slide(1, 2);
        person.slide(2, 3);
        person.click("กรองขอบใหญ่");
        person.click("ปรับขอบเอง");
        person.slide(3, 30);
        assertEquals(3, preferences().getInt("peakSize", 0));
        assertEquals(30, preferences().getInt("peakDensity", 0));
        assertFalse(preferences().getBoolean("filterEdges", true));
        assertEquals(2, preferences().getInt("peakAreaMode", 0));
        assertEquals(30, preferences().getInt("peakAreaLeft", 0));
    }

    /**
     * No device is needed: long-pressing the focus and exposure icons toggles peaking and zebra
     * with a toast, while any other icon only shows its label as a toast.
     */
    @Test public void job07LongPressTogglesPeakingAndZebraOrShowsTheLabel() {
        person.start();
        person.longPress("โฟกัส");
        assertEquals("Peaking เปิด", person.toast());
        person.longPress("แสง");
        assertEquals("Zebra เปิด", person.toast());
        person.longPress("ตั้งค่า");
        assertEquals("ตั้งค่า", person.toast());
        assertTrue(preferences().getBoolean("peakingOn", false) && preferences().getBoolean("zebraOn", false));
    }

    /**
     * The flat grey picture has every channel at 200. Moving the zebra slider to its lowest
     * position stores 70, and the Waveform choice stores scopeMode 2.
     */
    @Test public void job08ExposurePanelZebraLevelAndGraphs() throws Exception {
        watching();
        device.picture(picture((x, y) -> 0xC8C8C8));
        person.click("แสง");
        person.click("Zebra");
        person.slide(1, 0);
        person.click("Histogram");
        redrawn();
        // Both counts can exceed 100 only if the grey at 200 is covered by a pattern that has
        // pixels brighter than 235 and pixels darker than 215.
        assertTrue(count(video(), color -> Color.red(color) > 235) > 100);
        assertTrue(count(video(), color -> Color.red(color) < 215) > 100);
        // The scope rectangle comes from the surface's layout and must hold more than 100 sampled
        // non-black pixels once Histogram is on.
        int[] scope = layout().scope;
        assertNotNull(scope);
        assertTrue(count(scope, color -> color != Color.BLACK) > 100);
        assertEquals(70, preferences().getInt("zebraLevel", 0));
        person.click("Waveform");
        assertEquals(2, preferences().getInt("scopeMode", 0));
    }

    /**
     * Grid lines must give green above 110 at one third of the width for 3×3 and at one quarter
     * for 4×4, and the one-third line must go away after switching.
     */
    @Test public void job09GridPanelDrawsThirdsAndQuarters() throws Exception {
        watching();
        person.click("ตาราง");
        person.click("3×3");
        redrawn();
        int[] video = video();
        // The row at one fifth of the height lies on no horizontal line of either grid (1/3, 1/4,
        // 1/2 or 3/4), so only vertical lines can be measured there.
        int y = video[1] + (video[3] - video[1]) / 5;
        assertTrue(Color.green(person.picture().getPixel(video[0] + (video[2] - video[0]) / 3, y)) > 110);
        person.click("4×4");
        redrawn();
        assertTrue(Color.green(person.picture().getPixel(video[0] + (video[2] - video[0]) / 4, y)) > 110);
        assertFalse(Color.green(person.picture().getPixel(video[0] + (video[2] - video[0]) / 3, y)) > 110);
    }

    /**
     * Enlarging the picture through the slider set to 20 moves the red sample point away; the
     * reset option must show its toast and bring the point back.
     */
    @Test public void job10FramingEnlargesThenResets() throws Exception {
        watching();
        person.click("จัดภาพ");
        person.click("ขยายภาพ");
        person.slide(1, 20);
        redrawn();
        assertFalse(near(pixel(.35f, .45f), RED));
        person.click("จัดภาพ");
        person.click("คืนค่าเริ่มต้น");
        assertEquals("คืนขนาดและตำแหน่งภาพแล้ว", person.toast());
        redrawn();
        assertTrue(near(pixel(.35f, .45f), RED));
    }

    /**
     * A tap at 0.1, 0.1 must centre the focus inset on red. At 2× zoom, a tap pans the main
     * picture so that red reaches 0.5, 0.3. A drag from 0.8, 0.8 to 0.2, 0.2 then pans so that
     * white reaches 0.9, 0.9.
     */
    @Test public void job11TouchPicksTheInsetPointAndPansWhenZoomed() throws Exception {
        watching();
        touchPicture(.1f, .1f);
        redrawn();
        int[] inset = layout().inset;
        // Samples the inset's own centre, taken from the layout, instead of a point of the video
        // rectangle.
        assertTrue(near(person.picture().getPixel((inset[0] + inset[2]) / 2, (inset[1] + inset[3]) / 2), RED));
        person.click("โฟกัส");
        person.click("ขยายภาพหลัก…");
        person.click("2×");
        touchPicture(.05f, .05f);
        redrawn();
        assertTrue(near(pixel(.5f, .3f), RED));
        touchPicture(.8f, .8f, .2f, .2f);
        redrawn();
        assertTrue(near(pixel(.9f, .9f), WHITE));
    }

    /**
     * Choosing the Amber theme, a 0% toolbar opacity and a dark blue border must show up as: the
     * border colour at the surface's bottom-right corner, a fully transparent left drawer, and the
     * icon accent 0xFFFFD084.
     */
    @Test public void job12AppearanceThemeOpacityAndBackdrop() throws Exception {
        watching();
        menu("สีสันและพื้นหลัง", "ธีม", "Amber · อำพัน");
        menu("สีสันและพื้นหลัง", "ความทึบแถบเครื่องมือ", "0% · โปร่งใส");
        menu("สีสันและพื้นหลัง", "สีพื้นขอบจอ", "น้ำเงินเข้ม");
        redrawn();
        // A point 2 px inside the surface's bottom-right corner is outside the video rectangle, so
        // it shows the border colour rather than the picture.
        assertEquals(0xFF101D30, person.picture().getPixel(person.picture().getWidth() - 2, person.picture().getHeight() - 2));
        View left = ReflectionHelpers.getField(person.activity, "leftDrawer");
        assertEquals(0, Color.alpha(((GradientDrawable) left.getBackground()).getColor().getDefaultColor()));
        assertEquals(0xFFFFD084, (int) ReflectionHelpers.getField(icon("โฟกัส"), "accent"));
    }

    /**
     * The automatic A/B switch is refused until both profiles are learned. Profile A is learned
     * from the sample picture and profile B from a letterboxed one. The active profile must follow
     * whichever picture is shown, and both the learned rows and the automatic flag must be saved.
     */
    @Test public void job13LearnedProfilesSwitchOnTheirDarkEdges() throws Exception {
        watching();
        menu("ขั้นสูง · สัดส่วนและ A/B", "อัตโนมัติ (ทดลอง)");
        assertEquals("เรียนรู้ A และ B ที่มีขอบต่างกันชัดก่อน", person.toast());
        menu("ขั้นสูง · สัดส่วนและ A/B", "เรียนรู้ A · ก่อน REC", "เริ่มเรียนรู้");
        assertTrue(person.waitFor(() -> String.valueOf(person.toast()).startsWith("เก็บภาพ A แล้ว"), 10_000));
        // Rows above 135 and from 405 down are black, which leaves the middle half (540 / 4 = 135)
        // red, so the dark-row signature differs clearly from A.
        File letterbox = picture((x, y) -> y < 135 || y >= 405 ? 0 : 0xD23232);
        device.picture(letterbox);
        menu("ขั้นสูง · สัดส่วนและ A/B", "เรียนรู้ B · ระหว่าง REC", "เริ่มเรียนรู้");
        assertTrue(person.waitFor(() -> "เรียนรู้ครบ · เปิดสลับอัตโนมัติแบบทดลองแล้ว".equals(person.toast()), 10_000));
        // Profile 1 is active straight after learning, because the letterboxed picture is still
        // being shown.
        assertEquals(1, (int) ReflectionHelpers.getField(person.activity, "profile"));
        device.picture(CaptureDevice.SAMPLE);
        assertTrue(person.waitFor(() -> (int) ReflectionHelpers.getField(person.activity, "profile") == 0, 10_000));
        assertFalse(preferences().getString("autoRowsB", "").isEmpty());
        assertTrue(preferences().getBoolean("autoAspect", false));
    }

    /**
     * The 4:3 choice, the fine-height slider, the full-frame reset and the manual switch to B each
     * change the aspect ratio of the video rectangle. After switching to B, 4:3 is back and the
     * red sample point is still red.
     */
    @Test public void job13AspectChoiceHeightResetAndManualSwitchShapeThePicture() throws Exception {
        watching();
        menu("ขั้นสูง · สัดส่วนและ A/B", "เลือกสัดส่วน · เก็บครบเฟรม", "4:3 · ลองเมื่อ 600D ช่วง REC ภาพกว้างผิดสัดส่วน");
        person.idle();
        assertEquals(4 / 3f, ratio(), .02f);
        menu("ขั้นสูง · สัดส่วนและ A/B", "ปรับความสูงละเอียด");
        person.slide(1, 75);
        person.click("ใช้");
        assertEquals(4 / 4.5f, ratio(), .02f);
        menu("ขั้นสูง · สัดส่วนและ A/B", "คืนค่าเต็มเฟรม / ยกเลิกซูม");
        assertEquals(16 / 9f, ratio(), .02f);
        menu("ขั้นสูง · สัดส่วนและ A/B", "สลับ A/B ด้วยมือ · ปิด Auto");
        assertEquals("ภาพ B · สัดส่วนจอเท่านั้น ไม่สั่ง REC", person.toast());
        assertEquals(4 / 3f, ratio(), .02f);
        redrawn();
        assertTrue(near(pixel(.25f, .25f), RED));
    }

    /**
     * Lets pending UI work run first, so the ratio reflects the dialog choice just made; it is
     * width divided by height of the video rectangle.
     */
    float ratio() {
        person.idle();
        int[] video = video();
        return (video[2] - video[0]) / (float) (video[3] - video[1]);
    }

    /**
     * Reduced bandwidth applies only from the next connection, which then comes in at 640×480
     * MJPEG. With the colour-bar guard on, a bar picture must blank the image and show its
     * message. The test also checks the copy-status report, the help dialog and the licences
     * dialog.
     */
    @Test public void job14ConnectionMenuBandwidthStatsGuardCopyHelpAndLicences() throws Exception {
        watching();
        menu("การเชื่อมต่อ / ตรวจปัญหา", "ลดแบนด์วิดท์");
        assertEquals("ใช้กับการเชื่อมต่อครั้งถัดไป", person.toast());
        person.click("หยุดเชื่อมต่อ");
        assertTrue(person.waitFor(() -> hasIcon("เชื่อมต่อ"), 3000));
        person.click("เชื่อมต่อ");
        live();
        assertEquals("ภาพรับ\n640×480", person.text("sideInfo"));
        menu("การเชื่อมต่อ / ตรวจปัญหา", "สถิตินักพัฒนา");
        assertTrue(person.waitFor(() -> person.text("stats").startsWith("รับ "), 3000));
        assertTrue(person.text("sideInfo").contains("MJPEG 640×480"));
        menu("การเชื่อมต่อ / ตรวจปัญหา", "ตรวจลายแถบสี", "เปิด");
        // The same eight bars, in the same order, that colourBarsAreRecognisedOnlyInTheirOrder
        // expects.
        int[] bars = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};
        // x * 8 / 960 picks the bar index 0 to 7, each bar 120 px wide; for example, x = 479 gives
        // 3.
        device.picture(picture((x, y) -> bars[x * 8 / 960]));
        assertTrue(person.waitFor(() -> message().startsWith("พบลายแถบสีในภาพ Capture") && person.messageShown(), 5000));
        assertTrue(person.waitFor(() -> pixel(.5f, .5f) == Color.BLACK, 2000));
        menu("การเชื่อมต่อ / ตรวจปัญหา", "คัดลอกสถานะ");
        assertTrue(person.clipboard().startsWith("HDMI Pocket Monitor 0.18.0\n"));
        menu("การเชื่อมต่อ / ตรวจปัญหา", "วิธีใช้ / ข้อจำกัด");
        assertTrue(person.shows("มอนิเตอร์ HDMI · งานวิดีโอ"));
        person.back();
        menu("การเชื่อมต่อ / ตรวจปัญหา", "ใบอนุญาต");
        assertTrue(person.shows("Native runtime notices"));
        assertTrue(person.shows("libuvc_transport"));
    }

    /**
     * The about dialog must show the version, and its website option must start an ACTION_VIEW
     * intent.
     */
    @Test public void job15AboutShowsTheVersionAndOpensTheWebsite() {
        person.start();
        menu("เกี่ยวกับ");
        assertTrue(person.shows("เวอร์ชัน 0.18.0 (18)"));
        person.click("เปิดเว็บไซต์");
        Intent started = person.startedIntent();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://project.example/HDMI-Pocket-Monitor", started.getDataString());
        // With checkActivities(true), Robolectric throws when no activity resolves the intent, so
        // the second try must end in the no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu("เกี่ยวกับ", "เปิดเว็บไซต์");
        assertEquals("ไม่พบแอปเปิดเว็บไซต์", person.toast());
        menu("เกี่ยวกับ", "ใบอนุญาต");
        assertTrue(person.shows("libuvc_transport"));
    }

    /**
     * After a 600 ms refresh, the stats view shows its no-results placeholder; long-pressing that
     * text must copy the same report as the menu.
     */
    @Test public void job16LongPressOnStatsCopiesTheReport() {
        person.start();
        menu("การเชื่อมต่อ / ตรวจปัญหา", "สถิตินักพัฒนา");
        person.run(600);
        person.longPress("ยังไม่มีผลวัด");
        assertEquals("คัดลอกสถานะแล้ว", person.toast());
        assertTrue(person.clipboard().startsWith("HDMI Pocket Monitor 0.18.0\n"));
    }

    /**
     * The grid choice, zebra and theme must survive a recreate. Then out-of-range values written
     * straight into preferences must come back clamped: stretchA 200 as stretch=150, zebraLevel 20
     * as 70, and peakSize 7 as the largest dot size.
     */
    @Test public void job17SettingsComeBackClampedAfterARestart() {
        person.start();
        person.click("ตาราง");
        person.click("4×4");
        person.longPress("แสง");
        menu("สีสันและพื้นหลัง", "ธีม", "Ocean · ฟ้า");
        person.recreate();
        person.click("ตาราง");
        // Searches the open dialog's decor view for the RadioButton labelled 4×4 and checks that
        // it is the selected one.
        assertTrue(Person.views(person.dialog().getWindow().getDecorView(), RadioButton.class, button -> "4×4".equals(button.getText().toString())).get(0).isChecked());
        person.back();
        // commit() writes synchronously, so the values are stored before the recreate reads them.
        preferences().edit().putInt("stretchA", 200).putInt("zebraLevel", 20).putInt("peakSize", 7).commit();
        person.recreate();
        menu("การเชื่อมต่อ / ตรวจปัญหา", "คัดลอกสถานะ");
        String report = person.clipboard();
        for (String saved : new String[] {"stretch=150", "zebra=true", "zebraLevel=70", "theme=1"}) assertTrue(saved, report.contains(saved));
        person.click("โฟกัส");
        person.click("รายละเอียด Peaking ▸");
        assertTrue(person.shows("ขนาดจุด: ใหญ่"));
    }

    /**
     * Pausing stops the stream and resuming reconnects. Destroying must set the surface's closed
     * field. Unplugging the device afterwards and letting the looper idle must not fail.
     */
    @Test public void job18PauseStopsResumeReconnectsDestroyCleansUp() throws Exception {
        watching();
        person.pause();
        assertTrue(person.waitFor(() -> !icon("หยุดเชื่อมต่อ").isActivated(), 3000));
        person.resume();
        live();
        person.destroy();
        assertTrue(ReflectionHelpers.getField(person.surface(), "closed"));
        device.unplug();
        person.idle();
    }
}
