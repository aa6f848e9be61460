package csdk.gluads;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static final int CustomProgressBar = 0x7f1300c8;
    }
}
