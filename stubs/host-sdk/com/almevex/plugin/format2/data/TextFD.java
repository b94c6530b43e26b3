/*
 * Stand-in for the host app's plug-in SDK (com.gclue.tpon), written from this project's callers.
 */
package com.almevex.plugin.format2.data;

/**
 * An entry of format 8192 data: a text.
 */
public class TextFD {
	private String mText;

	public void setText(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}
}
