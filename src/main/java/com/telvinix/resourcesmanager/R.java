package com.telvinix.resourcesmanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int alawar_logo=0x7f020045;
        public static final int background=0x7f02004f;
        public static final int progress_horizontal=0x7f0200d7;
    }
    public static final class id {
        public static final int download_layout=0x7f0c00e6;
        public static final int progressBarDownload=0x7f0c00e8;
        public static final int textDownloadPercents=0x7f0c00e7;
    }
    public static final class layout {
        public static final int download_resources=0x7f03002d;
    }
    public static final class string {
        public static final int download=0x7f060073;
        public static final int download_suggestion=0x7f060059;
        public static final int error_dialog_caption=0x7f0600a8;
        public static final int exit_button=0x7f06005b;
        public static final int internet3g_button=0x7f06005c;
        public static final int loader_checking_progress=0x7f06005d;
        public static final int loader_downloading_progress=0x7f06005e;
        public static final int loader_megabytes=0x7f060074;
        public static final int loader_unpacking_progress=0x7f06005f;
        public static final int loader_wifi_message=0x7f060060;
        public static final int network_connection_error_ko=0x7f060072;
        public static final int network_settings=0x7f060075;
        public static final int no=0x7f060061;
        public static final int no_free_memory_message=0x7f060062;
        public static final int no_memory_message=0x7f060063;
        public static final int no_wifi_connection=0x7f060070;
        public static final int quit=0x7f060069;
        public static final int retry_button=0x7f06006a;
        public static final int retry_downloading=0x7f06006b;
        public static final int wifi_button=0x7f06006e;
        public static final int yes=0x7f06006f;
    }
    public static final class style {
        /** Base application theme.
         */
        public static final int AppBaseTheme=0x7f090082;
        /** Application theme.
         */
        public static final int AppTheme=0x7f090083;
    }
}
