package com.almevex.plugin.apps.BloccoGourmet.common;

/**
 * HTTP定数クラス.
 *
 */
public final class HttpConstants {
    /** コンストラクタ. */
    private HttpConstants() { }
    /** HTTPタイムアウト. */
    public static final int HTTP_TIMEOUT = 30 * 1000;  
    /** URL Scheme- */
    public static final String URL_SCHEME_AFTER_STR = "://";

    /**
     * 処理種別.
     */
    public enum REST_TYPE {

        /** ＧＥＴ. */
        GET 
        /** ＰＯＳＴ. */
        , POST
        /** ＰＵＴ. */
        , PUT
        /** ＤＥＬＥＴＥ. */
        , DELETE
    }

    
    
    /** HTTPヘッダ：Locationキー. */
    public static final String HEADER_LOCATION_KEY = "Location";
    
    /** HTTPヘッダ：コンテントタイプ. */
    public static final String HEADER_CONTENT_TYPE = "Content-type";

    /** HTTPヘッダ：クッキーキー. */
    public static final String HEADER_COOKIE_KEY = "cookie";
    
    /** HTTPヘッダ：セットクッキーキー. */
    public static final String HEADER_SET_COOKIE_KEY = "set-cookie";

    /**  HTTPステータスコード:NG.*/
    public static final String HTTP_STATUSCODE_NG = "NG";

    /** 
     * HTTPステータスコード:失敗.
     * 要はエラーの事
     */
    public static final int HTTP_STATUSCODE_ERROR = 400;

    /** コンテントタイプ：WAVタイプ. */
    public static final String CONTENTTYPE_AUDIO = "audio/wav";

    /** コンテントタイプ：バイナリタイプ. */
    public static final String CONTENTTYPE_BINARY = "application/octet-stream";

    /** コンテントタイプ：FORMタイプ.*/
    public static final String CONTENTTYPE_FORM = "application/x-www-form-urlencoded";

    /** コンテントタイプ：IMAGEタイプ.*/
    public static final String CONTENTTYPE_IMAGE = "image/jpeg";

    /** コンテントタイプ：MULTIタイプ.*/
    public static final String CONTENTTYPE_MULTI = "multipart/form-data";

    /** コンテントタイプ：VIDEOタイプ. */
    public static final String CONTENTTYPE_VIDEO = "video/3gpp";

    /** コンテントタイプ：VXMLタイプ.*/
    public static final String CONTENTTYPE_VXML = "application/voicexml+xml";

    /** コンテントタイプ：AUDIOタイプ.*/
    public static final String CONTENTTYPE_XAUDIO = "audio/x-wav";

    /** コンテントタイプ：XMLタイプ.*/
    public static final String CONTENTTYPE_XML = "application/xml";

    /** コンテントタイプ：ZIPタイプ. */
    public static final String CONTENTTYPE_ZIP = "application/zip";
    
    
    /** (401) エラーコード. */
    public static final int RESULT_ERROR_401 = 401;

    /** (403) エラーコード. */
    public static final int RESULT_ERROR_403 = 403;

    /** (404) エラーコード. */
    public static final int RESULT_ERROR_404 = 404;
    
    /** (405) エラーコード. */
    public static final int RESULT_ERROR_405 = 405;

    /** (500) エラーコード. */
    public static final int RESULT_ERROR_500 = 500;

    /** (503) エラーコード. */
    public static final int RESULT_ERROR_503 = 503;
}
