/*
 * Reads, adds and deletes shop bookmarks through the content resolver at
 * BookmarkColumns.CONTENT_URI, turning rows into ShopData and back. initialize must be called with
 * a context before any instance method, because every query, insert, delete and toast goes through
 * the static wrapper. One shared instance comes from getBookmarkExplorer, and registered listeners
 * are told after a successful add or delete. addBookmark calls hasBookmarkAlready first, so this
 * path stores a given shop id at most once.
 */
package com.almevex.plugin.apps.BloccoGourmet.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;

import java.util.ArrayList;
import java.util.List;

public final class BookmarkExplorer {
	
	/** LOG TAG */
	private static final String TAG = "BookmarkExplorer";
	
	private static BookmarkExplorer instance;
	
	/**
	 * Used for the content resolver and for toasts; null until initialize runs, and each instance
	 * method dereferences it.
	 */
	private static ContextWrapper wrapper;
	
	/**
	 * The class offers no way to remove a listener; each one is notified in registration order.
	 */
	private static List<OnBookmarkChangedListener> listeners = new ArrayList<OnBookmarkChangedListener>();
	
	private BookmarkExplorer() {}
	
	/**
	 * Replaces the stored context on every call, so the last call wins.
	 */
	public static synchronized void initialize (ContextWrapper _wrapper) {
		wrapper = _wrapper;
	}
	
	/**
	 * Synchronized so two threads cannot both see null and build two instances.
	 */
	public static synchronized BookmarkExplorer getBookmarkExplorer () {
		if (instance == null) {
			instance = new BookmarkExplorer();
		}
		return instance;
	}
	
	/**
	 * Adds instead of replacing, so each call registers one more listener, and registering the
	 * same one twice makes it fire twice.
	 */
	public static void setOnBookmarkChangedListener (OnBookmarkChangedListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Queries all bookmark rows with no selection or sort and copies every column of each row into
	 * a new ShopData; an empty table gives an empty list.
	 */
	public List<ShopData> getBookmarks () {
		
		final List<ShopData> shopList = new ArrayList<ShopData>();

		final ContentResolver resolver = wrapper.getContentResolver();
	    
	    Cursor cursor = resolver.query(BookmarkColumns.CONTENT_URI, null, null, null, null);
	    
		while(cursor.moveToNext()) {
			ShopData shopData = new ShopData();
			shopData._id = cursor.getLong(cursor.getColumnIndex(BookmarkColumns._ID));
			shopData.name = cursor.getString(cursor.getColumnIndex(BookmarkColumns.SHOP_NAME));
			shopData.id = cursor.getString(cursor.getColumnIndex(BookmarkColumns.SHOP_ID));
			shopData.uri = cursor.getString(cursor.getColumnIndex(BookmarkColumns.SHOP_URI));
			shopData.address = cursor.getString(cursor.getColumnIndex(BookmarkColumns.SHOP_ADDRESS));
			shopData.latitude = cursor.getDouble(cursor.getColumnIndex(BookmarkColumns.SHOP_LATITUDE));
			shopData.longitude = cursor.getDouble(cursor.getColumnIndex(BookmarkColumns.SHOP_LONGITUDE));
			shopData.bookmarkedTime = cursor.getLong(cursor.getColumnIndex(BookmarkColumns.CREATED));
			shopList.add(shopData);
		}
		
		// Closed only after the loop has read every row, since the list holds copied values and
		// not the cursor.
		cursor.close();
		
		return shopList;
		
	}
	
	/**
	 * Returns without inserting when the shop is null or already stored; otherwise writes name,
	 * id, uri, address and coordinates, and on a returned row URI shows a toast and calls each
	 * listener's onBookmarkAdded.
	 */
	public void addBookmark (ShopData shopData) {
		
		if (shopData == null) {
			Log.w(TAG, "ShopData is null.");
			return;
		}
		
		// If this shop is already bookmarked then return, otherwise save it.
		if (hasBookmarkAlready(shopData)) {
			Toast.makeText(wrapper, "すでに追加されています", Toast.LENGTH_SHORT).show();
			return;
		} 
		
		final ContentResolver resolver = wrapper.getContentResolver();

		final ContentValues values = new ContentValues();
		values.put(BookmarkColumns.SHOP_NAME, shopData.name);
		values.put(BookmarkColumns.SHOP_ID, shopData.id);
		values.put(BookmarkColumns.SHOP_URI, shopData.uri);
		values.put(BookmarkColumns.SHOP_ADDRESS, shopData.address);
		// Stored as the String.valueOf text, so 35.68 becomes "35.68".
		values.put(BookmarkColumns.SHOP_LATITUDE, String.valueOf(shopData.latitude));
		values.put(BookmarkColumns.SHOP_LONGITUDE, String.valueOf(shopData.longitude));
		 
		final Uri uri = resolver.insert(BookmarkColumns.CONTENT_URI, values);
	
		// A null URI means the resolver inserted no row; listeners are told only when a row was
		// created.
		if (uri != null) {
			Toast.makeText(wrapper, "ブックマークに追加しました", Toast.LENGTH_SHORT).show();
			for(OnBookmarkChangedListener listener : listeners) {
				listener.onBookmarkAdded();
			}
			Log.i("TEST", "Inserted bookmark "+uri.toString());
		} else {
			Log.w("TEST", "Could not inserted.");
		}
		
	}
	
	/**
	 * Deletes every row whose shop_id equals shop.id and returns how many went; a null shop
	 * returns 0 without touching the resolver. Listeners fire once per call, only when at least
	 * one row was removed.
	 */
	public int deleteBookmark (ShopData shop) {
		
		int result = 0;
		
		if (shop != null) {
			ContentResolver resolver = wrapper.getContentResolver();
		    // sqlEscapeString wraps the id in quotes and doubles inner quotes, so O'Hara becomes
		    // 'O''Hara' and stays one SQL literal; String.valueOf turns a null id into the text
		    // null.
		    String selection = BookmarkColumns.SHOP_ID + " == " + DatabaseUtils.sqlEscapeString(String.valueOf(shop.id));
    		result = resolver.delete(BookmarkColumns.CONTENT_URI, selection, null);
    		if (result > 0) {
    			Toast.makeText(wrapper, "ブックマークを"+result+"件削除しました", Toast.LENGTH_SHORT).show();
    			for (OnBookmarkChangedListener listener : listeners) {
    				listener.onBookmarkDeleted();
    			}
    		}
		}
		 
		return result;
		
	}
	
	/**
	 * Deletes the listed rows by _id in one resolver call; a null or empty list does nothing. The
	 * toast reports the count even when it is 0, while listeners fire only when some row was
	 * deleted.
	 */
	public void deleteBookmarks (final List<ShopData> shopList) {
		
		if (shopList == null || shopList.size() <= 0) {
			return;
		} 
		
		final ContentResolver resolver = wrapper.getContentResolver();
	    
		final StringBuilder selection = new StringBuilder();
		// Builds one OR chain, so rows with _id 3 and 7 give "_id == 3 OR _id == 7"; the index
		// check keeps an OR from following the last entry.
		for (int i=0; i<shopList.size(); i++) {
			final ShopData shop = shopList.get(i);
			selection.append(BookmarkColumns._ID + " == " + shop._id);
			if (shopList.size() > 1 && i < shopList.size()-1) {
				selection.append(" OR ");
			}
		}
		
		final int result = resolver.delete(BookmarkColumns.CONTENT_URI, selection.toString(), null);
		Toast.makeText(wrapper, "ブックマークを"+result+"件削除しました", Toast.LENGTH_SHORT).show();
		
		if (result > 0) {
			for (OnBookmarkChangedListener listener : listeners) {
				listener.onBookmarkDeleted();
			}
		}
	
		
	}
	
	/**
	 * Queries by shop_id with the same escaped literal as deleteBookmark and returns true when the
	 * cursor has at least one row, closing it on both paths; shopData must not be null.
	 */
	public boolean hasBookmarkAlready (ShopData shopData) {
		
		final boolean hasAlready;
		
		final String selection = BookmarkColumns.SHOP_ID + " == " + DatabaseUtils.sqlEscapeString(String.valueOf(shopData.id));
		
		final ContentResolver resolver = wrapper.getContentResolver();
		
		Cursor cursor = resolver.query(BookmarkColumns.CONTENT_URI, null, selection, null, null);
		
		if (cursor != null && cursor.moveToNext()) {
			hasAlready = true;
			cursor.close();
		} else {
			hasAlready = false;
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return hasAlready;
		
	}
	
	/**
	 * Callbacks run synchronously on the calling thread, inside addBookmark, deleteBookmark and
	 * deleteBookmarks.
	 */
	public interface OnBookmarkChangedListener {
		void onBookmarkAdded ();
		void onBookmarkDeleted ();
	}
	
}
