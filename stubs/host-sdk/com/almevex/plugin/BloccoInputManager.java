/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Xml;

import com.almevex.plugin.format.GeoData;
import com.almevex.plugin.format.LocationData;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Input plug-in side of the host protocol. The host calls onCall through the binder of
 * serviceInput and gets the data XML given to result(..). The data XML (read by
 * BloccoFormatManager):
 * <pre>
 * &lt;data format="2"&gt;&lt;location lat=".." lon=".." address=".."/&gt;&lt;/data&gt;
 * &lt;data format="262144"&gt;&lt;geo lat=".." lon=".."/&gt;&lt;/data&gt;
 * &lt;data format="8"&gt;&lt;station name=".."/&gt;&lt;/data&gt;
 * &lt;data format="8192"&gt;&lt;text&gt;..&lt;/text&gt;&lt;/data&gt;
 * </pre>
 * A null value leaves its attribute out.
 */
public class BloccoInputManager {

	private static BloccoInputListener sListener;
	private static String sResult;

	private Context mContext;
	private String mActivity;
	private String mService;
	private int mInputFormatType;
	private int mOutputFormatType;
	private String mIntro;
	private String mUrl;
	private String mDevid;
	private int mInvokeType;

	/** What serviceInput returns: the host calls call(..) and gets the input's data XML. */
	public static class InputBinder extends Binder {
		public synchronized String call(String processId, String command, String eventResult) {
			sResult = null;
			sListener.onCall(processId, command, eventResult);
			return sResult;
		}
	}

	public BloccoInputManager(Context context) {
		mContext = context;
	}

	public void setActivity(String name) {
		mActivity = name;
	}

	public void setService(String name) {
		mService = name;
	}

	public void setInputFormatType(int type) {
		mInputFormatType = type;
	}

	public void setOutputFormatType(int type) {
		mOutputFormatType = type;
	}

	public void setIntro(String intro) {
		mIntro = intro;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setDevid(String devid) {
		mDevid = devid;
	}

	public void setInvokeType(int type) {
		mInvokeType = type;
	}

	public void install() {
		Intent intent = new Intent("com.almevex.plugin.REGISTER");
		intent.setPackage(BloccoActionManager.HOST_PACKAGE);
		intent.putExtra("TYPE", "input");
		intent.putExtra("PACKAGE", mContext.getPackageName());
		intent.putExtra("ACTIVITY", mActivity);
		intent.putExtra("SERVICE", mService);
		intent.putExtra("INPUT_FORMAT", mInputFormatType);
		intent.putExtra("OUTPUT_FORMAT", mOutputFormatType);
		intent.putExtra("INTRO", mIntro);
		intent.putExtra("URL", mUrl);
		intent.putExtra("DEVID", mDevid);
		intent.putExtra("INVOKE_TYPE", mInvokeType);
		mContext.sendBroadcast(intent);
	}

	public void setInputListener(BloccoInputListener listener) {
		sListener = listener;
	}

	public static IBinder serviceInput() {
		return new InputBinder();
	}

	/** Answers the onCall in progress. */
	public void result(String xml) {
		sResult = xml;
	}

	/** The data XML of the given format holding the LocationData and GeoData items. */
	public static String createOutputData(int formatType, ArrayList<Object> items) {
		try {
			StringWriter writer = new StringWriter();
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(writer);
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "data");
			xml.attribute(null, "format", String.valueOf(formatType));
			for (Object item : items) {
				if (item instanceof LocationData) {
					LocationData location = (LocationData) item;
					xml.startTag(null, "location");
					attribute(xml, "lat", location.lat);
					attribute(xml, "lon", location.lon);
					attribute(xml, "address", location.address);
					xml.endTag(null, "location");
				} else if (item instanceof GeoData) {
					GeoData geo = (GeoData) item;
					xml.startTag(null, "geo");
					attribute(xml, "lat", geo.lat);
					attribute(xml, "lon", geo.lon);
					xml.endTag(null, "geo");
				}
			}
			xml.endTag(null, "data");
			xml.endDocument();
			return writer.toString();
		} catch (IOException e) {
			// a StringWriter does not fail
			throw new RuntimeException(e);
		}
	}

	private static void attribute(XmlSerializer xml, String name, String value) throws IOException {
		if (value != null) {
			xml.attribute(null, name, value);
		}
	}
}
