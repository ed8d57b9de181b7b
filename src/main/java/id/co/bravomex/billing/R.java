package id.co.bravomex.billing;

public final class R {
    private R() {}
    public static final class color {
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int black = 2131034147;
        public static int divider = 2131034204;
        public static int gray_text = 2131034209;
        public static int orange = 2131034868;
        public static int primary = 2131034869;
        public static int primary_dark = 2131034870;
        public static int white = 2131034893;
        private color() {}
    }
    public static final class drawable {
        public static int barcode = 2131165306;
        public static int batal = 2131165307;
        public static int bayar = 2131165308;
        public static int close = 2131165320;
        public static int exit = 2131165326;
        public static int ic_launcher_background = 2131165337;
        public static int ic_launcher_foreground = 2131165338;
        public static int icon = 2131165351;
        public static int marker = 2131165364;
        public static int marker_aman = 2131165365;
        public static int marker_bayar = 2131165366;
        public static int marker_isolir = 2131165369;
        public static int minus = 2131165380;
        public static int nama = 2131165420;
        public static int outline_database_search_24 = 2131165441;
        public static int outline_history_24 = 2131165442;
        public static int outline_map_search_24 = 2131165443;
        public static int pesan = 2131165445;
        public static int plus = 2131165446;
        public static int pos = 2131165447;
        public static int printer = 2131165449;
        public static int qrcode = 2131165450;
        public static int report = 2131165451;
        public static int sajikan = 2131165453;
        public static int search = 2131165454;
        public static int search16 = 2131165455;
        private drawable() {}
    }
    public static final class id {
        public static int btnBack = 2131230821;
        public static int btnBackToUserId = 2131230822;
        public static int btnBayar = 2131230823;
        public static int btnCetak = 2131230824;
        public static int btnHistory = 2131230825;
        public static int btnLoadMore = 2131230826;
        public static int btnMinus = 2131230827;
        public static int btnOrder = 2131230828;
        public static int btnPlus = 2131230829;
        public static int btnRefund = 2131230830;
        public static int btnRequestOtp = 2131230831;
        public static int btnSearch = 2131230832;
        public static int btnSearchNearby = 2131230833;
        public static int btnSubmitOtp = 2131230834;
        public static int btnSubmitReport = 2131230835;
        public static int btnViewNearby = 2131230836;
        public static int bubble_btn_detail = 2131230837;
        public static int bubble_description = 2131230838;
        public static int bubble_title = 2131230842;
        public static int cardFilter = 2131230847;
        public static int cardProfile = 2131230848;
        public static int diperbaharui = 2131230898;
        public static int etCancelReason = 2131230928;
        public static int etCustomerName = 2131230929;
        public static int etEndDateTime = 2131230930;
        public static int etJumlahBayar = 2131230931;
        public static int etOtpCode = 2131230932;
        public static int etSearchId = 2131230933;
        public static int etSearchMenu = 2131230934;
        public static int etSearchName = 2131230935;
        public static int etSearchPhone = 2131230936;
        public static int etStartDateTime = 2131230937;
        public static int etUserId = 2131230938;
        public static int fabMyLocation = 2131230942;
        public static int header = 2131230968;
        public static int headerBackground = 2131230969;
        public static int historyProgressBar = 2131230973;
        public static int ivLogo = 2131230993;
        public static int ivLogout = 2131230994;
        public static int ivPreviewQr = 2131230995;
        public static int layoutActionButtons = 2131231000;
        public static int layoutOtp = 2131231001;
        public static int layoutSummary = 2131231002;
        public static int layoutUserId = 2131231003;
        public static int llCashInput = 2131231012;
        public static int map = 2131231014;
        public static int menuBatal = 2131231040;
        public static int menuBayar = 2131231041;
        public static int menuHistory = 2131231042;
        public static int menuPOS = 2131231043;
        public static int menuPesan = 2131231044;
        public static int menuReport = 2131231045;
        public static int menuSajikan = 2131231046;
        public static int menuScan = 2131231047;
        public static int menuSearchId = 2131231048;
        public static int menuSearchLocation = 2131231049;
        public static int menuSearchName = 2131231050;
        public static int progressBar = 2131231138;
        public static int rbCash = 2131231143;
        public static int rbQRIS = 2131231144;
        public static int rbTransfer = 2131231145;
        public static int rgPaymentMethod = 2131231149;
        public static int rvCustomerHistory = 2131231156;
        public static int rvMenu = 2131231157;
        public static int rvPaymentHistory = 2131231158;
        public static int rvReport = 2131231159;
        public static int rvSajikan = 2131231160;
        public static int rvSearchResult = 2131231161;
        public static int spinnerStatus = 2131231202;
        public static int title = 2131231257;
        public static int tvAddress = 2131231275;
        public static int tvAlamat = 2131231276;
        public static int tvAmount = 2131231277;
        public static int tvCategoryName = 2131231278;
        public static int tvCustomerId = 2131231279;
        public static int tvCustomerName = 2131231280;
        public static int tvDashboardTitle = 2131231281;
        public static int tvDate = 2131231282;
        public static int tvEmpty = 2131231283;
        public static int tvEmptyMessage = 2131231284;
        public static int tvExpired = 2131231285;
        public static int tvId = 2131231286;
        public static int tvIdIp = 2131231287;
        public static int tvIp = 2131231288;
        public static int tvIuran = 2131231289;
        public static int tvKontak = 2131231290;
        public static int tvMenuName = 2131231291;
        public static int tvMenuPrice = 2131231292;
        public static int tvMerchant = 2131231293;
        public static int tvMerchantID = 2131231294;
        public static int tvName = 2131231295;
        public static int tvNote = 2131231296;
        public static int tvOrderDetails = 2131231297;
        public static int tvOrderSummary = 2131231298;
        public static int tvPelanggan = 2131231299;
        public static int tvPhone = 2131231300;
        public static int tvPreviewText = 2131231301;
        public static int tvProfile = 2131231302;
        public static int tvQty = 2131231303;
        public static int tvRemainingDays = 2131231304;
        public static int tvStatus = 2131231305;
        public static int tvTotalBayar = 2131231306;
        public static int tvTotalCount = 2131231307;
        public static int tvTotalHarga = 2131231308;
        public static int tvTotalItem = 2131231309;
        public static int tvTransactionId = 2131231310;
        public static int tvUserBalance = 2131231311;
        public static int tvUserIdDisplay = 2131231312;
        public static int tvUserName = 2131231313;
        private id() {}
    }
    public static final class layout {
        public static int activity_bayar = 2131427356;
        public static int activity_customer_detail = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_map = 2131427360;
        public static int activity_payment_history = 2131427361;
        public static int activity_pesan = 2131427362;
        public static int activity_point_of_sale = 2131427363;
        public static int activity_report = 2131427364;
        public static int activity_reportm = 2131427365;
        public static int activity_sajikan = 2131427366;
        public static int activity_search_id = 2131427367;
        public static int activity_search_name = 2131427368;
        public static int activity_search_result = 2131427369;
        public static int activity_transaction_detail = 2131427370;
        public static int custom_info_window = 2131427373;
        public static int dialog_bayar_order = 2131427389;
        public static int dialog_cancel_order = 2131427390;
        public static int dialog_print_preview = 2131427391;
        public static int item_menu_category = 2131427394;
        public static int item_menu_order = 2131427395;
        public static int item_payment_history = 2131427396;
        public static int item_search_result = 2131427397;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131755038;
        private string() {}
    }
    public static final class style {
        public static int Theme_BIGBilling = 2131821089;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        private xml() {}
    }
}
