package com.lemon.publish;

import android.content.ContentProvider;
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
		
		uriMatcher.addURI(authority, tableName,
				10);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		switch(uriMatcher.match(uri)){
		case 10:
			db.delete(tableName, selection, selectionArgs);
			break;
		}
		
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch(uriMatcher.match(uri)){
		case 10:
			db.insert(tableName, "_id", values);
			break;
		default:
			
			break;
		}
		
		return null;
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
        switch (uriMatcher.match(uri)) {
        case 10: {
            db.update(tableName, values, selection, selectionArgs);
            break;
        }
        default:
        }
        
        return 0;
	}
}
