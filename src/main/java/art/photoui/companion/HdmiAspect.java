/*
 * Turns a choice index into a width:height ratio pair, returning the given natural size for choice
 * 0. choice clamps a saved value to 0..3, and LABELS holds one display string per choice in the
 * same order.
 */
package art.photoui.companion;

/** Maps the saved HDMI aspect choice to a ratio; choice 0 keeps the received frame's own size. */
public final class HdmiAspect {
    public static final String[] LABELS = {"ตามขนาดภาพที่รับ (ค่าเริ่มต้น)",
            "4:3 · ลองเมื่อ 600D ช่วง REC ภาพกว้างผิดสัดส่วน", "16:9", "3:2"};
    public static int width(int choice, int natural) {
        return choice == 1 ? 4 : choice == 2 ? 16 : choice == 3 ? 3 : natural;
    }
    public static int height(int choice, int natural) {
        return choice == 1 ? 3 : choice == 2 ? 9 : choice == 3 ? 2 : natural;
    }
    public static int choice(int saved) { return Math.max(0, Math.min(3, saved)); }
}
