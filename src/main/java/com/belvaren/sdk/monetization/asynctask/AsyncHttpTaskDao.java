/*
 * Stores and queries async HTTP task rows in the async_http_task_list table. Each public method
 * locks on AsyncHttpTaskDao.class, opens a new AsyncHttpTaskSQLHelper (which sets the shared
 * static database), runs its SQL and closes the helper in finally. Closing also closes and nulls
 * that shared database, so a call never reuses a handle from an earlier call. Tasks are keyed by
 * url and are deactivated rather than deleted.
 */
package com.belvaren.sdk.monetization.asynctask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belvaren.sdk.monetization.Monetization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Database access object for async http call task
 * 
 */
public class AsyncHttpTaskDao {

	/**
	 * Non-null only between openHelper and closeHelper within one locked method call.
	 */
	AsyncHttpTaskSQLHelper helper;
	Context context;
	
	public AsyncHttpTaskDao(Context _context) {
		this.context = _context;
	}
	
	private void openHelper() {
		helper = new AsyncHttpTaskSQLHelper(context);
	}
	
	private void closeHelper() {
		helper.close();
		helper = null;
	}
	
    /**
     * Insert new task in db 
     * 
     * @param url
     * @param notificationId
     * @param className
     * @param startAfter is a relative delay from now() in milliseconds after process call will be started
     */
	public final void insertTask(String url, final int notificationId, String className, final long startAfter) {

		// A null url is stored with https set to 0.
		final boolean https = (url == null)? false : url.startsWith("https://");
		
		// Any existing row for this url, active or deactivated, makes the call return without
		// inserting. The lookup takes and releases the lock before the insert takes it again.
		final AsyncHttpTask row = findTaskByUrl(url);
		if (row != null) {
			return;
		}
		
		// The lock is class-wide because every DAO instance shares the helper's static database
		// handle.
		synchronized (AsyncHttpTaskDao.class) {
			openHelper();
			try {
	            ContentValues values = new ContentValues();
	            values.put("url", url);
	            values.put("https", (https ? 1 : 0));
	            values.put("active", 1);
	            values.put("class_name", className);
	            // event_date holds the local wall-clock time as text. readTask never reads it
	            // back.
	            values.put("event_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	            values.put("notification_id", notificationId);
	            // The relative delay becomes an absolute epoch time. For example, now = 1,000,000
	            // and startAfter = 600,000 stores 1,600,000; the manager runs the task once
	            // start_after is below the current time.
	            values.put("start_after", System.currentTimeMillis() + startAfter);
	            // insertOrThrow raises SQLException on failure, and the finally block still closes
	            // the helper.
	            AsyncHttpTaskSQLHelper.getDatabase().insertOrThrow("async_http_task_list", null, values);
			} finally {
				closeHelper();
			}            
		}
	}

	
	/**
	 * UPDATE async_http_task_list set active = 0 where id = ?
	 * 
	 * @param id
	 */
	public final void deactivateTaskById(final int id) {
		synchronized (AsyncHttpTaskDao.class) {
			openHelper();
			try {
				String sql = "UPDATE async_http_task_list set active = 0 where id = ?";
				SQLiteStatement stmt = AsyncHttpTaskSQLHelper.getDatabase().compileStatement(sql);
		        try {
		        	stmt.bindLong(1, id);
		        	// The UPDATE runs through executeInsert and its return value is ignored; an id
		        	// matching no row changes nothing.
		        	stmt.executeInsert();
		        } finally {
		        	stmt.close();
		        }
			} finally {
	            closeHelper();
			}
		}
	}

	/**
	 * Find all active http tasks
	 * 
	 * <p>
	 * SELECT * FROM async_http_task_list WHERE active > 0 order by id desc
	 * 
	 * @return list of active tasks
	 */
	public final List findActiveTasks() {
		// Ids autoincrement, so the newest tasks come first.
		String sql = "SELECT * FROM async_http_task_list WHERE active > 0 order by id desc";
		synchronized (AsyncHttpTaskDao.class) {
			openHelper();
			try {
		        Cursor cursor = AsyncHttpTaskSQLHelper.getDatabase().rawQuery(sql, new String[0]);
				try {
					List result = new ArrayList(); 
		        	// When no row matches, the method returns an empty list, never null.
		        	if (cursor.getCount() > 0) {
		        		cursor.moveToFirst();
		        		while (!cursor.isAfterLast()) {
		        			AsyncHttpTask row = readTask(cursor);
		        			result.add(row);
		        			cursor.moveToNext();
		        		}
		        	}
		        	return result;
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			} finally {
				closeHelper();
			}
		}
	}
	
	/**
	 * Find task by url key.
	 * 
	 * @param url
	 * @return null if no data row found
	 */
	public final AsyncHttpTask findTaskByUrl(String url) {
		String sql = "SELECT * FROM async_http_task_list WHERE url = ?";
		synchronized (AsyncHttpTaskDao.class) {
			openHelper();
			try {
		        Cursor cursor = AsyncHttpTaskSQLHelper.getDatabase().rawQuery(sql, new String[]{url});
				try {
		        	AsyncHttpTask row = null;
		        	// Duplicate urls are only logged; the row at the cursor's first position is
		        	// returned.
		        	if (cursor.getCount() > 1) {
		        		Monetization.errorLog(context, "findHttpTaskByUrl: not unique url in db: " + url);
		        	}
		        	if (cursor.getCount() > 0) {
		        		cursor.moveToFirst();
		        		row = readTask(cursor);
		        	}
		        	return row;
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			} finally {
		        closeHelper();
			}
		}
	}	

	/**
	 * Read task from database in cursor
	 * 
	 * @param cursor
	 * @return AsyncHttpTask
	 */
	private static AsyncHttpTask readTask(Cursor cursor) {
		AsyncHttpTask row = new AsyncHttpTask();
		row.setId(cursor.getInt(cursor.getColumnIndex("id")));
		row.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		// Integer flags become booleans: any value above 0 counts as true.
		row.setHttps(cursor.getInt(cursor.getColumnIndex("https")) > 0);
		row.setClassName(cursor.getString(cursor.getColumnIndex("class_name")));
		row.setActive(cursor.getInt(cursor.getColumnIndex("active")) > 0);
		row.setNotificationId(cursor.getInt(cursor.getColumnIndex("notification_id")));
		row.setStartAfter(cursor.getLong(cursor.getColumnIndex("start_after")));
		return row;
	}
	
	
	/**
	 * UPDATE async_http_task_list set active = 0 where url = ?
	 * 
	 * @param url
	 */
	public final void deactivateTaskByUrl(final String url) {
		synchronized (AsyncHttpTaskDao.class) {
			openHelper();
			try {
				String sql = "UPDATE async_http_task_list set active = 0 where url = ?";
				SQLiteStatement stmt = AsyncHttpTaskSQLHelper.getDatabase().compileStatement(sql);
		        try {
		        	stmt.bindString(1, url);
		        	// The row stays in the table, so findTaskByUrl still finds it and insertTask
		        	// will not add that url again.
		        	stmt.executeInsert();
		        } finally {
		        	stmt.close();
		        }
			} finally {
	            closeHelper();
			}
		}
	}
	
}
