package com.pelvador.ilib;

public final class R {

    public static final class Strings {

        public static final int abc_action_bar_home_description = 2131558424;
        public static final int abc_action_bar_home_description_format = 2131558425;
        public static final int abc_action_bar_home_subtitle_description_format = 2131558426;
        public static final int abc_action_bar_up_description = 2131558427;
        public static final int abc_action_menu_overflow_description = 2131558428;
        public static final int abc_action_mode_done = 2131558429;
        public static final int abc_activity_chooser_view_see_all = 2131558430;
        public static final int abc_activitychooserview_choose_application = 2131558431;
        public static final int abc_capital_off = 2131558432;
        public static final int abc_capital_on = 2131558433;
        public static final int abc_font_family_body_1_material = 2131558434;
        public static final int abc_font_family_body_2_material = 2131558435;
        public static final int abc_font_family_button_material = 2131558436;
        public static final int abc_font_family_caption_material = 2131558437;
        public static final int abc_font_family_display_1_material = 2131558438;
        public static final int abc_font_family_display_2_material = 2131558439;
        public static final int abc_font_family_display_3_material = 2131558440;
        public static final int abc_font_family_display_4_material = 2131558441;
        public static final int abc_font_family_headline_material = 2131558442;
        public static final int abc_font_family_menu_material = 2131558443;
        public static final int abc_font_family_subhead_material = 2131558444;
        public static final int abc_font_family_title_material = 2131558445;
        public static final int abc_search_hint = 2131558446;
        public static final int abc_searchview_description_clear = 2131558447;
        public static final int abc_searchview_description_query = 2131558448;
        public static final int abc_searchview_description_search = 2131558449;
        public static final int abc_searchview_description_submit = 2131558450;
        public static final int abc_searchview_description_voice = 2131558451;
        public static final int abc_shareactionprovider_share_with = 2131558452;
        public static final int abc_shareactionprovider_share_with_application = 2131558453;
        public static final int abc_toolbar_collapse_description = 2131558454;
        public static final int com_facebook_device_auth_instructions = 2131558574;
        public static final int com_facebook_image_download_unknown_error = 2131558575;
        public static final int com_facebook_internet_permission_error_message = 2131558576;
        public static final int com_facebook_internet_permission_error_title = 2131558577;
        public static final int com_facebook_like_button_liked = 2131558578;
        public static final int com_facebook_like_button_not_liked = 2131558579;
        public static final int com_facebook_loading = 2131558580;
        public static final int com_facebook_loginview_cancel_action = 2131558581;
        public static final int com_facebook_loginview_log_in_button = 2131558582;
        public static final int com_facebook_loginview_log_in_button_continue = 2131558583;
        public static final int com_facebook_loginview_log_in_button_long = 2131558584;
        public static final int com_facebook_loginview_log_out_action = 2131558585;
        public static final int com_facebook_loginview_log_out_button = 2131558586;
        public static final int com_facebook_loginview_logged_in_as = 2131558587;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131558588;
        public static final int com_facebook_send_button_text = 2131558589;
        public static final int com_facebook_share_button_text = 2131558590;
        public static final int com_facebook_smart_device_instructions = 2131558591;
        public static final int com_facebook_smart_device_instructions_or = 2131558592;
        public static final int com_facebook_smart_login_confirmation_cancel = 2131558593;
        public static final int com_facebook_smart_login_confirmation_continue_as = 2131558594;
        public static final int com_facebook_smart_login_confirmation_title = 2131558595;
        public static final int com_facebook_tooltip_default = 2131558596;
        public static final int common_google_play_services_enable_button = 2131558598;
        public static final int common_google_play_services_enable_text = 2131558599;
        public static final int common_google_play_services_enable_title = 2131558600;
        public static final int common_google_play_services_install_button = 2131558601;
        public static final int common_google_play_services_install_text = 2131558602;
        public static final int common_google_play_services_install_title = 2131558603;
        public static final int common_google_play_services_notification_channel_name = 2131558604;
        public static final int common_google_play_services_notification_ticker = 2131558605;
        public static final int common_google_play_services_unknown_issue = 2131558606;
        public static final int common_google_play_services_unsupported_text = 2131558607;
        public static final int common_google_play_services_update_button = 2131558608;
        public static final int common_google_play_services_update_text = 2131558609;
        public static final int common_google_play_services_update_title = 2131558610;
        public static final int common_google_play_services_updating_text = 2131558611;
        public static final int common_google_play_services_wear_update_text = 2131558612;
        public static final int common_open_on_phone = 2131558613;
        public static final int common_signin_button_text = 2131558614;
        public static final int common_signin_button_text_long = 2131558615;
        public static final int fcm_fallback_notification_channel_label = 2131558806;
        public static final int fw_font_folder = 2131558837;
        public static final int private_number = 2131559135;
        public static final int search_menu_title = 2131559248;
        public static final int status_bar_notification_info_overflow = 2131559397;
    }

}
