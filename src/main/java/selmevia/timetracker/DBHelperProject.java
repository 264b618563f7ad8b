/*
 * Keeps project records in one SQLite table, with the same name as its database file "project",
 * through Android's SQLiteOpenHelper, and copies that database file to and from external storage.
 * Each query or write method opens the database with getReadableDatabase or getWritableDatabase,
 * runs its statement and closes the database before returning, so no connection is held between
 * calls. Writes read a Project through its getters. Reads build a Project from each row, through
 * the constructor in getProject and by setting its fields in the list methods. Export and import
 * close the helper first and then copy the raw file. Date columns hold text in the layout of
 * dateFormat.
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
import app.util.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance serves every call in this class; the methods share no state except dateFormat and
 * the connection SQLiteOpenHelper opens and that each method closes again.
 */
public class DBHelperProject extends SQLiteOpenHelper {
	/**
	 * Tag for every Log.d call here; it is the fully qualified name of the runtime class.
	 */
	public String logTag = this.getClass().getName();
	
	/**
	 * Passed to SQLiteOpenHelper as the schema version; a file stored with a lower version makes
	 * SQLiteOpenHelper call onUpgrade when it opens the database.
	 */
	public static final int	databaseVersion = 1;
	
	// Database name & table name
	public static final String databaseName		= "project";
	/**
	 * databaseName is used as the file name in the export and import paths, while tableName is
	 * used in every SQL statement. They hold the same string but are used separately.
	 */
	public static final String tableName			= "project";

	// fields
	public static final String columnId					= "idpk";		// a sequence auto increasing number
	public static final String columnName					= "name";	 			// name of the record
	public static final String columnDescription			= "description";
	public static final String columnTypecode				= "typecode";
	/**
	 * Sort key for getProjectsByArchived and searchProjects; getNextOrderNum hands out one more
	 * than its current maximum.
	 */
	public static final String columnOrderNum				= "orderNum";
	public static final String columnGoalNum				= "goalNum";
	/**
	 * Zero marks an active project and any value above zero an archived one, as the archived
	 * queries and counts below test it. A NULL here matches neither test.
	 */
	public static final String columnArchivedNum			= "archivedNum";
	public static final String columnIconNum				= "iconNum";
	public static final String columnTempTotalTimeNum		= "tempTotalTimeNum";	// total time
	public static final String columnDeadlineNum			= "deadlineNum";
	public static final String columnColor1				= "color1";				// colour
	public static final String columnColor2				= "color2";
	public static final String columnTag1					= "tag1";
	public static final String columnTag2					= "tag2";
	public static final String columnTag3					= "tag3";
	public static final String columnNote1					= "note1";
	public static final String columnNote2					= "note2";
	public static final String columnNote3					= "note3";
	public static final String columnCreateDate			= "createDate";	 		// create date
	public static final String columnModifyDate			= "modifyDate";			// modify date
	
	/**
	 * Built once when the class loads and run only by onCreate. createDate falls back to the
	 * current time when an insert leaves it out, but insertProject always sets it, so the default
	 * only matters for rows written elsewhere.
	 */
	public static final String	createTableSql							= String.format("CREATE TABLE %s (",tableName) +
																			columnId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
																			columnName + " TEXT, " +
																			columnDescription + " TEXT, " +
																			columnTypecode + " TEXT, " +
																			columnOrderNum + " INTEGER, " +
																			columnGoalNum + " INTEGER, " + 
																			columnArchivedNum + " INTEGER, " + 
																			columnIconNum + " INTEGER, " +
																			columnTempTotalTimeNum + " INTEGER, " +
																			columnDeadlineNum + " INTEGER, " +
																			columnColor1 + " TEXT, " + 
																			columnColor2 + " TEXT, " +
																			columnTag1 + " TEXT, " +
																			columnTag2 + " TEXT, " + 
																			columnTag3 + " TEXT, " +
																			columnNote1 + " TEXT, " +
																			columnNote2 + " TEXT, " +																						
																			columnNote3 + " TEXT, " +
																			columnCreateDate + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
																			columnModifyDate + " TIMESTAMP " +
																			");";
	
	/**
	 * Year first, then month, day and time with zero padding, so the strings sort in time order
	 * when compared as text. searchProjects relies on this when it compares createDate with
	 * BETWEEN, >= and <=.
	 */
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		
	/**
	 * Nothing is opened here; SQLiteOpenHelper opens the file on the first getReadableDatabase or
	 * getWritableDatabase call and runs onCreate at that point if the file does not exist yet.
	 */
	public DBHelperProject(Context context) {
		super(context, databaseName, null, databaseVersion);
	}
	
	// copy the project db to the external storage
	public boolean exportToSdCard(Context context) throws IOException {		
		// The source is the database file looked up by hand under the app's data directory, using
		// databaseName as the file name.
		String inFileName = "/data/data/" + context.getPackageName() + "/databases/" + databaseName;
		
		// Closing first releases the helper's connection so the file on disk is complete while it
		// is copied; the next query or write reopens it.
		this.close();

		File dbFile = new File(inFileName);
		
		// Returns false when the file is not there, for example before any method has opened the
		// database and so created it.
		if (! dbFile.exists()) {
			Log.d(logTag, inFileName + " do not exist.");
			
			return false;
		}
		
		// The copy goes under the root of external storage, in a "time-tracker" folder added
		// below.
		String outFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		boolean writePermission = false;
		
		// Only the MEDIA_MOUNTED state counts as writable; any other state, including mounted
		// read-only, makes the method return false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			writePermission = true;
		}
		
		if (! writePermission) {
			Log.d(logTag, "SD card is not ready. Please try again later.");
			return false;
		}
		
		outFileName += "/time-tracker";
		File folder = new File(outFileName);
        // If the folder cannot be created, opening the output stream below throws IOException to
        // the caller.
        if(!folder.exists()) {
        	folder.mkdirs();
        }
		
		outFileName += "/" + databaseName;
		File oldFile = new File(outFileName);
		
		// An earlier export with the same name is removed, so the copy below always replaces it.
		if(oldFile.exists()) {
			 oldFile.delete();
		}
		
		// The input is closed too when the output cannot be opened.
		try (FileInputStream fis = new FileInputStream(dbFile);
			 FileOutputStream fos = new FileOutputStream(outFileName)) {
			// AppUtils.copyStream moves the bytes from the live database file to the export file;
			// the try block closes both streams, even when the copy throws.
			AppUtils.copyStream(fis, fos);
		}

		// True is returned only once the copy has finished without an exception.
		return true;
	}
	
	/**
	 * Replaces the app's database file with the file at importFile. Returns false only when that
	 * file does not exist; any I/O failure is thrown instead.
	 */
	public boolean importFromFile(Context context, String importFile) throws IOException {
		String outFileName = "/data/data/" + context.getPackageName() + "/databases/" + databaseName;
		// The helper is closed before the file under it is overwritten, so no open connection
		// keeps reading the old contents.
		this.close();
		
		File oldFile = new File(importFile);
		File newFile = new File(outFileName);
		
		FileInputStream fis = null;
		
		// A missing import file returns false before the database file is touched, though the
		// helper has already been closed.
		if (oldFile.exists()) {
			fis = new FileInputStream(oldFile);			
		} else {
			return false;
		}
		
		// overwrite the current db with the imported file
		FileOutputStream fos = new FileOutputStream(newFile);

		// The database file is overwritten in place with the imported bytes, so its previous
		// contents are gone once this runs.
		AppUtils.copyStream(fis, fos);
		
        // Opening and closing the database right after the copy makes SQLiteOpenHelper read the
        // new file's version now. If that version is lower than databaseVersion, onUpgrade runs at
        // this point rather than at the next query.
        SQLiteDatabase db = this.getWritableDatabase();
        db.close();
        
        return true;
	}
	
	/**
	 * Called by SQLiteOpenHelper only when the database file has no schema yet, on the first open;
	 * it creates the single table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql);
		Log.d(logTag, "Creating DB...");
	}

	/**
	 * Runs when a stored file's version is below databaseVersion. It only logs, so the table is
	 * left as it was.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
	}
		
	/**
	 * Writes a new row from the Project's getters and returns SQLiteDatabase.insert's result: the
	 * new idpk, or -1 if the insert failed. The Project's own key is not written, so AUTOINCREMENT
	 * assigns idpk.
	 */
	public long insertProject(Project project) {
        Date currentDate = new Date();
		
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// description stores notes, color1 stores colour and tag1 stores tagLine; every other
		// column stores the field of its name. updateProject and every read repeat this mapping,
		// so a change here must be made in all of them.
		values.put(columnName, project.getName());
		values.put(columnDescription, project.getNotes());
		values.put(columnTypecode, project.getTypecode());
		values.put(columnOrderNum, project.getOrderNum());
		values.put(columnGoalNum, project.getGoalNum());

		values.put(columnArchivedNum, project.getArchivedNum());
		values.put(columnIconNum, project.getIconNum());
		// The Project's total time goes into tempTotalTimeNum.
		values.put(columnTempTotalTimeNum, project.getTotalTime());
		values.put(columnDeadlineNum, project.getDeadlineNum());
		values.put(columnColor1, project.getColour());
		values.put(columnColor2, project.getColor2());
		values.put(columnTag1, project.getTagLine());
		values.put(columnTag2, project.getTag2());
		values.put(columnTag3, project.getTag3());
		values.put(columnNote1, project.getNote1());
		values.put(columnNote2, project.getNote2());
		values.put(columnNote3, project.getNote3());
        values.put(columnModifyDate, dateFormat.format(currentDate));
        // Both dates get the same instant from currentDate, so a fresh row has createDate equal to
        // modifyDate.
        values.put(columnCreateDate, dateFormat.format(currentDate));

		// Inserting Row
		long id = db.insert(tableName, null, values);
		
		db.close(); // Closing database connection
		
		// Callers get -1 here when the insert failed, as returned by SQLiteDatabase.insert.
		return id;
	}

    // Deleting single project
    public void deleteProject(Project project) {
        // Only the project's key is used to match the row; a key with no row deletes nothing and
        // raises no error.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, columnId + "=?",
                new String[]{String.valueOf(project.getProjectKey())});
        db.close();
    }

    // Deleting all
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // An empty where clause adds no WHERE, so every row is removed. AUTOINCREMENT keys are not
        // reused afterwards, so new rows continue numbering above the old ones.
        db.delete(tableName, "", null);
        db.close();
    }

	/**
	 * Rewrites every column except createDate for the row whose idpk equals the project's key. It
	 * returns the number of rows changed: 1 on a match, 0 when no row has that key, and never more
	 * because idpk is the primary key.
	 */
	public int updateProject(Project project) {
        Date currentDate = new Date();
		
		SQLiteDatabase db = this.getWritableDatabase();
				
		ContentValues values = new ContentValues();

		values.put(columnName, project.getName());
		values.put(columnDescription, project.getNotes());
		values.put(columnTypecode, project.getTypecode());
		values.put(columnOrderNum, project.getOrderNum());
		values.put(columnGoalNum, project.getGoalNum());

		values.put(columnArchivedNum, project.getArchivedNum());
		values.put(columnIconNum, project.getIconNum());
		values.put(columnTempTotalTimeNum, project.getTotalTime());
		values.put(columnDeadlineNum, project.getDeadlineNum());
		values.put(columnColor1, project.getColour());
		values.put(columnColor2, project.getColor2());
		values.put(columnTag1, project.getTagLine());
		values.put(columnTag2, project.getTag2());
		values.put(columnTag3, project.getTag3());
		values.put(columnNote1, project.getNote1());
		values.put(columnNote2, project.getNote2());
		values.put(columnNote3, project.getNote3());
        // Only modifyDate is refreshed, so createDate keeps the value set by insertProject.
        values.put(columnModifyDate, dateFormat.format(currentDate));

		// update row
		int row = db.update(tableName, values, columnId + "=?", new String[]{String.valueOf(project.getProjectKey())});
		db.close(); // Closing database connection
		
		return row;
	}
	
	// Getting single project
	public Project getProject(int projectKey) {
		
		// Looks up one row by idpk and returns it as a Project built through the twenty-argument
		// constructor, or null when no row has that key.
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(tableName, new String[] { 
				columnId, 
				columnName, 
				columnDescription,
				columnTypecode,
				columnOrderNum,
				columnGoalNum,				
				columnArchivedNum,
				columnIconNum,
				columnTempTotalTimeNum,
				columnDeadlineNum,
				columnColor1,
				columnColor2,
				columnTag1,
				columnTag2,
				columnTag3,
				columnNote1,
				columnNote2, 
				columnNote3,
				columnCreateDate,
				columnModifyDate				
		},columnId + "=?",  new String[] { 
				String.valueOf(projectKey) }, null, null, null, null);
		
		// moveToFirst returning false means no row has this key. Both the cursor and the database
		// are closed before null is returned.
		if (cursor != null) {
			if (cursor.moveToFirst() == false) {
				// no matching record
				cursor.close();
				db.close();
				
				return null;
			}
			
			// Columns are found by name, so the constructor call below does not depend on the
			// column order in the query.
			int kColumnIndexId = cursor.getColumnIndex(columnId);
			int kColumnIndexName = cursor.getColumnIndex(columnName);
			int kColumnIndexDescription = cursor.getColumnIndex(columnDescription);
			int kColumnIndexTypecode = cursor.getColumnIndex(columnTypecode);
			int kColumnIndexOrderNum = cursor.getColumnIndex(columnOrderNum);
			int kColumnIndexGoalNum = cursor.getColumnIndex(columnGoalNum);
			int kColumnIndexArchivedNum = cursor.getColumnIndex(columnArchivedNum);
			int kColumnIndexIconNum = cursor.getColumnIndex(columnIconNum);
			int kColumnIndexTempTotalTimeNum = cursor.getColumnIndex(columnTempTotalTimeNum);
			int kColumnIndexDeadlineNum = cursor.getColumnIndex(columnDeadlineNum);
			int kColumnIndexColor1 = cursor.getColumnIndex(columnColor1);
			int kColumnIndexColor2 = cursor.getColumnIndex(columnColor2);
			int kColumnIndexTag1 = cursor.getColumnIndex(columnTag1);
			int kColumnIndexTag2 = cursor.getColumnIndex(columnTag2);
			int kColumnIndexTag3 = cursor.getColumnIndex(columnTag3);
			int kColumnIndexNote1 = cursor.getColumnIndex(columnNote1);
			int kColumnIndexNote2 = cursor.getColumnIndex(columnNote2);
			int kColumnIndexNote3 = cursor.getColumnIndex(columnNote3);
			int kColumnIndexCreateDate = cursor.getColumnIndex(columnCreateDate);
			int kColumnIndexModifyDate = cursor.getColumnIndex(columnModifyDate);
			
			// Numeric columns are read as text and parsed. Long.parseLong and Integer.parseInt
			// throw NumberFormatException on null, so every row read here must hold a number in
			// each of these columns.
			int oId = Integer.parseInt(cursor.getString(kColumnIndexId));
			String oName = cursor.getString(kColumnIndexName);
			String oDescription = cursor.getString(kColumnIndexDescription);
			String oTypecode = cursor.getString(kColumnIndexTypecode);
			long oOrderNum = Long.parseLong(cursor.getString(kColumnIndexOrderNum));
			long oGoalNum = Long.parseLong(cursor.getString(kColumnIndexGoalNum));
			long oArchivedNum = Long.parseLong(cursor.getString(kColumnIndexArchivedNum));
			long oIconNum = Long.parseLong(cursor.getString(kColumnIndexIconNum));
			long oTempTotalTimeNum = Long.parseLong(cursor.getString(kColumnIndexTempTotalTimeNum));
			long oDeadlineNum = Long.parseLong(cursor.getString(kColumnIndexDeadlineNum));
			String oColor1 = cursor.getString(kColumnIndexColor1);
			String oColor2 = cursor.getString(kColumnIndexColor2);
			String oTag1 = cursor.getString(kColumnIndexTag1);
			String oTag2 = cursor.getString(kColumnIndexTag2);
			String oTag3 = cursor.getString(kColumnIndexTag3);
			String oNote1 = cursor.getString(kColumnIndexNote1);
			String oNote2 = cursor.getString(kColumnIndexNote2);
			String oNote3 = cursor.getString(kColumnIndexNote3);
			String oCreateDate = cursor.getString(kColumnIndexCreateDate);
			String oModifyDate = cursor.getString(kColumnIndexModifyDate);
						
			// Values are passed in the order of the queried columns, from idpk through modifyDate.
			Project project = new Project(
					oId, 
					oName, 
					oDescription,
					oTypecode,
					oOrderNum,
					oGoalNum,
					oArchivedNum,
					oIconNum,
					oTempTotalTimeNum,
					oDeadlineNum,
					oColor1,
					oColor2,
					oTag1,
					oTag2,
					oTag3,
					oNote1,
					oNote2,
					oNote3,
					oCreateDate,
					oModifyDate);
			
			cursor.close();
			db.close();
			
			return project;
		}
		
		// Reached only when query returns no cursor; the result is then null, the same as for a
		// missing key.
		db.close();
		
		return null;
	}
	
	// get all projects
    public List<Project> getAllProjects() {
        // Returns every row with no ORDER BY, so the list follows whatever order SQLite returns.
        // An empty table gives an empty list, not null.
        List<Project> allProjects = new ArrayList<Project>();
        
        String selectQuery = "SELECT * FROM " + tableName;
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor.moveToFirst()) {
            do {
            	// Indices are looked up again for each row; they are the same on every pass
            	// because the query does not change.
            	int kColumnIndexId = cursor.getColumnIndex(columnId);
    			int kColumnIndexName = cursor.getColumnIndex(columnName);
    			int kColumnIndexDescription = cursor.getColumnIndex(columnDescription);
    			int kColumnIndexTypecode = cursor.getColumnIndex(columnTypecode);
    			int kColumnIndexOrderNum = cursor.getColumnIndex(columnOrderNum);
    			int kColumnIndexGoalNum = cursor.getColumnIndex(columnGoalNum);
    			int kColumnIndexArchivedNum = cursor.getColumnIndex(columnArchivedNum);
    			int kColumnIndexIconNum = cursor.getColumnIndex(columnIconNum);
    			int kColumnIndexTempTotalTimeNum = cursor.getColumnIndex(columnTempTotalTimeNum);
    			int kColumnIndexDeadlineNum = cursor.getColumnIndex(columnDeadlineNum);
    			int kColumnIndexColor1 = cursor.getColumnIndex(columnColor1);
    			int kColumnIndexColor2 = cursor.getColumnIndex(columnColor2);
    			int kColumnIndexTag1 = cursor.getColumnIndex(columnTag1);
    			int kColumnIndexTag2 = cursor.getColumnIndex(columnTag2);
    			int kColumnIndexTag3 = cursor.getColumnIndex(columnTag3);
    			int kColumnIndexNote1 = cursor.getColumnIndex(columnNote1);
    			int kColumnIndexNote2 = cursor.getColumnIndex(columnNote2);
    			int kColumnIndexNote3 = cursor.getColumnIndex(columnNote3);
    			int kColumnIndexCreateDate = cursor.getColumnIndex(columnCreateDate);
    			int kColumnIndexModifyDate = cursor.getColumnIndex(columnModifyDate);
            	
    			// The same parsing rule as in getProject applies: a NULL in idpk or in any numeric
    			// column throws here and stops the whole list.
    			int oId = Integer.parseInt(cursor.getString(kColumnIndexId));
    			String oName = cursor.getString(kColumnIndexName);
    			String oDescription = cursor.getString(kColumnIndexDescription);
    			String oTypecode = cursor.getString(kColumnIndexTypecode);
    			long oOrderNum = Long.parseLong(cursor.getString(kColumnIndexOrderNum));
    			long oGoalNum = Long.parseLong(cursor.getString(kColumnIndexGoalNum));
    			long oArchivedNum = Long.parseLong(cursor.getString(kColumnIndexArchivedNum));
    			long oIconNum = Long.parseLong(cursor.getString(kColumnIndexIconNum));
    			long oTempTotalTimeNum = Long.parseLong(cursor.getString(kColumnIndexTempTotalTimeNum));
    			long oDeadlineNum = Long.parseLong(cursor.getString(kColumnIndexDeadlineNum));
    			String oColor1 = cursor.getString(kColumnIndexColor1);
    			String oColor2 = cursor.getString(kColumnIndexColor2);
    			String oTag1 = cursor.getString(kColumnIndexTag1);
    			String oTag2 = cursor.getString(kColumnIndexTag2);
    			String oTag3 = cursor.getString(kColumnIndexTag3);
    			String oNote1 = cursor.getString(kColumnIndexNote1);
    			String oNote2 = cursor.getString(kColumnIndexNote2);
    			String oNote3 = cursor.getString(kColumnIndexNote3);
    			String oCreateDate = cursor.getString(kColumnIndexCreateDate);
    			String oModifyDate = cursor.getString(kColumnIndexModifyDate);
    						
            	// Fields are set directly rather than through the constructor. The column-to-field
            	// mapping (description to notes, color1 to colour, tag1 to tagLine,
            	// tempTotalTimeNum to totalTime) mirrors insertProject.
            	Project obj = new Project();
            	obj.projectKey = oId;
            	obj.name = oName;
            	obj.notes = oDescription;
            	obj.typecode = oTypecode;
            	obj.orderNum = oOrderNum;
            	obj.goalNum = oGoalNum;
            	obj.archivedNum = oArchivedNum;
            	obj.iconNum = oIconNum;
            	obj.totalTime = oTempTotalTimeNum;
            	obj.deadlineNum = oDeadlineNum;
            	obj.colour = oColor1;
            	obj.color2 = oColor2;
            	obj.tagLine = oTag1;
            	obj.tag2 = oTag2;
            	obj.tag3 = oTag3;
            	obj.note1 = oNote1;
            	obj.note2 = oNote2;
            	obj.note3 = oNote3;
            	obj.createDate = oCreateDate;
            	obj.modifyDate = oModifyDate;

            	allProjects.add(obj);
            } while (cursor.moveToNext());
        }

		cursor.close();
		db.close();
		
		return allProjects;
    }
    
	// get active or archived projects
    public List<Project> getProjectsByArchived(boolean forArchived) {
    	// Lists archived projects when forArchived is true and active ones otherwise, sorted by
    	// orderNum and then idpk.
    	List<Project> projects = new ArrayList<Project>();
    	// true gives "archivedNum > 0" and false gives "archivedNum = 0". For example, archivedNum
    	// 2 is listed as archived, while a NULL value appears in neither list.
    	String logic = forArchived ? " > 0" : " = 0";
    	
    	// Select All Query
        String selectQuery = "SELECT * FROM " + tableName + " WHERE " 
        		+ columnArchivedNum  + logic
        		+ " ORDER BY " + columnOrderNum+ " ASC, " + columnId + " ASC";
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	int kColumnIndexId = cursor.getColumnIndex(columnId);
    			int kColumnIndexName = cursor.getColumnIndex(columnName);
    			int kColumnIndexDescription = cursor.getColumnIndex(columnDescription);
    			int kColumnIndexTypecode = cursor.getColumnIndex(columnTypecode);
    			int kColumnIndexOrderNum = cursor.getColumnIndex(columnOrderNum);
    			int kColumnIndexGoalNum = cursor.getColumnIndex(columnGoalNum);
    			int kColumnIndexArchivedNum = cursor.getColumnIndex(columnArchivedNum);
    			int kColumnIndexIconNum = cursor.getColumnIndex(columnIconNum);
    			int kColumnIndexTempTotalTimeNum = cursor.getColumnIndex(columnTempTotalTimeNum);
    			int kColumnIndexDeadlineNum = cursor.getColumnIndex(columnDeadlineNum);
    			int kColumnIndexColor1 = cursor.getColumnIndex(columnColor1);
    			int kColumnIndexColor2 = cursor.getColumnIndex(columnColor2);
    			int kColumnIndexTag1 = cursor.getColumnIndex(columnTag1);
    			int kColumnIndexTag2 = cursor.getColumnIndex(columnTag2);
    			int kColumnIndexTag3 = cursor.getColumnIndex(columnTag3);
    			int kColumnIndexNote1 = cursor.getColumnIndex(columnNote1);
    			int kColumnIndexNote2 = cursor.getColumnIndex(columnNote2);
    			int kColumnIndexNote3 = cursor.getColumnIndex(columnNote3);
    			int kColumnIndexCreateDate = cursor.getColumnIndex(columnCreateDate);
    			int kColumnIndexModifyDate = cursor.getColumnIndex(columnModifyDate);
            	
    			int oId = Integer.parseInt(cursor.getString(kColumnIndexId));
    			String oName = cursor.getString(kColumnIndexName);
    			String oDescription = cursor.getString(kColumnIndexDescription);
    			String oTypecode = cursor.getString(kColumnIndexTypecode);
    			long oOrderNum = Long.parseLong(cursor.getString(kColumnIndexOrderNum));
    			long oGoalNum = Long.parseLong(cursor.getString(kColumnIndexGoalNum));
    			long oArchivedNum = Long.parseLong(cursor.getString(kColumnIndexArchivedNum));
    			long oIconNum = Long.parseLong(cursor.getString(kColumnIndexIconNum));
    			long oTempTotalTimeNum = Long.parseLong(cursor.getString(kColumnIndexTempTotalTimeNum));
    			long oDeadlineNum = Long.parseLong(cursor.getString(kColumnIndexDeadlineNum));
    			String oColor1 = cursor.getString(kColumnIndexColor1);
    			String oColor2 = cursor.getString(kColumnIndexColor2);
    			String oTag1 = cursor.getString(kColumnIndexTag1);
    			String oTag2 = cursor.getString(kColumnIndexTag2);
    			String oTag3 = cursor.getString(kColumnIndexTag3);
    			String oNote1 = cursor.getString(kColumnIndexNote1);
    			String oNote2 = cursor.getString(kColumnIndexNote2);
    			String oNote3 = cursor.getString(kColumnIndexNote3);
    			String oCreateDate = cursor.getString(kColumnIndexCreateDate);
    			String oModifyDate = cursor.getString(kColumnIndexModifyDate);
    						
            	Project obj = new Project();
            	obj.projectKey = oId;
            	obj.name = oName;
            	obj.notes = oDescription;
            	obj.typecode = oTypecode;
            	obj.orderNum = oOrderNum;
            	obj.goalNum = oGoalNum;
            	obj.archivedNum = oArchivedNum;
            	obj.iconNum = oIconNum;
            	obj.totalTime = oTempTotalTimeNum;
            	obj.deadlineNum = oDeadlineNum;
            	obj.colour = oColor1;
            	obj.color2 = oColor2;
            	obj.tagLine = oTag1;
            	obj.tag2 = oTag2;
            	obj.tag3 = oTag3;
            	obj.note1 = oNote1;
            	obj.note2 = oNote2;
            	obj.note3 = oNote3;
            	obj.createDate = oCreateDate;
            	obj.modifyDate = oModifyDate;
            	
        		projects.add(obj);
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        db.close();
        
		return projects;
    }
    
	// get projects by a comma separated list of keys, all projects if the list is empty
    public List<Project> getProjectsByIds(String projectKeys) {
    	// Returns the rows whose keys appear in projectKeys, with no ORDER BY. Keys that have no
    	// row are simply absent from the list.
    	List<Project> allProjects = new ArrayList<Project>();
        
    	String selectQuery = "SELECT * FROM " + tableName;
    	
    	// The text goes into the SQL as it stands, so it must be a comma list of numbers, for
    	// example "3,8" gives "idpk in (3,8)". A blank or all-space string skips the WHERE and
    	// returns every row, and null throws NullPointerException at trim.
    	if  (! projectKeys.trim().equals("")) {
    		selectQuery +=  " WHERE " + columnId + " in (" + projectKeys + ")";
    	}
    	
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor.moveToFirst()) {
            do {
            	int kColumnIndexId = cursor.getColumnIndex(columnId);
    			int kColumnIndexName = cursor.getColumnIndex(columnName);
    			int kColumnIndexDescription = cursor.getColumnIndex(columnDescription);
    			int kColumnIndexTypecode = cursor.getColumnIndex(columnTypecode);
    			int kColumnIndexOrderNum = cursor.getColumnIndex(columnOrderNum);
    			int kColumnIndexGoalNum = cursor.getColumnIndex(columnGoalNum);
    			int kColumnIndexArchivedNum = cursor.getColumnIndex(columnArchivedNum);
    			int kColumnIndexIconNum = cursor.getColumnIndex(columnIconNum);
    			int kColumnIndexTempTotalTimeNum = cursor.getColumnIndex(columnTempTotalTimeNum);
    			int kColumnIndexDeadlineNum = cursor.getColumnIndex(columnDeadlineNum);
    			int kColumnIndexColor1 = cursor.getColumnIndex(columnColor1);
    			int kColumnIndexColor2 = cursor.getColumnIndex(columnColor2);
    			int kColumnIndexTag1 = cursor.getColumnIndex(columnTag1);
    			int kColumnIndexTag2 = cursor.getColumnIndex(columnTag2);
    			int kColumnIndexTag3 = cursor.getColumnIndex(columnTag3);
    			int kColumnIndexNote1 = cursor.getColumnIndex(columnNote1);
    			int kColumnIndexNote2 = cursor.getColumnIndex(columnNote2);
    			int kColumnIndexNote3 = cursor.getColumnIndex(columnNote3);
    			int kColumnIndexCreateDate = cursor.getColumnIndex(columnCreateDate);
    			int kColumnIndexModifyDate = cursor.getColumnIndex(columnModifyDate);
            	
    			int oId = Integer.parseInt(cursor.getString(kColumnIndexId));
    			String oName = cursor.getString(kColumnIndexName);
    			String oDescription = cursor.getString(kColumnIndexDescription);
    			String oTypecode = cursor.getString(kColumnIndexTypecode);
    			long oOrderNum = Long.parseLong(cursor.getString(kColumnIndexOrderNum));
    			long oGoalNum = Long.parseLong(cursor.getString(kColumnIndexGoalNum));
    			long oArchivedNum = Long.parseLong(cursor.getString(kColumnIndexArchivedNum));
    			long oIconNum = Long.parseLong(cursor.getString(kColumnIndexIconNum));
    			long oTempTotalTimeNum = Long.parseLong(cursor.getString(kColumnIndexTempTotalTimeNum));
    			long oDeadlineNum = Long.parseLong(cursor.getString(kColumnIndexDeadlineNum));
    			String oColor1 = cursor.getString(kColumnIndexColor1);
    			String oColor2 = cursor.getString(kColumnIndexColor2);
    			String oTag1 = cursor.getString(kColumnIndexTag1);
    			String oTag2 = cursor.getString(kColumnIndexTag2);
    			String oTag3 = cursor.getString(kColumnIndexTag3);
    			String oNote1 = cursor.getString(kColumnIndexNote1);
    			String oNote2 = cursor.getString(kColumnIndexNote2);
    			String oNote3 = cursor.getString(kColumnIndexNote3);
    			String oCreateDate = cursor.getString(kColumnIndexCreateDate);
    			String oModifyDate = cursor.getString(kColumnIndexModifyDate);
    						
            	Project obj = new Project();
            	obj.projectKey = oId;
            	obj.name = oName;
            	obj.notes = oDescription;
            	obj.typecode = oTypecode;
            	obj.orderNum = oOrderNum;
            	obj.goalNum = oGoalNum;
            	obj.archivedNum = oArchivedNum;
            	obj.iconNum = oIconNum;
            	obj.totalTime = oTempTotalTimeNum;
            	obj.deadlineNum = oDeadlineNum;
            	obj.colour = oColor1;
            	obj.color2 = oColor2;
            	obj.tagLine = oTag1;
            	obj.tag2 = oTag2;
            	obj.tag3 = oTag3;
            	obj.note1 = oNote1;
            	obj.note2 = oNote2;
            	obj.note3 = oNote3;
            	obj.createDate = oCreateDate;
            	obj.modifyDate = oModifyDate;
            	
            	allProjects.add(obj);
            } while (cursor.moveToNext());
        }

		cursor.close();
		db.close();
		
		return allProjects;
    }
    
	/**
	 * create_start and create_stop use 0 to mean not given. AppUtils turns them into text that is
	 * compared as text with createDate, so that text must follow dateFormat's layout for the
	 * comparison to follow time order.
	 */
	public List<Project> searchProjects(String keywords, long create_start, long create_stop) {
	 	List<Project> allProjects = new ArrayList<Project>();
	    
	 	String filter = "";
		String create_start_str = AppUtils.toStartDateString(create_start);
		String create_stop_str = AppUtils.toEndDateString(create_stop);
		boolean filterEmpty = false;
	 	
	 	// both create_start and create_stop were provided
	 	if (create_start != 0 && create_stop != 0) {
			// BETWEEN includes both ends, so a project created exactly at the start or stop string
			// still matches.
			filter += columnCreateDate + " BETWEEN '" + create_start_str + "' and '" + create_stop_str + "' ";
	 	} else if (create_start != 0 && create_stop == 0) { // only create_start was provided
			filter += columnCreateDate + " >= '" + create_start_str + "' ";
	 	} else if (create_start == 0 && create_stop != 0) { // only create_stop was provided
			filter += columnCreateDate + " <= '" + create_stop_str + "' ";
	 	} else {
	 		filterEmpty = true;
	 	}	 	
	 	
	 	// With no keywords the result is always empty, whether or not a date range was given, so a
	 	// date range alone never returns projects. Neither early return opens the database.
	 	if (filterEmpty && TextUtils.isEmpty(keywords)) { // if keywords is empty and filter is empty
    		return  allProjects; // just return empty
    	} else if (TextUtils.isEmpty(keywords)) { // if filter is not empty but search string is empty
    		
	    	return allProjects;
    	} else { // search string is not empty
    		// Keywords are bound as arguments and wrapped in percent signs, so they match anywhere
    		// in name or tag1. SQLite's LIKE ignores case for ASCII letters, and a percent sign or
    		// underscore inside the keywords still acts as a wildcard.
    		String selectQuery = "SELECT * FROM " + tableName + " WHERE ";
    		String[] selectionArgs;
    		
    		if (filterEmpty) {
    			selectQuery += "(" + columnName + " LIKE ? OR "
    					+ columnTag1 + " LIKE ?"
	                    + ") ";
    			
    			selectionArgs = new String[] { 
	    				"%" + keywords + "%",
	    				"%" + keywords + "%"
	            };
	    	} else {
		    	// The date condition and the keyword condition are each in parentheses and joined
		    	// with AND. For example, keywords "run" with only a start date gives "(createDate
		    	// >= '…' ) AND (name LIKE ? OR tag1 LIKE ?)".
		    	selectQuery += "(" + filter + ") AND " +
			    		"(" + columnName + " LIKE ? OR "
	                    + columnTag1 + " LIKE ?"
	                    + ") ";
		    			
		    	selectionArgs = new String[] { 
		    				"%" + keywords + "%",
		    				"%" + keywords + "%"
		        };
	    	}
	        		
	    	// Uses the same ordering as getProjectsByArchived: orderNum first, then idpk.
	    	selectQuery += " ORDER BY " + columnOrderNum+ " ASC, " + columnId + " ASC";
	        
	        SQLiteDatabase db = this.getReadableDatabase();
	        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
    		
        	if (cursor.moveToFirst()) {
                do {
                	int kColumnIndexId = cursor.getColumnIndex(columnId);
        			int kColumnIndexName = cursor.getColumnIndex(columnName);
        			int kColumnIndexDescription = cursor.getColumnIndex(columnDescription);
        			int kColumnIndexTypecode = cursor.getColumnIndex(columnTypecode);
        			int kColumnIndexOrderNum = cursor.getColumnIndex(columnOrderNum);
        			int kColumnIndexGoalNum = cursor.getColumnIndex(columnGoalNum);
        			int kColumnIndexArchivedNum = cursor.getColumnIndex(columnArchivedNum);
        			int kColumnIndexIconNum = cursor.getColumnIndex(columnIconNum);
        			int kColumnIndexTempTotalTimeNum = cursor.getColumnIndex(columnTempTotalTimeNum);
        			int kColumnIndexDeadlineNum = cursor.getColumnIndex(columnDeadlineNum);
        			int kColumnIndexColor1 = cursor.getColumnIndex(columnColor1);
        			int kColumnIndexColor2 = cursor.getColumnIndex(columnColor2);
        			int kColumnIndexTag1 = cursor.getColumnIndex(columnTag1);
        			int kColumnIndexTag2 = cursor.getColumnIndex(columnTag2);
        			int kColumnIndexTag3 = cursor.getColumnIndex(columnTag3);
        			int kColumnIndexNote1 = cursor.getColumnIndex(columnNote1);
        			int kColumnIndexNote2 = cursor.getColumnIndex(columnNote2);
        			int kColumnIndexNote3 = cursor.getColumnIndex(columnNote3);
        			int kColumnIndexCreateDate = cursor.getColumnIndex(columnCreateDate);
        			int kColumnIndexModifyDate = cursor.getColumnIndex(columnModifyDate);
                	
        			int oId = Integer.parseInt(cursor.getString(kColumnIndexId));
        			String oName = cursor.getString(kColumnIndexName);
        			String oDescription = cursor.getString(kColumnIndexDescription);
        			String oTypecode = cursor.getString(kColumnIndexTypecode);
        			long oOrderNum = Long.parseLong(cursor.getString(kColumnIndexOrderNum));
        			long oGoalNum = Long.parseLong(cursor.getString(kColumnIndexGoalNum));
        			long oArchivedNum = Long.parseLong(cursor.getString(kColumnIndexArchivedNum));
        			long oIconNum = Long.parseLong(cursor.getString(kColumnIndexIconNum));
        			long oTempTotalTimeNum = Long.parseLong(cursor.getString(kColumnIndexTempTotalTimeNum));
        			long oDeadlineNum = Long.parseLong(cursor.getString(kColumnIndexDeadlineNum));
        			String oColor1 = cursor.getString(kColumnIndexColor1);
        			String oColor2 = cursor.getString(kColumnIndexColor2);
        			String oTag1 = cursor.getString(kColumnIndexTag1);
        			String oTag2 = cursor.getString(kColumnIndexTag2);
        			String oTag3 = cursor.getString(kColumnIndexTag3);
        			String oNote1 = cursor.getString(kColumnIndexNote1);
        			String oNote2 = cursor.getString(kColumnIndexNote2);
        			String oNote3 = cursor.getString(kColumnIndexNote3);
        			String oCreateDate = cursor.getString(kColumnIndexCreateDate);
        			String oModifyDate = cursor.getString(kColumnIndexModifyDate);
        						
                	Project obj = new Project();
                	obj.projectKey = oId;
                	obj.name = oName;
                	obj.notes = oDescription;
                	obj.typecode = oTypecode;
                	obj.orderNum = oOrderNum;
                	obj.goalNum = oGoalNum;
                	obj.archivedNum = oArchivedNum;
                	obj.iconNum = oIconNum;
                	obj.totalTime = oTempTotalTimeNum;
                	obj.deadlineNum = oDeadlineNum;
                	obj.colour = oColor1;
                	obj.color2 = oColor2;
                	obj.tagLine = oTag1;
                	obj.tag2 = oTag2;
                	obj.tag3 = oTag3;
                	obj.note1 = oNote1;
                	obj.note2 = oNote2;
                	obj.note3 = oNote3;
                	obj.createDate = oCreateDate;
                	obj.modifyDate = oModifyDate;
                	
                	allProjects.add(obj);
                } while (cursor.moveToNext());
            }

			// The cursor and database are closed inside this branch because it is the only branch
			// that opened them.
			cursor.close();
			db.close();
			
		}
		
		return allProjects;
	}
    
    
    // return number of all projects
    public int countProjects() {
    	// Select All Query
        String selectQuery = "SELECT * FROM " + tableName;
        
        // Counts by fetching every row and reading the cursor's row count, so the count is 0 for
        // an empty table.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
		int ret = cursor.getCount();

		cursor.close();
		db.close();
		
		return ret;
    }
    
     
    // return number of active projects
     public int countActive() {
         // count(*) always returns exactly one row, so retInt only stays 0 if no cursor or no row
         // comes back. Only archivedNum exactly 0 is counted, the same set
         // getProjectsByArchived(false) lists.
         String selectQuery = "SELECT count(*) FROM " + tableName
         		+ " WHERE " + columnArchivedNum + " = 0";
         
         SQLiteDatabase db = this.getReadableDatabase();
         Cursor cursor = db.rawQuery(selectQuery, null);
         
         int retInt = 0;
         
         if (cursor != null) {
         	if (cursor.getCount() > 0) {
         		cursor.moveToFirst();
                 retInt = cursor.getInt(0);
         	}
         	
         	cursor.close();
         }
         
         db.close();
         
 		return retInt;
     }
    
    
	// return archived projects count
    public int countArchived() {
    	List<Project> tTasks = new ArrayList<Project>();
    	String logic = " > 0";
    	
        // Counts the same set getProjectsByArchived(true) lists. Only idpk is selected because the
        // cursor's row count is the only thing used.
        String selectQuery = "SELECT " + columnId + " FROM " + tableName + " WHERE " 
        		+ columnArchivedNum  + logic;
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
		int ret = cursor.getCount();
		cursor.close();
		
        db.close();
        
		return ret;
    }
    
    
    // return next sort order for the list
    public int getNextOrderNum() {
        // MAX returns a single row even on an empty table, holding NULL in that case.
        String selectQuery = "SELECT MAX(" + columnOrderNum + ") FROM " + tableName;
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        int retInt = -1;
        
        if (cursor != null) {
        	if (cursor.getCount() > 0) {
        		cursor.moveToFirst();
                // isNull is checked before getInt so that NULL becomes the -1 sentinel. A stored
                // maximum of -1 is read the same way, so it also yields 0.
                retInt = cursor.isNull(0) ? -1 : cursor.getInt(0);
        	}
        	
        	cursor.close();
        }
        
        db.close();
        
        // MAX over an empty table is NULL, read here as -1, so an empty table gives 0. Any maximum
        // gives one more, for example 0 gives 1 and 4 gives 5.
        if (retInt == -1) {
        	return 0;
        } else {
			return (retInt + 1);
        }
    }
    
	// VACUUM
	public final void vacuum() {
		// VACUUM rebuilds the database file and returns pages freed by deletes, which is why it
		// needs the writable database. SQLite refuses to run it inside an open transaction.
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("vacuum");
		db.close();
	}
}
