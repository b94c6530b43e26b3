/*
 * Collects static helpers used around the plugin. They turn NameValuePair lists into query
 * strings, with or without URL encoding, build a DOM Document from a stream, show one-button alert
 * dialogs, check for and launch the BLOCCO package, and format android.location.Address values as
 * text. The methods keep no state and do not call one another, except that isBloccoInstalled
 * passes Constants.BLOCCO_PACKAGE_NAME to isInstalledPackage and getAddressString delegates to
 * getAddressStringWithSeparator with an empty separator. Some helpers return a fallback instead of
 * throwing: getDom returns null and convertParameterWithURLEncode returns the empty string.
 */
package com.almevex.plugin.apps.BloccoGourmet.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.util.Log;

import com.almevex.plugin.apps.BloccoGourmet.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 共通で使用可能なメソッドを定義しているUtilクラス.
 */
public final class Util {

    /** TAG */
    public static final String TAG = "BloccoGourmet";
    /** DEBUG */
    public static final boolean DEBUG = true;

    /** デフォルトのバッファサイズ. */
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * コンストラクタ.
     */
    private Util() {
    }

    /**
     * パラメータの文字列変換.
     * @param pairs NameValuePairs
     * @return String 文字列
     */
    public static String convertParameter(List<NameValuePair> pairs) {
        // Joins pairs as key=value with & between them and no encoding, so [(a,1),(b,null)] gives
        // "a=1&b=". A pair with a null key adds nothing itself, but the & before it is still
        // appended.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pairs.size(); i++) {
            NameValuePair pair = pairs.get(i);
            if (i > 0) {
                builder.append("&");
            }
            final String key = pair.getName();
            final String value = pair.getValue();
            if (key != null) {
                builder.append(key);
                builder.append("=");
                if (value != null) {
                    builder.append(value);
                }
            }
        }
        return builder.toString();
    }

    /**
     * パラメータをエンコードして文字列変換.
     * @param list NameValueList
     * @param encode エンコード
     * @return String 文字列
     */
    public static String convertParameterWithURLEncode(List<NameValuePair> list, String encode) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream content = null;
        try {
            // UrlEncodedFormEntity percent-encodes names and values in the given charset. Its
            // bytes are then copied through a 4096-byte buffer and decoded with the same charset
            // to produce the string.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, encode);
            content = entity.getContent();
            final byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            int len;
            while ((len = content.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
            return new String(output.toByteArray(), encode);
        } catch (Exception e) {
            // Any failure, such as an unsupported encode name, is logged and falls through to
            // return the empty string below.
            LogUtil.w("Util", "Util#convertParameter() error", e);
        } finally {
            try {
                content.close();
            } catch (Exception e) {
                LogUtil.w("Util", "Util#convertParameter() error", e);
            }
        }
        return "";
    }

    /**
     * 引数の都道府県が配信エリア外でないかをチェックする。
     * @param pref String 都道府県
     * @return boolean 配信エリア内の場合 true, 配信エリア外の場合 false
     */
    public static boolean isAvailablePrefecture(String pref) {
        // Returns false only on an exact, case-sensitive match against an entry of
        // Constants.NOT_AVAILABLE_PREFECTURES; anything else counts as available.
        for (int i = 0; i < Constants.NOT_AVAILABLE_PREFECTURES.length; i++) {
            if (pref.equals(Constants.NOT_AVAILABLE_PREFECTURES[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * 引数のInputStreamからDocument取得.
     * @param content InputStream
     * @return Document 取得できない場合はnull
     */
    public static Document getDom(InputStream content) {
        Document doc = null;
        if (content != null) {
            try {
                // A new factory and builder with default settings are made per call. Parser
                // configuration, SAX and I/O errors are all swallowed, so a null return cannot
                // tell a malformed document from a read failure, and a null stream also gives
                // null.
                DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dombuilder = dbfactory.newDocumentBuilder();
                doc = dombuilder.parse(new InputSource(content));
            } catch (ParserConfigurationException e) {
            } catch (FactoryConfigurationError e) {
            } catch (SAXException e) {
            } catch (IOException e) {
            }
        }
        return doc;
    }

    /**
     * 簡易的なアラートを出す. 「了解」ボタンのみ表示される.
     * @param context Context
     * @param title タイトル（表示しない場合はnull）
     * @param message メッセージボックスに表示する内容
     */
    public static void showSimpleAlert(Context context, String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The 了解 button only dismisses the dialog.
        builder.setPositiveButton("了解", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 簡易的なアラートを出す. 「はい」ボタンが表示されるalert.
     * @param activity Activity
     * @param title タイトル（表示しない場合はnull）
     * @param message メッセージボックスに表示する内容
     * @param finishWhenClosed アラートを閉じたときにこのアクティビティも閉じる場合はtrue
     */
    public static void showSimpleAlert(final Activity activity, String title, String message,
            final boolean finishWhenClosed) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // finishWhenClosed is captured when the dialog is built, so pressing はい finishes the
        // activity only if the flag was true at that time.
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (finishWhenClosed) {
                    activity.finish();
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 簡易的なアラートを出す. 「はい」ボタンが表示されるalert.
     * @param activity Activity
     * @param title タイトル（表示しない場合はnull）
     * @param message メッセージボックスに表示する内容
     * @param listener OnClickListener
     */
    public static void showSimpleAlert(final Activity activity, String title, String message,
                                                      DialogInterface.OnClickListener listener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // Whatever should happen on はい is left entirely to listener.
        builder.setPositiveButton("はい", listener);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * BLOCCOアプリがインストールされているかの判定メソッド.
     * @param context Target Context
     * @return boolean true if installed
     */
    public static boolean isBloccoInstalled(Context context) {
        return isInstalledPackage(context, Constants.BLOCCO_PACKAGE_NAME);
    }

    /**
     * 引数のパッケージがインストールされているかの判定メソッド.
     * @param context Target Context
     * @param pkgName package name
     * @return boolean true if installed
     */
    public static boolean isInstalledPackage(Context context, String pkgName) {
        // Reports installed only when the package manager exists and the lookup neither throws
        // NameNotFoundException nor returns null info. GET_ACTIVITIES also asks for the package's
        // activity list, which goes unused here.
        final PackageManager mgr = context.getPackageManager();
        boolean isInstalled = true;
        if (mgr != null) {
            try {
                PackageInfo info = mgr.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
                if (info == null) {
                    isInstalled = false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                isInstalled = false;
            }
        } else {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * addressから各行を取得.
     * @param address Address
     * @return address String
     */
    public static String getAddressString(Address address) {
        return getAddressStringWithSeparator(address, "");
    }

    /**
     * addressから各行を取得. セパレータも指定可.
     * @param address Address
     * @param separator String
     * @return addressLine String
     */
    public static String getAddressStringWithSeparator(Address address, String separator) {
        // getMaxAddressLineIndex is -1 when the address has no lines, which gives the empty
        // string. With lines A, B, C (max index 2) and separator ", ", the result is "A, B, C",
        // with no separator after the last line.
        final int maxIdx = address.getMaxAddressLineIndex();
        StringBuilder builder = new StringBuilder("");
        if (maxIdx >= 0) {
            for (int i = 0; i <= maxIdx; i++) {
                builder.append(address.getAddressLine(i));
                if (i < maxIdx) {
                    builder.append(separator);
                }
            }
        }
        return builder.toString();
    }

    /**
     * addressから最後の行の文字列を取得.
     * @param address Address
     * @return addressLine 最後の行の文字列
     */
    public static String getLastAddressString(Address address) {
        StringBuilder builder = new StringBuilder("");
        if (address != null) {
            // Only the line at the highest index is returned. A null address gives the fixed text
            // 不明, while an address with no lines gives the empty string.
            final int maxIdx = address.getMaxAddressLineIndex();
            if (maxIdx >= 0) {
                builder.append(address.getAddressLine(maxIdx));
            }
        } else {
            builder.append("不明");
        }
        return builder.toString();
    }

    /**
     * BLOCCOアプリを起動スタートするメソッド.
     * BLOCCOがインストールされているかのチェックは行わない.
     * @param me Context （起動元）
     */
    // XXX: インストールされていない場合はこのプラグインも停止するか
    public static void startBlocco(Context me) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity. In that case only a warning is logged and nothing starts.
        Intent intent = me.getPackageManager().getLaunchIntentForPackage(Constants.BLOCCO_PACKAGE_NAME);
        if (intent != null) {
            me.startActivity(intent);
        } else {
            Log.w(Util.TAG, "Intent to launch BLOCCO was NOT FOUND.");
        }
    }

    /**
     * 住所の文字列を取得. 各地域をカンマなどを使わず連結している.
     * @param address Address
     * @return 住所の文字列
     */
    public static String toString(Address address) {
        // Concatenates admin area, locality, thoroughfare and feature name in that order, skipping
        // null parts and using no separator, so parts A, null, C, D give "ACD". A null address
        // returns null, while one with all four parts null returns the empty string.
        if (address == null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder("");
            if (address.getAdminArea() != null) {
                builder.append(address.getAdminArea());
            }
            if (address.getLocality() != null) {
                builder.append(address.getLocality());
            }
            if (address.getThoroughfare() != null) {
                builder.append(address.getThoroughfare());
            }
            if (address.getFeatureName() != null) {
                builder.append(address.getFeatureName());
            }
            return builder.toString();
        }
    }

}
