package com.Evsalix.LiveBible;

/**
 * Holds only compile-time constants. The compiler copies static final primitives and String
 * literals into every class that uses them, so changing a value here needs those classes
 * recompiled too.
 */
public final class Constants
{

  //Configuration (for development)
  public static final boolean LIVE_MODE = true;  //Determines whether app is in 'live' or 'test' mode
  public static final boolean DEBUG = false;  //Determines whether Debug logging is enabled
  public static final boolean DEVELOPER = false; //Determines if Premium-only options are enabled for free
  /**
   * Always follows LIVE_MODE, so the two cannot disagree.
   */
  public static final boolean PRODUCTION = LIVE_MODE;

  public static final String PROP_MARKET_URL = "market://details?id=com.Evsalix.LiveBible";

  ///////////////////////////////
  //Main activity views
  public static final String FRAGMENT_TAG = "viewFragment"; // Tag used for fragment manager
  public static final int VIEW_MAIN = 0;
  public static final int VIEW_READER = 1;
  public static final int VIEW_BROWSE = 2;
  public static final int VIEW_MYNOTES = 3;
  public static final int VIEW_EDIT_NOTE = 4;
  public static final int VIEW_FEEDLIST = 5;
  public static final int VIEW_RSSVIEW = 6;
  public static final int VIEW_EDIT_FEED = 7;
  public static final int VIEW_STUDY_PLAN = 8;
  public static final int VIEW_BIBLE_DOWNLOAD = 9;
  public static final int VIEW_HISTORY = 10;
  public static final int VIEW_MANAGE_HISTORY = 11;
  public static final int VIEW_VIDEO_PLAYER = 12;
  public static final int VIEW_YOUTUBE_PLAYER = 13;
  /**
   * The navigation and purchase views sit at 100 and up, apart from the content views 0..13. New
   * content views can therefore take 14 onward without clashing.
   */
  public static final int VIEW_NAVIGATION = 100;
  public static final int VIEW_PURCHASE = 101;

  //View launch parameters
  public final static int VIEW_NONE = -1;
  public static final String VIEW_ID = "view";
  public static final String VIEW_PARAM = "param";

  //Static configuration or properties
  public static final String PROP_VER = "version";
  public static final String PROP_TITLE = "title";
  public static final String PROP_DATE = "date";
  public static final String PROP_AUTHOR = "author";
  public static final String PROP_CONF = "config";   //Main application preferencs
  public static final String PROP_PREFS = "LookupPrefs";  //Lookup screen preferences
  public static final String PROP_MUSIC = "MusicPrefs";   //Music screen preferences
  public static final String PROP_SEARCH = "SearchPrefs"; //Search screen preferences
  public static final String PROP_FEEDVIEW = "FeedPrefs"; //Feed view preferences
  public static final String PROP_SERVP = "ServPrefs";    //Startup service preferences

  //Dynamic configuration or properties
  public static final String PROP_BOOK = "book";
  public static final String PROP_CHAP = "chapter";
  public static final String PROP_BVERSE = "bverse";
  public static final String PROP_EVERSE = "everse";
  public static final String PROP_SIZE = "fontsize";
  public static final String PROP_FONT = "fontname";
  public static final String PROP_LANG = "language";
  public static final String PROP_MODE = "mode";
  public static final String PROP_TEXT = "textsize";
  public static final String PROP_FORE = "textcolor";
  public static final String PROP_BACK = "backcolor";
  public static final String PROP_LINK = "linkcolor";
  public static final String PROP_HLIGHT = "hlcolor";
  public static final String PROP_WOJ = "wojcolor";
  /**
   * Each user data item comes in two names: ".dat" and ".lbb". Renaming either one detaches the
   * files already stored under it.
   */
  public static final String PROP_NOTES = "UserNotes.dat";
  public static final String PROP_DB_NOTES = "UserNotes.lbb";
  public static final String PROP_FEEDS = "UserFeeds.dat";
  public static final String PROP_DB_FEEDS = "UserFeeds.lbb";
  public static final String PROP_BOOKMARK = "Bookmarks";
  public static final String PROP_FAVVER = "uversion"; //Favorite words version
  public static final String PROP_APPFILES = "appFiles";
  public static final String PROP_SDROOT = "sdRoot";
  public static final String PROP_STORAGE_DIR = "storage_dir";
  public static final String PROP_VERSION = "licver";
  public static final String PROP_LICENSE = "License.dat";
  public static final String PROP_STATION = "pstation";
  public static final String PROP_VOTD = "votd";
  public static final String PROP_VOTDURL = "votdurl";
  public static final String PROP_PROVIDER_REFRESH = "prefresh";
  public static final String PROP_PVOTD = "pvotd";
  public static final String PROP_BROWSING = "History.dat";
  public static final String PROP_HISTORY = "history";
  public static final String PROP_LANG_SPLIT = "language_s";
  public static final String PROP_VER_SPLIT = "version_s";
  public static final String PROP_CHAP_SPLIT = "chapter_s";
  public static final String PROP_BOOK_SPLIT = "book_s";
  public static final String PROP_APP_VERSION = "app_version"; //Version of this app
  public static final String PROP_LASTUSED = "lastused"; //Last used version
  public static final String PROP_REF = "ref";           //Current Bible reference (chapter or book)
  public static final String PROP_EULA = "eula_accepted";
  public static final String PROP_DBINITIALIZED = "db_initialized";
  public static final String PROP_NTYPE = "ntype"; //For notification type
  public static final String PROP_SCREEN_ROTATION = "screen_rotation";
  public static final String PROP_NFILTER = "nfilter"; //Configuration for notifications
  public static final String PROP_SYSBOOT = "sysboot";
  public static final String PROP_SYNC = "sync";

  public static final String PROP_STUDYPLAN = "studyplan";
  //Music player preferences
  public static final String PROP_PLAYLIST = "playlist";
  public static final String PROP_SPEECH = "speech";
  public static final String PROP_ENCODER = "encoder";
  public static final String PROP_TACTION = "taction"; //Tap action
  public static final String PROP_ALBUM = "album";
  public static final String PROP_TFLIP = "tflip"; //Text view flipped

  public static final String PROP_LIBRARY_FILTER = "lib_filter"; //Book library filter

  public static final String ENCODER_WAVE = "wav";
  /**
   * Aliases ENCODER_WAVE, "wav".
   */
  public static final String ENCODER_DEFAULT = ENCODER_WAVE;

  //Billing information
  public static final String PROP_BILLING = "billing";

  //Related to screen save
  public static final String PROP_SCREEN_TIMEOUT = "screen_timeout";
  public static final String PROP_REMINDER = "reminder";
  public static final String PROP_REMINDER_TIME = "reminder_timeset"; // reminder-time
  public static final String PROP_REMINDER_HOURS = "reminder_hours";
  public static final String PROP_REMINDER_DAYS = "reminder_days";

  //Reminder values
  public static final String REMINDER_OFF = "0";
  /**
   * Aliases REMINDER_OFF, so the default selection is "0".
   */
  public static final String SELECTION_DEFAULT = REMINDER_OFF;

  //Text-to-Speech
  public static final String SPEECH_DEFAULT = "enable";
  public static final String SPEECH_DISABLE = "disable";

  //Notification device options
  public static final int NOVIBRATE_NOTIFICATION = 0;
  public static final int VIBRATE_NOTIFICATION   = 3;

  //Days and hour strings
  public static final String REMINDERS_HOURS_DEFAULT ="2,3,4,5,6";
  public static final String REMINDERS_DAYS_DEFAULT = "0,1,2,3,4,5,6";

  //Flag that determines if introduction reminder should be shown or not
  public static final String PROP_INTRO_REMINDER = "iremind";

  //Flag that determines if version reminder should be shown or not
  public static final String PROP_VERSION_REMINDER = "vremind";

  //Flag that determines if search reminder should be shown or not
  public static final String PROP_SEARCH_REMINDER = "sremind";
  public static final String PROP_SPEECH_REMINDER = "speechremind";

  //Flag that determines if donate reminder should be shown or not
  public static final String PROP_DONATE_REMINDER = "dremind";
  public static final String PROP_DONATE = "donate";

  //Permission releated properties
  public static final String PROP_SHOWADS_OPTIN = "showads_optin";
  public static final String PROP_TRACKER_OPTIN = "tracker_optin";

  //Tutorial flag
  public static final String PROP_TUTORIAL = "seen_tutorial";

  //Book indexes in a Bible that includes the Apocrypha
  public static final int APO_NUM_BOOKS = 7;
  /**
   * Book indexes here are zero-based: APO_BOOK_GEN is 0 and APO_BOOK_REV is 72. The count is
   * therefore 73, one more than the last index.
   */
  public static final int APO_BOOK_COUNT = 73;

  public static final int APO_BOOK_1MACC = 19;
  public static final int APO_BOOK_2MACC = 20;
  public static final int APO_BOOK_BARUCH = 31;
  public static final int APO_BOOK_DANIEL = 33;
  public static final int APO_BOOK_ECCL = 24;
  public static final int APO_BOOK_ESTH = 18;
  public static final int APO_BOOK_GEN = 0;
  public static final int APO_BOOK_ISAIAH = 28;
  public static final int APO_BOOK_PROV = 23;
  public static final int APO_BOOK_PSALM = 22;
  public static final int APO_BOOK_REV = 72;
  public static final int APO_BOOK_SIRACH = 27;
  public static final int APO_BOOK_SONGS = 25;
  public static final int APO_BOOK_WISDOM = 26;
  public static final int APO_BOOK_ACTS = 50;
  public static final int APO_BOOK_DEUT = 4;
  public static final int APO_BOOK_JOB = 21;
  public static final int APO_BOOK_JUDITH = 17;
  public static final int APO_BOOK_TOBIT = 16;
  public static final int APO_BOOK_EZEKIEL = 32;
  public static final int APO_BOOK_HOSEA = 34;
  public static final int APO_BOOK_JOEL = 35;
  public static final int APO_BOOK_JOHN = 49;
  public static final int APO_BOOK_MAL = 45;
  public static final int APO_BOOK_MAT = 46;
  public static final int APO_BOOK_NAHUM = 40;
  public static final int APO_BOOK_NEH = 15;
  public static final int APO_BOOK_JAMES = 65;
  public static final int APO_BOOK_JUDE = 71;

  public static final long PARAM_NONE = 0L;
  public static final int ARGS_NONE = 0;

  //Update summary values (per page)
  public static final int UPDATE_VALID = 0x1;
  public static final int UPDATE_CONFIG = 0x2;
  /**
   * 0x3 is 0x1 | 0x2, so a bit test with & cannot tell UPDATE_LOOKUP apart from UPDATE_VALID or
   * UPDATE_CONFIG. Compare these three with == only.
   */
  public static final int UPDATE_LOOKUP = 0x3;

  //Update summary values (per Google API)
  public static final int UPDATE_GAPI_STORE = 0x400;
  public static final int UPDATE_GAPI_READ = 0x800;
  public static final int UPDATE_GAPI_COMPLETE = 0x1000;
  public static final int UPDATE_GAPI_STATUS = 0x2000;
  public static final int UPDATE_GAPI_ERROR = 0x8000;

  /**
   * The IAP values are not single bits. 0x9000 is 0x8000 | 0x1000, so it shares bits with
   * UPDATE_GAPI_ERROR and UPDATE_GAPI_COMPLETE. A mask test would match the wrong group, so
   * compare these by equality.
   */
  public static final int UPDATE_IAP_STATUS = 0x9000;
  public static final int UPDATE_IAP_CONNECT = 0x9001;
  public static final int UPDATE_IAP_RESULT = 0x9002;
  public static final int UPDATE_IAP_NOT_FOUND = 0x9003;
  public static final int UPDATE_IAP_ERROR = 0x9004;

  public static final String UPDATE_REASON = "reason";

  public static final String COMMAND_UPDATE = "com.evsalix.livebible.update";
  public static final String COMMAND_VIEWER = "com.evsalix.livebible.viewer";

  public static final String CHANNEL_ID1 = "Channel1";
  public static final String CHANNEL_ID2 = "Channel2";

  //LiveBible Configuration version (for upgrades for new features)
  //(allows difference between application and data version)
  public static final int SOFTW_CONFIG = 1;

  /////////////////////////////////////////////////////////////
  public static final int SOFTWARE_VERSION = 138;
  /**
   * Must stay at or below SOFTWARE_VERSION, currently 120 against 138.
   */
  public static final int SOFTWARE_MIN_REQUIRED = 120;
  ////////////////////////////////////////////////////////////
  //Default value for main properties
  public static final String DEFAULT_FONTSIZE = "12pt";
  public static final String DEFAULT_FONTNAME = "sans";
  public static final String DEFAULT_FONTSTYLE = "Normal";
  public static final String DEFAULT_NORMALFONT = "1em";
  /**
   * Limit on the number of history entries, 500.
   */
  public static final int DEFAULT_HISTORY = 500; //Max number of entries for history browsing
  /**
   * Colors are ARGB ints with alpha 0xFF, meaning fully opaque. As a signed int, 0xFF000000 is
   * negative.
   */
  public static final int DEFAULT_TEXTCOLOR = 0xFF000000; //Default text color is Black
  /**
   * 0xFFFFFFFF equals -1 as an int, so -1 cannot double as a "no color" marker next to this value.
   */
  public static final int DEFAULT_BACKCOLOR = 0xFFFFFFFF; //Default back is white
  public static final int DEFAULT_LINKCOLOR = 0xFF0000FF; //Default link is BLUE
  public static final int DEFAULT_REDLETTER = 0xFFF04040; //Default WOJ is RED
  public static final int DEFAULT_HLIGHTCOLOR = 0xFFFFF9CE; //Default highlight is Yellow
  /**
   * Given in minutes. Multiply by MINUTE to get 3,600,000 ms.
   */
  public static final int DEFAULT_REFRESH = 60; //Default refresh of 60 minutes
	
  /**
   * The default station list already carries the ".xml" suffix.
   */
  public static final String STATIONS_DEFAULT = "stationlist.xml";
  public static final String STATIONS_TRACKINFO = "trackinfo.dat";  //Misc data for player
  /**
   * Joined as prefix + name + suffix, for example "stations_" + "en" + ".xml" gives
   * "stations_en.xml".
   */
  public static final String STATIONS_PREFIX = "stations_";
  public static final String STATIONS_SUFFIX = ".xml";
	
  //English Bible Versions
  public static final int ENG_AMP = 0;
  public static final int ENG_ASV = 1;
  public static final int ENG_BBE = 2;
  public static final int ENG_DARBY = 3;
  public static final int ENG_DRA = 4;
  public static final int ENG_DRB = 5;
  public static final int ENG_ERV = 6;
  public static final int ENG_EREV = 7;
  public static final int ENG_ESV = 8;
  public static final int ENG_GNT = 9;
  public static final int ENG_ISV = 10;
  public static final int ENG_KJV = 11;
  public static final int ENG_MSG = 12;
  public static final int ENG_NASB = 13;
  public static final int ENG_NET  = 14;
  public static final int ENG_NIV = 15;
  public static final int ENG_NIV1984 = 16;
  public static final int ENG_NKJV = 17;
  public static final int ENG_NLT = 18;
  public static final int ENG_WE = 19;
  public static final int ENG_WEB = 20;
  public static final int ENG_WYC = 21;
  public static final int ENG_YLT = 22;
  public static final int ENG_OBJ = 23;
  public static final int ENG_MHC = 24;
  public static final int ENG_MHCW = 25;
  public static final int ENG_WES = 26;
  public static final int ENG_JFB = 27;
  public static final int ENG_KJT = 28;

  //English download
  public static final int ENG_DOWNLOAD = 100;

  //German Bible Versions
  public static final int GER_LUT = 0;		//0 - Luther
  public static final int GER_LUTH1545 = 1;	//1 - Luther (1545 edition)
  public static final int GER_SCH1951 = 2;	//2 - Schlachter 1951/1952
  public static final int GER_SCH2000 = 3;	//3 - Schlachter 2000

  /**
   * Literal 1, equal to GER_LUTH1545, not GER_LUT (0).
   */
  public static final int DEFAULT_GER_LUTHER = 1; //Default is Luther 1545


  //Spanish Bible Versions
  public static final int SPA_LBLA = 0;		//0 - La Biblia de las Americas - LBLA
  public static final int SPA_NVI = 1; 		//1 - Nueva Version International - NVI
  public static final int SPA_RVA = 2;		//2 - Reina Valera Actualizada (Deafult)
  public static final int SPA_RVR1960 = 3; 	//3 - Spanish Reina Valera 1960 (RV-1960)
  public static final int SPA_RVR1995 = 4;	//4 - Spanish Reina Valera 1995 (RV-1995)
  public static final int SPA_DHH = 5;		//5 - Dios Habla Hoy: Dios Habla Hoy (DHH)
  public static final int SPA_SE = 6;		//6 - La Biblia de Estudio (SE)
  public static final int SPA_NBLH = 7;		//7 - Nueva Biblia Latinoamericana de hoy
  public static final int SPA_BLP = 8;		//8 - Biblia La Palabra
  public static final int SPA_BLPH = 9;		//9 - Biblia Palabra Hoy

  /**
   * Repeats the literal 13, which equals ENG_NASB, rather than referring to it. Renumbering the
   * ENG_ values means updating this by hand.
   */
  public static final int DEFAULT_ENG_NASB = 13;
  /**
   * Literal 2, equal to SPA_RVA. Keep it in step if the Spanish indexes change.
   */
  public static final int DEFAULT_ESP_RVA = 2;

  //French Bible Versions
  public static final int FRE_BDS = 0;			//0 - Bible du Semeur (1992)
  public static final int FRE_LSG = 1;			//1 - Louis Segond 1910 (Default)
  public static final int FRE_NBS = 2;			//2 - Nouvelle Bible Segond - revised version of the original Segond Bible
  public static final int FRE_PDV = 3;			//3 - Parole de Vie (1981)
  public static final int FRE_DAR = 4;			//4 - Bible A. Darby, 1860/1885/1939
  public static final int FRE_MAR = 5;			//5 - Marty, 1855, 1872
  public static final int FRE_NEG1979 = 6;		//6 - Nouvelle Edition de Geneve (NEG) 1979

  /**
   * Literal 1, equal to FRE_LSG. Keep it in step if the French indexes change.
   */
  public static final int DEFAULT_FRA_LSG = 1;

  //Italian Bible Versions
  public static final int ITA_CEI = 0;            //0 - Commissione Episcopale per l'Italia - 1971 (Default)
  public static final int ITA_LND = 1;            //1 - La Nuova Diodati - 1991
  public static final int ITA_RB = 2;             //2 - Riveduta e Corretatta -1927
  public static final int ITA_NR1994 = 3; 	//3 - Nuova Riveduta - 1994
  public static final int ITA_NR2006 = 4;		//4 - Nuova Riveduta - 2006
  public static final int ITA_CEI2008 = 5;	//5 - Commissione Episcopale per l'Italia - 2008

  /**
   * Refers to ITA_CEI itself, so it follows any renumbering automatically.
   */
  public static final int DEFAULT_ITA_CEI = ITA_CEI;

  //Portuguese Bible Versions
  public static final int POR_AA = 0; 	//0
  public static final int POR_VFL = 1; 	//1 - Edicao Sec XXI (Verso a Linha Brasileira) - 1916/2007

  public static final int DEFAULT_POR_JFAA = 0;

  //Hebrew Bible Version
  public static final int HEB_WLCV = 0; 	//0 - Westminster Leningrad Codex

  public static final int DEFAULT_HEB_TANAKH = 0;

  //Dutch Bibile Version
  public static final int DEFAULT_NL_HTB = 0;

  //Russian Bibile Version
  public static final int DEFAULT_RUS_RUSV = 0;

  //Polish Bibile Version
  public static final int POL_BG = 0;
  public static final int DEFAULT_POL_PBG = 0;

  //Hungarian Bibile Version
  public static final int DEFAULT_HUN_KAIROLI = 0;

  //Ukrainian Bibile Version
  public static final int DEFAULT_UKR_UBV = 0;

  //Korean Bible Version
  public static final int KOR_KOR = 0;
  public static final int DEFAULT_KOR_KOREAN = 0;

  //Albanian Bibile Version
  public static final int DEFAULT_ALB_ALB = 0;

  //Philippines Bible Version
  public static final int PHIL_ADB = 0;
  public static final int DEFAULT_FIL_ADB = 0;

  //Haitian Creole Bible Version
  public static final int DEFAULT_HAT_HCV = 0;

  //Latin Bible Version
  public static final int DEFAULT_LAT_VULGATE = 0;

  //Languages supported by the Bible database
  public static final int LANG_FIRST = 0;
  public static final int LANG_ENGLISH = 0;
  public static final int LANG_FRENCH = 1;
  public static final int LANG_SPANISH = 2;
  public static final int LANG_PORTUGUESE = 3;
  public static final int LANG_ITALIAN = 4;
  public static final int LANG_CHINESE = 5;
  public static final int LANG_CREOLE = 6;     //Haitian Creole
  public static final int LANG_RUSSIAN = 7;
  public static final int LANG_UKRAINIAN = 8;
  public static final int LANG_HUNGARIAN = 9;
  public static final int LANG_ALBANIAN = 10;
  public static final int LANG_NETHERLANDS = 11;
  public static final int LANG_PHILIPPINES = 12;
  public static final int LANG_HEBREW = 13;
  public static final int LANG_LATIN = 14;
  public static final int LANG_GERMAN = 15;
  public static final int LANG_KOREAN = 16;
  public static final int LANG_POLISH = 17;
  /**
   * Must always equal the highest LANG_ value above, currently LANG_POLISH (17). A new language
   * needs the next index, 18, and LANG_LAST raised to match, or loops over LANG_FIRST..LANG_LAST
   * will leave it out.
   */
  public static final int LANG_LAST = 17;      //must be altered when adding new language
  /**
   * Sits outside the LANG_FIRST..LANG_LAST range (0..17), so it can never be mistaken for a single
   * language.
   */
  public static final int LANG_ALL = 25;

  //Chinese versions
  public static final int CHN_CUVS = 0; //Version Union simplified

  public static final int CHN_CUV = 1; //Version Union traditional

  public static final int CHN_CNVS = 2; //Chinese Bible - Simplified
  public static final int CHN_CNVT = 3; //Chinese New Version (Traditional)
  public static final int DEFAULT_CHN_CUVS  = CHN_CUVS;

  //Chinese simplified versions
  public static final int CHN_CNV  = 4; //Chinese New Version
  public static final int CHN_CUVMPS = 5; //Modern Punctuated Version (simplified)

  public static final int CHN_CUVMPT = 6; //CUV What Jesus Said (Traditional)

  //Copyright Bit Significance
  public static final int COPYRIGHTS_LOCKMAN = 0;
  public static final int COPYRIGHTS_LOCKMAN_AMP  = 1;
  public static final int COPYRIGHTS_LOCKMAN_NASB  = 2;
  public static final int COPYRIGHTS_BIBLICA  = 3;
  public static final int COPYRIGHTS_CROSSWAY  = 4;
  public static final int COPYRIGHTS_UNITEDBIBLE = 5;
  public static final int COPYRIGHTS_TYNDALE    = 6;
  public static final int COPYRIGHTS_UNITEDSOCIETY    = 7;
  public static final int COPYRIGHTS_NELSON    = 8;
  public static final int COPYRIGHTS_ALLIANCEBIBLIQUE    = 9;
  public static final int COPYRIGHTS_BIBLICA_1984  = 10;
  public static final int COPYRIGHTS_NAVPRESS = 11;
  public static final int COPYRIGHTS_SOON_EDUCATIONAL = 12;
  public static final int COPYRIGHTS_ARTISTS_FOR_ISRAEL = 13;
  public static final int COPYRIGHTS_SOCIETE_BIBLIQUE_GENEVE = 14;
  public static final int COPYRIGHTS_SOCIETA_BIBLICA_GENEVA = 15;
  public static final int COPYRIGHTS_BIBLICA_2000 = 16;
  public static final int COPYRIGHTS_WORLD_BIBLE_CENTER = 17;
  public static final int COPYRIGHTS_BIBLICAL_STUDY_PRESS = 18;
  public static final int COPYRIGHTS_WORLDWIDE_BIBLE_SOCIETY = 19;
  public static final int COPYRIGHTS_ISV_FOUNDATION = 20;
  public static final int COPYRIGHTS_SOCIEDAD_BIBLICA = 21;


  //Advertising unit identifiers
  public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
  public static final String AD_TEST_PUBLISHER_UNIT_ID = "/6499/example/banner";
  public static final String AD_INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

  public static final String AD_TEST_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
  public static final String AD_TEST_REWARD_VIDEO_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";
  public static final String AD_TEST_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

  public static final String TEST_DEVICE_NEXUS = "YOUR_TEST_DEVICE_ID";

  public static final String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
  public static final String YOUTUBE_DEVELOPER_KEY_RELEASE = "YOUR_YOUTUBE_DEVELOPER_KEY";
  public static final String YOUTUBE_DEVELOPER_KEY_DEBUG = "YOUR_YOUTUBE_DEVELOPER_KEY_DEBUG";

  /**
   * Width and height in pixels. A square image is 512 * 512 = 262,144 pixels.
   */
  public static final int THUMBNAIL_SIZE = 512; //512x512 image

  //Error Message
  public static final String ERROR_TAG = "Error";
  public static final String MIME_APPLICATION = "application/*";
  public static final String MIME_IMAGE = "image/*";
  public static final String MIME_AUDIO = "audio/*";
  public static final String MIME_TEXT = "text/plain";
  public static final String MIME_BYTES = "application/octet-stream";
  public static final String MIME_HTML = "text/html";
  public static final String ENCODING_UTF8 = "UTF-8";
  /**
   * Time units are in milliseconds. DAY comes to 86,400,000, which still fits in an int.
   * Multiplying DAY by 25 or more passes Integer.MAX_VALUE (about 2.147e9) and wraps negative, so
   * widen to long before multiplying.
   */
  public static final int SECOND = 1000;
  public static final int MINUTE = 60*SECOND;
  public static final int HOUR = 60*MINUTE;
  public static final int DAY = 24*HOUR;
  /**
   * 30 * 1000 = 30,000 ms.
   */
  public static final int INTERSTITIAL_DELAY = 30*SECOND;  //Interstitial delay before start up
  /**
   * 1 * 60,000 = 60,000 ms.
   */
  public static final int DEFAULT_SCREEN_TIMEOUT = 1*MINUTE;

  //Feature changes
  public static final int FEATURE_READER   = 0;
  public static final int FEATURE_RECORDER = 0x1;
  public static final int FEATURE_DOWNLOAD = 0x2;
  public static final int FEATURE_ALL_OPTIONS = 0xF;

  /**
   * Activity request codes must fit in the lower 16 bits on Android. These run 257..264, leaving a
   * gap at 260..261.
   */
  public static final int BROWSER_REQUESTCODE = 257;
  public static final int NOTES_REQUESTCODE = 258;
  public static final int FEEDS_REQUESTCODE = 259;
  public static final int WEBVIEW_REQUESTCODE = 262;
  public static final int GALLERY_REQUESTCODE = 263;
  public static final int IAP_PURCHASE_REQUESTCODE = 264;

  /**
   * Permission request codes run 1000..1004, apart from the activity request codes above.
   */
  public static final int RC_INTERNET = 1000;
  public static final int RC_READ_EXTERNAL_STORAGE = 1001;
  public static final int RC_WRITE_EXTERNAL_STORAGE = 1002;
  public static final int RC_RECORD_AUDIO = 1003;
  public static final int RC_COARSE_LOCATION = 1004;

  /**
   * Shares the value 1001 with RC_READ_EXTERNAL_STORAGE. The two must only be handled on separate
   * paths, never in the same switch.
   */
  public static final int EVENT_INTERSTITIAL_AD = 1001;

  //Book categories and download limits
  public static final int BOOK_APOCRYPHA = 0;
  public static final int BOOK_STD = 1;
  public static final int BOOK_OLD_TESTAMENT = 2;
  public static final int BOOK_NEW_TESTAMENT = 3;
  /**
   * 0 stands for no limit, so a check on this value must come before any "count >= limit" test.
   * Otherwise every download would be refused.
   */
  public static final int BOOK_DOWNLOAD_UNLIMITED = 0;
  public static final int BOOK_DOWNLOAD_FREE = 5;
  public static final int BOOK_DOWNLOAD_RESTRICTED = 200;
  public static final int BOOK_DOWNLOAD_HARDER = 300;
  public static final int BOOK_DOWNLOAD_HARD = 400;
  public static final int BOOK_DOWNLOAD_SOFT = 500;

  //Reader tab information
  public static final int MODE_CHAPTER = 0;
  public static final int MODE_BOOK = 1;
  public static final int MODE_FULL = 2;

  public static final String PROV_GATEWAY = "BibleGateway";
  public static final String PROV_FAVORITES = "Favorites";
  public static final String PROV_USER = "UserDefined";
  public static final String PROV_CROSSWAY = "Crossway";

  /**
   * Private so the class cannot be instantiated. It only holds constants.
   */
  private Constants() {}
}
