package jp.welmerex.sdk.socialphoto;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f0700ae;
    }
    public static final class string {
        public static final int app_name = 0x7f0c0029;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f0d0007;
        public static final int AppTheme = 0x7f0d0008;
    }
}
