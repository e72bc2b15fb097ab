/*
 * Opens the local SQLite file djpokerup.db and, the first time the file is made, creates one table
 * of download lengths per path and thread id.
 */
package app.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/***
 * 数据库帮助类
 *
 */
public class DownloadDbHelper extends SQLiteOpenHelper {
    public DownloadDbHelper(Context context) {
        // Schema version 1; onUpgrade does nothing, so raising this number keeps the old table as
        // it is.
        super(context, "djpokerup.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table djpokerup(_id integer primary key autoincrement,path text," +
                "threadid integer,downloadlength integer)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
