/*
 * Declares the content-provider contract for saved shop bookmarks: authority, column names, paths
 * and MIME types, with CONTENT_URI built from them. BookmarkExplorer reads and writes rows only
 * through these names, so renaming a column here must match the provider's table. _ID comes from
 * BaseColumns and is the row key that batch deletes match on.
 */
package com.almevex.plugin.apps.BloccoGourmet.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class BookmarkColumns implements BaseColumns {
	
	public static final String AUTHORITY = "com.almevex.plugin.apps.BloccoGourmet.database.Bookmark";
	
	public static final String DEFAULT_SORT_ORDER = "";
	
	/** TABLE COLUMNS FOR BOOKMARK */
	
	/** TYPE TEXT */
	public static final String SHOP_NAME  = "shop_name";
	/**
	 * Holds the shop's own id string; the duplicate check and single-shop delete match on this
	 * column, not on _ID.
	 */
	public static final String SHOP_ID = "shop_id";
	public static final String SHOP_URI = "uri";
	public static final String SHOP_ADDRESS = "address";
	/**
	 * Latitude and longitude are inserted as text by addBookmark but read back with getDouble by
	 * getBookmarks.
	 */
	public static final String SHOP_LATITUDE = "latitude";
	public static final String SHOP_LONGITUDE = "longitude";
	/** TYPE INTEGER */
	public static final String CREATED = "created";
	
	  /** URI Paths and Multiples */
	  public static final String PATH_MULTIPLE = "bookmarks";
	  public static final String PATH_SINGLE = "bookmarks/#";
	  
	  /** MIME types used for getting a list or a single row */
	  public static final String MIME_DIR_PREFIX = "vnd.android.cursor.dir";
	  public static final String MIME_ITEM_PREFIX = "vnd.android.cursor.item";
	  public static final String MIME_ITEM = "vnd.gclue.bookmark";
	  public static final String MIME_TYPE_SINGLE = MIME_ITEM_PREFIX + "/" + MIME_ITEM;
	  public static final String MIME_TYPE_MULTIPLE = MIME_DIR_PREFIX + "/" + MIME_ITEM;
	  
	  /** URI's */
	  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIPLE);
	
}
