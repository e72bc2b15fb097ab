/*
 * Exposes one SQLite table through a content provider, so other code can insert, read, change and
 * remove its rows by content URI. A UriMatcher maps only authority djpokerup with path djpokerup
 * to code 10. Any other URI makes query and insert return null and update and delete return 0. The
 * database comes from DownloadDbHelper and is fetched from the helper on each call.
 */
package com.lemon.publish;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.main.DownloadDbHelper;

public class DownloadProvider extends ContentProvider{

	// 声明一个UriMatcher对象
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	public static String authority = "djpokerup";
    public static String tableName = "djpokerup";
    private SQLiteOpenHelper dbHelper;
	static {
		
		// The static block reads authority and tableName once at class load, so later changes to
		// these public fields do not change which URI matches.
		uriMatcher.addURI(authority, tableName,
				10);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		switch(uriMatcher.match(uri)){
		case 10:
			count = db.delete(tableName, selection, selectionArgs);
			break;
		}
		
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = -1;
		switch(uriMatcher.match(uri)){
		case 10:
			// "_id" is the null-column hack, which lets an empty ContentValues still insert a row.
			id = db.insert(tableName, "_id", values);
			break;
		default:
			
			break;
		}
		
		// A new row id, say 5, gives back the request URI with /5 appended. An id of -1 means the
		// insert failed or the URI did not match.
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DownloadDbHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	
        switch (uriMatcher.match(uri)) {
        case 10: {
            return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            
        }
        
        default:
        		return null;
        }
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
        switch (uriMatcher.match(uri)) {
        case 10: {
            count = db.update(tableName, values, selection, selectionArgs);
            break;
        }
        default:
        }
        
        return count;
	}
}
