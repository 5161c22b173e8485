package kr.melnetra.cclive;

public final class R {
  private R() {}
  
  public static final class color {
    public static int accent = 2131034137;
    
    public static int accent2 = 2131034138;
    
    public static int accent_dim = 2131034139;
    
    public static int bg = 2131034148;
    
    public static int brass = 2131034149;
    
    public static int brass_edge = 2131034150;
    
    public static int card = 2131034161;
    
    public static int card2 = 2131034162;
    
    public static int danger = 2131034178;
    
    public static int data = 2131034179;
    
    public static int hairline = 2131034226;
    
    public static int hairline2 = 2131034227;
    
    public static int hint = 2131034230;
    
    public static int ic_launcher_bg = 2131034231;
    
    public static int live = 2131034232;
    
    public static int muted = 2131034887;
    
    public static int rim = 2131034898;
    
    public static int rose = 2131034901;
    
    public static int st_bg = 2131034906;
    
    public static int st_done = 2131034907;
    
    public static int st_error = 2131034908;
    
    public static int st_waiting = 2131034909;
    
    public static int st_working = 2131034910;
    
    public static int text = 2131034917;
    
    public static int text2 = 2131034918;
    
    public static int warn = 2131034921;
    
    public static int well = 2131034922;
    
    public static int white = 2131034923;
    
    private color() {}
  }
  
  public static final class dimen {
    public static int widget_pad_h = 2131100451;
    
    public static int widget_pad_v = 2131100452;
    
    public static int widget_radius = 2131100453;
    
    private dimen() {}
  }
  
  public static final class drawable {
    public static int bg_badge = 2131165305;
    
    public static int bg_banner = 2131165306;
    
    public static int bg_card = 2131165307;
    
    public static int bg_chip = 2131165308;
    
    public static int bg_input = 2131165309;
    
    public static int bg_widget = 2131165310;
    
    public static int bg_widget_btn = 2131165311;
    
    public static int dot_base = 2131165344;
    
    public static int dot_done = 2131165345;
    
    public static int dot_error = 2131165346;
    
    public static int dot_live = 2131165347;
    
    public static int dot_muted = 2131165348;
    
    public static int dot_offline = 2131165349;
    
    public static int dot_waiting = 2131165350;
    
    public static int ic_launcher_fg = 2131165363;
    
    public static int ic_refresh = 2131165371;
    
    public static int ic_settings = 2131165373;
    
    public static int ic_stat = 2131165374;
    
    public static int progress_usage = 2131165448;
    
    private drawable() {}
  }
  
  public static final class font {
    public static int pretendard = 2131230720;
    
    public static int pretendard_bold = 2131230721;
    
    public static int pretendard_medium = 2131230722;
    
    public static int pretendard_regular = 2131230723;
    
    public static int pretendard_semibold = 2131230724;
    
    private font() {}
  }
  
  public static final class id {
    public static int action_refresh = 2131296320;
    
    public static int action_settings = 2131296321;
    
    public static int alwaysLive = 2131296332;
    
    public static int battery = 2131296344;
    
    public static int btnPair = 2131296350;
    
    public static int cDone = 2131296352;
    
    public static int cWaiting = 2131296353;
    
    public static int cWorking = 2131296354;
    
    public static int chips = 2131296365;
    
    public static int clock = 2131296371;
    
    public static int code = 2131296373;
    
    public static int dAge = 2131296388;
    
    public static int dName = 2131296389;
    
    public static int dRoot = 2131296390;
    
    public static int dText = 2131296391;
    
    public static int dot = 2131296411;
    
    public static int empty = 2131296427;
    
    public static int expand = 2131296434;
    
    public static int hRoot = 2131296460;
    
    public static int hText = 2131296461;
    
    public static int iActivity = 2131296468;
    
    public static int iAge = 2131296469;
    
    public static int iBar = 2131296470;
    
    public static int iClock = 2131296471;
    
    public static int iInstr = 2131296472;
    
    public static int iLine3 = 2131296473;
    
    public static int iName = 2131296474;
    
    public static int iProject = 2131296475;
    
    public static int iRoot = 2131296476;
    
    public static int iState = 2131296477;
    
    public static int info = 2131296486;
    
    public static int line2 = 2131296501;
    
    public static int list = 2131296504;
    
    public static int name = 2131296566;
    
    public static int pcAge = 2131296608;
    
    public static int pcDot = 2131296609;
    
    public static int phoneBanner = 2131296612;
    
    public static int project = 2131296620;
    
    public static int root = 2131296630;
    
    public static int saveServer = 2131296633;
    
    public static int server = 2131296657;
    
    public static int status = 2131296686;
    
    public static int swipe = 2131296691;
    
    public static int toolbar = 2131296727;
    
    public static int unpair = 2131296745;
    
    public static int updateBanner = 2131296747;
    
    public static int wEmpty = 2131296756;
    
    public static int wLinkDot = 2131296757;
    
    public static int wList = 2131296758;
    
    public static int wMeta = 2131296759;
    
    public static int wRefresh = 2131296760;
    
    public static int wRoot = 2131296761;
    
    public static int wU1 = 2131296762;
    
    public static int wU1Bar = 2131296763;
    
    public static int wU2 = 2131296764;
    
    public static int wU2Bar = 2131296765;
    
    public static int wU3 = 2131296766;
    
    public static int wU3Bar = 2131296767;
    
    public static int wU3Lbl = 2131296768;
    
    public static int wUsage = 2131296769;
    
    private id() {}
  }
  
  public static final class layout {
    public static int activity_main = 2131492892;
    
    public static int activity_pair = 2131492893;
    
    public static int activity_settings = 2131492894;
    
    public static int item_session = 2131492913;
    
    public static int widget_item_done = 2131492975;
    
    public static int widget_item_header = 2131492976;
    
    public static int widget_item_session = 2131492977;
    
    public static int widget_status = 2131492978;
    
    private layout() {}
  }
  
  public static final class menu {
    public static int menu_main = 2131623936;
    
    private menu() {}
  }
  
  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    
    private mipmap() {}
  }
  
  public static final class string {
    public static int always_live = 2131886107;
    
    public static int always_live_desc = 2131886108;
    
    public static int app_name = 2131886110;
    
    public static int battery = 2131886112;
    
    public static int battery_desc = 2131886113;
    
    public static int gcm_defaultSenderId = 2131886155;
    
    public static int google_api_key = 2131886156;
    
    public static int google_app_id = 2131886157;
    
    public static int google_crash_reporting_api_key = 2131886158;
    
    public static int google_storage_bucket = 2131886159;
    
    public static int pair_button = 2131886263;
    
    public static int pair_code_hint = 2131886264;
    
    public static int pair_desc = 2131886265;
    
    public static int pair_title = 2131886266;
    
    public static int project_id = 2131886272;
    
    public static int refresh = 2131886273;
    
    public static int save = 2131886274;
    
    public static int server_url = 2131886279;
    
    public static int settings = 2131886280;
    
    public static int strip_done = 2131886284;
    
    public static int strip_waiting = 2131886285;
    
    public static int strip_working = 2131886286;
    
    public static int unpair = 2131886287;
    
    public static int usage_c5 = 2131886288;
    
    public static int usage_c7 = 2131886289;
    
    public static int usage_fb = 2131886290;
    
    public static int widget_empty = 2131886291;
    
    public static int widget_label = 2131886292;
    
    public static int widget_title = 2131886293;
    
    private string() {}
  }
  
  public static final class style {
    public static int Text_Body = 2131952019;
    
    public static int Text_Data = 2131952020;
    
    public static int Text_Meta = 2131952021;
    
    public static int Text_Title = 2131952022;
    
    public static int Theme_CCLive = 2131952165;
    
    private style() {}
  }
  
  public static final class xml {
    public static int widget_info = 2132082688;
    
    private xml() {}
  }
}
