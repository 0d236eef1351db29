/*
 * Gives one shared access point to the list table built by DatabaseHelper, which stores a hash for
 * each file name. The first getIntence opens writable and readable handles into static fields that
 * every other method uses, so after close() a fresh getIntence is needed. Rows are added from
 * ContentValues the caller builds and removed by file name or all at once. They are read back as a
 * single hash or as a JSON object of every file.
 */
package com.ixnevio.gamecenter.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager {
	// table name
	private static final String TABLE_NAME = DatabaseHelper.TABLE_NAME;

	private static final String TAG = "ixnevio";

	private static DatabaseManager instance;

	private static SQLiteDatabase databaseWriter;

	private static SQLiteDatabase databaseReader;

	private Context context;

	private static final String SQL_INSERT = "insert into " + TABLE_NAME + " values (" + "NULL, ?, " + "?, ?" + ")";

	private static final String SQL_QUERY = "select * from " + TABLE_NAME;

	private static final String SQL_DROP_TABLE = "drop table if exists "
			+ TABLE_NAME;

	private DatabaseManager(Context context) {

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		databaseWriter = dbHelper.getWritableDatabase();
		databaseReader = dbHelper.getReadableDatabase();
		this.context = context;
	}

	/**
	 * Not synchronized. The first caller's context is kept and later ones are ignored until
	 * close() clears instance.
	 */
	public static DatabaseManager getIntence(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
	}

	/** close database */
	public void close() {
		databaseWriter.close();
		databaseReader.close();
		instance = null;
	}

	public void dropTable() {
		databaseWriter.beginTransaction();
		try {
			databaseWriter.execSQL(SQL_DROP_TABLE);
			databaseWriter.setTransactionSuccessful();
		} catch (Exception e) {
			// finally still runs after this return, and endTransaction without
			// setTransactionSuccessful rolls the drop back.
			return;
		} finally {

			databaseWriter.endTransaction();

		}
	}

	public boolean insert(ContentValues contentValues) {
		// The row id returned by insert is not checked, so true comes back even when no row was
		// stored.
		databaseWriter.insert(TABLE_NAME, null, contentValues);
		return true;
	}

	public boolean insert2(ContentValues contentValues) {
		databaseWriter.insert(TABLE_NAME, null, contentValues);
		return true;

	}

	public boolean delete(String filename) {
		try {
			databaseWriter.delete(TABLE_NAME, "file = ?", new String[] { filename });
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}

		return true;

	}

	public boolean deleteAll() {
		Log.d("xzns", "del db");
		databaseWriter.execSQL("DELETE FROM " + TABLE_NAME);
		return true;

	}

	public String SelectHash(String fileName) {
		// The selection text becomes the WHERE clause, so appending LIMIT 1 caps the result at one
		// row; null is returned when no row matches.
		Cursor cursor = databaseReader.query(TABLE_NAME, null, "file=? LIMIT 1",
				new String[] { String.valueOf(fileName) }, null, null, null);
		String hash = null;
		if (cursor.moveToNext()) {
			hash = cursor.getString(cursor.getColumnIndex("hash"));
		}
		cursor.close();
		return hash;
	}

	public JSONObject SelectAll() {
		JSONObject jsonobj = new JSONObject();
		String file = null;
		String hash = null;
		Cursor cursor = databaseReader.query(TABLE_NAME, null, null, null, null, null,
				null);
		while (cursor.moveToNext()) {
			file = cursor.getString(cursor.getColumnIndex("file"));
			hash = cursor.getString(cursor.getColumnIndex("hash"));
			try {
				// Keys are file names, unique as the primary key. A null hash makes put remove the
				// key, so such files are missing from the result.
				jsonobj.put(file, hash);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return jsonobj;

	}
}
