package air.it.simplytech.Click;

public final class R {
    private R() {}

    public static final class color {
        public static int opaque_blue = 2130903043;

        private color() {
        }
    }

    public static final class drawable {
        public static int air_72px_mobile_eula = 2131034115;
        public static int banner = 2131034116;
        public static int home = 2131034117;
        public static int ic_adobe_logo = 2131034118;
        public static int ic_adobe_tm_logo = 2131034119;
        public static int ic_harman_logo = 2131034120;
        public static int icon = 2131034121;
        public static int mp_warning_32x32_n = 2131034122;
        public static int ouya_icon = 2131034135;
        public static int splash_landscape = 2131034136;
        public static int splash_portrait = 2131034137;

        private drawable() {
        }
    }

    public static final class id {
        public static int CertDetailsScrollView = 2131099648;
        public static int CertificateDetails = 2131099649;
        public static int Footer = 2131099650;
        public static int Header = 2131099651;
        public static int Line1 = 2131099652;
        public static int Line2 = 2131099653;
        public static int NegativeButton = 2131099654;
        public static int NeutralButton = 2131099655;
        public static int PositiveButton = 2131099656;
        public static int ROW1 = 2131099657;
        public static int ROW2 = 2131099658;
        public static int ServerName = 2131099659;
        public static int TrustQuestion = 2131099660;
        public static int WarningImage = 2131099661;
        public static int adview = 2131099668;
        public static int button_cancel = 2131099673;
        public static int button_ok = 2131099674;
        public static int empty = 2131099682;
        public static int file_save_button = 2131099685;
        public static int file_save_label = 2131099686;
        public static int file_save_name = 2131099687;
        public static int file_save_panel = 2131099688;
        public static int filecheck = 2131099689;
        public static int filename = 2131099690;
        public static int filepath = 2131099691;
        public static int list = 2131099703;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_static_page = 2131230720;
        public static int expandable_chooser_row = 2131230721;
        public static int expandable_multiple_chooser_row = 2131230722;
        public static int main = 2131230723;
        public static int multiple_file_selection_panel = 2131230724;
        public static int splash_screen_layout = 2131230740;
        public static int ssl_certificate_warning = 2131230741;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int icon = 2131296256;
        public static int ouya_icon = 2131296257;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int adobelogo = 2131361792;
        public static int debugger = 2131361793;
        public static int debuginfo = 2131361794;
        public static int icon = 2131361795;
        public static int mms_cfg = 2131361796;
        public static int rgba8888 = 2131361797;
        public static int ss_cfg = 2131361798;
        public static int ss_sgn = 2131361799;
        public static int startga = 2131361800;

        private raw() {
        }
    }

    public static final class string {
        public static int IDA_CERTIFICATE_DETAILS = 2131427328;
        public static int IDA_CURL_INTERFACE_ALLSESS = 2131427329;
        public static int IDA_CURL_INTERFACE_CERTIFICATE_DETAILS_TITLE = 2131427330;
        public static int IDA_CURL_INTERFACE_CNAME_MSG = 2131427331;
        public static int IDA_CURL_INTERFACE_NOSESS = 2131427332;
        public static int IDA_CURL_INTERFACE_OK = 2131427333;
        public static int IDA_CURL_INTERFACE_SERVER = 2131427334;
        public static int IDA_CURL_INTERFACE_THISSESS = 2131427335;
        public static int IDA_CURL_INTERFACE_TRUSTSER = 2131427336;
        public static int IDA_CURL_INTERFACE_UNVERSER_2 = 2131427337;
        public static int IDA_CURL_INTERFACE_VIEW_CERT = 2131427338;
        public static int IDA_CURL_SSL_SECURITY_WARNING = 2131427339;
        public static int app_name = 2131427340;
        public static int app_version = 2131427341;
        public static int audio_files = 2131427342;
        public static int button_cancel = 2131427343;
        public static int button_exit = 2131427344;
        public static int button_install = 2131427345;
        public static int button_install_air_from_playstore = 2131427346;
        public static int button_ok = 2131427347;
        public static int empty_file_list = 2131427348;
        public static int file_download = 2131427349;
        public static int file_save_as = 2131427350;
        public static int file_upload = 2131427351;
        public static int image_files = 2131427352;
        public static int text_air_missing_header = 2131427354;
        public static int text_air_missing_text = 2131427355;
        public static int text_dont_show_again = 2131427356;
        public static int text_gamepreview_loading = 2131427357;
        public static int text_gamepreview_loading_error = 2131427358;
        public static int text_install_gamepreview_app = 2131427359;
        public static int text_install_runtime = 2131427360;
        public static int text_runtime_on_external_storage = 2131427361;
        public static int text_runtime_required = 2131427362;
        public static int title_adobe_air = 2131427363;
        public static int video_files = 2131427364;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_NoShadow = 2131492874;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2131623937;

        private xml() {
        }
    }
}
