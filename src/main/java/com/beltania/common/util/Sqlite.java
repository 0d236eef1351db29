/*
 * Keeps the SDK's local SQLite store in a database named igisdk at schema version 16. It has three
 * tables: mytransaction for pending top-up rows keyed by trans_token, mytransactionlog which
 * records the txn_id of each inserted transaction, and notifications for scheduled messages keyed
 * by reqCode. Most methods open the database through the helper, run one query or change and close
 * it again. All columns are text, so numbers are stored as strings and rows come back as string
 * maps keyed by column name, with _time returned under the key time.
 */
package com.beltania.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltania.sdk.model.IGTopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends SQLiteOpenHelper, which calls onCreate on first open and onUpgrade when the stored
 * version is lower than 16.
 */
@SuppressWarnings("unchecked")
public class Sqlite extends SQLiteOpenHelper {
    /**
     * No column has a primary key or unique constraint, so one row per trans_token holds only
     * because insert checks isExist first.
     */
    private static final String DATABASE_CREATE = "create table mytransaction (trans_token text, txn_id text, itemcode text, characterid text, serverid text, _time text);";
    /**
     * Holds only txn_id and is never deleted from, so it keeps recording transactions after their
     * pending rows are removed.
     */
    private static final String DATABASE_CREATE2 = "create table mytransactionlog (txn_id text);";
    /**
     * clearNotification recreates this same schema with its own literal, so both must change
     * together.
     */
    private static final String DATABASE_CREATE3 = "create table notifications (reqCode text, scheduleTime text, title text, message text, repeating text,className text,times text,repeatTime text);";
       
       
    public Sqlite(Context context) {
    	
        // Raising the version number makes the next open run onUpgrade, which wipes all three
        // tables.
        super(context, "igisdk", null, 16);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three tables are created together, so a fresh install and an upgrade end with the
        // same schema.
        db.execSQL(DATABASE_CREATE);   
        db.execSQL(DATABASE_CREATE2);   
        db.execSQL(DATABASE_CREATE3);   
    }
       
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Console.w("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Any upgrade drops every table, losing pending transactions and scheduled notifications
        // as well as the old schema.
        db.execSQL("DROP TABLE IF EXISTS mytransaction");
        db.execSQL("DROP TABLE IF EXISTS mytransactionlog");
        db.execSQL("DROP TABLE IF EXISTS notifications");
       
        onCreate(db);
    }
    
	
	/**
	 * Acts as an upsert by reqCode: a new reqCode is inserted, an existing one is deleted first
	 * and the method calls itself once to insert the fresh row. It returns true only when the
	 * insert yields a row id.
	 */
	public boolean insertNotification(long scheduleTime, String reqCode,
			String title, String message, String repeating, String className, String times,long repeatTime){
		SQLiteDatabase db = this.getWritableDatabase();

		try{
			if(!isNotificationExist(reqCode))
			{
				ContentValues insertValues = new ContentValues();
				insertValues.put("reqCode", reqCode);
				insertValues.put("title", title);
				insertValues.put("message", message);
				// Appending an empty string stores the long as text, matching the text column
				// type.
				insertValues.put("scheduleTime", scheduleTime+"");
				insertValues.put("repeating", repeating);
				insertValues.put("className", className);
				insertValues.put("times", times);
				insertValues.put("repeatTime", repeatTime+"");

				long p = db.insert("notifications", null, insertValues);
				if (p != -1) return true;
			}
			else
			{
				// After the delete, isNotificationExist is false, so the recursive call takes the
				// insert branch and does not recurse again.
				deleteNotification(reqCode);
				return insertNotification(scheduleTime, reqCode, title, message, repeating, className, times,repeatTime);
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			db.close();
		}

		return false;
	}

	/**
	 * Returns every notification row as a map keyed by column name; an empty table or a caught
	 * exception gives an empty or partial list, never null.
	 */
	public List<Map<String, String>> getNotifications(){
		List<Map<String, String>> reminders = new ArrayList();
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			Cursor cursor = db.query("notifications", new String[]{"reqCode","title", "message", "scheduleTime", "repeating", "className", "times","repeatTime"}, null, null, null, null, null);
			// moveToFirst is checked before the do-while, so an empty table skips the loop instead
			// of reading from an invalid row.
			if (cursor.moveToFirst()) do {

				Map<String, String> row = new HashMap<>();
				row.put("reqCode", cursor.getString(cursor.getColumnIndex("reqCode")));
				row.put("title", cursor.getString(cursor.getColumnIndex("title")));
				row.put("message", cursor.getString(cursor.getColumnIndex("message")));
				row.put("scheduleTime", cursor.getString(cursor.getColumnIndex("scheduleTime")));
				row.put("repeating", cursor.getString(cursor.getColumnIndex("repeating")));
				row.put("className", cursor.getString(cursor.getColumnIndex("className")));
				row.put("times", cursor.getString(cursor.getColumnIndex("times")));
				row.put("repeatTime", cursor.getString(cursor.getColumnIndex("repeatTime")));

				reminders.add(row);

			} while (cursor.moveToNext());

			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		return reminders;
	}

	public void clearNotification(){
		SQLiteDatabase db= this.getReadableDatabase();

		// Dropping and recreating the table empties it of all notifications.
		db.execSQL("DROP TABLE IF EXISTS notifications");
		db.execSQL("create table notifications (reqCode text, scheduleTime text, title text, message text, repeating text,className text,times text,repeatTime text);");

		db.close();
	}

	public void deleteNotification(String reqCode) {
		SQLiteDatabase db= this.getReadableDatabase();
		// getReadableDatabase normally returns the same writable database as getWritableDatabase,
		// which is why the delete goes through.
		db.delete("notifications", "reqCode=?", new String[]{reqCode});
		db.close();
	}

	public boolean isNotificationExist(String reqCode) {
		SQLiteDatabase db= this.getReadableDatabase();
		Console.e("database isExist ");
		Cursor cursor = db.query("notifications", new String[]{"reqCode"},
				"reqCode=?", new String[]{reqCode}, null, null, null);
		// Any matching row counts, so duplicates of one reqCode still read as a single yes.
		boolean p = cursor.getCount()>0;
		cursor.close();
		return p;
	}


    /**
     * Returns true only for a new trans_token whose row was inserted; an existing token returns
     * false and writes nothing.
     */
    public boolean insert(IGTopup topupinfo){
    	SQLiteDatabase db= this.getWritableDatabase();
    	if(!isExist(topupinfo.getTransToken())){
	    	ContentValues insertValues= new ContentValues();
	    	
	    	insertValues.put("trans_token", topupinfo.getTransToken());
	    	insertValues.put("txn_id", topupinfo.txn_id);
	    	insertValues.put("itemcode", topupinfo.itemcode);
	    	insertValues.put("characterid", topupinfo.character_id);
	    	insertValues.put("serverid", topupinfo.serverid);
	    	insertValues.put("_time", topupinfo.getTime());
	    	
	    	long p=db.insert("mytransaction", null, insertValues);
	    	
	    	if (p != -1){
	    		ContentValues insertValues2= new ContentValues();
	    		
	    		insertValues2.put("txn_id", topupinfo.txn_id);
	    		
	    		// The log row is written only after the pending row succeeds, and its insert
	    		// result is logged but does not affect the return value.
	    		Console.d("log txn_id : "+db.insert("mytransactionlog", null, insertValues2));
	    		
	    		return true;
	    	}
	    	db.close();
		}
    	return false;
    }

    /**
     * Lists every row of mytransaction; column positions 0 to 5 follow the projection order given
     * to query.
     */
    public ArrayList<HashMap<String, String>> getAllPendingTransaction(){
    	ArrayList<HashMap<String, String>> result= new ArrayList();
    	SQLiteDatabase db= this.getReadableDatabase();
        Cursor c= db.query("mytransaction", new String[] {"trans_token","txn_id","itemcode","characterid","serverid","_time"}, null, null, null, null, null);
        
        // A new cursor starts before the first row, so moveToNext both advances and stops the loop
        // on an empty result.
        while(c.moveToNext()){
        	HashMap<String, String> row= new HashMap();
        	row.put("trans_token", c.getString(0));
        	row.put("txn_id", c.getString(1));
        	row.put("itemcode", c.getString(2));
        	row.put("characterid", c.getString(3));
        	row.put("serverid", c.getString(4));
        	// The _time column is returned under the key time, unlike the other keys, which keep
        	// their column names.
        	row.put("time", c.getString(5));
        	
        	result.add(row);
        }
        c.close();
        db.close();
    	return result;
    }
    
    
    /**
     * Checks the log table, so a txn_id stays known even after delete removes its pending row.
     */
    public boolean isTxnIDExist(String txn_id){
    	boolean result= false;
    	SQLiteDatabase db= this.getReadableDatabase();
    	
    	Cursor c=db.query("mytransactionlog", new String[] {"txn_id"}, "txn_id=?", new String[]{txn_id}, null, null, null);
    	
    	if(c.getCount()>0){
    		result= true;
    	}
    	c.close();
    	db.close();
    	
    	return result;
    }
    
    
    /**
     * Returns null, not an empty map, when no row has this trans_token; with several matches only
     * the first is read.
     */
    public HashMap<String, String> get(String trans_token){
    	SQLiteDatabase db= this.getReadableDatabase();
    	
    	HashMap<String, String> row= null;
    	Cursor c=db.query("mytransaction", new String[] {"trans_token","txn_id","itemcode","characterid","serverid","_time"}, "trans_token=?", new String[]{trans_token}, null, null, null);
    	if(c.getCount()>0){
    		c.moveToFirst();
    		row= new HashMap();
        	row.put("trans_token", c.getString(0));
        	row.put("txn_id", c.getString(1));
        	row.put("itemcode", c.getString(2));
        	row.put("characterid", c.getString(3));
        	row.put("serverid", c.getString(4));
        	row.put("time", c.getString(5));
    	}
    	c.close();
    	db.close();
        
    	
    	return row;
    }
    
       /**
        * Removes only the pending row; the txn_id entry in mytransactionlog remains.
        */
       public void delete(String trans_token){
    	  SQLiteDatabase db= this.getReadableDatabase();
    	  db.delete("mytransaction", "trans_token=?",new String[]{trans_token});
    	  db.close();
      }
       
       /**
        * Used by insert to keep one pending row per trans_token.
        */
       public boolean isExist(String trans_token){
    	   SQLiteDatabase db= this.getReadableDatabase();
    	   Cursor c=db.query("mytransaction", new String[] {"trans_token"}, "trans_token=?", new String[]{trans_token}, null, null, null);
    	   boolean p=c.getCount()>0;
    	   c.close();
    	   return p;
       }

}
