/*
 * Opens async_http_task.db at schema version 9 and keeps one static writable database shared by
 * every helper instance. The DAO creates a helper for each operation and closes it afterwards, and
 * closing clears the shared handle.
 */
package com.belvaren.sdk.monetization.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite helper for the async http task database.
 */
public final class AsyncHttpTaskSQLHelper extends SQLiteOpenHelper {
	
	private final Context context;
	/**
	 * Database path
	 */
	private static String databasePath = "/data/data/com.belvaren.sdk.monetization/databases/";
	
	/**
	 * Database name
	 */
	private static String databaseName = "async_http_task.db";
	
	static SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Database handler
	 */
	protected static SQLiteDatabase database; 

	
	
	public AsyncHttpTaskSQLHelper(Context context) {
        super(context, databaseName, null, 9);
        this.context = context;
        // Only a helper created while no database is open calls getWritableDatabase; later
        // instances reuse the stored handle.
        if (database == null) {
        	database = getWritableDatabase();
        }
    }

	@Override
	public final void close() {
		// This closes the static handle itself, not one owned by this instance, so it ends
		// database access for all helpers until a new one opens it.
		if (database != null) {
			database.close();
			database = null;
		}
		super.close();
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
    	// Treating a new database as version 0 sends fresh installs and upgrades through the same
    	// table-creation path.
    	onUpgrade(db, 0, 9);
    }

    @Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.i("MONETIZATION", "AsyncHttpTaskSQLHelper.onUpgrade: oldVersion: " + oldVersion + ", newVersion=" + newVersion);

    	// Creating the table is the only schema step; a database already at version 9 or above
    	// runs nothing here.
    	if (oldVersion < 9) {
    		String sql = "CREATE TABLE async_http_task_list (" +
    	    		" id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    	    		" name TEXT, " +
    	    		" url TEXT, " +
    	    		" https INTEGER, " +
    	    		" active INTEGER, " +
    	    		" notification_id INTEGER, " +
    	    		" start_after LONG, " +
    	    		" event_date TEXT, " +
    	    		" class_name TEXT" +
    	    		")";
    		Log.d("MONETIZATION", "AsyncHttpTaskSQLHelper, upgradeToVersion9: " + sql);
    		db.execSQL(sql);
    	}
	}
}
