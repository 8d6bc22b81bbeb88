package com.lanrarel.whouse;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int adi = 2130837504;
        public static final int app = 2130837505;
        public static final int below_arrow = 2130837506;
        public static final int btn = 2130837507;
        public static final int btn2 = 2130837508;
        public static final int checkbox = 2130837509;
        public static final int dayin = 2130837510;
        public static final int guangbiao = 2130837511;
        public static final int ic_launcher = 2130837512;
        public static final int img_camera = 2130837513;
        public static final int jianli_set = 2130837514;
        public static final int jiaqian3aa = 2130837515;
        public static final int login = 2130837516;
        public static final int menu_unfold = 2130837517;
        public static final int newdelete = 2130837518;
        public static final int select2 = 2130837519;
        public static final int selected1 = 2130837520;
        public static final int shanghui2 = 2130837521;
        public static final int shape_08 = 2130837522;
        public static final int shapep = 2130837523;
        public static final int sharp_01 = 2130837524;
        public static final int top_bg = 2130837525;
        public static final int up_arrow = 2130837526;
    }

    public static final class id {
        private id() {}

        public static final int acbuwa_topbar = 2130903040;
        public static final int action_settings = 2130903041;
        public static final int addBtn = 2130903042;
        public static final int b1 = 2130903043;
        public static final int b2 = 2130903044;
        public static final int backcode = 2130903045;
        public static final int bar = 2130903046;
        public static final int barcode = 2130903047;
        public static final int barcodeEt = 2130903048;
        public static final int button1 = 2130903049;
        public static final int button2 = 2130903050;
        public static final int button3 = 2130903051;
        public static final int carEt = 2130903052;
        public static final int carID = 2130903053;
        public static final int carNum = 2130903054;
        public static final int carTextView = 2130903055;
        public static final int carrier = 2130903056;
        public static final int carrier0 = 2130903057;
        public static final int carrier1 = 2130903058;
        public static final int carrierEt = 2130903059;
        public static final int carry = 2130903060;
        public static final int carryNum1 = 2130903061;
        public static final int cb = 2130903062;
        public static final int checkBox1 = 2130903063;
        public static final int clientEt = 2130903064;
        public static final int compEt = 2130903065;
        public static final int count = 2130903066;
        public static final int count1 = 2130903067;
        public static final int country_item = 2130903068;
        public static final int dayEt = 2130903069;
        public static final int delete = 2130903070;
        public static final int driver_gridview = 2130903071;
        public static final int editText1 = 2130903072;
        public static final int goodscount = 2130903073;
        public static final int goodsname = 2130903074;
        public static final int goodsvol = 2130903075;
        public static final int goodswei = 2130903076;
        public static final int item1 = 2130903077;
        public static final int item2 = 2130903078;
        public static final int itemImage = 2130903079;
        public static final int itemText = 2130903080;
        public static final int iv = 2130903081;
        public static final int lin = 2130903082;
        public static final int lvInfo = 2130903083;
        public static final int mark = 2130903084;
        public static final int menuBtn = 2130903085;
        public static final int num = 2130903086;
        public static final int number = 2130903087;
        public static final int orderCode = 2130903088;
        public static final int rel1 = 2130903089;
        public static final int rel2 = 2130903090;
        public static final int rel3 = 2130903091;
        public static final int rel33 = 2130903092;
        public static final int scanNum1 = 2130903093;
        public static final int scancount = 2130903094;
        public static final int shippname = 2130903095;
        public static final int shippname1 = 2130903096;
        public static final int shippnum = 2130903097;
        public static final int sub = 2130903098;
        public static final int submit = 2130903099;
        public static final int text111 = 2130903100;
        public static final int textView1 = 2130903101;
        public static final int title = 2130903102;
        public static final int titlet = 2130903103;
        public static final int top = 2130903104;
        public static final int topbar = 2130903105;
        public static final int topbar_title = 2130903106;
        public static final int topbar_title1 = 2130903107;
        public static final int totalCount = 2130903108;
        public static final int totalInfo = 2130903109;
        public static final int updata = 2130903110;
        public static final int update_progress = 2130903111;
        public static final int userName = 2130903112;
        public static final int userPwd = 2130903113;
        public static final int vision = 2130903114;
        public static final int wareTextView = 2130903115;
        public static final int weiNum1 = 2130903116;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 2130968576;
        public static final int adidas_item = 2130968577;
        public static final int adidas_scan = 2130968578;
        public static final int adidas_scan_detail = 2130968579;
        public static final int bar_item = 2130968580;
        public static final int barl = 2130968581;
        public static final int bartotal_item = 2130968582;
        public static final int body = 2130968583;
        public static final int client = 2130968584;
        public static final int dialog = 2130968585;
        public static final int dialog2 = 2130968586;
        public static final int head_2 = 2130968587;
        public static final int head_item = 2130968588;
        public static final int login = 2130968589;
        public static final int night_item = 2130968590;
        public static final int nodata_head_item = 2130968591;
        public static final int off_primary_menu = 2130968592;
        public static final int off_scan = 2130968593;
        public static final int one = 2130968594;
        public static final int primary_menu = 2130968595;
        public static final int scan = 2130968596;
        public static final int scan_detail = 2130968597;
        public static final int scan_nodata_detail = 2130968598;
        public static final int scanbar_total = 2130968599;
        public static final int send_dialog = 2130968600;
        public static final int softupdate_progress = 2130968601;
        public static final int toast_xmll = 2130968602;
        public static final int topbar = 2130968603;
        public static final int topbar1 = 2130968604;
        public static final int two = 2130968605;
        public static final int url_listitem = 2130968606;
    }

    public static final class string {
        private string() {}

        public static final int action_settings = 2131165184;
        public static final int app_name = 2131165185;
        public static final int hello_world = 2131165186;
        public static final int neg = 2131165187;
        public static final int pos = 2131165188;
        public static final int soft_update_cancel = 2131165189;
        public static final int soft_update_info = 2131165190;
        public static final int soft_update_later = 2131165191;
        public static final int soft_update_no = 2131165192;
        public static final int soft_update_title = 2131165193;
        public static final int soft_update_updatebtn = 2131165194;
        public static final int soft_updating = 2131165195;
    }

    public static final class raw {
        private raw() {}

        public static final int acr_pushring_c3 = 2131099648;
        public static final int beep = 2131099649;
        public static final int beep2 = 2131099650;
        public static final int beep3 = 2131099651;
        public static final int speech = 2131099652;
        public static final int speech1 = 2131099653;
        public static final int vocice = 2131099654;
        public static final int voice = 2131099655;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int CustomDialog = 2131230722;
        public static final int MyProgressDialog = 2131230723;
        public static final int SelectDialog = 2131230724;
        public static final int topbar_bg = 2131230725;
        public static final int topbar_btn = 2131230726;
        public static final int topbar_left_btn = 2131230727;
        public static final int topbar_right_btn = 2131230728;
        public static final int topbar_text = 2131230729;
        public static final int topbar_text1 = 2131230730;
    }

    public static final class menu {
        private menu() {}

        public static final int main = 2131034112;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2130771968;
        public static final int activity_vertical_margin = 2130771969;
    }
}
