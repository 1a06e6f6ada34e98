package art.photoui.companion;

public final class R {
    public static final class drawable {
        public static final int ic_camera = 0x7F010000;
    }

    public static final class style {
        public static final int MonitorDialogAmber = 0x7F030000;
        public static final int MonitorDialogBlue = 0x7F030001;
        public static final int MonitorDialogMint = 0x7F030002;
        public static final int MonitorDialogViolet = 0x7F030003;
    }

    public static final class xml {
        public static final int device_filter = 0x7F040000;
    }

    public static final class raw {
        public static final int native_notices = 0x7F020000;
    }
}
