/*
 * Keeps time-tracking history in one SQLite table through SQLiteOpenHelper. It adds, updates and
 * deletes rows, and reads them back as HistoryEntry objects by id, project list, task list, time
 * range or note keyword. Each data method opens its own handle with getReadableDatabase or
 * getWritableDatabase and closes it again, so no connection stays open between calls. A row counts
 * as running when startNum is nonzero and endNum is zero, and isRunning, countRunningByProject and
 * findRunningEntry all use that test. backup and restore first close the helper, then copy the raw
 * database file to or from external storage.
 */
package selmevia.timetracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.util.HistoryEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The constructor names the database DATABASE_NAME at version 1. SQLiteOpenHelper creates the file
 * lazily on the first get*Database call, and onCreate then builds the table.
 */
public class DBHelperHistory extends SQLiteOpenHelper {
	
	/**
	 * Tag for every Log.d call here; it is the runtime class name, so a subclass would log under
	 * its own name.
	 */
	public String logTag = this.getClass().getName();
	
	// Database Version
    public static final int DATABASE_VERSION = 1;

    // Database Name
    public static final String DATABASE_NAME = "history";
    
    // History table name
    public static final String TABLE_HISTORY = "history";
	
    // History table column names
    public static final String COLUMN_ID = "idpk"; 		//0
    /**
     * The trailing numbers give each column's place in CREATE_TABLE_HISTORY. Every reader finds
     * columns by name through getColumnIndex, so reordering the columns does not break them.
     */
    public static final String COLUMN_START_NUM = "startNum"; 		//1
    public static final String COLUMN_END_NUM = "endNum"; 			//2
    public static final String COLUMN_TASK_NUM = "taskNum"; 			//3
    public static final String COLUMN_PROJECT_NUM = "projectNum"; 			//4
    public static final String COLUMN_PERSON = "person"; 			//5
    public static final String COLUMN_LOCATION = "location"; 		//6
    public static final String COLUMN_REVIEW = "review"; 			//7
    public static final String COLUMN_NOTE = "note"; 				//8
    public static final String COLUMN_TAG = "tag"; 					//9
    /**
     * The SQL default CURRENT_TIMESTAMP applies only when an insert leaves the column out.
     * addEntry always supplies a value formatted by dateFormat, so rows from it never use the
     * default.
     */
    public static final String COLUMN_CREATE_DATE = "createDate"; 					//10
    /**
     * Has no default, so it stays NULL unless a write sets it; addEntry and updateEntry both do.
     */
    public static final String COLUMN_MODIFY_DATE = "modifyDate"; 					//11
    
    // SQL statement to create the history table
    public static final String CREATE_TABLE_HISTORY = 
			"CREATE TABLE " + TABLE_HISTORY + " ("
		    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		    + COLUMN_START_NUM + " INTEGER, " 		// 1
		    + COLUMN_END_NUM + " INTEGER, "			// 2
		    + COLUMN_TASK_NUM + " INTEGER, "			// 3
		    + COLUMN_PROJECT_NUM + " INTEGER, "			// 4
		    + COLUMN_PERSON + " TEXT, "			// 5
		    + COLUMN_LOCATION + " TEXT, "			// 6
		    + COLUMN_REVIEW + " TEXT, "				// 7
		    + COLUMN_NOTE + " TEXT, "				// 8
		    + COLUMN_TAG + " TEXT, "				// 9
		    + COLUMN_CREATE_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "       // 10
		    + COLUMN_MODIFY_DATE + " TIMESTAMP "       // 11
		    + ");";
    
    /**
     * Formats createDate and modifyDate as 24-hour text in the JVM's default time zone.
     * SimpleDateFormat keeps internal state, so this shared instance must not format from two
     * threads at once.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /*
     * Check whether the entry is still running
     */
    public boolean isRunning(int idpk) {
		// The query is limited to one row and matches only when the id exists, startNum is nonzero
		// and endNum is zero.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_HISTORY, new String[] { COLUMN_ID}, COLUMN_ID + " = ? AND "
				+ COLUMN_START_NUM + " != 0 AND " 
				+ COLUMN_END_NUM + " = 0", new String[]{String.valueOf(idpk)}, null, null, COLUMN_ID + " DESC", 
				"1");
		
		if (cursor != null){
			// No row comes back when the id is missing, when startNum is 0 (not started) or when
			// endNum is already set (stopped); all three give false.
			if (cursor.moveToFirst() == false) {
				cursor.close();
				db.close();
				return false;
			}
			else {
				cursor.close();
				db.close();
				return cursor.getCount() == 1;
			}
		}
		
		db.close();
		return false;
	}
    
    /*
     * Add an entry
     */
    public long addEntry(HistoryEntry entry) {
        // One Date is captured so createDate and modifyDate receive the same text for a new row.
        Date date = new Date();
        // Create and/or open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();
  
        // startNum and endNum hold the start and end times, taskNum and projectNum the task and
        // project keys, and every other column the field of its name. updateEntry and every reader
        // use this same mapping, so a change here must be made in all of them.
        ContentValues values = new ContentValues();
        values.put(COLUMN_START_NUM, entry.getStartTime());
        values.put(COLUMN_END_NUM, entry.getEndTime());
        values.put(COLUMN_TASK_NUM, entry.getTaskKey());
        values.put(COLUMN_PROJECT_NUM, entry.getProjectKey());
        values.put(COLUMN_PERSON, entry.getPerson());
        values.put(COLUMN_LOCATION, entry.getLocation());
        values.put(COLUMN_REVIEW, entry.getReview());
        values.put(COLUMN_NOTE, entry.getNote());
        values.put(COLUMN_TAG, entry.getTag());
        values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));
        // This explicit value replaces the column's CURRENT_TIMESTAMP default. Both dates
        // therefore use dateFormat's local-time text.
        values.put(COLUMN_CREATE_DATE, dateFormat.format(date));
        
        // Inserting Row
        long id = db.insert(TABLE_HISTORY, null, values);
        
        //Close database
        db.close();
        
        // This is the AUTOINCREMENT idpk of the new row, or -1 if SQLiteDatabase.insert fails. The
        // id later serves as the key for getEntry, isRunning, deleteEntry and updateEntry.
        return id;
    }
    
    /*
     * Delete all entries
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // An empty where clause deletes every row. AUTOINCREMENT keeps its counter in
        // sqlite_sequence, so ids of later inserts continue past the highest id ever used instead
        // of restarting at 1.
        db.delete(TABLE_HISTORY, "", null);
        db.close(); // Closing database connection
    }

    /*
     * Delete an entry
     */
    public void deleteEntry(HistoryEntry item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches idpk against getItemKey(), which the readers fill from idpk. An entry whose key
        // has no row deletes nothing and raises no error.
        db.delete(TABLE_HISTORY, COLUMN_ID + "=?",
                new String[] { String.valueOf(item.getItemKey()) });
        db.close(); // Closing database connection
    }

    /*
     * Delete an entry by project
     */
    public void deleteByProject(int projectNumber) {
        // Removes every row of the project, running rows included; nothing is checked first.
        SQLiteDatabase db = this.getWritableDatabase();
        // This matches the projectNum column, which holds the value written from getProjectKey().
        db.delete(TABLE_HISTORY, COLUMN_PROJECT_NUM + "=?", new String[] {String.valueOf(projectNumber) });
        db.close(); // Closing database connection
    }

    /*
     * Delete an entry by task
     */
    public void deleteByTask(int taskNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        // This matches the taskNum column, which holds the value written from getTaskKey().
        db.delete(TABLE_HISTORY, COLUMN_TASK_NUM + "=?", new String[] { String.valueOf(taskNumber) });
        db.close(); // Closing database connection
    }

    /*
     * Reduce the size of database and rebuild all the indexes within the database
     */
    public final void compact() {
        // Create and/or open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();
        // VACUUM rewrites the whole file to drop free pages. SQLite refuses it inside an open
        // transaction, and it needs temporary disk space roughly the size of the database.
        db.execSQL("vacuum");
        
        //Close database
        db.close();
    }
    
	/*
	 * Backup the history database to the external storage
	 * The backup file is under the "time-tracker" folder of the external storage
	 * The backup filename is same as the internal db file name
	 */
	public boolean backup(Context context) throws IOException {
		
		File sd;
		File data;
		// The path is built by hand from the package name, so it only works while SQLiteOpenHelper
		// keeps its file at this default location under DATABASE_NAME.
		String currentDBPath = "/data/data/" + context.getPackageName() + "/databases/" + DATABASE_NAME;
		// Closing the helper first stops the open database from writing to the file while it is
		// being copied. The next data call reopens it.
		this.close();
		data = new File(currentDBPath);
		// The file is missing when no get*Database call has run yet, because the helper creates it
		// lazily; then there is nothing to back up.
		if (data.exists() == false){
			Log.d(logTag, currentDBPath + " do not exist.");
			return false;
		}

		// Check card is ready
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Only MEDIA_MOUNTED passes. A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY,
        // which also returns false here.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	Log.d(logTag, "SD card is not ready. Please try again later.");
            return false;
        }

    	//Create a directory in destination
		String destPath = sdPath + "/time-tracker";
        sd = new File(destPath);

        // create the directory if it does not exist
        if ( !sd.exists() ){
    		// The result of mkdirs is ignored. If the folder cannot be made, opening the
    		// FileOutputStream below throws FileNotFoundException, which leaves through the
    		// declared IOException.
    		sd.mkdirs();
        }
        
        // check if backup file exists, delete it
        String backupPath = destPath + "/" + DATABASE_NAME;
        File backupFile = new File(backupPath);
        if ( backupFile.exists() ){
        	// Deleting the old copy first means only one backup is kept; each run replaces the
        	// last.
        	backupFile.delete();
        }

        // Failures while opening or copying come out as IOException rather than a false return. A
        // true return only means the copy finished without one.
        AppUtils.copyStream(new FileInputStream(data), new FileOutputStream(backupFile));
        
		return true;
	}   

	/*
	 * Get all the history items
	 */
	public List<HistoryEntry> getAll() {
		// The query has no ORDER BY, so rows come back in whatever order SQLite scans them,
		// usually by idpk.
		List<HistoryEntry> itemList = new ArrayList<HistoryEntry>();
 
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_HISTORY;
 
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
 
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// The indexes are looked up again on every row, but they are the same each time
				// because every reader selects all columns of the one table.
				int index0 = cursor.getColumnIndex(COLUMN_ID);
				int index1 = cursor.getColumnIndex(COLUMN_START_NUM);
				int index2 = cursor.getColumnIndex(COLUMN_END_NUM);
				int index3 = cursor.getColumnIndex(COLUMN_TASK_NUM);
				int index4 = cursor.getColumnIndex(COLUMN_PROJECT_NUM);
				int index5 = cursor.getColumnIndex(COLUMN_PERSON);
				int index6 = cursor.getColumnIndex(COLUMN_LOCATION);
				int index7 = cursor.getColumnIndex(COLUMN_REVIEW);
				int index8 = cursor.getColumnIndex(COLUMN_NOTE);
				int index9 = cursor.getColumnIndex(COLUMN_TAG);
				int index10 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int index11 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);
				
				// The numeric columns are read as strings and parsed. A NULL in idpk, startNum,
				// endNum, taskNum or projectNum gives a null string and makes the parse throw
				// NumberFormatException, so every row must have values there.
				int idpk = Integer.parseInt(cursor.getString(index0));
				long startNum = Long.parseLong(cursor.getString(index1));
				long endNum = Long.parseLong(cursor.getString(index2));
				long taskNum = Long.parseLong(cursor.getString(index3));
				long projectNum = Long.parseLong(cursor.getString(index4));
				String person = cursor.getString(index5);
				String location = cursor.getString(index6);
				String review = cursor.getString(index7);
				String note = cursor.getString(index8);
				String tag = cursor.getString(index9);
				String createDate = cursor.getString(index10);
				String modifyDate = cursor.getString(index11);

				// The entry is built with key 0 and its fields are then set directly.
				HistoryEntry entry = new HistoryEntry(0);
				entry.itemKey = idpk;
				entry.startTime = startNum;
				entry.endTime = endNum;
				entry.taskKey = taskNum;
				entry.projectKey = projectNum;
				entry.person = person;
				entry.location = location;
				entry.review = review;
				entry.note = note;
				entry.tag = tag;
				entry.createDate = createDate;
				entry.modifyDate = modifyDate;
				
				itemList.add(entry);
			} while (cursor.moveToNext());
		}
 
		// return list
		cursor.close();
		db.close();
		return itemList;
	}
	
	/*
	 * Get the items using project number list
	 */
	public ArrayList<HistoryEntry> getByProjects(String projectCriteria) {
		ArrayList<HistoryEntry> itemList = new ArrayList<HistoryEntry>();
 
		// Select All Query
		String condition = "";
		// The blank test uses trim, so a string of only spaces selects all rows too.
		if (projectCriteria.trim().equals("") == false)
			condition = " WHERE " + COLUMN_PROJECT_NUM + " in ("+projectCriteria+") ORDER BY " + COLUMN_START_NUM + " DESC, " + COLUMN_ID + " DESC";
		else
			condition = " ORDER BY " + COLUMN_ID + " DESC";
		
		String selectQuery = "SELECT * FROM " + TABLE_HISTORY + condition;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
 
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				int index0 = cursor.getColumnIndex(COLUMN_ID);
				int index1 = cursor.getColumnIndex(COLUMN_START_NUM);
				int index2 = cursor.getColumnIndex(COLUMN_END_NUM);
				int index3 = cursor.getColumnIndex(COLUMN_TASK_NUM);
				int index4 = cursor.getColumnIndex(COLUMN_PROJECT_NUM);
				int index5 = cursor.getColumnIndex(COLUMN_PERSON);
				int index6 = cursor.getColumnIndex(COLUMN_LOCATION);
				int index7 = cursor.getColumnIndex(COLUMN_REVIEW);
				int index8 = cursor.getColumnIndex(COLUMN_NOTE);
				int index9 = cursor.getColumnIndex(COLUMN_TAG);
				int index10 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int index11 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

				int idpk = Integer.parseInt(cursor.getString(index0));
				long startNum = Long.parseLong(cursor.getString(index1));
				long endNum = Long.parseLong(cursor.getString(index2));
				long taskNum = Long.parseLong(cursor.getString(index3));
				long projectNum = Long.parseLong(cursor.getString(index4));
				String person = cursor.getString(index5);
				String location = cursor.getString(index6);
				String review = cursor.getString(index7);
				String note = cursor.getString(index8);
				String tag = cursor.getString(index9);
				String createDate = cursor.getString(index10);
				String modifyDate = cursor.getString(index11);

				HistoryEntry entry = new HistoryEntry(0);
				entry.itemKey = idpk;
				entry.startTime = startNum;
				entry.endTime = endNum;
				entry.taskKey = taskNum;
				entry.projectKey = projectNum;
				entry.person = person;
				entry.location = location;
				entry.review = review;
				entry.note = note;
				entry.tag = tag;
				entry.createDate = createDate;
				entry.modifyDate = modifyDate;
				
				itemList.add(entry);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
 
		return itemList;
	}
	
	/*
	 * Get the items using project number list. For both period limitations.
	 */
	public ArrayList<HistoryEntry> getByProjectsInRange(String projectCriteria, long start, long end) {
		// This query is used only when projectCriteria is blank. BETWEEN includes both ends, so
		// start 100 and end 200 keep rows whose startNum is 100 or 200. This branch orders by idpk
		// DESC alone, while the project branch orders by startNum first.
		String sql = "SELECT * FROM " + TABLE_HISTORY + " WHERE " + COLUMN_START_NUM + " BETWEEN " + start + " AND " + end + "  ORDER BY " + COLUMN_ID + " DESC";
		
		ArrayList<HistoryEntry> itemList = new ArrayList<HistoryEntry>();
		String condition = "";
		// With a project list, both the IN filter and the inclusive start range apply, newest
		// startNum first and idpk breaking ties.
		if (projectCriteria.trim().equals("") == false)
			condition = "SELECT * FROM " + TABLE_HISTORY + " WHERE " + COLUMN_PROJECT_NUM + " in ("+projectCriteria+") "
				+ " AND " + COLUMN_START_NUM + " BETWEEN " + start + " AND " + end + "  ORDER BY " + COLUMN_START_NUM + " DESC, " + COLUMN_ID + " DESC";
		else
			condition = sql;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(condition, null);
 
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				int index0 = cursor.getColumnIndex(COLUMN_ID);
				int index1 = cursor.getColumnIndex(COLUMN_START_NUM);
				int index2 = cursor.getColumnIndex(COLUMN_END_NUM);
				int index3 = cursor.getColumnIndex(COLUMN_TASK_NUM);
				int index4 = cursor.getColumnIndex(COLUMN_PROJECT_NUM);
				int index5 = cursor.getColumnIndex(COLUMN_PERSON);
				int index6 = cursor.getColumnIndex(COLUMN_LOCATION);
				int index7 = cursor.getColumnIndex(COLUMN_REVIEW);
				int index8 = cursor.getColumnIndex(COLUMN_NOTE);
				int index9 = cursor.getColumnIndex(COLUMN_TAG);
				int index10 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int index11 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

				int idpk = Integer.parseInt(cursor.getString(index0));
				long startNum = Long.parseLong(cursor.getString(index1));
				long endNum = Long.parseLong(cursor.getString(index2));
				long taskNum = Long.parseLong(cursor.getString(index3));
				long projectNum = Long.parseLong(cursor.getString(index4));
				String person = cursor.getString(index5);
				String location = cursor.getString(index6);
				String review = cursor.getString(index7);
				String note = cursor.getString(index8);
				String tag = cursor.getString(index9);
				String createDate = cursor.getString(index10);
				String modifyDate = cursor.getString(index11);

				HistoryEntry entry = new HistoryEntry(0);
				entry.itemKey = idpk;
				entry.startTime = startNum;
				entry.endTime = endNum;
				entry.taskKey = taskNum;
				entry.projectKey = projectNum;
				entry.person = person;
				entry.location = location;
				entry.review = review;
				entry.note = note;
				entry.tag = tag;
				entry.createDate = createDate;
				entry.modifyDate = modifyDate;
				
				itemList.add(entry);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
 
		return itemList;
	}
	
	/*
	 * Get the items using project number list with certain order
	 */
	public ArrayList<HistoryEntry> getByProjectsOrdered(String criteria, String order) {
		ArrayList<HistoryEntry> itemList = new ArrayList<HistoryEntry>();
		String condition = "";
		if (criteria.trim().equals("") == false)
			condition = "SELECT * FROM " + TABLE_HISTORY + " WHERE " + COLUMN_PROJECT_NUM + " in ("+criteria+")"
				+ " ORDER BY " + order;
		else
			condition = "SELECT * FROM " + TABLE_HISTORY + " ORDER BY " + order;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(condition, null);
 
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				int index0 = cursor.getColumnIndex(COLUMN_ID);
				int index1 = cursor.getColumnIndex(COLUMN_START_NUM);
				int index2 = cursor.getColumnIndex(COLUMN_END_NUM);
				int index3 = cursor.getColumnIndex(COLUMN_TASK_NUM);
				int index4 = cursor.getColumnIndex(COLUMN_PROJECT_NUM);
				int index5 = cursor.getColumnIndex(COLUMN_PERSON);
				int index6 = cursor.getColumnIndex(COLUMN_LOCATION);
				int index7 = cursor.getColumnIndex(COLUMN_REVIEW);
				int index8 = cursor.getColumnIndex(COLUMN_NOTE);
				int index9 = cursor.getColumnIndex(COLUMN_TAG);
				int index10 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int index11 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

				int idpk = Integer.parseInt(cursor.getString(index0));
				long startNum = Long.parseLong(cursor.getString(index1));
				long endNum = Long.parseLong(cursor.getString(index2));
				long taskNum = Long.parseLong(cursor.getString(index3));
				long projectNum = Long.parseLong(cursor.getString(index4));
				String person = cursor.getString(index5);
				String location = cursor.getString(index6);
				String review = cursor.getString(index7);
				String note = cursor.getString(index8);
				String tag = cursor.getString(index9);
				String createDate = cursor.getString(index10);
				String modifyDate = cursor.getString(index11);

				HistoryEntry entry = new HistoryEntry(0);
				entry.itemKey = idpk;
				entry.startTime = startNum;
				entry.endTime = endNum;
				entry.taskKey = taskNum;
				entry.projectKey = projectNum;
				entry.person = person;
				entry.location = location;
				entry.review = review;
				entry.note = note;
				entry.tag = tag;
				entry.createDate = createDate;
				entry.modifyDate = modifyDate;
				
				itemList.add(entry);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
 
		return itemList;
	}
	
	/*
	 * Get the items using project number list. Only for start limitation.
	 */
	public ArrayList<HistoryEntry> getByProjectsFrom(String criteria, long start) {
		// Used when criteria is blank. The >= keeps rows starting exactly at start, and the rows
		// are ordered by idpk DESC only.
		String sql = "SELECT * FROM " + TABLE_HISTORY + " WHERE " + COLUMN_START_NUM + " >= " + start + " ORDER BY " + COLUMN_ID + " DESC";
		
		ArrayList<HistoryEntry> itemList = new ArrayList<HistoryEntry>();
		String condition = "";
		// With a project list, the rows are ordered by startNum DESC and then idpk DESC, matching
		// getByProjects.
		if (criteria.trim().equals("") == false)
			condition = "SELECT * FROM " + TABLE_HISTORY + " WHERE " + COLUMN_PROJECT_NUM + " in ("+criteria+") "
				+ " AND " + COLUMN_START_NUM + " >= " + start + " ORDER BY " + COLUMN_START_NUM + " DESC, " + COLUMN_ID + " DESC";
		else
			condition = sql;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(condition, null);
 
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				int index0 = cursor.getColumnIndex(COLUMN_ID);
				int index1 = cursor.getColumnIndex(COLUMN_START_NUM);
				int index2 = cursor.getColumnIndex(COLUMN_END_NUM);
				int index3 = cursor.getColumnIndex(COLUMN_TASK_NUM);
				int index4 = cursor.getColumnIndex(COLUMN_PROJECT_NUM);
				int index5 = cursor.getColumnIndex(COLUMN_PERSON);
				int index6 = cursor.getColumnIndex(COLUMN_LOCATION);
				int index7 = cursor.getColumnIndex(COLUMN_REVIEW);
				int index8 = cursor.getColumnIndex(COLUMN_NOTE);
				int index9 = cursor.getColumnIndex(COLUMN_TAG);
				int index10 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int index11 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

				int idpk = Integer.parseInt(cursor.getString(index0));
				long startNum = Long.parseLong(cursor.getString(index1));
				long endNum = Long.parseLong(cursor.getString(index2));
				long taskNum = Long.parseLong(cursor.getString(index3));
				long projectNum = Long.parseLong(cursor.getString(index4));
				String person = cursor.getString(index5);
				String location = cursor.getString(index6);
				String review = cursor.getString(index7);
				String note = cursor.getString(index8);
				String tag = cursor.getString(index9);
				String createDate = cursor.getString(index10);
				String modifyDate = cursor.getString(index11);

				HistoryEntry entry = new HistoryEntry(0);
				entry.itemKey = idpk;
				entry.startTime = startNum;
				entry.endTime = endNum;
				entry.taskKey = taskNum;
				entry.projectKey = projectNum;
				entry.person = person;
				entry.location = location;
				entry.review = review;
				entry.note = note;
				entry.tag = tag;
				entry.createDate = createDate;
				entry.modifyDate = modifyDate;
				
				itemList.add(entry);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
 
		return itemList;
	}
	
	/*
	 * Get the items using task number list
	 */
	public List<HistoryEntry> getByTasks(String taskCriteria) {
		List<HistoryEntry> itemList = new ArrayList<HistoryEntry>();
 
		// Select All Query
		String condition = "";
		// Unlike getByProjects, a blank taskCriteria adds neither WHERE nor ORDER BY, so every row
		// comes back in scan order.
		if (taskCriteria.trim().equals("") == false)
			condition = " WHERE " + COLUMN_TASK_NUM + " in ("+taskCriteria+") ORDER BY " + COLUMN_START_NUM + " DESC, " + COLUMN_ID + " DESC";
		
		String selectQuery = "SELECT * FROM " + TABLE_HISTORY + condition;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
 
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				int index0 = cursor.getColumnIndex(COLUMN_ID);
				int index1 = cursor.getColumnIndex(COLUMN_START_NUM);
				int index2 = cursor.getColumnIndex(COLUMN_END_NUM);
				int index3 = cursor.getColumnIndex(COLUMN_TASK_NUM);
				int index4 = cursor.getColumnIndex(COLUMN_PROJECT_NUM);
				int index5 = cursor.getColumnIndex(COLUMN_PERSON);
				int index6 = cursor.getColumnIndex(COLUMN_LOCATION);
				int index7 = cursor.getColumnIndex(COLUMN_REVIEW);
				int index8 = cursor.getColumnIndex(COLUMN_NOTE);
				int index9 = cursor.getColumnIndex(COLUMN_TAG);
				int index10 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int index11 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

				int idpk = Integer.parseInt(cursor.getString(index0));
				long startNum = Long.parseLong(cursor.getString(index1));
				long endNum = Long.parseLong(cursor.getString(index2));
				long taskNum = Long.parseLong(cursor.getString(index3));
				long projectNum = Long.parseLong(cursor.getString(index4));
				String person = cursor.getString(index5);
				String location = cursor.getString(index6);
				String review = cursor.getString(index7);
				String note = cursor.getString(index8);
				String tag = cursor.getString(index9);
				String createDate = cursor.getString(index10);
				String modifyDate = cursor.getString(index11);

				HistoryEntry entry = new HistoryEntry(0);
				entry.itemKey = idpk;
				entry.startTime = startNum;
				entry.endTime = endNum;
				entry.taskKey = taskNum;
				entry.projectKey = projectNum;
				entry.person = person;
				entry.location = location;
				entry.review = review;
				entry.note = note;
				entry.tag = tag;
				entry.createDate = createDate;
				entry.modifyDate = modifyDate;
				
				itemList.add(entry);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
 
		return itemList;
	}
	
	/*
	 * Get the items using task number list within a period
	 */
	public List<HistoryEntry> getByTasksInRange(String taskCriteria, long start, long end) {
		List<HistoryEntry> itemList = new ArrayList<HistoryEntry>();
 
		// Select All Query
		String condition = "";
		// The range is only part of the task branch, so a blank taskCriteria ignores start and end
		// and returns every row unsorted. With tasks, the rows are ordered oldest startNum first,
		// the opposite of the project queries.
		if (taskCriteria.trim().equals("") == false)
			condition = " WHERE " + COLUMN_TASK_NUM + " in ("+taskCriteria+") "
				+ " AND " + COLUMN_START_NUM + " BETWEEN " + start + " AND " + end 
				+ " ORDER BY " + COLUMN_START_NUM + " ASC, " + COLUMN_ID + " ASC";
		
		String selectQuery = "SELECT * FROM " + TABLE_HISTORY + condition;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
 
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				int index0 = cursor.getColumnIndex(COLUMN_ID);
				int index1 = cursor.getColumnIndex(COLUMN_START_NUM);
				int index2 = cursor.getColumnIndex(COLUMN_END_NUM);
				int index3 = cursor.getColumnIndex(COLUMN_TASK_NUM);
				int index4 = cursor.getColumnIndex(COLUMN_PROJECT_NUM);
				int index5 = cursor.getColumnIndex(COLUMN_PERSON);
				int index6 = cursor.getColumnIndex(COLUMN_LOCATION);
				int index7 = cursor.getColumnIndex(COLUMN_REVIEW);
				int index8 = cursor.getColumnIndex(COLUMN_NOTE);
				int index9 = cursor.getColumnIndex(COLUMN_TAG);
				int index10 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int index11 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

				int idpk = Integer.parseInt(cursor.getString(index0));
				long startNum = Long.parseLong(cursor.getString(index1));
				long endNum = Long.parseLong(cursor.getString(index2));
				long taskNum = Long.parseLong(cursor.getString(index3));
				long projectNum = Long.parseLong(cursor.getString(index4));
				String person = cursor.getString(index5);
				String location = cursor.getString(index6);
				String review = cursor.getString(index7);
				String note = cursor.getString(index8);
				String tag = cursor.getString(index9);
				String createDate = cursor.getString(index10);
				String modifyDate = cursor.getString(index11);

				HistoryEntry entry = new HistoryEntry(0);
				entry.itemKey = idpk;
				entry.startTime = startNum;
				entry.endTime = endNum;
				entry.taskKey = taskNum;
				entry.projectKey = projectNum;
				entry.person = person;
				entry.location = location;
				entry.review = review;
				entry.note = note;
				entry.tag = tag;
				entry.createDate = createDate;
				entry.modifyDate = modifyDate;
				
				itemList.add(entry);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
 
		return itemList;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// create history table
		db.execSQL(CREATE_TABLE_HISTORY);
		Log.d(logTag, "Creating DB...");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs. Existing tables and rows stay as they are on a version change.
		Log.d(logTag, "Upgrade DB from v"+oldVersion+" to v"+newVersion);
	}

	/**
	 * Opens nothing by itself; the database file is created or opened on the first get*Database
	 * call.
	 */
	public DBHelperHistory(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/*
	 * String keyword, long entryFrom, long entryTo
	 * Search the notes in history by those conditions
	 * keyword: key word for notes (task notes)
	 * An empty keyword gives an empty list
	 */
	public List<HistoryEntry> searchByNote(String keyword, long entryFrom, long entryTo) {
		List<HistoryEntry> itemList = new ArrayList<HistoryEntry>();
		// noDateClause is true when neither bound is set, and a bound of 0 means "no bound". For
		// example, entryFrom=1000 with entryTo=0 gives "startNum >= 1000", and both set gives an
		// inclusive BETWEEN.
		boolean noDateClause = false;
		String dateClause = "";
		// A bound of 0 switches that bound off. Negative values count as set and are written into
		// the SQL as they are.
		String sFrom = String.valueOf(entryFrom);
		String sTo = String.valueOf(entryTo);
		if (entryFrom != 0 && entryTo != 0){
			noDateClause = false;
			dateClause = COLUMN_START_NUM + " BETWEEN " + sFrom + " and "+sTo+" ";
		}
		else if (entryFrom != 0 && entryTo == 0) {
			noDateClause = false;
			dateClause = COLUMN_START_NUM + " >= "+sFrom+" ";
		}
		else if (entryFrom == 0 && entryTo != 0) {
			noDateClause = false;
			dateClause = COLUMN_START_NUM + " <= "+sTo+" ";
		}
		else
			noDateClause = true;
		
		// TextUtils.isEmpty treats both null and "" as empty, so either returns the empty list
		// before any database is opened. A keyword of only spaces is not empty and matches notes
		// containing spaces.
		if (noDateClause == true && TextUtils.isEmpty(keyword)){
			return itemList;
		}
		else if (TextUtils.isEmpty(keyword)) {
			return itemList;
		}
		
		String sql = "";
		String[] args = null;
		if (noDateClause == true){
			sql = "SELECT * FROM " + TABLE_HISTORY + " WHERE (" + 
					COLUMN_NOTE + " LIKE ?) ";
			// The keyword is wrapped in % to match a substring, so any % or _ inside it also acts
			// as a wildcard. SQLite LIKE ignores case for ASCII letters by default. The column
			// searched is note, which holds the value written from getNote().
			args = new String[]{
					"%" + keyword + "%"
					}; 
		}
		else {
			// The date bounds are pasted into the SQL as numbers, while the keyword pattern goes
			// through the bound argument. For example entryFrom 0 and entryTo 500 with keyword
			// "call" gives WHERE (startNum <= 500) AND (note LIKE '%call%').
			sql = "SELECT * FROM " + TABLE_HISTORY + " WHERE (" + 
					dateClause+
					") AND (" + 
					COLUMN_NOTE + " LIKE ?) ";
			args = new String[]{
					"%" + keyword + "%"
					}; 
		}

		// Both branches share this ordering: oldest startNum first, with idpk ascending breaking
		// ties.
		sql = sql + " ORDER BY " + COLUMN_START_NUM + " ASC, " + COLUMN_ID + " ASC";
		
		SQLiteDatabase db = this.getReadableDatabase();
		// args holds exactly one value, matching the one ? in either form of the SQL.
		Cursor cursor = db.rawQuery(sql, args);
 
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				int index0 = cursor.getColumnIndex(COLUMN_ID);
				int index1 = cursor.getColumnIndex(COLUMN_START_NUM);
				int index2 = cursor.getColumnIndex(COLUMN_END_NUM);
				int index3 = cursor.getColumnIndex(COLUMN_TASK_NUM);
				int index4 = cursor.getColumnIndex(COLUMN_PROJECT_NUM);
				int index5 = cursor.getColumnIndex(COLUMN_PERSON);
				int index6 = cursor.getColumnIndex(COLUMN_LOCATION);
				int index7 = cursor.getColumnIndex(COLUMN_REVIEW);
				int index8 = cursor.getColumnIndex(COLUMN_NOTE);
				int index9 = cursor.getColumnIndex(COLUMN_TAG);
				int index10 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int index11 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

				int idpk = Integer.parseInt(cursor.getString(index0));
				long startNum = Long.parseLong(cursor.getString(index1));
				long endNum = Long.parseLong(cursor.getString(index2));
				long taskNum = Long.parseLong(cursor.getString(index3));
				long projectNum = Long.parseLong(cursor.getString(index4));
				String person = cursor.getString(index5);
				String location = cursor.getString(index6);
				String review = cursor.getString(index7);
				String note = cursor.getString(index8);
				String tag = cursor.getString(index9);
				String createDate = cursor.getString(index10);
				String modifyDate = cursor.getString(index11);

				HistoryEntry entry = new HistoryEntry(0);
				entry.itemKey = idpk;
				entry.startTime = startNum;
				entry.endTime = endNum;
				entry.taskKey = taskNum;
				entry.projectKey = projectNum;
				entry.person = person;
				entry.location = location;
				entry.review = review;
				entry.note = note;
				entry.tag = tag;
				entry.createDate = createDate;
				entry.modifyDate = modifyDate;
				
				itemList.add(entry);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
 
		return itemList;

	}
	
    /**
     * Unlike the list readers, this builds the entry through the twelve-argument constructor.
     * Callers get null both when no row has this idpk and when query returns a null cursor.
     */
    public HistoryEntry getEntry(int idpk) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_HISTORY, new String[] { COLUMN_ID, 
				COLUMN_START_NUM, 
				COLUMN_END_NUM, 
				COLUMN_TASK_NUM, 
				COLUMN_PROJECT_NUM, 
				COLUMN_PERSON, 
				COLUMN_LOCATION, 
				COLUMN_REVIEW, 
				COLUMN_NOTE, 
				COLUMN_TAG, 
				COLUMN_CREATE_DATE, 
				COLUMN_MODIFY_DATE }, 
				COLUMN_ID + "=?",
                new String[] { String.valueOf(idpk) }, null, null, null, null);
		
		if (cursor != null){
			// An empty cursor means no row has this idpk; both handles are closed before returning
			// null.
			if (cursor.moveToFirst() == false) {
				cursor.close();
				db.close();
				return null;
			}
			else
			{
				int index0 = cursor.getColumnIndex(COLUMN_ID);
				int index1 = cursor.getColumnIndex(COLUMN_START_NUM);
				int index2 = cursor.getColumnIndex(COLUMN_END_NUM);
				int index3 = cursor.getColumnIndex(COLUMN_TASK_NUM);
				int index4 = cursor.getColumnIndex(COLUMN_PROJECT_NUM);
				int index5 = cursor.getColumnIndex(COLUMN_PERSON);
				int index6 = cursor.getColumnIndex(COLUMN_LOCATION);
				int index7 = cursor.getColumnIndex(COLUMN_REVIEW);
				int index8 = cursor.getColumnIndex(COLUMN_NOTE);
				int index9 = cursor.getColumnIndex(COLUMN_TAG);
				int index10 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int index11 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

				int idpk_ = Integer.parseInt(cursor.getString(index0));
				long startNum = Long.parseLong(cursor.getString(index1));
				long endNum = Long.parseLong(cursor.getString(index2));
				long taskNum = Long.parseLong(cursor.getString(index3));
				long projectNum = Long.parseLong(cursor.getString(index4));
				String person = cursor.getString(index5);
				String location = cursor.getString(index6);
				String review = cursor.getString(index7);
				String note = cursor.getString(index8);
				String tag = cursor.getString(index9);
				String createDate = cursor.getString(index10);
				String modifyDate = cursor.getString(index11);
				
				// The argument order must follow the constructor's parameter list; swapping
				// startNum and endNum here would pass the values in the wrong order.
				HistoryEntry entry = new HistoryEntry(idpk_, startNum, endNum, taskNum, projectNum, person, location, 
						review, note, tag, createDate, modifyDate);
				cursor.close();
				db.close();
				return entry;
			}
		}
		db.close();
		return null;
	}

    /*
     * Update an entry
     * Return the number of rows affected
     */
    public int updateEntry(HistoryEntry item) {
        // Only modifyDate takes this time; createDate is left out of the values, so the update
        // keeps the original creation text.
        Date date = new Date();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Every field is written back from the entry, so the caller must pass a fully filled
        // entry. A field left empty in the object overwrites the stored value.
        values.put(COLUMN_START_NUM, item.getStartTime());
        values.put(COLUMN_END_NUM, item.getEndTime());
        values.put(COLUMN_TASK_NUM, item.getTaskKey());
        values.put(COLUMN_PROJECT_NUM, item.getProjectKey());
        values.put(COLUMN_PERSON, item.getPerson());
        values.put(COLUMN_LOCATION, item.getLocation());
        values.put(COLUMN_REVIEW, item.getReview());
        values.put(COLUMN_NOTE, item.getNote());
        values.put(COLUMN_TAG, item.getTag());
        values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));
        
        // updating row
        int affectedCount = db.update(TABLE_HISTORY, values, COLUMN_ID + " = ?",
                new String[] { String.valueOf(item.getItemKey()) });
        
        // Close database
        db.close();
        
        // idpk is the primary key, so this is 1 when getItemKey() matches a row and 0 when it
        // matches none.
        return affectedCount;
    }

    /*
     * Get total number of entries
     */
	public int getCount() {
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		// All rows are fetched only to read the cursor's row count, so the cost grows with the
		// size of the table.
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_HISTORY, null);
		
		count = cursor.getCount();
		
		cursor.close();
		db.close();
		
		return count;
	}
    
	/*
	 * Get total number of running entries by project
	 */
	public int countRunningByProject(int projectNum) {
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		// projectNum is an int pasted into the SQL as digits. The running test is the same as in
		// isRunning, so the result counts the project's rows that are started and not stopped.
		Cursor cursor = db.rawQuery("SELECT "+COLUMN_ID+" FROM "+TABLE_HISTORY+" WHERE "
				+ COLUMN_PROJECT_NUM + " = "+ projectNum 
				+ " AND "+ COLUMN_START_NUM + " != 0"
				+ " AND "+ COLUMN_END_NUM + " = 0", null);
		
		count = cursor.getCount();
		
		cursor.close();
		db.close();
		
		return count;
	}

	/*
	 * Get the latest running history entry of the project and task
	 */
	public HistoryEntry findRunningEntry(int projectNum, int taskNum) {
		SQLiteDatabase db = this.getReadableDatabase();
		// When several rows of the pair are running, ordering by idpk DESC with limit 1 returns
		// the most recently inserted one.
		Cursor cursor = db.query(TABLE_HISTORY, new String[] { COLUMN_ID, 
				COLUMN_START_NUM, 
				COLUMN_END_NUM, 
				COLUMN_TASK_NUM, 
				COLUMN_PROJECT_NUM, 
				COLUMN_PERSON, 
				COLUMN_LOCATION, 
				COLUMN_REVIEW, 
				COLUMN_NOTE, 
				COLUMN_TAG, 
				COLUMN_CREATE_DATE, 
				COLUMN_MODIFY_DATE }, 
				COLUMN_PROJECT_NUM + " = ? AND "
				+ COLUMN_TASK_NUM + " = ? AND "
				+ COLUMN_START_NUM + " != 0 AND "
				+ COLUMN_END_NUM + " = 0",
                new String[] { String.valueOf(projectNum), String.valueOf(taskNum) }, null, null, COLUMN_ID + " DESC", "1");
		
		if (cursor != null){
			if (cursor.moveToFirst() == false) {
				cursor.close();
				db.close();
				return null;
			}
			else
			{
				int index0 = cursor.getColumnIndex(COLUMN_ID);
				int index1 = cursor.getColumnIndex(COLUMN_START_NUM);
				int index2 = cursor.getColumnIndex(COLUMN_END_NUM);
				int index3 = cursor.getColumnIndex(COLUMN_TASK_NUM);
				int index4 = cursor.getColumnIndex(COLUMN_PROJECT_NUM);
				int index5 = cursor.getColumnIndex(COLUMN_PERSON);
				int index6 = cursor.getColumnIndex(COLUMN_LOCATION);
				int index7 = cursor.getColumnIndex(COLUMN_REVIEW);
				int index8 = cursor.getColumnIndex(COLUMN_NOTE);
				int index9 = cursor.getColumnIndex(COLUMN_TAG);
				int index10 = cursor.getColumnIndex(COLUMN_CREATE_DATE);
				int index11 = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

				// The trailing underscores keep these names apart from the method's projectNum and
				// taskNum parameters.
				int idpk_ = Integer.parseInt(cursor.getString(index0));
				long startNum = Long.parseLong(cursor.getString(index1));
				long endNum = Long.parseLong(cursor.getString(index2));
				long taskNum_ = Long.parseLong(cursor.getString(index3));
				long projectNum_ = Long.parseLong(cursor.getString(index4));
				String person = cursor.getString(index5);
				String location = cursor.getString(index6);
				String review = cursor.getString(index7);
				String note = cursor.getString(index8);
				String tag = cursor.getString(index9);
				String createDate = cursor.getString(index10);
				String modifyDate = cursor.getString(index11);
				
				HistoryEntry entry = new HistoryEntry(idpk_, startNum, endNum, taskNum_, projectNum_, person, location, 
						review, note, tag, createDate, modifyDate);
				cursor.close();
				db.close();
				return entry;
			}
		}
		db.close();
		return null;
	}

	/*
	 * Restore the history database from the given file
	 */
	public boolean restore(Context context, String restoreFile) throws IOException {
		// This is the same hand-built path as in backup, and it must point at the file the helper
		// opens.
		String currentDBPath = "/data/data/" + context.getPackageName() + "/databases/" + DATABASE_NAME;
		// The helper is closed before the file is replaced, so the open handle does not keep
		// writing into the file while the copy runs.
		this.close();
		File sd = new File(restoreFile);
		File data = new File(currentDBPath);
		// A missing source file returns false before anything is written, so the current database
		// stays as it was.
		if (sd.exists() == false){
			return false;
		}

		// The copy overwrites the live database file in place; the rows it held before are not
		// kept anywhere.
		AppUtils.copyStream(new FileInputStream(sd), new FileOutputStream(data));
        
		// Reopening makes SQLiteOpenHelper open the copied file and compare its stored version
		// with DATABASE_VERSION. If that stored version is lower, onUpgrade runs and only logs.
		SQLiteDatabase db = this.getWritableDatabase();
		db.close();
		
		return true;
	}
}
