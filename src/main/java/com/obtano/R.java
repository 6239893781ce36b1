package com.obtano;

public final class R {
    public static final class layout {
        public static final int activity_diagnostics = 0x7f050000;
        public static final int activity_export = 0x7f050001;
        public static final int activity_keepalive = 0x7f050002;
        public static final int activity_main = 0x7f050003;
        public static final int diag_advanced = 0x7f050004;
        public static final int item_book = 0x7f050005;
        public static final int item_chapter = 0x7f050006;
        public static final int item_log = 0x7f050007;
        public static final int item_output = 0x7f050008;
        public static final int item_sheet_row = 0x7f050009;
        public static final int sheet_confirm = 0x7f05000a;
        public static final int sheet_list = 0x7f05000b;
        public static final int sheet_menu = 0x7f05000c;
        public static final int sheet_settings = 0x7f05000d;
        public static final int sheet_status = 0x7f05000e;
        public static final int sheet_where_files = 0x7f05000f;
        public static final int view_floating = 0x7f050010;
        public static final int view_playbar = 0x7f050011;
        public static final int view_statusbar = 0x7f050012;
        public static final int view_topbar = 0x7f050013;
    }

    public static final class id {
        public static final int badge_status = 0x7f040000, bar_pitch = 0x7f040001, bar_rate = 0x7f040002, book_meta = 0x7f040003, book_progress = 0x7f040004;
        public static final int book_title = 0x7f040005, btn_autorun_go = 0x7f040006, btn_back = 0x7f040007, btn_battery_go = 0x7f040008, btn_center_back = 0x7f040009;
        public static final int btn_center_clear = 0x7f04000a, btn_center_empty = 0x7f04000b, btn_center_stop = 0x7f04000c, btn_clear_log = 0x7f04000d, btn_copy_all = 0x7f04000e;
        public static final int btn_copy_public_path = 0x7f04000f, btn_fail_badge = 0x7f040010, btn_import = 0x7f040011, btn_md = 0x7f040012, btn_more = 0x7f040013;
        public static final int btn_notify_go = 0x7f040014, btn_output_clean = 0x7f040015, btn_output_info = 0x7f040016, btn_overlay_go = 0x7f040017, btn_pitch_dec = 0x7f040018;
        public static final int btn_pitch_inc = 0x7f040019, btn_play_close = 0x7f04001a, btn_play_expand = 0x7f04001b, btn_play_fold = 0x7f04001c, btn_play_toggle = 0x7f04001d;
        public static final int btn_play_toggle_mini = 0x7f04001e, btn_preview = 0x7f04001f, btn_rate_dec = 0x7f040020, btn_rate_inc = 0x7f040021, btn_select_menu = 0x7f040022;
        public static final int btn_share = 0x7f040023, btn_start = 0x7f040024, btn_status_expand = 0x7f040025, btn_stop = 0x7f040026, btn_txt = 0x7f040027;
        public static final int btn_view_failure = 0x7f040028, center_progress = 0x7f040029, ch_play = 0x7f04002a, ch_state = 0x7f04002b, ch_sub = 0x7f04002c;
        public static final int ch_title = 0x7f04002d, chip_all = 0x7f04002e, chip_error = 0x7f04002f, chip_info = 0x7f040030, chip_lang_auto = 0x7f040031;
        public static final int chip_lang_en = 0x7f040032, chip_lang_zh = 0x7f040033, chip_warn = 0x7f040034, chk = 0x7f040035, chk_floating = 0x7f040036;
        public static final int chk_sync = 0x7f040037, cover = 0x7f040038, dot_queue = 0x7f040039, empty_view = 0x7f04003a, et_search = 0x7f04003b;
        public static final int filter_ch_done = 0x7f04003c, filter_ch_pending = 0x7f04003d, filter_chapter_bar = 0x7f04003e, filter_output_bar = 0x7f04003f, fw_bar = 0x7f040040;
        public static final int fw_book = 0x7f040041, fw_progress = 0x7f040042, fw_stage = 0x7f040043, import_bar = 0x7f040044, ka_back = 0x7f040045;
        public static final int ka_summary = 0x7f040046, list_books = 0x7f040047, list_chapters = 0x7f040048, list_log = 0x7f040049, list_outputs = 0x7f04004a;
        public static final int list_queue = 0x7f04004b, log_line = 0x7f04004c, out_meta = 0x7f04004d, out_more = 0x7f04004e, out_play = 0x7f04004f;
        public static final int out_seq = 0x7f040050, out_title = 0x7f040051, output_empty = 0x7f040052, panel_book = 0x7f040053, panel_center = 0x7f040054;
        public static final int play_bar_collapsed = 0x7f040055, play_bar_expanded = 0x7f040056, play_seek = 0x7f040057, playback_bar = 0x7f040058, progress = 0x7f040059;
        public static final int progress_line = 0x7f04005a, row_attempts = 0x7f04005b, row_autorun = 0x7f04005c, row_battery = 0x7f04005d, row_chunk = 0x7f04005e;
        public static final int row_clean = 0x7f04005f, row_customdir = 0x7f040060, row_engine = 0x7f040061, row_failure = 0x7f040062, row_floating = 0x7f040063;
        public static final int row_keepalive = 0x7f040064, row_loglevel = 0x7f040065, row_mark = 0x7f040066, row_notify = 0x7f040067, row_overlay = 0x7f040068;
        public static final int row_preview = 0x7f040069, row_queue = 0x7f04006a, row_selftest = 0x7f04006b, row_settings = 0x7f04006c, row_slack = 0x7f04006d;
        public static final int row_sub = 0x7f04006e, row_sync = 0x7f04006f, row_title = 0x7f040070, row_verbose = 0x7f040071, row_voice = 0x7f040072;
        public static final int row_where = 0x7f040073, sheet_cancel = 0x7f040074, sheet_cancel2 = 0x7f040075, sheet_done = 0x7f040076, sheet_extra = 0x7f040077;
        public static final int sheet_list = 0x7f040078, sheet_message = 0x7f040079, sheet_ok = 0x7f04007a, sheet_sub = 0x7f04007b, sheet_title = 0x7f04007c;
        public static final int stat_done = 0x7f04007d, stat_eta = 0x7f04007e, stat_failed = 0x7f04007f, status_bar = 0x7f040080, tab_chapters = 0x7f040081;
        public static final int tab_outputs = 0x7f040082, tv_attempts_value = 0x7f040083, tv_autorun_state = 0x7f040084, tv_battery_state = 0x7f040085, tv_book = 0x7f040086;
        public static final int tv_book_meta = 0x7f040087, tv_center_detail = 0x7f040088, tv_center_status = 0x7f040089, tv_chunk_value = 0x7f04008a, tv_count = 0x7f04008b;
        public static final int tv_current = 0x7f04008c, tv_customdir = 0x7f04008d, tv_engine = 0x7f04008e, tv_floating_hint = 0x7f04008f, tv_keepalive_hint = 0x7f040090;
        public static final int tv_loglevel_value = 0x7f040091, tv_notify_state = 0x7f040092, tv_output_empty_sub = 0x7f040093, tv_output_empty_title = 0x7f040094, tv_overlay_state = 0x7f040095;
        public static final int tv_percent = 0x7f040096, tv_pitch = 0x7f040097, tv_play_sub = 0x7f040098, tv_play_title = 0x7f040099, tv_play_title_mini = 0x7f04009a;
        public static final int tv_preview_status = 0x7f04009b, tv_queue_hint = 0x7f04009c, tv_rate = 0x7f04009d, tv_resume_hint = 0x7f04009e, tv_selection = 0x7f04009f;
        public static final int tv_setting_brief = 0x7f0400a0, tv_slack_value = 0x7f0400a1, tv_status = 0x7f0400a2, tv_status_line = 0x7f0400a3, tv_sysinfo = 0x7f0400a4;
        public static final int tv_verbose_value = 0x7f0400a5, tv_voice = 0x7f0400a6, tv_where_custom = 0x7f0400a7, tv_where_download = 0x7f0400a8, tv_where_internal = 0x7f0400a9;
        public static final int tv_where_music = 0x7f0400aa, where_custom = 0x7f0400ab, where_download = 0x7f0400ac, where_internal = 0x7f0400ad, where_music = 0x7f0400ae;
    }

    public static final class string {
        public static final int about_text = 0x7f060000, advanced_attempts = 0x7f060001, advanced_attempts_desc = 0x7f060002, advanced_chunk = 0x7f060003, advanced_chunk_desc = 0x7f060004;
        public static final int advanced_loglevel = 0x7f060005, advanced_slack = 0x7f060006, advanced_slack_desc = 0x7f060007, advanced_title = 0x7f060008, advanced_verbose = 0x7f060009;
        public static final int advanced_verbose_desc = 0x7f06000a, app_name = 0x7f06000b, back_library = 0x7f06000c, book_estimate_fmt = 0x7f06000d, book_meta_fmt = 0x7f06000e;
        public static final int book_progress_fmt = 0x7f06000f, cancel = 0x7f060010, clean_audio = 0x7f060011, clear_queue = 0x7f060012, custom_dir_clear = 0x7f060013;
        public static final int custom_dir_copy_now = 0x7f060014, custom_dir_none = 0x7f060015, custom_dir_pick = 0x7f060016, custom_dir_pick_desc = 0x7f060017, custom_dir_why = 0x7f060018;
        public static final int custom_dir_why_desc = 0x7f060019, delete_book = 0x7f06001a, diag_all = 0x7f06001b, diag_clear = 0x7f06001c, diag_cleared = 0x7f06001d;
        public static final int diag_copied = 0x7f06001e, diag_copy_all = 0x7f06001f, diag_copy_all_hint = 0x7f060020, diag_copy_failed = 0x7f060021, diag_count = 0x7f060022;
        public static final int diag_export_failed = 0x7f060023, diag_export_md = 0x7f060024, diag_export_txt = 0x7f060025, diag_exported = 0x7f060026, diag_search_hint = 0x7f060027;
        public static final int diag_share = 0x7f060028, done = 0x7f060029, empty_library = 0x7f06002a, engine_system_default = 0x7f06002b, enqueue_export = 0x7f06002c;
        public static final int export_hint = 0x7f06002d, filter_chapter = 0x7f06002e, filter_done = 0x7f06002f, filter_pending = 0x7f060030, floating_ask_permission = 0x7f060031;
        public static final int floating_granted = 0x7f060032, floating_need_permission = 0x7f060033, floating_no_settings_page = 0x7f060034, floating_toast_off = 0x7f060035, floating_toast_on = 0x7f060036;
        public static final int floating_window = 0x7f060037, go_library = 0x7f060038, invert_sel = 0x7f060039, ka_go = 0x7f06003a, ka_item_autorun = 0x7f06003b;
        public static final int ka_item_autorun_desc = 0x7f06003c, ka_item_battery = 0x7f06003d, ka_item_battery_desc = 0x7f06003e, ka_item_notify = 0x7f06003f, ka_item_notify_desc = 0x7f060040;
        public static final int ka_item_overlay = 0x7f060041, ka_item_overlay_desc = 0x7f060042, ka_jump_failed = 0x7f060043, ka_manual_hint = 0x7f060044, ka_state_manual = 0x7f060045;
        public static final int ka_state_na = 0x7f060046, ka_state_off = 0x7f060047, ka_state_on = 0x7f060048, ka_summary_all_ok = 0x7f060049, ka_summary_fmt = 0x7f06004a;
        public static final int keepalive_intro = 0x7f06004b, keepalive_title = 0x7f06004c, lang_auto = 0x7f06004d, lang_en = 0x7f06004e, lang_zh = 0x7f06004f;
        public static final int menu_about = 0x7f060050, menu_clean_all = 0x7f060051, menu_diagnostics = 0x7f060052, menu_export_queue = 0x7f060053, menu_failure = 0x7f060054;
        public static final int menu_keepalive = 0x7f060055, menu_queue = 0x7f060056, menu_selftest = 0x7f060057, menu_settings = 0x7f060058, menu_storage = 0x7f060059;
        public static final int menu_where = 0x7f06005a, meta_fmt = 0x7f06005b, notif_channel = 0x7f06005c, notif_channel_done = 0x7f06005d, ok = 0x7f06005e;
        public static final int only_done = 0x7f06005f, only_pending = 0x7f060060, open_export = 0x7f060061, output_action_delete = 0x7f060062, output_action_info = 0x7f060063;
        public static final int output_action_share = 0x7f060064, output_clean_all = 0x7f060065, output_deleted = 0x7f060066, output_deleted_all = 0x7f060067, output_empty_sub = 0x7f060068;
        public static final int output_empty_title = 0x7f060069, output_meta = 0x7f06006a, output_play = 0x7f06006b, output_wav = 0x7f06006c, playbar_position = 0x7f06006d;
        public static final int preview_blocked_export = 0x7f06006e, preview_blocked_selftest = 0x7f06006f, preview_done = 0x7f060070, preview_engine_dead = 0x7f060071, preview_idle_hint = 0x7f060072;
        public static final int preview_loading = 0x7f060073, preview_playing = 0x7f060074, preview_speak_timeout = 0x7f060075, preview_start = 0x7f060076, preview_stop = 0x7f060077;
        public static final int preview_stopped = 0x7f060078, preview_voice_missing = 0x7f060079, queue_dot_fmt = 0x7f06007a, queue_list_title = 0x7f06007b, queue_title = 0x7f06007c;
        public static final int rename_book = 0x7f06007d, resume_all_fmt = 0x7f06007e, resume_fmt = 0x7f06007f, resume_hint_fmt = 0x7f060080, sel_detail_fmt = 0x7f060081;
        public static final int select_all = 0x7f060082, selftest_hint = 0x7f060083, setting_customdir = 0x7f060084, setting_engine = 0x7f060085, setting_group_title = 0x7f060086;
        public static final int setting_language = 0x7f060087, setting_pitch = 0x7f060088, setting_rate = 0x7f060089, setting_selftest = 0x7f06008a, setting_voice = 0x7f06008b;
        public static final int st_done = 0x7f06008c, st_fail = 0x7f06008d, st_idle = 0x7f06008e, st_loading = 0x7f06008f, st_other_book = 0x7f060090;
        public static final int st_partial = 0x7f060091, st_queued = 0x7f060092, st_running = 0x7f060093, st_stopped = 0x7f060094, start_export = 0x7f060095;
        public static final int stat_done = 0x7f060096, stat_eta = 0x7f060097, stat_eta_unknown = 0x7f060098, stat_failed = 0x7f060099, stop_current = 0x7f06009a;
        public static final int stop_export = 0x7f06009b, sync_public = 0x7f06009c, tab_chapters_fmt = 0x7f06009d, tab_outputs_fmt = 0x7f06009e, title_diagnostics = 0x7f06009f;
        public static final int title_export = 0x7f0600a0, title_keepalive = 0x7f0600a1, toast_audio_cleaned = 0x7f0600a2, toast_deleted = 0x7f0600a3, toast_enqueued = 0x7f0600a4;
        public static final int toast_exporting_locked = 0x7f0600a5, toast_no_engine = 0x7f0600a6, toast_preview_blocked_export = 0x7f0600a7, toast_preview_blocked_selftest = 0x7f0600a8, toast_renamed = 0x7f0600a9;
        public static final int toast_selftest_blocked_export = 0x7f0600aa, toast_selftest_running = 0x7f0600ab, toast_started = 0x7f0600ac, toast_stopping = 0x7f0600ad, view_failure = 0x7f0600ae;
        public static final int voice_engine_default = 0x7f0600af, where_copy_path = 0x7f0600b0, where_custom = 0x7f0600b1, where_custom_none = 0x7f0600b2, where_desc = 0x7f0600b3;
        public static final int where_internal = 0x7f0600b4, where_internal_sub = 0x7f0600b5, where_public_download = 0x7f0600b6, where_public_download_sub = 0x7f0600b7, where_public_music = 0x7f0600b8;
        public static final int where_public_music_sub = 0x7f0600b9, where_title = 0x7f0600ba;
    }

    public static final class drawable {
        public static final int bg_badge_done = 0x7f030000, bg_badge_fail = 0x7f030001, bg_badge_idle = 0x7f030002, bg_badge_partial = 0x7f030003, bg_badge_running = 0x7f030004;
        public static final int bg_bar = 0x7f030005, bg_btn_danger = 0x7f030006, bg_btn_ghost = 0x7f030007, bg_btn_outline = 0x7f030008, bg_btn_primary = 0x7f030009;
        public static final int bg_card = 0x7f03000a, bg_chip = 0x7f03000b, bg_chip_selector = 0x7f03000c, bg_cover = 0x7f03000d, bg_dot_alert = 0x7f03000e;
        public static final int bg_filter_off = 0x7f03000f, bg_filter_on = 0x7f030010, bg_filter_selector = 0x7f030011, bg_floating = 0x7f030012, bg_grip = 0x7f030013;
        public static final int bg_hint_box = 0x7f030014, bg_playbar = 0x7f030015, bg_playbtn = 0x7f030016, bg_row_press = 0x7f030017, bg_sheet = 0x7f030018;
        public static final int bg_tab_off = 0x7f030019, bg_tab_on = 0x7f03001a, ic_launcher = 0x7f03001b, progress_play = 0x7f03001c, progress_track = 0x7f03001d;
    }

    public static final class color {
        public static final int accent = 0x7f020000, badge_done = 0x7f020001, badge_fail = 0x7f020002, badge_idle = 0x7f020003, badge_partial = 0x7f020004;
        public static final int badge_running = 0x7f020005, bg = 0x7f020006, card = 0x7f020007, chip_off = 0x7f020008, chip_on = 0x7f020009;
        public static final int cover_a = 0x7f02000a, cover_b = 0x7f02000b, danger = 0x7f02000c, highlight = 0x7f02000d, line = 0x7f02000e;
        public static final int ok_text = 0x7f02000f, playbar_bg = 0x7f020010, playbar_fg = 0x7f020011, playbar_sub = 0x7f020012, primary = 0x7f020013;
        public static final int primary_dark = 0x7f020014, text_main = 0x7f020015, text_sub = 0x7f020016, track = 0x7f020017, warn_text = 0x7f020018;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000, BtnDanger = 0x7f070001, BtnGhost = 0x7f070002, BtnPrimary = 0x7f070003, BtnResume = 0x7f070004;
        public static final int Chip = 0x7f070005, CtlBtn = 0x7f070006, FilterChip = 0x7f070007, IconBtn = 0x7f070008, KeepAliveGo = 0x7f070009;
        public static final int KeepAliveItemDesc = 0x7f07000a, KeepAliveItemTitle = 0x7f07000b, KeepAliveRow = 0x7f07000c, KeepAliveState = 0x7f07000d, KeepAliveTextCol = 0x7f07000e;
        public static final int PlayBtn = 0x7f07000f, PlaySub = 0x7f070010, PlayTitle = 0x7f070011, SettingArrow = 0x7f070012, SettingLabel = 0x7f070013;
        public static final int SettingRow = 0x7f070014, SettingValue = 0x7f070015, SheetAnim = 0x7f070016, SheetMenuHint = 0x7f070017, SheetMenuIcon = 0x7f070018;
        public static final int SheetMenuLabel = 0x7f070019, SheetMenuRow = 0x7f07001a, SmallBtn = 0x7f07001b, StatLabel = 0x7f07001c, StatValue = 0x7f07001d;
        public static final int StatusBadge = 0x7f07001e, StatusCurrent = 0x7f07001f, StatusTitle = 0x7f070020, TabChip = 0x7f070021, WhereSub = 0x7f070022;
        public static final int WhereTitle = 0x7f070023;
    }

    public static final class anim {
        public static final int slide_in_bottom = 0x7f010000, slide_out_bottom = 0x7f010001;
    }
}
