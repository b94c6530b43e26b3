/*
 * Declares the content-provider contract for area rows: the authority, column names, URI paths and
 * MIME types, with CONTENT_URI built from them when the class loads. A provider and its callers
 * must agree on these strings, so changing any constant changes the addresses and types they
 * resolve.
 */
package com.almevex.plugin.apps.BloccoGourmet.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class AreaColumns implements BaseColumns {
	
	public static final String AUTHORITY = "com.almevex.plugin.apps.BloccoGourmet.database.Area";
	
	public static final String DEFAULT_SORT_ORDER = "";
	
	public static final String NAME  = "name";
	public static final String CODE = "code";
	public static final String SUB_AREAS = "sub_areas";
	
	  /** URI Paths and Multiples */
	  public static final String PATH_MULTIPLE = "areas";
	  /**
	   * In UriMatcher syntax the # matches one numeric segment, as in areas/12.
	   */
	  public static final String PATH_SINGLE = "areas/#";
	  
	  /** MIME types used for getting a list or a single row */
	  public static final String MIME_DIR_PREFIX = "vnd.android.cursor.dir";
	  public static final String MIME_ITEM_PREFIX = "vnd.android.cursor.item";
	  public static final String MIME_ITEM = "vnd.area";
	  /**
	   * Concatenates to vnd.android.cursor.item/vnd.area; the list form below gives
	   * vnd.android.cursor.dir/vnd.area.
	   */
	  public static final String MIME_TYPE_SINGLE = MIME_ITEM_PREFIX + "/" + MIME_ITEM;
	  public static final String MIME_TYPE_MULTIPLE = MIME_DIR_PREFIX + "/" + MIME_ITEM;
	  
	  /** URI's */
	  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
	
}
