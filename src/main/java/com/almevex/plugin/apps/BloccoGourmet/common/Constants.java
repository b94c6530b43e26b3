/*
 * Groups app-wide constants: keys for intent extras and saved search conditions, SharedPreferences
 * keys, date-time format patterns, web service request URIs, area levels and two enums. The
 * private constructor keeps the class from being instantiated. Every request URI derives from
 * API_BASE_URI. That base is read from a system property once, when the class loads, so setting
 * the property afterwards changes none of the URIs.
 */
package com.almevex.plugin.apps.BloccoGourmet.common;

import com.almevex.plugin.apps.BloccoGourmet.R;

/**
 * 
 * 定数クラス.
 *
 */
public final class Constants {
    /** コンストラクタ. */
    private Constants() { }
    /** デバッグフラグ. */
    public static final boolean DEBUG = true;

    /** ログ用タグ. */
    public static final String TAG = "BloccoGourmet";

    /** 表示アプリケーション名. */
    public static final String APP_NAME = "グルメサーチ";

    /** 通知バーアイコンID. */
    public static final int NOTIFICATION_ID = R.drawable.icon;

    public static final int BTN_SEARCH = 0;
   
    /** Blocco商品パッケージ名. */
    public static final String BLOCCO_PACKAGE_NAME = "com.gclue.tpon";

    /** CPID. */
    public static final String CPID_DEFAULT = "DCMSS";

    /** Blocco開発者ID. */
    public static final String BLOCCO_DEV_ID = "YOUR_BLOCCO_DEV_ID";

    /**
     * 検索回復不可都道府県.
     * 
     * 青森 秋田 山形 茨城 群馬 山梨 富山 福井 三重 滋賀 奈良 和歌山 鳥取 島根 山口 佐賀
     */
    public static final String[] NOT_AVAILABLE_PREFECTURES = new String[] {
        "青森",
        "秋田",
        "山形",
        "茨城",
        "群馬",
        "山梨",
        "富山",
        "福井",
        "三重",
        "滋賀",
        "奈良",
        "和歌山",
        "鳥取",
        "島根",
        "山口",
        "佐賀"};

    /*************************************************************************
     * 画面間やサービスに渡すデータのキー値.
     *************************************************************************/
    /** 前回の検索パラメータの保存. */
    public static final String DATA_MAP_LOCATION = "data";
    
    /** 実行済みの検索パラメータの保存. */
    public static final String DATA_MAP_LOCATION_EXECUTED = "data_executed";

    /** 位置情報検索のブロッコID. */
    public static final String APPNAME_MAP_LOCATION = "appName";

    /** キーワード検索のブロッコID. */
    public static final String APPNAME_SEARCH_KEYWORD = "appName_search_keyword";

    /** エリア検索のブロッコID. */
    public static final String APPNAME_SEARCH_LOCATION = "appName_search_location";

    /** 前回のキーワード検索条件の保存. */
    public static final String DATA_SEARCH_KEYWORD = "data_search_keyword";

    /** 前回のエリア検索条件の保存. */
    public static final String DATA_SEARCH_LOCATION = "data_search_location";

    /** 実行済みのエリア検索条件の保存. */
    public static final String DATA_SEARCH_LOCATION_EXECUTED = "data_search_location_executed";

    /** 実行済みのキーワード検索条件の保存. */
    public static final String DATA_SEARCH_KEYWORD_EXECUTED = "data_search_keyword_executed";

    /** 前回の予算検索条件の保存. */
    public static final String DATA_SEARCH_BUDGET = "data_search_budget";

    /** 前回のジャンル検索条件の保存. */
    public static final String DATA_SEARCH_GENRE = "data_search_genre";

    /** SharedPreferencesアクセス用キー文字列 */
    public static final String EXTRA_LAUNCH_MODE = "EXTRA_LAUNCH_MODE";

    /** Sniffer用アクション文字列(サービス起動). */
    public static final String ACTION_START_SERVICE = 
        "com.almevex.plugin.apps.action.BloccoMap.START_SERVICE";

    /** Sniffer用アクション文字列(Activity起動). */
    public static final String ACTION_START_ACTIVITY = 
        "com.almevex.plugin.apps.action.BloccoMap.START_ACTIVITY";

    /** アクション種別の取得用キー. */
    public static final String ACTION_TYPE = "actionType";
    
    /** ACTION_TYPE受け取り値：検索起動. */
    public static final String ACTION_TYPE_SEARCH = "search";

    /** ACTION_TYPE受け取り値：ブックマーク地図起動. */
    public static final String ACTION_TYPE_MAP = "bookmarkMap";

    /** アクションがトリガになった場合のSnifferからContext受け取り用キー. */
    public static final String EXTRA_ACTION_CONTEXT = "EXTRA_ACTION_CONTEXT";

    /** Webサービス呼び出しレスポンス受け取り用キー. */
    public static final String EXTRA_SEARCH_RESULT = "EXTRA_SEARCH_RESULT";

    /** 検索条件受け取り用キー. */
    public static final String EXTRA_SEARCH_CONDITION = "EXTRA_SEARCH_CONDITION";

    /** intentキー(住所リスト) . */
    public static final String EXTRA_ADDRESS_LIST = "EXTRA_ADDRESS_LIST";

    /*************************************************************************
     * Preferenceに渡すデータのキー値.
     *************************************************************************/

    /** Preferenceキー：予算下限コード. */
    public static final String KEY_SEARCH_BUDGET_CODE_0 = "KEY_SEARCH_BUDGET_CODE_0";

    /** Preferenceキー：予算下限名. */
    public static final String KEY_SEARCH_BUDGET_NAME_0 = "KEY_SEARCH_BUDGET_NAME_0";

    /** Preferenceキー：予算上限コード. */
    public static final String KEY_SEARCH_BUDGET_CODE_1 = "KEY_SEARCH_BUDGET_CODE_1";

    /** Preferenceキー：予算上限名. */
    public static final String KEY_SEARCH_BUDGET_NAME_1 = "KEY_SEARCH_BUDGET_NAME_1";

    /** Preferenceキー：緯度. */
    public static final String KEY_SEARCH_LATITUDE = "KEY_SEARCH_LATITUDE";

    /** Preferenceキー：経度. */
    public static final String KEY_SEARCH_LONGITUDE = "KEY_SEARCH_LONGITUDE";

    /** Preferenceキー：ジャンルコード. */
    public static final String KEY_SEARCH_GENRE_CODE = "KEY_SEARCH_GENRE_CODE";

    /** Preferenceキー：ジャンル名. */
    public static final String KEY_SEARCH_GENRE_NAME = "KEY_SEARCH_GENRE_NAME";

    /** Preferenceキー：ソート種別. */
    public static final String KEY_SEARCH_SORT_ORDER = "KEY_SEARCH_SORT_ORDER";

    /** 施設出力日時書式. */
    public static final String FORMAT_DATE = "yyyy-MM-dd' 'HH:mm:ss";

    /** 施設出力日時書式(RFC3339). */
    public static final String FORMAT_DATE_RFC3339 = 
        "yyyy-MM-dd'T'HH:mm:ssZ";

    /** 施設出力日時書式(RFC3339 UTC). */
    public static final String FORMAT_DATE_RFC3339_UTC = 
        "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** 施設出力日時書式(RFC3339 MILLISEC-1). */
    public static final String FORMAT_DATE_RFC3339_MILLISEC_1 = 
        "yyyy-MM-dd'T'HH:mm:ss.SZ";

    /** 施設出力日時書式(日付). */
    public static final String FORMAT_DATE_NUMBER = "yyyyMMddHHmmss";
    
    /** 施設出力日時書式(日付-分). */
    public static final String FORMAT_DATE_NUMBER_MIN = "yyyyMMddHHmm";
    
    /** 施設出力日付書式(日付). */
    public static final String FORMAT_DATE_DAY = "yyyyMMdd";

    /** API Key. */
    public static final String API_KEY = "YOUR_API_KEY";
    
    public static final String ACCOUNT_LIMIT_VALUE = "";
    
    /**
     * Base URI of the Hot Pepper web service. The system property "bloccogourmet.api" replaces it
     * (e.g. "http://127.0.0.1:8080/" for the local replacement server in stubs/api-server).
     */
    public static final String API_BASE_URI = System.getProperty("bloccogourmet.api", "https://webservice.recruit.co.jp/");

    /**
     * Request URI for the gourmet (shop) search of the same service.
     */
    public static final String GOURMET_REQUEST_URI = API_BASE_URI + "hotpepper/gourmet/v1/";

    /**
     * Like the gourmet URI, this is the base followed by a fixed path with no separator added, so
     * a base lacking its trailing slash would run the host straight into "hotpepper".
     */
    public static final String BUDGET_REQUEST_URI = API_BASE_URI + "hotpepper/budget/v1/";
    
    /**
     * Genre codes are requested from the same base, so one property value redirects the budget,
     * genre, area and gourmet requests together.
     */
    public static final String GENRE_REQUEST_URI = API_BASE_URI + "hotpepper/genre/v1/";
    
    /**
     * The area request path targets small areas only; the constants here build no URI for middle
     * or large areas.
     */
    public static final String AREA_REQUEST_URI = API_BASE_URI + "hotpepper/small_area/v1/";
    
    /**
     * Area levels rise with size: SMALL_AREA 1, MIDDLE_AREA 2, LARGE_AREA 3. TOP_AREA_LEVEL
     * repeats 3, so the top level is the large area, and any comparison by number depends on this
     * order.
     */
    public static final int LARGE_AREA = 3;
    public static final int MIDDLE_AREA = 2;
    public static final int SMALL_AREA = 1;
    public static final int LIMIT_BUDGET = 2; 
    public static final int TOP_AREA_LEVEL = 3;  
    
    /**
     * A charset name in the form Java's charset APIs accept, followed by the carriage-return
     * line-feed pair used as a line terminator.
     */
    public static final String CHARSET_UTF_8 = "UTF-8";  
    public static final String DATA_FORMAT_CRLF = "\r\n";  
    public static final String BASIC = "1";
    
    /**
     * A bare format token, not a MIME type; the full XML content type is CONTENTTYPE_XML in
     * HttpConstants. The header name below is lowercase while HttpConstants spells it
     * "Content-type", and HTTP header names compare without regard to case.
     */
    public static final String CONTENT_TYPE_XMLSTR ="xml";
    
    /**  HeaderContentType. */
    public static final String HEADER_CONTENT_TYPE = "content-type";
    
    /**  HeaderCookie. */
    public static final String HEADER_COOKIE_KEY = "cookie" ;
    
    /**  最大回数. */
    public static final int AUTHORIZE_RETRY_COUNT = 3;

    /** エリア検索種別. */
    public static enum AREA_SEARCH_TYPE {
        /**
         * Ordinals follow declaration order, NONE 0 through PRESENT_LOCATION 3, so inserting or
         * reordering constants shifts the ordinal of every later one.
         */
        NONE, 
        AREA_CODE, 
        SPOT_LOCATION, 
        PRESENT_LOCATION
    }
    /** DCMエラーコードメッセージＥＮＵＭ. */
    public enum DCMErrorMessage {
        /**
         * Each code pairs its constant name with an English message. E010.name() gives "E010"
         * while E010.toString() gives "Http Client Timeout Error", and valueOf looks constants up
         * by name, not by message.
         */
        E001("Unauthorized Account Error")
        ,E002("Unexpected Service Class Error")
        ,E003("Unsupported Http Client Error")
        ,E004("Unsupported Http Response Data Error")
        ,E005("Unsupported ServiceManager Create Error")
        ,E006("Unexpected Service Method Error")
        ,E007("Unexpected Service Process Error")
        ,E008("Unexpected Request Parameter Error")
        ,E009("Permission Denied. Please check permissions of application.")
        ,E010("Http Client Timeout Error")
        ,E011("Unauthorized. Account lock.")
        ,E012("Not truested servier certificate")
        ;
        
        /**
         * コンストラクタ.
         * @param text 内容
         */
        private DCMErrorMessage(final String text) {
            // The message is fixed at construction and held in a final field, so each constant's
            // text never changes.
            this.text = text;
        }
        
        /**.テキスト. */
        private final String text;
        
        /**
         * 文字列変換
         * @return 内容
         */
        public String toString() {
            // Overriding toString means string concatenation and String.valueOf print the message
            // rather than the code name.
            return text;
        }
        
    }
    
}
