package com.LanmeNex.ZAGGProKeys;

public final class R {

    public static final class anim {
        public static final int dialog_enter = 2130771996;
        public static final int dialog_exit = 2130771997;

        private anim() {
        }
    }

    public static final class attr {
        public static final int backColor = 2130903100;
        public static final int backWidth = 2130903101;
        public static final int border_color = 2130903132;
        public static final int border_overlay = 2130903133;
        public static final int border_width = 2130903134;
        public static final int centercircle_diammterer = 2130903173;
        public static final int draw_anticlockwise = 2130903325;
        public static final int enable_touch = 2130903346;
        public static final int fill_color = 2130903388;
        public static final int progColor = 2130903718;
        public static final int progFirstColor = 2130903719;
        public static final int progStartColor = 2130903720;
        public static final int progWidth = 2130903721;
        public static final int progress = 2130903722;
        public static final int progress_color = 2130903725;
        public static final int progress_startAngle = 2130903726;

        private attr() {
        }
    }

    public static final class color {
        public static final int White = 2131034112;
        public static final int black = 2131034146;
        public static final int colorBackground = 2131034160;
        public static final int colorCirCle = 2131034161;
        public static final int colorCirCleGreen = 2131034162;
        public static final int colorContentGray = 2131034163;
        public static final int colorLoadingBackground = 2131034164;
        public static final int colorShadow = 2131034165;
        public static final int ic_launcher_background = 2131034214;
        public static final int purple_200 = 2131034310;
        public static final int purple_500 = 2131034311;
        public static final int purple_700 = 2131034312;
        public static final int tansor = 2131034326;
        public static final int teal_200 = 2131034327;
        public static final int teal_700 = 2131034328;
        public static final int white = 2131034333;

        private color() {
        }
    }

    public static final class drawable {
        public static final int background_gradient = 2131165272;
        public static final int bg_button = 2131165273;
        public static final int bg_edittext = 2131165274;
        public static final int bg_edittext_focused = 2131165275;
        public static final int bg_edittext_normal = 2131165276;
        public static final int bg_loading = 2131165277;
        public static final int bg_scan_device = 2131165278;
        public static final int check_border = 2131165287;
        public static final int dialog_loading = 2131165293;
        public static final int dialog_loading_img = 2131165294;
        public static final int ic_jcz = 2131165296;
        public static final int ic_jp_dk = 2131165297;
        public static final int ic_jp_lj = 2131165298;
        public static final int ic_kong = 2131165300;
        public static final int ic_launcher_foreground = 2131165301;
        public static final int ic_sj = 2131165306;
        public static final int layer_list = 2131165307;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_test = 2131230808;
        public static final int btn_upgrade_with_autofile = 2131230809;
        public static final int cp_progress = 2131230840;
        public static final int dialog_loading_view = 2131230857;
        public static final int iv_check = 2131230923;
        public static final int iv_item_device_icon = 2131230924;
        public static final int iv_not_connect = 2131230925;
        public static final int loadingTipTextView = 2131230937;
        public static final int pr_loading = 2131231022;
        public static final int progressBar1 = 2131231023;
        public static final int rl_check = 2131231034;
        public static final int rl_connect = 2131231035;
        public static final int rl_image = 2131231036;
        public static final int rl_main = 2131231037;
        public static final int rl_not_connect = 2131231038;
        public static final int rl_to_upgrade = 2131231039;
        public static final int rl_up_to_date = 2131231040;
        public static final int rl_up_to_date_center = 2131231041;
        public static final int rl_upgrade = 2131231042;
        public static final int rl_upgrade_circle = 2131231043;
        public static final int tv_check_tip = 2131231151;
        public static final int tv_check_tip_1 = 2131231152;
        public static final int tv_device_info = 2131231153;
        public static final int tv_device_name = 2131231154;
        public static final int tv_loading_tip = 2131231155;
        public static final int tv_progress = 2131231156;
        public static final int tv_progress_tip = 2131231157;
        public static final int tv_progress_tip_1 = 2131231158;
        public static final int tv_tip = 2131231159;
        public static final int tv_to_upgrade_tip = 2131231160;
        public static final int tv_to_upgrade_tip_1 = 2131231161;
        public static final int tv_up_to_date_tip = 2131231162;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        public static final int dialog_loading = 2131427373;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689499;
        public static final int authorization = 2131689501;
        public static final int back_to_main = 2131689502;
        public static final int cancel = 2131689505;
        public static final int check_tip = 2131689509;
        public static final int check_tip_1 = 2131689510;
        public static final int choose_browser = 2131689512;
        public static final int connect_fail = 2131689514;
        public static final int connecting = 2131689515;
        public static final int cur_fm_ver = 2131689516;
        public static final int fw_update = 2131689521;
        public static final int fw_ver_unknown = 2131689522;
        public static final int goto_download = 2131689523;
        public static final int lan_sys = 2131689527;
        public static final int language = 2131689528;
        public static final int latest_fm_ver = 2131689529;
        public static final int loading_dialog_text = 2131689530;
        public static final int need_authorization = 2131689586;
        public static final int new_ver = 2131689587;
        public static final int no_fw = 2131689588;
        public static final int no_update_tip = 2131689589;
        public static final int retry = 2131689595;
        public static final int scan = 2131689596;
        public static final int scan_prompt1 = 2131689597;
        public static final int scan_prompt2 = 2131689598;
        public static final int scanning = 2131689599;
        public static final int settings = 2131689601;
        public static final int to_authorize = 2131689603;
        public static final int update_detect = 2131689604;
        public static final int update_fail = 2131689605;
        public static final int update_fail_retry = 2131689606;
        public static final int update_prompt1 = 2131689607;
        public static final int update_prompt2 = 2131689608;
        public static final int update_success = 2131689609;
        public static final int updating = 2131689610;
        public static final int version = 2131689611;

        private string() {
        }
    }

    public static final class style {
        public static final int MyAlertDialogStyle = 2131755250;
        public static final int MyDialogStyle = 2131755251;
        public static final int PopWindowAnimStyle = 2131755266;
        public static final int Theme_UnityOTA = 2131755477;
        public static final int Theme_UnityOTA_NoActionBar = 2131755478;
        public static final int appalertdialog = 2131755734;
        public static final int appalertdialoganimation = 2131755735;
        public static final int appalertdialogbuttonstyle = 2131755736;
        public static final int appalertdialogwindowTitleStyle = 2131755737;
        public static final int appalertdialogwindowTitletext = 2131755738;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CircularMusicProgressBar_border_color = 0;
        public static final int CircularMusicProgressBar_border_overlay = 1;
        public static final int CircularMusicProgressBar_border_width = 2;
        public static final int CircularMusicProgressBar_centercircle_diammterer = 3;
        public static final int CircularMusicProgressBar_draw_anticlockwise = 4;
        public static final int CircularMusicProgressBar_enable_touch = 5;
        public static final int CircularMusicProgressBar_fill_color = 6;
        public static final int CircularMusicProgressBar_progress_color = 7;
        public static final int CircularMusicProgressBar_progress_startAngle = 8;
        public static final int CircularProgressView_backColor = 0;
        public static final int CircularProgressView_backWidth = 1;
        public static final int CircularProgressView_progColor = 2;
        public static final int CircularProgressView_progFirstColor = 3;
        public static final int CircularProgressView_progStartColor = 4;
        public static final int CircularProgressView_progWidth = 5;
        public static final int CircularProgressView_progress = 6;
        public static final int[] CircularMusicProgressBar = {2130903132, 2130903133, 2130903134, 2130903173, 2130903325, 2130903346, 2130903388, 2130903725, 2130903726};
        public static final int[] CircularProgressView = {2130903100, 2130903101, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        public static final int network_security_config = 2131886082;

        private xml() {
        }
    }

    private R() {
    }
}
