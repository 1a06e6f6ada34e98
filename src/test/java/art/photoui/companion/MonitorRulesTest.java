/*
 * Tests the pure rules behind the monitor's tools directly in plain JUnit, with no activity
 * involved: the HDMI signal guard and its colour-bar check, AutoAspect's learning, switching and
 * signature, peaking and peaking areas, zebra, waveform and zoom helpers, layout fitting, the
 * focus inset, style alpha, and aspect choices. Most expected values are worked numbers that can
 * be traced from the inputs.
 */
package art.photoui.companion;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules that the monitor's tools rest on: signal guard, A/B detection, peaking, scopes and layout. */
public class MonitorRulesTest {
    /**
     * present(true) marks a lost frame. After one, present(false) must return false twice and true
     * on the third good frame; reset() clears that wait, so the next good frame counts at once.
     */
    @Test public void signalGuardWaitsForThreeGoodFramesAfterALoss() {
        HdmiSignalGuard guard = new HdmiSignalGuard();
        assertTrue(guard.present(false));
        assertFalse(guard.present(true));
        assertFalse(guard.present(false));
        assertFalse(guard.present(false));
        assertTrue(guard.present(false));
        assertFalse(guard.present(true));
        guard.reset();
        assertTrue(guard.present(false));
    }

    /**
     * Three 640-px rows, with each bar 80 px wide. Reversing the bar order must be rejected, and
     * so must 16-px rows, which leave 2 px per bar.
     */
    @Test public void colourBarsAreRecognisedOnlyInTheirOrder() {
        int[] colours = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};
        int[] rows = new int[640 * 3];
        for (int i = 0; i < rows.length; i++) rows[i] = 0xFF000000 | colours[i % 640 * 8 / 640];
        assertTrue(HdmiSignalGuard.bars(rows, 640));
        int[] swapped = rows.clone();
        for (int i = 0; i < swapped.length; i++) swapped[i] = 0xFF000000 | colours[7 - i % 640 * 8 / 640];
        assertFalse(HdmiSignalGuard.bars(swapped, 640));
        assertFalse(HdmiSignalGuard.bars(Arrays.copyOf(rows, 16 * 3), 16));
    }

    /**
     * Builds a row signature whose values are dark pixels per thousand, as the signature test
     * shows. The letterbox form is fully dark in rows below 16 and from 48 on.
     */
    static int[] rows(boolean letterbox) {
        int[] row = new int[AutoAspect.ROWS];
        for (int i = 0; i < row.length; i++) row[i] = letterbox && (i < 16 || i >= 48) ? 1000 : 100;
        return row;
    }

    /** Feeds samples 200 ms apart from start; returns the last answer. */
    static int feed(AutoAspect detector, int[] row, int count, long start, int current) {
        // The first sample is at start and each next one 200 ms later, which is just far enough
        // apart not to be dropped.
        int result = -1;
        for (int i = 0; i < count; i++) result = detector.accept(row, 960, 540, start + 200L * i, current, true);
        return result;
    }

    /**
     * Profile A returns -1 for 11 samples and 10 on the twelfth. For B, the samples at 3000 and
     * 3200 to 4000 make six; the 800 ms gap before 4800 starts the count again, so only the
     * twelfth sample from 4800 on, at 7000, returns 11. A size change while learning returns 12
     * and stops learning.
     */
    @Test public void autoAspectLearnsTwelveSamplesAndCancelsOnASizeChange() {
        AutoAspect detector = new AutoAspect();
        detector.learn(0);
        assertEquals(-1, feed(detector, rows(false), 11, 0, 0));
        assertEquals(10, feed(detector, rows(false), 1, 2200, 0));
        detector.learn(1);
        assertEquals(-1, detector.accept(rows(true), 960, 540, 3000, 0, true));
        assertEquals(-1, detector.accept(rows(true), 960, 540, 3100, 0, true));   // closer than 200 ms: dropped
        assertEquals(-1, feed(detector, rows(true), 5, 3200, 0));
        assertEquals(-1, feed(detector, rows(true), 11, 4800, 0));                // a gap over 600 ms starts again
        assertEquals(11, feed(detector, rows(true), 1, 7000, 0));
        assertTrue(detector.ready());
        detector.learn(0);
        detector.accept(rows(false), 960, 540, 8000, 0, true);
        assertEquals(12, detector.accept(rows(false), 640, 480, 8200, 0, true));
        assertFalse(detector.learning());
    }

    /**
     * From the stable profile 0, the sixth agreeing letterbox sample, at 1000, switches to 1.
     * Samples back to A from 1200 to 2200 return -1. The first sample at 3000 or later, two
     * seconds after the switch, returns 0.
     */
    @Test public void autoAspectSwitchesAfterSixAgreeingSamplesAndNotAgainWithinTwoSeconds() {
        AutoAspect detector = new AutoAspect();
        detector.restore(0, rows(false), 960, 540);
        detector.restore(1, rows(true), 960, 540);
        assertTrue(detector.ready());
        assertEquals(-1, feed(detector, rows(true), 5, 0, 0));
        assertEquals(1, feed(detector, rows(true), 1, 1000, 0));
        assertEquals(-1, feed(detector, rows(false), 6, 1200, 1));
        assertEquals(0, feed(detector, rows(false), 4, 2400, 1));
        assertEquals(-1, detector.accept(rows(true), 960, 540, 3400, 0, false));   // unstable: no switch
        // A frame size other than the learned 960×540 gives -1, and so do rows that are dark
        // everywhere, since they match neither profile.
        assertEquals(-1, detector.classify(rows(true), 640, 480));
        int[] dark = new int[AutoAspect.ROWS];
        Arrays.fill(dark, 1000);
        assertEquals(-1, detector.classify(dark, 960, 540));
        // Restoring B with the same rows as A leaves the detector not ready, because the two
        // profiles no longer differ.
        detector.restore(1, rows(false), 960, 540);
        assertFalse(detector.ready());
    }

    /**
     * Row 0 is all black, giving 1000. In row 1, dark pixels fill columns 0 to 31, and of the 56
     * inner columns (4 to 59), 28 are dark, giving 28 * 1000 / 56 = 500. The white row 2 gives 0,
     * and an array of the wrong length is refused.
     */
    @Test public void signatureCountsDarkPixelsOfEachRowInItsInnerColumns() {
        int[] argb = new int[64 * 64];
        Arrays.fill(argb, 0xFFFFFFFF);
        Arrays.fill(argb, 0, 64, 0xFF000000);
        for (int x = 0; x < 32; x++) argb[64 + x] = 0xFF101010;
        int[] row = AutoAspect.signature(argb);
        assertEquals(1000, row[0]);
        assertEquals(28 * 1000 / 56, row[1]);
        assertEquals(0, row[2]);
        assertThrows(IllegalArgumentException.class, () -> AutoAspect.signature(new int[10]));
    }

    /**
     * The left half has luma 20 and the right half 220, so the only edge lies between columns 31
     * and 32.
     */
    static int[] edge(int width, int height) {
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) luma[i] = i % width < width / 2 ? 20 : 220;
        return luma;
    }

    static int marked(int[] strengths) { int n = 0; for (int s : strengths) if (s != 0) n++; return n; }

    /**
     * Marks must lie within 2 columns of 31.5. A region starting at x = 40 excludes the edge, so
     * nothing is marked; a flat image gives no marks either; and an 800×10 input is refused.
     */
    @Test public void peakingMarksEdgesWithinItsRegionOnly() {
        FocusPeaking peaking = new FocusPeaking();
        int[] strengths = new int[64 * 48];
        peaking.apply(edge(64, 48), 64, 48, strengths, 30, false);
        assertTrue(marked(strengths) > 0);
        for (int i = 0; i < strengths.length; i++) if (strengths[i] != 0) assertTrue(Math.abs(i % 64 - 31.5) < 2);
        peaking.apply(edge(64, 48), 64, 48, strengths, 30, false, new int[] {40, 0, 64, 48});
        assertEquals(0, marked(strengths));
        int[] flat = new int[64 * 48];
        Arrays.fill(flat, 128);
        peaking.apply(flat, 64, 48, strengths, 30, true);
        assertEquals(0, marked(strengths));
        assertThrows(IllegalArgumentException.class, () -> peaking.apply(new int[800 * 10], 800, 10, new int[8000], 10, false));
    }

    @Test public void peakingAreaClampsMarginsAndStampsInsideIt() {
        // 192 is 10% of 1920, 1728 leaves the same 192 on the right, and the negative value ends
        // up as a top of 0.
        assertArrayEquals(new int[] {192, 0, 1728, 648}, PeakingArea.bounds(1920, 1080, 10, -5, 10, 50));
        int[] mask = new int[10 * 10], out = new int[100];
        mask[2 * 10 + 2] = 1;
        mask[8 * 10 + 8] = 1;
        // The results match a 3×3 stamp whose top-left is the marked pixel. The stamp at 2, 2
        // covers 9 pixels, including 4, 4, while the stamp at 8, 8 is cut to one pixel by the
        // area's exclusive edge at 9.
        PeakingArea.dilate(mask, out, 10, 10, 3, new int[] {0, 0, 9, 9});
        assertEquals(9 + 1, marked(out));
        assertEquals(0xE6FF5030, out[4 * 10 + 4]);
        assertEquals(0, out[9 * 10 + 9]);
        assertEquals(0, out[5 * 10 + 5]);
    }

    @Test public void previewToolsZebraWaveformAndZoomRegion() {
        // Level 95 maps to 243; 10 and 120 give the two extreme values, 128 and 255.
        assertEquals(243, PreviewTools.threshold(95));
        assertEquals(128, PreviewTools.threshold(10));
        assertEquals(255, PreviewTools.threshold(120));
        assertTrue(PreviewTools.zebra(250, 243, 1, 1));
        assertFalse(PreviewTools.zebra(250, 243, 2, 1));
        assertFalse(PreviewTools.zebra(200, 243, 0, 0));
        int[] wave = new int[PreviewTools.WAVE_W * PreviewTools.WAVE_H];
        // A 4×1 luma row maps column x to x * 32 in the 128-wide grid. Bright values land in the
        // top row and dark values in row 63, and 300 clamps to the top row.
        PreviewTools.waveform(new int[] {255, 0, 128, 300}, 4, 1, wave);
        assertEquals(1, wave[0]);
        assertEquals(1, wave[63 * 128 + 32]);
        assertEquals(1, wave[32 * 128 + 64]);
        assertEquals(1, wave[96]);
        // A 2× window at x 0.9 is half as wide and is pushed back inside the frame, from 0.5 to 1.
        // Zoom 3 and NaN both give the whole frame.
        assertArrayEquals(new float[] {.5f, .25f, 1f, .75f}, PreviewTools.region(2, .9f, .5f), 1e-6f);
        assertArrayEquals(new float[] {0, 0, 1, 1}, PreviewTools.region(3, .2f, .2f), 1e-6f);
        assertArrayEquals(new float[] {0, 0, 1, 1}, PreviewTools.region(Float.NaN, .2f, .2f), 1e-6f);
    }

    @Test public void layoutFitsTheVideoBetweenTheToolsAndOffersTheInsetOnlyWhereItFits() {
        MonitorGeometry geometry = new MonitorGeometry(1100, 700, 100, 0);
        assertArrayEquals(new int[] {100, 50, 1000, 650}, new int[] {geometry.left, geometry.top, geometry.right, geometry.bottom});
        // One pixel less height, 152 against 151, moves the right-hand tools from one column to
        // two.
        assertEquals(1, new MonitorLayout(800, 152, 16, 9, 1, false, false).rightColumns);
        assertEquals(2, new MonitorLayout(800, 151, 16, 9, 1, false, false).rightColumns);
        // On a 1600×720 screen, a 16:9 picture leaves room for both the inset and the scope
        // without overlap. The 2400×900 source leaves no room, so no inset is offered.
        MonitorLayout phone = new MonitorLayout(1600, 720, 1600, 900, 2, true, true);
        assertNotNull(phone.inset);
        assertNotNull(phone.scope);
        assertFalse(MonitorLayout.intersects(phone.inset, phone.scope));
        assertFalse(MonitorLayout.intersects(phone.video, phone.rightTools));
        assertEquals(16 / 9f, (phone.video[2] - phone.video[0]) / (float) (phone.video[3] - phone.video[1]), .01f);
        MonitorLayout wide = new MonitorLayout(1600, 720, 2400, 900, 2, true, true);
        assertNull(wide.inset);
    }

    @Test public void focusInsetTakesTheLargerSquareAndKeepsItsCropInsideTheFrame() {
        assertArrayEquals(new int[] {10, 210, 390, 590}, FocusInset.bounds(1000, 600, 300, 200, 400, 64, 10));
        assertNull(FocusInset.bounds(1000, 100, 50, 90, 400, 64, 10));
        // The crop is 300 / 1000 / 2 = 0.15 wide and 300 / 500 / 2 = 0.3 high. Centred at 0, 1, it
        // is pushed into the frame to 0..0.15 across and 0.7..1 down.
        float[] crop = FocusInset.crop(0f, 1f, 300, 1000, 500, 2);
        assertArrayEquals(new float[] {0, .7f, .15f, 1f}, crop, 1e-5f);
    }

    @Test public void styleAlphaAndAspectChoicesClamp() {
        // 35% of 255 rounds to 0x59 (89); values above 100 clamp to opaque and negative values to
        // fully transparent.
        assertEquals(0x59112233, MonitorStyle.alpha(0xFF112233, 35));
        assertEquals(0xFF112233, MonitorStyle.alpha(0x00112233, 140));
        assertEquals(0x00112233, MonitorStyle.alpha(0xFF112233, -3));
        int[][] expected = {{1920, 1080}, {4, 3}, {16, 9}, {3, 2}};
        // Choice 0 keeps the source size. Choices 1 to 3 return the ratio terms 4:3, 16:9 and 3:2,
        // and out-of-range choices clamp to 0 or 3.
        for (int choice = 0; choice < 4; choice++) {
            assertEquals(expected[choice][0], HdmiAspect.width(choice, 1920));
            assertEquals(expected[choice][1], HdmiAspect.height(choice, 1080));
        }
        assertEquals(3, HdmiAspect.choice(7));
        assertEquals(0, HdmiAspect.choice(-1));
        assertEquals(4, HdmiAspect.LABELS.length);
    }
}
