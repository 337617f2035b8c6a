package com.soldatra.acledapush;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int move = 2130771997;
        public static final int pop_in = 2130772001;
        public static final int transaction_line = 2130772002;

        private anim() {
        }
    }

    public static final class color {
        public static final int bg_color = 2131099681;
        public static final int bg_color_light = 2131099682;
        public static final int black = 2131099684;
        public static final int box_strok = 2131099685;
        public static final int golden = 2131099756;
        public static final int mtrl_textinput_default_box_stroke_color = 2131100220;
        public static final int purple_200 = 2131100236;
        public static final int purple_500 = 2131100237;
        public static final int purple_700 = 2131100238;
        public static final int teal_200 = 2131100252;
        public static final int teal_700 = 2131100253;
        public static final int text = 2131100257;
        public static final int text_color = 2131100258;
        public static final int text_sub = 2131100259;
        public static final int text_ten = 2131100260;
        public static final int white = 2131100263;

        private color() {
        }
    }

    public static final class drawable {
        public static final int aa_arrow_back = 2131230727;
        public static final int aa_btn_border = 2131230728;
        public static final int aa_change_pin = 2131230729;
        public static final int aa_cross = 2131230730;
        public static final int aa_error = 2131230731;
        public static final int aa_eye_close = 2131230732;
        public static final int aa_eye_open = 2131230733;
        public static final int aa_face_color = 2131230734;
        public static final int aa_gradiant_bg = 2131230735;
        public static final int aa_gradiant_bg_corner = 2131230736;
        public static final int aa_gradiant_bg_corner_btn = 2131230737;
        public static final int aa_home_color = 2131230738;
        public static final int aa_home_white = 2131230739;
        public static final int aa_lock_pin = 2131230740;
        public static final int aa_logout = 2131230741;
        public static final int aa_logout_gold = 2131230742;
        public static final int aa_pin_color = 2131230743;
        public static final int aa_pin_img = 2131230744;
        public static final int aa_pin_img_two = 2131230745;
        public static final int aa_pin_white = 2131230746;
        public static final int aa_scan_btn = 2131230747;
        public static final int aa_show_password_selector = 2131230748;
        public static final int aa_show_password_selector_color = 2131230749;
        public static final int aa_success = 2131230750;
        public static final int aa_tic = 2131230751;
        public static final int acleda_hd_icon = 2131230831;
        public static final int back_arrow = 2131230834;
        public static final int button_border = 2131230843;
        public static final int button_border_line = 2131230844;
        public static final int button_border_logout = 2131230845;
        public static final int button_filled = 2131230846;
        public static final int button_filled_country = 2131230847;
        public static final int dot_1 = 2131230872;
        public static final int dot_2 = 2131230873;
        public static final int dot_3 = 2131230874;
        public static final int edittext = 2131230875;
        public static final int finger = 2131230876;
        public static final int fram_cam = 2131230879;
        public static final int ic_launcher_background = 2131230888;
        public static final int ic_launcher_foreground = 2131230889;
        public static final int img = 2131230897;
        public static final int img_1 = 2131230898;
        public static final int img_login = 2131230899;
        public static final int intro_1 = 2131230900;
        public static final int intro_2 = 2131230901;
        public static final int intro_3 = 2131230902;
        public static final int intro_4 = 2131230903;
        public static final int intro_5 = 2131230904;
        public static final int intro_6 = 2131230905;
        public static final int intro_6_ = 2131230906;
        public static final int intro_btn_1 = 2131230907;
        public static final int intro_btn_2 = 2131230908;
        public static final int list_view_gradiant = 2131230909;
        public static final int mail = 2131230918;
        public static final int mail_reset = 2131230919;
        public static final int mob_icon = 2131230930;
        public static final int phone_rerset = 2131230954;
        public static final int pin_box = 2131230955;
        public static final int reg_img = 2131230956;
        public static final int register = 2131230957;
        public static final int register_drop = 2131230958;
        public static final int search = 2131230959;
        public static final int view_filled = 2131230964;
        public static final int view_filled_color = 2131230965;

        private drawable() {
        }
    }

    public static final class font {
        public static final int nunito_black = 2131296256;
        public static final int nunito_bold = 2131296257;
        public static final int nunito_extrabold = 2131296258;
        public static final int nunito_extralight = 2131296259;
        public static final int nunito_italic = 2131296260;
        public static final int nunito_light = 2131296261;
        public static final int nunito_medium = 2131296262;
        public static final int nunito_regular = 2131296263;
        public static final int nunito_semibold = 2131296264;

        private font() {
        }
    }

    public static final class id {
        public static final int countryCode = 2131361929;
        public static final int countryListView = 2131361930;
        public static final int countryName = 2131361931;
        public static final int cvFace = 2131361936;
        public static final int dateTextView = 2131361938;
        public static final int et1 = 2131361978;
        public static final int et2 = 2131361979;
        public static final int et3 = 2131361980;
        public static final int et4 = 2131361981;
        public static final int et5 = 2131361982;
        public static final int et6 = 2131361983;
        public static final int et7 = 2131361984;
        public static final int et8 = 2131361985;
        public static final int etConPassword = 2131361986;
        public static final int etCountry = 2131361987;
        public static final int etCurrPassword = 2131361988;
        public static final int etEdittext = 2131361989;
        public static final int etEmail = 2131361990;
        public static final int etPassword = 2131361991;
        public static final int etPhone = 2131361992;
        public static final int etRegcode = 2131361993;
        public static final int etSerch = 2131361994;
        public static final int etUser = 2131361995;
        public static final int etUserId = 2131361996;
        public static final int idSwitch = 2131362035;
        public static final int image = 2131362039;
        public static final int ivBack = 2131362047;
        public static final int ivFingetImage = 2131362048;
        public static final int ivHome = 2131362049;
        public static final int ivImg = 2131362050;
        public static final int ivLogout = 2131362051;
        public static final int ivPin = 2131362052;
        public static final int ivScan = 2131362053;
        public static final int layout = 2131362057;
        public static final int line = 2131362062;
        public static final int listView = 2131362067;
        public static final int llAnim = 2131362069;
        public static final int llBtn = 2131362070;
        public static final int llChangePin = 2131362071;
        public static final int llCountry = 2131362072;
        public static final int llEmail = 2131362073;
        public static final int llFace = 2131362074;
        public static final int llFooter = 2131362075;
        public static final int llHeder = 2131362076;
        public static final int llHome = 2131362077;
        public static final int llLine = 2131362078;
        public static final int llLogin = 2131362079;
        public static final int llMail = 2131362080;
        public static final int llMobile = 2131362081;
        public static final int llNext = 2131362082;
        public static final int llNo = 2131362083;
        public static final int llPin = 2131362084;
        public static final int llSkip = 2131362085;
        public static final int llSubmit = 2131362086;
        public static final int llYes = 2131362087;
        public static final int rv = 2131362195;
        public static final int scanner_view = 2131362200;
        public static final int temp = 2131362272;
        public static final int textView = 2131362284;
        public static final int textView2 = 2131362285;
        public static final int tiConPassword = 2131362295;
        public static final int tiCountry = 2131362296;
        public static final int tiCurPassword = 2131362297;
        public static final int tiEmail = 2131362298;
        public static final int tiPassword = 2131362299;
        public static final int tiPhone = 2131362300;
        public static final int tiUser = 2131362301;
        public static final int tvCountryCode = 2131362318;
        public static final int tvCreate = 2131362319;
        public static final int tvDate = 2131362320;
        public static final int tvExpiryTime = 2131362321;
        public static final int tvFingetName = 2131362322;
        public static final int tvHome = 2131362323;
        public static final int tvIp = 2131362324;
        public static final int tvLocation = 2131362325;
        public static final int tvMSg = 2131362326;
        public static final int tvMsg = 2131362327;
        public static final int tvPin = 2131362328;
        public static final int tvResetMsg = 2131362329;
        public static final int tvResetPin = 2131362330;
        public static final int tvStatus = 2131362331;
        public static final int tvTitle = 2131362332;
        public static final int tvType = 2131362333;
        public static final int tvUSerId = 2131362334;
        public static final int tvUserId = 2131362335;

        private id() {
        }
    }

    public static final class layout {
        public static final int aa_activity_new_change_pin = 2131558400;
        public static final int aa_activity_new_dashboard = 2131558401;
        public static final int aa_activity_new_scan = 2131558402;
        public static final int aa_custom_dialog = 2131558403;
        public static final int aa_custom_dialog_loading = 2131558404;
        public static final int aa_custom_dialog_logout = 2131558405;
        public static final int aa_custom_dialog_reset = 2131558406;
        public static final int aa_fragment_history = 2131558407;
        public static final int aa_fragment_pin = 2131558408;
        public static final int aa_item_date = 2131558409;
        public static final int aa_item_record = 2131558410;
        public static final int activity_login_new = 2131558439;
        public static final int activity_pin_recovery = 2131558440;
        public static final int activity_register = 2131558441;
        public static final int activity_reset_regcode = 2131558442;
        public static final int activity_set_pin = 2131558443;
        public static final int activity_splash = 2131558444;
        public static final int activity_verify_regcode = 2131558445;
        public static final int dialog_country_picker = 2131558462;
        public static final int fragment_push = 2131558464;
        public static final int intro_1 = 2131558465;
        public static final int intro_2 = 2131558466;
        public static final int intro_3 = 2131558467;
        public static final int intro_4 = 2131558468;
        public static final int intro_5 = 2131558469;
        public static final int intro_6 = 2131558470;
        public static final int item_country = 2131558471;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_old = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int acleda_push = 2131755008;
        public static final int acleda_push_ = 2131755009;
        public static final int acleda_push_uat = 2131755010;
        public static final int axiomprotect = 2131755011;
        public static final int countries = 2131755012;

        private raw() {
        }
    }

    public static final class string {
        public static final int aes = 2131820571;
        public static final int algo = 2131820572;
        public static final int algo_crypto = 2131820573;
        public static final int app_name = 2131820575;
        public static final int default_web_client_id = 2131820604;
        public static final int firebase_database_url = 2131820617;
        public static final int gcm_defaultSenderId = 2131820618;
        public static final int google_api_key = 2131820622;
        public static final int google_app_id = 2131820623;
        public static final int google_crash_reporting_api_key = 2131820624;
        public static final int google_storage_bucket = 2131820625;
        public static final int iv = 2131820629;
        public static final int key = 2131820630;
        public static final int old_iv = 2131820712;
        public static final int old_key = 2131820713;
        public static final int project_id = 2131820719;
        public static final int server_url = 2131820721;
        public static final int sha1 = 2131820722;
        public static final int sha_1 = 2131820723;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_AcledaPushAndroidNew = 2131886552;

        private style() {
        }
    }
}
