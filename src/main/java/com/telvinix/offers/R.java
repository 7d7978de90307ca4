package com.telvinix.offers;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200a7;
        public static final int unityads_background_button_pause=0x7f0200dd;
        public static final int unityads_icon_play=0x7f0200de;
        public static final int unityads_icon_speaker_base=0x7f0200df;
        public static final int unityads_icon_speaker_triangle=0x7f0200e0;
        public static final int unityads_icon_speaker_waves=0x7f0200e1;
    }
    public static final class id {
        public static final int action_settings=0x7f0c0118;
        public static final int earn_coins_button=0x7f0c00c3;
        public static final int editText1=0x7f0c00c4;
        public static final int textView1=0x7f0c00c2;
        public static final int unityAdsAudioToggleView=0x7f0c0117;
        public static final int unityAdsMuteButtonSpeakerWaves=0x7f0c010d;
        public static final int unityAdsMuteButtonSpeakerX=0x7f0c010e;
        public static final int unityAdsPauseButton=0x7f0c010f;
        public static final int unityAdsVideoBufferingText=0x7f0c0112;
        public static final int unityAdsVideoCountDown=0x7f0c0113;
        public static final int unityAdsVideoSkipText=0x7f0c0111;
        public static final int unityAdsVideoTimeLeftPrefix=0x7f0c0114;
        public static final int unityAdsVideoTimeLeftSuffix=0x7f0c0116;
        public static final int unityAdsVideoTimeLeftText=0x7f0c0115;
        public static final int unityAdsVideoView=0x7f0c0110;
        public static final int unlock_chapter_button=0x7f0c00c5;
    }
    public static final class layout {
        public static final int activity_test_offer=0x7f03001b;
        public static final int unityads_button_audio_toggle=0x7f030048;
        public static final int unityads_button_pause=0x7f030049;
        public static final int unityads_view_video_paused=0x7f03004a;
        public static final int unityads_view_video_play=0x7f03004b;
        public static final int unityads_view_video_play2=0x7f03004c;
    }
    public static final class menu {
        public static final int test_offer=0x7f0d0000;
    }
    public static final class string {
        public static final int app_name=0x7f060099;
        public static final int unityads_buffering_text=0x7f0600bc;
        public static final int unityads_default_video_length_text=0x7f0600bd;
        public static final int unityads_lib_name=0x7f0600be;
        public static final int unityads_mute_character=0x7f0600bf;
        public static final int unityads_skip_video_prefix=0x7f0600c0;
        public static final int unityads_skip_video_suffix=0x7f0600c1;
        public static final int unityads_skip_video_text=0x7f0600c2;
        public static final int unityads_tap_to_continue=0x7f0600c3;
        public static final int unityads_video_end_prefix=0x7f0600c4;
        public static final int unityads_video_end_suffix=0x7f0600c5;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090082;
        public static final int AppTheme=0x7f090083;
    }
}
