/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin.format2;

import com.almevex.plugin.format2.data.GeoFD;
import com.almevex.plugin.format2.data.LocationFD;
import com.almevex.plugin.format2.data.StationFD;
import com.almevex.plugin.format2.data.TextFD;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the data XML that BloccoInputManager.createOutputData writes (its Javadoc shows the
 * elements). The getter of the parsed format gives its entries, the others null.
 */
public class BloccoFormatManager {

	private ArrayList<LocationFD> mLocationData;
	private ArrayList<GeoFD> mGeoData;
	private ArrayList<StationFD> mStationData;
	private ArrayList<TextFD> mTextData;

	/** 2, 8, 8192 or 262144; 0 for null or any text that is not such data XML. */
	public int parseFormatXML(String xml) {
		mLocationData = null;
		mGeoData = null;
		mStationData = null;
		mTextData = null;
		if (xml == null) {
			return 0;
		}
		Element data;
		int format;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler throws on fatal errors and prints nothing
			builder.setErrorHandler(new DefaultHandler());
			data = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			format = Integer.parseInt(data.getAttribute("format"));
		} catch (Exception e) {
			return 0;
		}
		if (!data.getTagName().equals("data")) {
			return 0;
		}
		switch (format) {
		case 2:
			mLocationData = new ArrayList<LocationFD>();
			for (Element e : children(data, "location")) {
				mLocationData.add(new LocationFD(value(e, "lat"), value(e, "lon"),
						value(e, "address")));
			}
			return format;
		case 262144:
			mGeoData = new ArrayList<GeoFD>();
			for (Element e : children(data, "geo")) {
				mGeoData.add(new GeoFD(value(e, "lat"), value(e, "lon")));
			}
			return format;
		case 8:
			mStationData = new ArrayList<StationFD>();
			for (Element e : children(data, "station")) {
				mStationData.add(new StationFD(value(e, "name")));
			}
			return format;
		case 8192:
			mTextData = new ArrayList<TextFD>();
			for (Element e : children(data, "text")) {
				TextFD text = new TextFD();
				text.setText(e.getTextContent());
				mTextData.add(text);
			}
			return format;
		default:
			return 0;
		}
	}

	public ArrayList<LocationFD> getLocationData() {
		return mLocationData;
	}

	public ArrayList<GeoFD> getGeoData() {
		return mGeoData;
	}

	public ArrayList<StationFD> getStationData() {
		return mStationData;
	}

	public ArrayList<TextFD> getTextData() {
		return mTextData;
	}

	private static ArrayList<Element> children(Element data, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = data.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static String value(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
