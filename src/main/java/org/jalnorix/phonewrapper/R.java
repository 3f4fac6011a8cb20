package org.jalnorix.phonewrapper;

public final class R {
    private R() {}

    public static final class array {
        public static int voice_call_handler_entries = 0x7f020006;

        public static int notification_preview_entries = 0x7f020005;

        private array() {}
    }

    public static final class color {
        public static int launcher_bg = 0x7f050041;

        private color() {}
    }

    public static final class drawable {
        public static int bg_error_panel = 0x7f070056;

        public static int bg_settings_button_primary = 0x7f07005e;

        public static int bg_settings_button_secondary = 0x7f07005f;

        public static int bg_settings_spinner = 0x7f070060;

        public static int bg_settings_surface = 0x7f070061;

        public static int bg_settings_toggle = 0x7f070062;

        public static int bg_quick_drawer_button = 0x7f07005b;

        public static int bg_quick_drawer_button_active = 0x7f07005c;

        public static int bg_quick_drawer_panel = 0x7f07005d;

        public static int bg_fab = 0x7f070057;

        public static int bg_incoming_voice_root = 0x7f07005a;

        public static int bg_incoming_voice_card = 0x7f070059;

        public static int bg_incoming_voice_avatar = 0x7f070058;

        public static int bg_voice_accept_button = 0x7f070065;

        public static int bg_voice_decline_button = 0x7f070066;

        public static int bg_voice_mute_button = 0x7f070067;

        public static int bg_splash_screen = 0x7f070063;

        public static int bg_splash_screen_light = 0x7f070064;

        public static int splash_family = 0x7f07009d;

        public static int default_avatar = 0x7f0700a0;

        public static int jalnorix_logo = 0x7f070070;

        public static int ic_launcher_foreground = 0x7f07008e;

        public static int ic_launcher_foreground_png = 0x7f07008f;

        private drawable() {}
    }

    public static final class id {
        public static int drawerLayout = 0x7f080063;

        public static int contentRoot = 0x7f08005b;

        public static int errorOverlay = 0x7f080068;

        public static int webView = 0x7f0800ea;

        public static int progress = 0x7f08008d;

        public static int errorMessage = 0x7f080067;

        public static int retryButton = 0x7f080092;

        public static int splashOverlay = 0x7f0800ac;

        public static int quickDrawer = 0x7f080090;

        public static int textQuickVersion = 0x7f0800ce;

        public static int buttonQuickStandard = 0x7f08004d;

        public static int buttonQuickLight = 0x7f080049;

        public static int buttonQuickSettings = 0x7f08004c;

        public static int buttonQuickMessenger = 0x7f08004a;

        public static int buttonQuickRefresh = 0x7f08004b;

        public static int buttonQuickClose = 0x7f080048;

        public static int settingsStatus = 0x7f0800a4;

        public static int switchBiometricEnabled = 0x7f0800b4;

        public static int switchBiometricIgnorePicker = 0x7f0800b5;

        public static int switchNotificationsEnabled = 0x7f0800b6;

        public static int switchNotifyGeneral = 0x7f0800ba;

        public static int switchNotifyFamily = 0x7f0800b9;

        public static int switchNotifyDm = 0x7f0800b8;

        public static int switchNotifySocial = 0x7f0800bd;

        public static int switchNotifyCalendar = 0x7f0800b7;

        public static int switchNotifyKesh = 0x7f0800bb;

        public static int switchNotifyKeshTts = 0x7f0800bc;

        public static int spinnerPreviewMode = 0x7f0800aa;

        public static int spinnerVoiceHandler = 0x7f0800ab;

        public static int buttonSaveSettings = 0x7f08004e;

        public static int buttonCloseSettings = 0x7f080045;

        public static int buttonChannelSettings = 0x7f080044;

        public static int buttonNotificationPermission = 0x7f080046;

        public static int voiceCallTitle = 0x7f0800e6;

        public static int voiceCallerAvatar = 0x7f0800e7;

        public static int voiceCallerInitial = 0x7f0800e8;

        public static int voiceCallerName = 0x7f0800e9;

        public static int voiceCallBody = 0x7f0800e5;

        public static int buttonVoiceDecline = 0x7f080052;

        public static int buttonVoiceAccept = 0x7f080051;

        public static int buttonVoiceMute = 0x7f080053;

        public static int updateOverlay = 0x7f0800dd;

        public static int updateHeading = 0x7f0800da;

        public static int updateMessage = 0x7f0800dc;

        public static int updateProgressBar = 0x7f0800de;

        public static int updateStatus = 0x7f0800df;

        public static int updateIgnoreCheckbox = 0x7f0800db;

        public static int buttonUpdateLater = 0x7f08004f;

        public static int buttonUpdateNow = 0x7f080050;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001d;

        public static int activity_incoming_voice_call = 0x7f0b001c;

        public static int activity_settings = 0x7f0b001e;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;

        public static int app_api_path = 0x7f0e001c;

        public static int web_entry_path = 0x7f0e00dd;

        public static int web_light_path = 0x7f0e00de;

        public static int web_standard_path = 0x7f0e00df;

        public static int google_app_id = 0x7f0e006d;

        public static int google_api_key = 0x7f0e006c;

        public static int google_crash_reporting_api_key = 0x7f0e006e;

        public static int project_id = 0x7f0e007e;

        public static int gcm_defaultSenderId = 0x7f0e0068;

        public static int google_storage_bucket = 0x7f0e006f;

        public static int error_title = 0x7f0e005c;

        public static int error_message_generic = 0x7f0e005a;

        public static int error_ssl = 0x7f0e005b;

        public static int error_http_prefix = 0x7f0e0059;

        public static int retry = 0x7f0e008a;

        public static int file_chooser_title = 0x7f0e0060;

        public static int download_unsupported = 0x7f0e0058;

        public static int download_started = 0x7f0e0057;

        public static int download_failed = 0x7f0e0056;

        public static int channel_general_name = 0x7f0e0033;

        public static int channel_general_desc = 0x7f0e0032;

        public static int channel_kesh_voice_name = 0x7f0e0037;

        public static int channel_kesh_voice_desc = 0x7f0e0036;

        public static int channel_family_name = 0x7f0e0031;

        public static int channel_family_desc = 0x7f0e0030;

        public static int channel_dm_name = 0x7f0e002f;

        public static int channel_dm_desc = 0x7f0e002e;

        public static int channel_social_name = 0x7f0e003b;

        public static int channel_social_desc = 0x7f0e003a;

        public static int channel_calendar_name = 0x7f0e002d;

        public static int channel_calendar_desc = 0x7f0e002c;

        public static int channel_system_name = 0x7f0e003d;

        public static int channel_system_desc = 0x7f0e003c;

        public static int channel_location_name = 0x7f0e0039;

        public static int channel_location_desc = 0x7f0e0038;

        public static int channel_kesh_name = 0x7f0e0035;

        public static int channel_kesh_desc = 0x7f0e0034;

        public static int channel_voice_call_name = 0x7f0e003f;

        public static int channel_voice_call_desc = 0x7f0e003e;

        public static int kesh_tts_channel_name = 0x7f0e0072;

        public static int kesh_tts_channel_desc = 0x7f0e0071;

        public static int notification_reply_action = 0x7f0e007a;

        public static int notification_reply_hint = 0x7f0e007b;

        public static int quick_reply_ok = 0x7f0e0089;

        public static int notification_unread_total = 0x7f0e007c;

        public static int notification_you_label = 0x7f0e007d;

        public static int kesh_tts_active_title = 0x7f0e0070;

        public static int kesh_tts_stop = 0x7f0e0073;

        public static int fcm_status_ready = 0x7f0e005f;

        public static int fcm_status_missing_config = 0x7f0e005e;

        public static int quick_menu_title = 0x7f0e0086;

        public static int quick_menu_subtitle = 0x7f0e0085;

        public static int quick_menu_standard = 0x7f0e0084;

        public static int quick_menu_light = 0x7f0e0080;

        public static int quick_menu_settings = 0x7f0e0083;

        public static int quick_menu_messenger = 0x7f0e0081;

        public static int quick_menu_refresh = 0x7f0e0082;

        public static int quick_menu_close = 0x7f0e007f;

        public static int quick_menu_version = 0x7f0e0087;

        public static int quick_menu_version_placeholder = 0x7f0e0088;

        public static int settings_title = 0x7f0e00a1;

        public static int settings_notifications = 0x7f0e0090;

        public static int settings_notifications_enabled = 0x7f0e0091;

        public static int settings_preview_mode = 0x7f0e0099;

        public static int settings_voice_handler = 0x7f0e00a2;

        public static int settings_notify_general = 0x7f0e0095;

        public static int settings_notify_family = 0x7f0e0094;

        public static int settings_notify_dm = 0x7f0e0093;

        public static int settings_notify_social = 0x7f0e0098;

        public static int settings_notify_calendar = 0x7f0e0092;

        public static int settings_notify_kesh = 0x7f0e0096;

        public static int settings_notify_kesh_tts = 0x7f0e0097;

        public static int settings_supported_now = 0x7f0e009f;

        public static int settings_security = 0x7f0e009e;

        public static int settings_biometric_enabled = 0x7f0e008c;

        public static int settings_biometric_ignore_picker = 0x7f0e008d;

        public static int settings_channels = 0x7f0e008e;

        public static int settings_system_notifications = 0x7f0e00a0;

        public static int settings_saving = 0x7f0e009d;

        public static int settings_saved = 0x7f0e009b;

        public static int settings_saved_local_only = 0x7f0e009c;

        public static int settings_save = 0x7f0e009a;

        public static int settings_close = 0x7f0e008f;

        public static int common_yes = 0x7f0e0053;

        public static int common_no = 0x7f0e004f;

        public static int messenger_open_failed = 0x7f0e0078;

        public static int messenger_install_title = 0x7f0e0077;

        public static int messenger_install_message = 0x7f0e0076;

        public static int messenger_install_confirm = 0x7f0e0074;

        public static int messenger_install_lookup_failed = 0x7f0e0075;

        public static int biometric_prompt_title_unlock = 0x7f0e0024;

        public static int biometric_prompt_title_enable = 0x7f0e0023;

        public static int biometric_prompt_subtitle = 0x7f0e0022;

        public static int biometric_prompt_setup_title = 0x7f0e0021;

        public static int biometric_prompt_setup_message = 0x7f0e0020;

        public static int update_available_title = 0x7f0e00c0;

        public static int update_available_heading = 0x7f0e00bf;

        public static int update_message_intro = 0x7f0e00cd;

        public static int update_changelog_label = 0x7f0e00c1;

        public static int update_release_date_label = 0x7f0e00cf;

        public static int update_now = 0x7f0e00ce;

        public static int update_later = 0x7f0e00cc;

        public static int update_retry = 0x7f0e00d0;

        public static int update_ignore_this_version = 0x7f0e00ca;

        public static int update_downloading = 0x7f0e00c9;

        public static int update_download_pending = 0x7f0e00c5;

        public static int update_download_starting = 0x7f0e00c8;

        public static int update_download_progress = 0x7f0e00c6;

        public static int update_download_running = 0x7f0e00c7;

        public static int update_download_open_settings = 0x7f0e00c4;

        public static int update_install_now = 0x7f0e00cb;

        public static int update_download_complete = 0x7f0e00c2;

        public static int update_download_failed = 0x7f0e00c3;

        public static int update_unknown_sources_title = 0x7f0e00d2;

        public static int update_unknown_sources_message = 0x7f0e00d1;

        public static int app_update_manifest_path = 0x7f0e001f;

        public static int app_download_hub_path = 0x7f0e001d;

        public static int messenger_update_manifest_path = 0x7f0e0079;

        public static int voice_call_incoming_title = 0x7f0e00d7;

        public static int voice_call_incoming_body = 0x7f0e00d6;

        public static int voice_call_muted_short = 0x7f0e00da;

        public static int voice_call_muted_body = 0x7f0e00d9;

        public static int voice_call_accept = 0x7f0e00d3;

        public static int voice_call_decline = 0x7f0e00d5;

        public static int voice_call_mute = 0x7f0e00d8;

        public static int voice_call_avatar_desc = 0x7f0e00d4;

        public static int voice_call_phone_account_label = 0x7f0e00db;

        public static int share_allow_share = 0x7f0e00a3;

        public static int share_title = 0x7f0e00b8;

        public static int share_target_label = 0x7f0e00b4;

        public static int share_target_user = 0x7f0e00b5;

        public static int share_target_family = 0x7f0e00b3;

        public static int share_visibility_label = 0x7f0e00bc;

        public static int share_visibility_private = 0x7f0e00bd;

        public static int share_visibility_friends = 0x7f0e00bb;

        public static int share_visibility_family = 0x7f0e00ba;

        public static int share_text_label = 0x7f0e00b7;

        public static int share_text_hint = 0x7f0e00b6;

        public static int share_files_none = 0x7f0e00a9;

        public static int share_files_count = 0x7f0e00a8;

        public static int share_location_missing = 0x7f0e00ac;

        public static int share_location_checking = 0x7f0e00aa;

        public static int share_location_found = 0x7f0e00ab;

        public static int share_cancel = 0x7f0e00a4;

        public static int share_submit = 0x7f0e00b2;

        public static int share_done = 0x7f0e00a6;

        public static int share_processing_media = 0x7f0e00b0;

        public static int share_preparing_media = 0x7f0e00af;

        public static int share_uploading_progress = 0x7f0e00b9;

        public static int share_publishing = 0x7f0e00b1;

        public static int share_login_required = 0x7f0e00ad;

        public static int share_failed = 0x7f0e00a7;

        public static int share_chooser_title = 0x7f0e00a5;

        public static int share_opening = 0x7f0e00ae;

        public static int web_base_url = 0x7f0e00dc;

        private string() {}
    }

    public static final class style {
        public static int Theme_JalnoRixPhoneWrapper = 0x7f0f010a;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110002;

        public static int data_extraction_rules = 0x7f110001;

        public static int backup_rules = 0x7f110000;

        private xml() {}
    }
}
