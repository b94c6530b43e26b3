/*
 * A content provider backed by one SQLite table whose columns come from BookmarkColumns; every
 * call works on that table and ignores the Uri it is given. The open helper is made in onCreate,
 * but the database file is only opened, or created through DatabaseHelper.onCreate, on the first
 * getReadableDatabase or getWritableDatabase call. Selections, arguments and sort orders go
 * straight to SQLiteDatabase.
 */
package com.almevex.plugin.apps.BloccoGourmet.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the bookmarks of BookmarkColumns.CONTENT_URI in SQLite. created is set on insert.
 */
public class BookmarkProvider extends ContentProvider {

	private static final String DATABASE_NAME = "bookmark.db";

	private static final int DATABASE_VERSION = 1;

	/**
	 * The table is named after the multiple-row path, so path and table name are one value.
	 */
	private static final String TABLE = BookmarkColumns.PATH_MULTIPLE;

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri, a single-row one included, reports the multiple-row type.
		return BookmarkColumns.MIME_TYPE_MULTIPLE;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The created column is written to a copy, so the caller's values do not gain it.
		ContentValues row = new ContentValues(values);
		row.put(BookmarkColumns.CREATED, System.currentTimeMillis());
		long id = helper.getWritableDatabase().insert(TABLE, null, row);
		// SQLiteDatabase.insert returns -1 on failure, which becomes a null Uri; otherwise the new
		// row id is appended to CONTENT_URI.
		return id < 0 ? null : ContentUris.withAppendedId(BookmarkColumns.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ BookmarkColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ BookmarkColumns.SHOP_NAME + " TEXT, "
					+ BookmarkColumns.SHOP_ID + " TEXT, "
					+ BookmarkColumns.SHOP_URI + " TEXT, "
					+ BookmarkColumns.SHOP_ADDRESS + " TEXT, "
					+ BookmarkColumns.SHOP_LATITUDE + " REAL, "
					+ BookmarkColumns.SHOP_LONGITUDE + " REAL, "
					+ BookmarkColumns.CREATED + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
