/*
 * Keeps key/value settings in one static Properties object shared across the whole process and
 * saves it to a private app file named by FILE. load reads that file into the shared map and store
 * writes the whole map back. set, get, remove and getSize only touch memory, so a change is lost
 * unless store runs afterwards, and saved values are absent until load has run. Read and write
 * errors are logged when DEBUG is set and are otherwise ignored.
 */
package com.almevex.plugin.apps.BloccoGourmet.util;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * 設定のユーティリティ
 */
public final class SettingUtil {

    /** ログ出力のタグ */
    private static final String TAG = "SettingUtil";
    /** デバッグ用 */
    private static final boolean DEBUG = true;
    /** ファイル名 */
    private static final String FILE = "setting";

    /** 最終発動位置(緯度) */
    public static final String DATA_FIRED_LATITUDE = "DATA_FIRED_LATITUDE";
    /** 最終発動位置(経度) */
    public static final String DATA_FIRED_LONGITUDE = "DATA_FIRED_LONGITUDE";
    /** 最終発動(住所) */
    public static final String DATA_FIRED_ADDRESS = "DATA_FIRED_ADDRESS";

    /** プロパティオブジェクト */
    private static Properties props = new Properties();

    /**
     * コンストラクタ
     */
    private SettingUtil() {
    }

    /**
     * 設定のロード
     * @param context コンテキスト
     */
    public static void load(Context context) {
        try {
            // Properties.load adds entries without clearing the map, so keys set in memory
            // beforehand stay unless the file has the same key, in which case the file's value
            // wins. A missing file leaves the map unchanged.
            InputStream is = context.openFileInput(FILE);
            props.load(is);
            is.close();
        } catch (FileNotFoundException e) {
            if (DEBUG) {
                Log.e(TAG, "", e);
            }
        } catch (IOException e) {
            if (DEBUG) {
                Log.e(TAG, "", e);
            }
        }
    }

    /**
     * 設定のストア
     * @param context コンテキスト
     */
    public static void store(Context context) {
        try {
            // MODE_PRIVATE replaces the file's previous contents, so the file ends up holding
            // exactly the keys now in memory, and removed keys disappear from it.
            OutputStream os = context.openFileOutput(FILE, Context.MODE_PRIVATE);
            props.store(os, null);
            if (DEBUG) {
                Log.d(TAG, "size: " + props.size());
                Iterator<Object> keyItr = props.keySet().iterator();
                while (keyItr.hasNext()) {
                    String key = (String) keyItr.next();
                    String value = props.getProperty(key);
                    Log.d(TAG, "key=" + key + " value=" + value);
                }
            }
            os.close();
        } catch (FileNotFoundException e) {
            if (DEBUG) {
                Log.e(TAG, "", e);
            }
        } catch (IOException e) {
            if (DEBUG) {
                Log.e(TAG, "", e);
            }
        }
    }

    /**
     * 設定の登録
     * @param key キー
     * @param value 値
     */
    public static void set(String key, String value) {
        props.setProperty(key, value);
    }

    /**
     * 設定の取得
     * @param key キー
     * @return 値
     */
    public static String get(String key) {
        // Returns null when the key is absent, for example before load or after remove.
        return props.getProperty(key, null);
    }

    /**
     * 設定の登録数の取得
     * @return 登録数
     */
    public static int getSize() {
        return props.size();
    }

    /**
     * 設定の削除
     * @param key キー
     */
    public static void remove(String key) {
        props.remove(key);
    }

}
