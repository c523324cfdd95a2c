package org.acra.mail;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130968731;
        public static final int fontProviderAuthority = 2130968733;
        public static final int fontProviderCerts = 2130968734;
        public static final int fontProviderFetchStrategy = 2130968735;
        public static final int fontProviderFetchTimeout = 2130968736;
        public static final int fontProviderPackage = 2130968737;
        public static final int fontProviderQuery = 2130968738;
        public static final int fontStyle = 2130968739;
        public static final int fontWeight = 2130968740;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131099735;
        public static final int notification_icon_bg_color = 2131099736;
        public static final int ripple_material_light = 2131099747;
        public static final int secondary_text_default_material_light = 2131099749;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131165263;
        public static final int compat_button_inset_vertical_material = 2131165264;
        public static final int compat_button_padding_horizontal_material = 2131165265;
        public static final int compat_button_padding_vertical_material = 2131165266;
        public static final int compat_control_corner_material = 2131165267;
        public static final int notification_action_icon_size = 2131165322;
        public static final int notification_action_text_size = 2131165323;
        public static final int notification_big_circle_margin = 2131165324;
        public static final int notification_content_margin_start = 2131165325;
        public static final int notification_large_icon_height = 2131165326;
        public static final int notification_large_icon_width = 2131165327;
        public static final int notification_main_column_padding_top = 2131165328;
        public static final int notification_media_narrow_margin = 2131165329;
        public static final int notification_right_icon_size = 2131165330;
        public static final int notification_right_side_padding_top = 2131165331;
        public static final int notification_small_icon_background_padding = 2131165332;
        public static final int notification_small_icon_size_as_large = 2131165333;
        public static final int notification_subtext_size = 2131165334;
        public static final int notification_top_pad = 2131165335;
        public static final int notification_top_pad_large_text = 2131165336;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131230881;
        public static final int notification_bg = 2131230882;
        public static final int notification_bg_low = 2131230883;
        public static final int notification_bg_low_normal = 2131230884;
        public static final int notification_bg_low_pressed = 2131230885;
        public static final int notification_bg_normal = 2131230886;
        public static final int notification_bg_normal_pressed = 2131230887;
        public static final int notification_icon_background = 2131230888;
        public static final int notification_template_icon_bg = 2131230889;
        public static final int notification_template_icon_low_bg = 2131230890;
        public static final int notification_tile_bg = 2131230891;
        public static final int notify_panel_notification_icon_bg = 2131230892;
    }

    public static final class id {
        private id() {
        }

        public static final int action_container = 2131296336;
        public static final int action_divider = 2131296339;
        public static final int action_image = 2131296343;
        public static final int action_text = 2131296355;
        public static final int actions = 2131296357;
        public static final int async = 2131296365;
        public static final int blocking = 2131296369;
        public static final int chronometer = 2131296390;
        public static final int forever = 2131296428;
        public static final int icon = 2131296436;
        public static final int icon_group = 2131296437;
        public static final int info = 2131296442;
        public static final int italic = 2131296444;
        public static final int line1 = 2131296449;
        public static final int line3 = 2131296450;
        public static final int normal = 2131296463;
        public static final int notification_background = 2131296464;
        public static final int notification_main_column = 2131296465;
        public static final int notification_main_column_container = 2131296466;
        public static final int right_icon = 2131296478;
        public static final int right_side = 2131296479;
        public static final int tag_transition_group = 2131296531;
        public static final int text = 2131296532;
        public static final int text2 = 2131296533;
        public static final int time = 2131296551;
        public static final int title = 2131296552;
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131361802;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131427382;
        public static final int notification_action_tombstone = 2131427383;
        public static final int notification_template_custom_big = 2131427390;
        public static final int notification_template_icon_group = 2131427391;
        public static final int notification_template_part_chronometer = 2131427395;
        public static final int notification_template_part_time = 2131427396;
    }

    public static final class string {
        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131624025;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131689712;
        public static final int TextAppearance_Compat_Notification_Info = 2131689713;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689715;
        public static final int TextAppearance_Compat_Notification_Time = 2131689718;
        public static final int TextAppearance_Compat_Notification_Title = 2131689720;
        public static final int Widget_Compat_NotificationActionContainer = 2131689838;
        public static final int Widget_Compat_NotificationActionText = 2131689839;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968731, 2130968739, 2130968740};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
