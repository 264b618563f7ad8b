/*
 * Stores task records in one SQLite table through Android's SQLiteOpenHelper and converts between
 * Task objects and table rows. Writes (insert, update and the deletes) copy Task getter values
 * into ContentValues or bind ids as arguments, while every read method runs a query, parses the
 * numeric columns from their text form and fills a new Task per row. Each data method gets the
 * database from the helper and closes it before a normal return, so no connection is held between
 * calls and callers need nothing beyond constructing the helper. exportDatabase and importDatabase
 * copy the raw database file between the app's databases folder and external storage, closing the
 * helper first. The shared dateFormat field stamps createDate and modifyDate as text, and
 * searchTasks filters on that createDate text.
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

import app.util.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelperTask extends SQLiteOpenHelper {
    /**
     * Tag for every Log.d call in this class; getClass().getName() yields the runtime class's
     * fully qualified name, so an instance of a subclass would log under the subclass name
     * instead.
     */
    public String logTag               = this.getClass().getName();

    /**
     * Passed to the SQLiteOpenHelper constructor as the database file name, with no extension
     * added. exportDatabase and importDatabase rebuild the same file path from this value and use
     * it as the export file name, so changing it moves the file that all three work on.
     */
    public static final String DATABASE_NAME = "task";
    /**
     * Schema version given to the helper; raising it makes the helper call onUpgrade on the next
     * open, and that method only logs, so the table would keep its current columns.
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * The SQL table name, the same text as the file name above. Queries use this one, the file
     * paths use DATABASE_NAME.
     */
    public static final String TASK_TABLE = "task";

    /**
     * Primary key column. insert leaves it out so SQLite assigns it, deleteTask, getTask and
     * update select rows by it, and every reader stores it in Task.taskKey.
     */
    public static final String ID_COLUMN                   = "idpk";
    public static final String NAME_COLUMN                 = "name";
    public static final String DESCRIPTION_COLUMN          = "description";
    public static final String GOAL_NUM_COLUMN                  = "goalNum";
    /**
     * Sort key: getTasksByProjectId and getTasksByProjectIds order by it and then by idpk, and
     * getNextOrderNum derives the next value from its maximum.
     */
    public static final String ORDER_NUM_COLUMN                  = "orderNum";
    public static final String STATUS_XML_COLUMN                 = "statusXml";
    /**
     * Column that deleteByProjectId, getTasksByProjectId and getTasksByProjectIds filter on;
     * readers copy it into Task.projectKey rather than a field named after the column.
     */
    public static final String PROJECT_ID_NUM_COLUMN             = "projectIdNum";
    public static final String TYPECODE_COLUMN                   = "typecode";
    /**
     * Read back into Task.totalTime, while insert and update write it from
     * task.getTempTotalTimeNum().
     */
    public static final String TEMP_TOTAL_TIME_NUM_COLUMN        = "tempTotalTimeNum";
    public static final String DEADLINE_NUM_COLUMN               = "deadlineNum";
    public static final String FINISH_NUM_COLUMN                 = "finishNum";
    public static final String EXPECTED_START_NUM_COLUMN         = "expectedStartNum";
    public static final String ICON_NUM_COLUMN                   = "iconNum";
    public static final String COLOR1_COLUMN               = "color1";
    public static final String COLOR2_COLUMN               = "color2";
    public static final String TAG1_COLUMN                       = "tag1";
    public static final String TAG2_COLUMN                       = "tag2";
    public static final String TAG3_COLUMN                       = "tag3";
    public static final String NOTE1_COLUMN                      = "note1";
    public static final String NOTE2_COLUMN                      = "note2";
    public static final String NOTE3_COLUMN                      = "note3";
    /**
     * insert stamps it with dateFormat text, searchTasks compares it against date bounds, and
     * update never writes it, so it keeps the value set when the row was created.
     */
    public static final String CREATE_DATE_COLUMN                = "createDate";
    /**
     * Set to the current time by both insert and update, so it tracks the most recent write of the
     * row.
     */
    public static final String MODIFY_DATE_COLUMN                = "modifyDate";


    /**
     * Builds the only table this class uses. Under AUTOINCREMENT SQLite never reuses the id of a
     * deleted row, so ids only grow. Numeric fields are INTEGER, the rest TEXT, and the two dates
     * are declared TIMESTAMP, which SQLite treats by type affinity rather than as a separate
     * storage type. The CURRENT_TIMESTAMP default only applies when a row is inserted without
     * createDate, which insert here never does.
     */
    public static final String DATABASE_CREATE =
            "CREATE TABLE " + TASK_TABLE + " ("
                    + ID_COLUMN                        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + NAME_COLUMN                      + " TEXT, "
                    + DESCRIPTION_COLUMN               + " TEXT, "
                    + GOAL_NUM_COLUMN                       + " INTEGER, "
                    + ORDER_NUM_COLUMN                       + " INTEGER, "
                    + STATUS_XML_COLUMN                      + " TEXT, "
                    + PROJECT_ID_NUM_COLUMN             + " INTEGER, "
                    + TYPECODE_COLUMN                        + " TEXT, "
                    + TEMP_TOTAL_TIME_NUM_COLUMN             + " INTEGER, "
                    + DEADLINE_NUM_COLUMN                    + " INTEGER, "
                    + FINISH_NUM_COLUMN                      + " INTEGER, "
                    + EXPECTED_START_NUM_COLUMN              + " INTEGER, "
                    + ICON_NUM_COLUMN                        + " INTEGER, "
                    + COLOR1_COLUMN                    + " TEXT, "
                    + COLOR2_COLUMN                    + " TEXT, "
                    + TAG1_COLUMN                            + " TEXT, "
                    + TAG2_COLUMN                            + " TEXT, "
                    + TAG3_COLUMN                            + " TEXT, "
                    + NOTE1_COLUMN                           + " TEXT, "
                    + NOTE2_COLUMN                           + " TEXT, "
                    + NOTE3_COLUMN                           + " TEXT, "
                    + CREATE_DATE_COLUMN                     + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + MODIFY_DATE_COLUMN                     + " TIMESTAMP "
                    + ");";


    /**
     * Registers the file name and version with SQLiteOpenHelper and passes a null cursor factory,
     * so standard cursors are used; no file is opened until a get...Database call, and that first
     * call runs onCreate when the database has no schema yet.
     */
    public DBHelperTask(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, when the helper opens a database with no schema, and creates the task table from
     * DATABASE_CREATE; a failure in execSQL propagates out of the opening call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(DATABASE_CREATE);
        Log.d(logTag, "Creating DB...");
    }

    /**
     * Called when DATABASE_VERSION is higher than the version stored in the file; it changes
     * nothing, so existing rows and columns stay exactly as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs that the database is being upgraded
        Log.d( logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion );
    }




    // <editor-fold defaultstate="collapsed">
    //===========================================================================================================
    public long insert(Task task) {

        // Holds the id returned by SQLiteDatabase.insert, which is the new row's idpk or -1 when
        // the insert fails; the starting 0 is always overwritten before the return.
        long _id = 0;
        // One Date serves both stamps below, so a newly inserted row has identical createDate and
        // modifyDate text.
        Date date = new Date();

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // The Task's own id is never written; SQLite assigns the next idpk, so inserting the same
        // Task twice creates two separate rows with different ids.
        values.put(DBHelperTask.NAME_COLUMN, task.getName());
        values.put(DBHelperTask.DESCRIPTION_COLUMN, task.getDescription());
        values.put(DBHelperTask.GOAL_NUM_COLUMN, task.getGoalNum());
        values.put(DBHelperTask.ORDER_NUM_COLUMN, task.getOrderNum());
        values.put(DBHelperTask.STATUS_XML_COLUMN, task.getStatusXml());
        values.put(DBHelperTask.PROJECT_ID_NUM_COLUMN, task.getProjectIdNum());
        values.put(DBHelperTask.TYPECODE_COLUMN, task.getTypecode());
        values.put(DBHelperTask.TEMP_TOTAL_TIME_NUM_COLUMN, task.getTempTotalTimeNum());
        values.put(DBHelperTask.DEADLINE_NUM_COLUMN, task.getDeadlineNum());
        values.put(DBHelperTask.FINISH_NUM_COLUMN, task.getFinishNum());
        values.put(DBHelperTask.EXPECTED_START_NUM_COLUMN, task.getExpectedStartNum());
        values.put(DBHelperTask.ICON_NUM_COLUMN, task.getIconNum());
        values.put(DBHelperTask.COLOR1_COLUMN, task.getColor1());
        values.put(DBHelperTask.COLOR2_COLUMN, task.getColor2());
        values.put(DBHelperTask.TAG1_COLUMN, task.getTag1());
        values.put(DBHelperTask.TAG2_COLUMN, task.getTag2());
        values.put(DBHelperTask.TAG3_COLUMN, task.getTag3());
        values.put(DBHelperTask.NOTE1_COLUMN, task.getNote1());
        values.put(DBHelperTask.NOTE2_COLUMN, task.getNote2());
        values.put(DBHelperTask.NOTE3_COLUMN, task.getNote3());
        // dateFormat renders local time as yyyy-MM-dd HH:mm:ss, a fixed-width layout whose text
        // order matches time order, which lets the createDate string comparisons in searchTasks
        // follow the calendar.
        values.put(DBHelperTask.MODIFY_DATE_COLUMN, dateFormat.format(date));

        // Set explicitly, so the column's CURRENT_TIMESTAMP default, which SQLite writes in UTC,
        // is not used; both stamps on a row then share one format and the device's time zone.
        values.put(DBHelperTask.CREATE_DATE_COLUMN, dateFormat.format(date));
        // 3. insert
        _id = db.insert(TASK_TABLE, null, values);

        // 4. close
        db.close();

        return _id;
    }



    /**
     * Removes all task rows in one statement and closes the database; the number of deleted rows
     * from delete is not returned.
     */
    public void deleteAll () {

        SQLiteDatabase db = this.getWritableDatabase();

        // An empty where clause makes SQLiteDatabase.delete leave out the WHERE part, so every row
        // goes; the AUTOINCREMENT counter is not reset, so later inserts continue from the highest
        // id ever used.
        db.delete(TASK_TABLE, "", null);
        db.close();
    }



    /**
     * Deletes only the row whose idpk equals task.getIdpk(); every other Task field is ignored,
     * and an id with no matching row deletes nothing without raising an error.
     */
    public void deleteTask (Task task) {

        SQLiteDatabase db = this.getWritableDatabase();

        // The id is bound as a text argument; the column's INTEGER affinity converts it for the
        // comparison, so "12" matches a stored 12.
        db.delete(TASK_TABLE, ID_COLUMN + "=?",
                  new String[]{String.valueOf(task.getIdpk())});
        db.close();
    }



    /**
     * Removes every task whose projectIdNum equals projectId; for example 3 deletes all rows with
     * projectIdNum 3 and leaves every other project's rows, and zero matches is not an error.
     */
    public void deleteByProjectId (int projectId) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TASK_TABLE, PROJECT_ID_NUM_COLUMN + "=?",
                  new String[]{String.valueOf(projectId)});
        db.close();
    }



    /**
     * Marked final so subclasses cannot replace it; it opens the database, compacts it and closes
     * it again.
     */
    public final void vacuum () {

        SQLiteDatabase db = this.getWritableDatabase();

        // VACUUM rebuilds the database file to give back space left by deleted rows; SQLite
        // rejects it inside an open transaction, so it cannot be called while a transaction is
        // running on this database.
        db.execSQL("vacuum");
        db.close();
    }



    /**
     * Copies the helper's database file to a time-tracker folder at the root of external storage,
     * returning true after the copy and false when either the source file or mounted storage is
     * missing.
     */
    public boolean exportDatabase(Context context) throws IOException{

        // Fixed app-private path; it only matches the helper's file because the constructor uses
        // DATABASE_NAME as the file name.
        String inFileName = "/data/data/" + context.getPackageName() + "/databases/" + DBHelperTask.DATABASE_NAME;
        String outFileName;

        InputStream fis = null;
        OutputStream fos = null;

        // Closes any database the helper holds open before the raw file is read, so this helper
        // has no open handle on the file during the copy.
        this.close();

        File tableFile = new File( inFileName);

        // When the source file is missing nothing is created on storage and control drops to the
        // log line and the false return below.
        if (tableFile.exists()) {

            String exportDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String dirName = exportDir + "/time-tracker";
            String fileName = DBHelperTask.DATABASE_NAME;

            // The target folder is created only when storage reports MEDIA_MOUNTED; any other
            // state returns false before the output path is touched.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                File exportPath = new File(dirName);
                if (exportPath.exists() == false) {
                    exportPath.mkdirs();
                }
            } else {

                Log.d(logTag, "SD card is not ready. Please try again later.");
                return false;
            }

            // The export file keeps the database's name, so it ends up as <external
            // storage>/time-tracker/task.
            outFileName = dirName + "/" + fileName;
            File f = new File(outFileName);

            // Any earlier export with the same name is removed before the new one is written, so
            // only the latest copy remains.
            if (f.exists()) {
                f.delete();
            }

            // The streams are handed to AppUtils.copyStream as they are; this method does not close
            // them.
            fis = new FileInputStream(tableFile);
            fos = new FileOutputStream(outFileName);
            // AppUtils.copyStream moves the bytes; an IOException from opening either stream or
            // from the copy leaves this method through its throws clause instead of returning
            // false.
            AppUtils.copyStream(fis, fos);
            return true;
        }

        // Reached only when the database file does not exist, for example before the helper has
        // ever opened or created the database on this device.
        Log.d(logTag, inFileName +  " do not exist.");
        return false;
    }



    /**
     * Returns every row as a Task; the query has no ORDER BY, so list order is whatever SQLite
     * yields, and an empty table gives an empty list rather than null.
     */
    public List<Task> getAllTasks() {

        List<Task> tasks = new ArrayList<Task>();

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        String query = "SELECT * FROM " + TASK_TABLE;

        // 3. go over each row, build task and add it to list
        Cursor cursor = db.rawQuery(query, null);

        Task task;

        // moveToFirst is false for zero rows, so the do-while body, which would otherwise read
        // from an invalid position, never runs on an empty result.
        if (cursor.moveToFirst()) {

            do {

                // Indexes are looked up by name in the SELECT * result, so they follow whatever
                // column order the table has rather than DATABASE_CREATE's text.
                int idpkIndex                    = cursor.getColumnIndex(ID_COLUMN);
                int nameIndex                    = cursor.getColumnIndex(NAME_COLUMN);
                int descriptionIndex            = cursor.getColumnIndex(DESCRIPTION_COLUMN);
                int goalNumIndex                          = cursor.getColumnIndex(GOAL_NUM_COLUMN);
                int orderNumIndex                          = cursor.getColumnIndex(ORDER_NUM_COLUMN);
                int statusXmlIndex                        = cursor.getColumnIndex(STATUS_XML_COLUMN);
                int projectIdNumIndex                   = cursor.getColumnIndex(PROJECT_ID_NUM_COLUMN);
                int typecodeIndex                         = cursor.getColumnIndex(TYPECODE_COLUMN);
                int tempTotalTimeNumIndex               = cursor.getColumnIndex(TEMP_TOTAL_TIME_NUM_COLUMN);
                int deadlineNumIndex                      = cursor.getColumnIndex(DEADLINE_NUM_COLUMN);
                int finishNumIndex                        = cursor.getColumnIndex(FINISH_NUM_COLUMN);
                int expectedStartNumIndex               = cursor.getColumnIndex(EXPECTED_START_NUM_COLUMN);
                int iconNumIndex                          = cursor.getColumnIndex(ICON_NUM_COLUMN);
                int color1Index                     = cursor.getColumnIndex(COLOR1_COLUMN);
                int color2Index                     = cursor.getColumnIndex(COLOR2_COLUMN);
                int tag1Index                             = cursor.getColumnIndex(TAG1_COLUMN);
                int tag2Index                             = cursor.getColumnIndex(TAG2_COLUMN);
                int tag3Index                             = cursor.getColumnIndex(TAG3_COLUMN);
                int note1Index                            = cursor.getColumnIndex(NOTE1_COLUMN);
                int note2Index                            = cursor.getColumnIndex(NOTE2_COLUMN);
                int note3Index                            = cursor.getColumnIndex(NOTE3_COLUMN);
                int createDateIndex                       = cursor.getColumnIndex(CREATE_DATE_COLUMN);
                int modifyDateIndex                       = cursor.getColumnIndex(MODIFY_DATE_COLUMN);


                // Numeric columns are read as text and parsed, e.g. a stored goalNum of 3600 comes
                // back as "3600" and becomes 3600L. A NULL in any numeric column makes getString
                // return null and the parse throw NumberFormatException out of this method.
                String idpkTemp                   = cursor.getString(idpkIndex);
                // idpk is parsed as an int while the other numbers are long, so an id above
                // 2147483647 would make Integer.parseInt throw.
                int    idpk                         = Integer.parseInt(idpkTemp);
                String name                         = cursor.getString(nameIndex);
                String description                  = cursor.getString(descriptionIndex);
                String goalNumTemp                         = cursor.getString(goalNumIndex);
                long   goalNum                               = Long.parseLong(goalNumTemp);
                String orderNumTemp                         = cursor.getString(orderNumIndex);
                long   orderNum                               = Long.parseLong(orderNumTemp);
                String statusXml                         = cursor.getString(statusXmlIndex);
                String projectIdNumTemp                  = cursor.getString(projectIdNumIndex);
                long   projectIdNum                          = Long.parseLong(projectIdNumTemp);
                String typecode                          = cursor.getString(typecodeIndex);
                String tempTotalTimeNumTemp              = cursor.getString(tempTotalTimeNumIndex);
                long   tempTotalTimeNum                      = Long.parseLong(tempTotalTimeNumTemp);
                String deadlineNumTemp                       = cursor.getString(deadlineNumIndex);
                long   deadlineNum                           = Long.parseLong(deadlineNumTemp);
                String finishNumTemp                         = cursor.getString(finishNumIndex);
                long   finishNum                             = Long.parseLong(finishNumTemp);
                String expectedStartNumTemp              = cursor.getString(expectedStartNumIndex);
                long   expectedStartNum                      = Long.parseLong(expectedStartNumTemp);
                String iconNumTemp                       = cursor.getString(iconNumIndex);
                long   iconNum                               = Long.parseLong(iconNumTemp);
                String color1                      = cursor.getString(color1Index);
                String color2                      = cursor.getString(color2Index);
                String tag1                              = cursor.getString(tag1Index);
                String tag2                              = cursor.getString(tag2Index);
                String tag3                              = cursor.getString(tag3Index);
                String note1                             = cursor.getString(note1Index);
                String note2                             = cursor.getString(note2Index);
                String note3                             = cursor.getString(note3Index);
                String createDate                        = cursor.getString(createDateIndex);
                String modifyDate                        = cursor.getString(modifyDateIndex);


                // Fields are assigned directly instead of through the many-argument constructor
                // getTask uses; note that idpk goes to taskKey, projectIdNum to projectKey and
                // tempTotalTimeNum to totalTime.
                task = new Task();

                task.taskKey = idpk;
                task.name = name;
                task.description = description;
                task.goalNum = goalNum;
                task.orderNum = orderNum;
                task.statusXml = statusXml;
                task.projectKey = projectIdNum;
                task.typecode = typecode;
                task.totalTime = tempTotalTimeNum;
                task.deadlineNum = deadlineNum;
                task.finishNum = finishNum;
                task.expectedStartNum = expectedStartNum;
                task.iconNum = iconNum;
                task.color1 = color1;
                task.color2 = color2;
                task.tag1 = tag1;
                task.tag2 = tag2;
                task.tag3 = tag3;
                task.note1 = note1;
                task.note2 = note2;
                task.note3 = note3;
                task.createDate = createDate;
                task.modifyDate = modifyDate;

                tasks.add(task);
            } while (cursor.moveToNext());
        }

        // The cursor is released before the database is closed, and the list already holds every
        // Task built from it.
        cursor.close();

        // 4. just close db
        db.close();

        // 5. return tasks
        return tasks;
    }



    /**
     * Returns one project's tasks sorted by orderNum, with ties broken by ascending idpk. Example:
     * rows (orderNum 2, id 7), (orderNum 1, id 9) and (orderNum 2, id 3) come back as ids 9, 3, 7.
     */
    public ArrayList<Task> getTasksByProjectId(int projectId) {

        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Task> list = new ArrayList<Task>();

        // The projection lists all 23 columns by name in an order different from the table; the
        // getColumnIndex calls below look each one up by name, so this order does not affect the
        // result. The project id is bound as text and converted by the column's INTEGER affinity.
        Cursor cursor = db.query(TASK_TABLE, new String[]{  ID_COLUMN,
                                         NAME_COLUMN,
                                         DESCRIPTION_COLUMN,
                                         GOAL_NUM_COLUMN,
                                         ORDER_NUM_COLUMN,
                                         STATUS_XML_COLUMN,
                                         PROJECT_ID_NUM_COLUMN,
                                         DEADLINE_NUM_COLUMN,
                                         TYPECODE_COLUMN,
                                         COLOR1_COLUMN,
                                         COLOR2_COLUMN,
                                         TEMP_TOTAL_TIME_NUM_COLUMN,
                                         ICON_NUM_COLUMN,
                                         FINISH_NUM_COLUMN,
                                         EXPECTED_START_NUM_COLUMN,
                                         TAG1_COLUMN,
                                         TAG2_COLUMN,
                                         TAG3_COLUMN,
                                         NOTE1_COLUMN,
                                         NOTE2_COLUMN,
                                         NOTE3_COLUMN,
                                         CREATE_DATE_COLUMN,
                                         MODIFY_DATE_COLUMN}, PROJECT_ID_NUM_COLUMN + "=?",
                                          new String[]{String.valueOf(projectId)}, null, null,
                                         ORDER_NUM_COLUMN + " ASC, " + ID_COLUMN + " ASC", null);

        Task task;

        // An unknown projectId simply yields no rows, and the method returns an empty list.
        if (cursor.moveToFirst()) {

            do {

                int idpkIndex                   = cursor.getColumnIndex(ID_COLUMN);
                int nameIndex                   = cursor.getColumnIndex(NAME_COLUMN);
                int descriptionIndex            = cursor.getColumnIndex(DESCRIPTION_COLUMN);
                int goalNumIndex                = cursor.getColumnIndex(GOAL_NUM_COLUMN);
                int orderNumIndex               = cursor.getColumnIndex(ORDER_NUM_COLUMN);
                int statusXmlIndex              = cursor.getColumnIndex(STATUS_XML_COLUMN);
                int projectIdNumIndex           = cursor.getColumnIndex(PROJECT_ID_NUM_COLUMN);
                int deadlineNumIndex            = cursor.getColumnIndex(DEADLINE_NUM_COLUMN);
                int typecodeIndex               = cursor.getColumnIndex(TYPECODE_COLUMN);
                int color1Index                 = cursor.getColumnIndex(COLOR1_COLUMN);
                int color2Index                 = cursor.getColumnIndex(COLOR2_COLUMN);
                int tempTotalTimeNumIndex       = cursor.getColumnIndex(TEMP_TOTAL_TIME_NUM_COLUMN);
                int iconNumIndex                = cursor.getColumnIndex(ICON_NUM_COLUMN);
                int finishNumIndex              = cursor.getColumnIndex(FINISH_NUM_COLUMN);
                int expectedStartNumIndex       = cursor.getColumnIndex(EXPECTED_START_NUM_COLUMN);
                int tag1Index                   = cursor.getColumnIndex(TAG1_COLUMN);
                int tag2Index                   = cursor.getColumnIndex(TAG2_COLUMN);
                int tag3Index                   = cursor.getColumnIndex(TAG3_COLUMN);
                int note1Index                  = cursor.getColumnIndex(NOTE1_COLUMN);
                int note2Index                  = cursor.getColumnIndex(NOTE2_COLUMN);
                int note3Index                  = cursor.getColumnIndex(NOTE3_COLUMN);
                int createDateIndex             = cursor.getColumnIndex(CREATE_DATE_COLUMN);
                int modifyDateIndex             = cursor.getColumnIndex(MODIFY_DATE_COLUMN);


                // Parsing follows the same rules as getAllTasks: a NULL numeric column throws
                // NumberFormatException, and idpk must fit in an int.
                String idpkTemp                     = cursor.getString(idpkIndex);
                int    idpk                         = Integer.parseInt(idpkTemp);
                String name                         = cursor.getString(nameIndex);
                String description                         = cursor.getString(descriptionIndex);
                String goalNumTemp                  = cursor.getString(goalNumIndex);
                long   goalNum                      = Long.parseLong(goalNumTemp);
                String orderNumTemp                 = cursor.getString(orderNumIndex);
                long   orderNum                     = Long.parseLong(orderNumTemp);
                String statusXml                    = cursor.getString(statusXmlIndex);
                String projectIdNumTemp             = cursor.getString(projectIdNumIndex);
                long   projectIdNum                 = Long.parseLong(projectIdNumTemp);
                String deadlineNumTemp              = cursor.getString(deadlineNumIndex);
                long   deadlineNum                  = Long.parseLong(deadlineNumTemp);
                String typecode                     = cursor.getString(typecodeIndex);
                String tempTotalTimeNumTemp         = cursor.getString(tempTotalTimeNumIndex);
                long   tempTotalTimeNum             = Long.parseLong(tempTotalTimeNumTemp);
                String iconNumTemp                  = cursor.getString(iconNumIndex);
                long   iconNum                      = Long.parseLong(iconNumTemp);
                String finishNumTemp                = cursor.getString(finishNumIndex);
                long   finishNum                    = Long.parseLong(finishNumTemp);
                String expectedStartNumTemp         = cursor.getString(expectedStartNumIndex);
                long   expectedStartNum             = Long.parseLong(expectedStartNumTemp);
                String color1                       = cursor.getString(color1Index);
                String color2                       = cursor.getString(color2Index);
                String tag1                         = cursor.getString(tag1Index);
                String tag2                         = cursor.getString(tag2Index);
                String tag3                         = cursor.getString(tag3Index);
                String note1                        = cursor.getString(note1Index);
                String note2                        = cursor.getString(note2Index);
                String note3                        = cursor.getString(note3Index);
                String createDate                   = cursor.getString(createDateIndex);
                String modifyDate                   = cursor.getString(modifyDateIndex);

                // The same field mapping as getAllTasks is used, so a Task from any of the list
                // readers carries the same values for the same row.
                task = new Task();
                task.taskKey = idpk;
                task.name = name;
                task.description = description;
                task.goalNum = goalNum;
                task.orderNum = orderNum;
                task.statusXml = statusXml;
                task.projectKey = projectIdNum;
                task.deadlineNum = deadlineNum;
                task.typecode = typecode;
                task.color1 = color1;
                task.color2 = color2;
                task.totalTime = tempTotalTimeNum;
                task.iconNum = iconNum;
                task.finishNum = finishNum;
                task.expectedStartNum = expectedStartNum;
                task.tag1 = tag1;
                task.tag2 = tag2;
                task.tag3 = tag3;
                task.note1 = note1;
                task.note2 = note2;
                task.note3 = note3;
                task.createDate = createDate;
                task.modifyDate = modifyDate;

                list.add(task);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // 4. just close db
        db.close();

        // 5. return tasks
        return list;
    }



    /**
     * Takes project ids as one comma-separated string placed inside an IN list; for example
     * "1,4,7" becomes projectIdNum in (1,4,7), returning the tasks of those three projects sorted
     * by orderNum and then idpk.
     */
    public ArrayList<Task> getTasksByProjectIds(String projectIdCsv) {

        ArrayList<Task> list = new ArrayList<Task>();
        String query = "SELECT * FROM " + TASK_TABLE;
        // A blank or whitespace-only argument adds neither WHERE nor ORDER BY, so the query
        // returns every task in unspecified order; a null argument throws NullPointerException at
        // trim().
        if (!projectIdCsv.trim().equals("")) {

            // The CSV text becomes part of the SQL statement itself rather than a bound argument,
            // so it has to be a plain list such as 2,5; a trailing comma such as 2,5, is a syntax
            // error and rawQuery throws.
            query += " WHERE " + PROJECT_ID_NUM_COLUMN + " in (" + projectIdCsv + ")";
            query += " ORDER BY " + ORDER_NUM_COLUMN + " ASC, " + ID_COLUMN + " ASC";
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        Task task;

        if (cursor.moveToFirst()) {

            do {

                int idpkIndex                    = cursor.getColumnIndex(ID_COLUMN);
                int nameIndex                    = cursor.getColumnIndex(NAME_COLUMN);
                int descriptionIndex             = cursor.getColumnIndex(DESCRIPTION_COLUMN);
                int goalNumIndex                 = cursor.getColumnIndex(GOAL_NUM_COLUMN);
                int orderNumIndex                = cursor.getColumnIndex(ORDER_NUM_COLUMN);
                int statusXmlIndex               = cursor.getColumnIndex(STATUS_XML_COLUMN);
                int projectIdNumIndex            = cursor.getColumnIndex(PROJECT_ID_NUM_COLUMN);
                int deadlineNumIndex             = cursor.getColumnIndex(DEADLINE_NUM_COLUMN);
                int typecodeIndex                = cursor.getColumnIndex(TYPECODE_COLUMN);
                int tempTotalTimeNumIndex        = cursor.getColumnIndex(TEMP_TOTAL_TIME_NUM_COLUMN);
                int iconNumIndex                 = cursor.getColumnIndex(ICON_NUM_COLUMN);
                int finishNumIndex               = cursor.getColumnIndex(FINISH_NUM_COLUMN);
                int expectedStartNumIndex        = cursor.getColumnIndex(EXPECTED_START_NUM_COLUMN);
                int color1Index            = cursor.getColumnIndex(COLOR1_COLUMN);
                int color2Index              = cursor.getColumnIndex(COLOR2_COLUMN);
                int tag1Index                    = cursor.getColumnIndex(TAG1_COLUMN);
                int tag2Index                    = cursor.getColumnIndex(TAG2_COLUMN);
                int tag3Index                    = cursor.getColumnIndex(TAG3_COLUMN);
                int note1Index                   = cursor.getColumnIndex(NOTE1_COLUMN);
                int note2Index                   = cursor.getColumnIndex(NOTE2_COLUMN);
                int note3Index                   = cursor.getColumnIndex(NOTE3_COLUMN);
                int createDateIndex              = cursor.getColumnIndex(CREATE_DATE_COLUMN);
                int modifyDateIndex              = cursor.getColumnIndex(MODIFY_DATE_COLUMN);


                // getString and the parse are combined on each line here, with the same outcome as
                // the other readers when a numeric column is NULL.
                int    idpk                  = Integer.parseInt(cursor.getString(idpkIndex));
                String name                         = cursor.getString(nameIndex);
                String description           = cursor.getString(descriptionIndex);
                long   goalNum                       = Long.parseLong(cursor.getString(goalNumIndex));
                long   orderNum                      = Long.parseLong(cursor.getString(orderNumIndex));
                String statusXml                         = cursor.getString(statusXmlIndex);
                long   projectIdNum                  = Long.parseLong(cursor.getString(projectIdNumIndex));
                long   deadlineNum                   = Long.parseLong(cursor.getString(deadlineNumIndex));
                String typecode                          = cursor.getString(typecodeIndex);
                long   tempTotalTimeNum              = Long.parseLong(cursor.getString(tempTotalTimeNumIndex));
                long   iconNum                       = Long.parseLong(cursor.getString(iconNumIndex));
                long   finishNum                     = Long.parseLong(cursor.getString(finishNumIndex));
                long   expectedStartNum              = Long.parseLong(cursor.getString(expectedStartNumIndex));
                String color1                      = cursor.getString(color1Index);
                String color2                      = cursor.getString(color2Index);
                String tag1                              = cursor.getString(tag1Index);
                String tag2                              = cursor.getString(tag2Index);
                String tag3                              = cursor.getString(tag3Index);
                String note1                             = cursor.getString(note1Index);
                String note2                             = cursor.getString(note2Index);
                String note3                             = cursor.getString(note3Index);
                String createDate                        = cursor.getString(createDateIndex);
                String modifyDate                        = cursor.getString(modifyDateIndex);


                // The Task is filled with the same field mapping as getAllTasks; only the order of
                // the assignments differs.
                task = new Task();

                task.taskKey = idpk;
                task.name = name;
                task.description = description;
                task.goalNum = goalNum;
                task.orderNum = orderNum;
                task.statusXml = statusXml;
                task.projectKey = projectIdNum;
                task.deadlineNum = deadlineNum;
                task.typecode = typecode;
                task.totalTime = tempTotalTimeNum;
                task.iconNum = iconNum;
                task.finishNum = finishNum;
                task.expectedStartNum = expectedStartNum;
                task.color1 = color1;
                task.color2 = color2;
                task.tag1 = tag1;
                task.tag2 = tag2;
                task.tag3 = tag3;
                task.note1 = note1;
                task.note2 = note2;
                task.note3 = note3;
                task.createDate = createDate;
                task.modifyDate = modifyDate;

                list.add(task);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // 4. just close db
        db.close();

        // 5. return tasks
        return list;
    }




    /**
     * Formats stamps as yyyy-MM-dd HH:mm:ss in the device's default time zone. It is declared
     * after insert and update but is ready for them, because instance field initializers run
     * before any method can be called.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Finds tasks whose name contains keyword, optionally limited to a createDate range, sorted by
     * name and then idpk. A millisecond value of 0 on either side leaves that side of the range
     * open.
     */
    public ArrayList<Task> searchTasks (String keyword, long startTimeInMilliseconds, long endTimeInMilliseconds) {

        Task task;
        ArrayList<Task> list = new ArrayList<Task>();
        Cursor cursor;
        String query;
        SQLiteDatabase db;
        // The bound strings come from AppUtils and are only placed into the query when their
        // millisecond value is nonzero.
        String dateStartStr = AppUtils.toStartDateString(startTimeInMilliseconds);
        String dateEndStr = AppUtils.toEndDateString(endTimeInMilliseconds);
        String dateStr = "";
        boolean isDateWildcard = false;

        // Both times nonzero give createDate BETWEEN start and end, inclusive at both ends; only a
        // start gives createDate >= start, only an end gives createDate <= end.
        if (startTimeInMilliseconds != 0 && endTimeInMilliseconds != 0) {

            dateStr = CREATE_DATE_COLUMN + " BETWEEN '" + dateStartStr + "' and '" + dateEndStr + "' ";
        }
        else if (startTimeInMilliseconds != 0 && endTimeInMilliseconds == 0) {

            dateStr = CREATE_DATE_COLUMN + " >= '" + dateStartStr + "' ";
        }
        else if (startTimeInMilliseconds == 0 && endTimeInMilliseconds != 0) {

            dateStr = CREATE_DATE_COLUMN + " <= '" + dateEndStr + "' ";
        }
        else {

            // With both times 0 the date filter is dropped and only the name match applies.
            isDateWildcard = true;
        }


        // A null or empty keyword, as judged by TextUtils.isEmpty, returns the empty list at once
        // without opening the database, whether or not any dates were given.
        if (isDateWildcard && TextUtils.isEmpty(keyword)) {

            return list;
        }
        else if (TextUtils.isEmpty(keyword)) {

            // a date-only search is not run; no rows are returned
            return list;
        }
        else {

            String[] whereArgs;

            if (isDateWildcard) {

                query = "SELECT * FROM " + TASK_TABLE;
                query += " WHERE (" + NAME_COLUMN
                        + " LIKE ?"
                        + ") ";

                // The keyword is bound with % on both sides, so LIKE matches it anywhere in the
                // name and, for ASCII letters, ignores case: "run" matches "Morning run" and
                // "Running". A % or _ inside the keyword also acts as a wildcard.
                whereArgs = new String[]{"%" + keyword + "%"};
            }
            else {

                query = "SELECT * FROM " + TASK_TABLE;
                // The date condition is placed into the text in quotes while the keyword stays a
                // bound argument; createDate is compared as text, which follows time order for the
                // fixed-width format insert writes.
                query += " WHERE (" + dateStr + ") "
                        + "AND (" + NAME_COLUMN
                        + " LIKE ?"
                        + ") ";

                whereArgs = new String[]{"%" + keyword + "%"};
            }
            // Sorting by name first groups same-named tasks together, and idpk keeps their
            // relative order fixed.
            query += " ORDER BY " + NAME_COLUMN + " ASC, " + ID_COLUMN + " ASC";

            // db and cursor are assigned only in this branch; every other path returned above, so
            // both are set whenever the loop below runs.
            db = this.getReadableDatabase();
            cursor = db.rawQuery(query, whereArgs);
        }


        // An empty match gives zero rows, the loop is skipped, and the empty list is returned
        // after closing.
        if (cursor.moveToFirst()) {

            do {

                int idpkIndex                    = cursor.getColumnIndex(ID_COLUMN);
                int nameIndex                    = cursor.getColumnIndex(NAME_COLUMN);
                int descriptionIndex             = cursor.getColumnIndex(DESCRIPTION_COLUMN);
                int goalNumIndex                 = cursor.getColumnIndex(GOAL_NUM_COLUMN);
                int orderNumIndex                = cursor.getColumnIndex(ORDER_NUM_COLUMN);
                int statusXmlIndex               = cursor.getColumnIndex(STATUS_XML_COLUMN);
                int projectIdNumIndex            = cursor.getColumnIndex(PROJECT_ID_NUM_COLUMN);
                int deadlineNumIndex             = cursor.getColumnIndex(DEADLINE_NUM_COLUMN);
                int typecodeIndex                = cursor.getColumnIndex(TYPECODE_COLUMN);
                int tempTotalTimeNumIndex        = cursor.getColumnIndex(TEMP_TOTAL_TIME_NUM_COLUMN);
                int iconNumIndex                 = cursor.getColumnIndex(ICON_NUM_COLUMN);
                int finishNumIndex               = cursor.getColumnIndex(FINISH_NUM_COLUMN);
                int expectedStartNumIndex        = cursor.getColumnIndex(EXPECTED_START_NUM_COLUMN);
                int color1Index            = cursor.getColumnIndex(COLOR1_COLUMN);
                int color2Index              = cursor.getColumnIndex(COLOR2_COLUMN);
                int tag1Index                    = cursor.getColumnIndex(TAG1_COLUMN);
                int tag2Index                    = cursor.getColumnIndex(TAG2_COLUMN);
                int tag3Index                    = cursor.getColumnIndex(TAG3_COLUMN);
                int note1Index                   = cursor.getColumnIndex(NOTE1_COLUMN);
                int note2Index                   = cursor.getColumnIndex(NOTE2_COLUMN);
                int note3Index                   = cursor.getColumnIndex(NOTE3_COLUMN);
                int createDateIndex              = cursor.getColumnIndex(CREATE_DATE_COLUMN);
                int modifyDateIndex              = cursor.getColumnIndex(MODIFY_DATE_COLUMN);


                int    idpk                  = Integer.parseInt(cursor.getString(idpkIndex));
                String name  = cursor.getString(nameIndex);
                String description           = cursor.getString(descriptionIndex);
                long   goalNum                       = Long.parseLong(cursor.getString(goalNumIndex));
                long   orderNum                      = Long.parseLong(cursor.getString(orderNumIndex));
                String statusXml                         = cursor.getString(statusXmlIndex);
                long   projectIdNum                  = Long.parseLong(cursor.getString(projectIdNumIndex));
                long   deadlineNum                   = Long.parseLong(cursor.getString(deadlineNumIndex));
                String typecode                          = cursor.getString(typecodeIndex);
                long   tempTotalTimeNum              = Long.parseLong(cursor.getString(tempTotalTimeNumIndex));
                long   iconNum                       = Long.parseLong(cursor.getString(iconNumIndex));
                long   finishNum                     = Long.parseLong(cursor.getString(finishNumIndex));
                long   expectedStartNum              = Long.parseLong(cursor.getString(expectedStartNumIndex));
                String color1                        = cursor.getString(color1Index);
                String color2                        = cursor.getString(color2Index);
                String tag1                          = cursor.getString(tag1Index);
                String tag2                          = cursor.getString(tag2Index);
                String tag3                          = cursor.getString(tag3Index);
                String note1                         = cursor.getString(note1Index);
                String note2                         = cursor.getString(note2Index);
                String note3                         = cursor.getString(note3Index);
                String createDate                    = cursor.getString(createDateIndex);
                String modifyDate                    = cursor.getString(modifyDateIndex);


                // Each matching row becomes a Task with the same field mapping as the other list
                // readers.
                task = new Task();

                task.taskKey = idpk;
                task.name = name;
                task.description = description;
                task.goalNum = goalNum;
                task.orderNum = orderNum;
                task.statusXml = statusXml;
                task.projectKey = projectIdNum;
                task.deadlineNum = deadlineNum;
                task.typecode = typecode;
                task.totalTime = tempTotalTimeNum;
                task.iconNum = iconNum;
                task.finishNum = finishNum;
                task.expectedStartNum = expectedStartNum;
                task.color1 = color1;
                task.color2 = color2;
                task.tag1 = tag1;
                task.tag2 = tag2;
                task.tag3 = tag3;
                task.note1 = note1;
                task.note2 = note2;
                task.note3 = note3;
                task.createDate = createDate;
                task.modifyDate = modifyDate;

                list.add(task);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }



    /**
     * Returns one more than the largest orderNum in the table, except that a largest value of 0
     * returns 0. Example: a maximum of 4 gives 5, while a table whose orderNum values are all 0
     * keeps returning 0.
     */
    public int getNextOrderNum() {

        int value = 0;
        SQLiteDatabase db;
        Cursor c;

        db = this.getReadableDatabase();
        // MAX is an aggregate, so the result has exactly one row even when the table has no tasks.
        c = db.rawQuery("SELECT MAX(" + ORDER_NUM_COLUMN + ") FROM " + TASK_TABLE, null);

        if (c != null) {

            if (c.getCount() > 0) {

                c.moveToFirst();
                // The aggregate is the only column in the result, so it is read by position 0
                // rather than by name.
                value = c.getInt(0);
            }
            else {

                value = 0;
            }

            c.close();
        }
        db.close();

        // The zero case is checked on the maximum before adding one, which is why a maximum of 0
        // does not become 1.
        if (value == 0) {

            return 0;
        }
        else {

            return (value + 1);
        }
    }



    /**
     * Loads the row whose idpk equals the argument, or returns null when no such row exists;
     * because idpk is the primary key, at most one row can match.
     */
    public Task getTask(int idpk){

        Task task;
        Cursor cursor;

        SQLiteDatabase db = this.getReadableDatabase();

        cursor = db.query(TASK_TABLE,
                new String[]{       ID_COLUMN,
                        NAME_COLUMN,
                        DESCRIPTION_COLUMN,
                        GOAL_NUM_COLUMN,
                        ORDER_NUM_COLUMN,
                        STATUS_XML_COLUMN,
                        PROJECT_ID_NUM_COLUMN,
                        TYPECODE_COLUMN,
                        TEMP_TOTAL_TIME_NUM_COLUMN,
                        DEADLINE_NUM_COLUMN,
                        FINISH_NUM_COLUMN,
                        EXPECTED_START_NUM_COLUMN,
                        ICON_NUM_COLUMN,
                        COLOR1_COLUMN,
                        COLOR2_COLUMN,
                        TAG1_COLUMN,
                        TAG2_COLUMN,
                        TAG3_COLUMN,
                        NOTE1_COLUMN,
                        NOTE2_COLUMN,
                        NOTE3_COLUMN,
                        CREATE_DATE_COLUMN,
                        MODIFY_DATE_COLUMN }, ID_COLUMN + "=?",
                new String[]{ String.valueOf(idpk) }, null, null, null, null);

        // Both the empty-result path and the null-cursor path release what they opened before
        // returning null, so callers must check for null before using the result.
        if (cursor != null) {

            if (cursor.moveToFirst() == false) {

                cursor.close();
                db.close();
                return null;
            }
        }
        else {

            db.close();
            return null;
        }


        // The cursor stays on the first and only row after moveToFirst, so all reads below refer
        // to that row.
        int idpkIndex                      = cursor.getColumnIndex(ID_COLUMN);
        int nameIndex                      = cursor.getColumnIndex(NAME_COLUMN);
        int descriptionIndex               = cursor.getColumnIndex(DESCRIPTION_COLUMN);
        int goalNumIndex                   = cursor.getColumnIndex(GOAL_NUM_COLUMN);
        int orderNumIndex                   = cursor.getColumnIndex(ORDER_NUM_COLUMN);
        int statusXmlIndex                 = cursor.getColumnIndex(STATUS_XML_COLUMN);
        int projectIdNumIndex              = cursor.getColumnIndex(PROJECT_ID_NUM_COLUMN);
        int typecodeIndex                  = cursor.getColumnIndex(TYPECODE_COLUMN);
        int tempTotalTimeNumIndex          = cursor.getColumnIndex(TEMP_TOTAL_TIME_NUM_COLUMN);
        int deadlineNumIndex               = cursor.getColumnIndex(DEADLINE_NUM_COLUMN);
        int finishNumIndex                 = cursor.getColumnIndex(FINISH_NUM_COLUMN);
        int expectedStartNumIndex          = cursor.getColumnIndex(EXPECTED_START_NUM_COLUMN);
        int iconNumIndex                   = cursor.getColumnIndex(ICON_NUM_COLUMN);
        int color1Index                    = cursor.getColumnIndex(COLOR1_COLUMN);
        int color2Index                    = cursor.getColumnIndex(COLOR2_COLUMN);
        int tag1Index                      = cursor.getColumnIndex(TAG1_COLUMN);
        int tag2Index                      = cursor.getColumnIndex(TAG2_COLUMN);
        int tag3Index                      = cursor.getColumnIndex(TAG3_COLUMN);
        int note1Index                     = cursor.getColumnIndex(NOTE1_COLUMN);
        int note2Index                     = cursor.getColumnIndex(NOTE2_COLUMN);
        int note3Index                     = cursor.getColumnIndex(NOTE3_COLUMN);
        int createDateIndex                = cursor.getColumnIndex(CREATE_DATE_COLUMN);
        int modifyDateIndex                = cursor.getColumnIndex(MODIFY_DATE_COLUMN);


        String idpkTemp                     = cursor.getString(idpkIndex);
        // idpkKey is parsed from the row and equals the idpk argument, since the query matched on
        // that value.
        int    idpkKey                      = Integer.parseInt(idpkTemp);
        String name                         = cursor.getString(nameIndex);
        String description                  = cursor.getString(descriptionIndex);
        String goalNumTemp                  = cursor.getString(goalNumIndex);
        long   goalNum                      = Long.parseLong(goalNumTemp);
        String orderNumTemp                  = cursor.getString(orderNumIndex);
        long   orderNum                      = Long.parseLong(orderNumTemp);
        String statusXml                    = cursor.getString(statusXmlIndex);
        String projectIdNumTemp             = cursor.getString(projectIdNumIndex);
        long   projectIdNum                 = Long.parseLong(projectIdNumTemp);
        String typecode                     = cursor.getString(typecodeIndex);
        String tempTotalTimeNumTemp         = cursor.getString(tempTotalTimeNumIndex);
        long   tempTotalTimeNum             = Long.parseLong(tempTotalTimeNumTemp);
        String deadlineNumTemp              = cursor.getString(deadlineNumIndex);
        long   deadlineNum                  = Long.parseLong(deadlineNumTemp);
        String finishNumTemp                = cursor.getString(finishNumIndex);
        long   finishNum                    = Long.parseLong(finishNumTemp);
        String expectedStartNumTemp         = cursor.getString(expectedStartNumIndex);
        long   expectedStartNum             = Long.parseLong(expectedStartNumTemp);
        String iconNumTemp                  = cursor.getString(iconNumIndex);
        long   iconNum                      = Long.parseLong(iconNumTemp);
        String color1                       = cursor.getString(color1Index);
        String color2                       = cursor.getString(color2Index);
        String tag1                         = cursor.getString(tag1Index);
        String tag2                         = cursor.getString(tag2Index);
        String tag3                         = cursor.getString(tag3Index);
        String note1                        = cursor.getString(note1Index);
        String note2                        = cursor.getString(note2Index);
        String note3                        = cursor.getString(note3Index);
        String createDate                   = cursor.getString(createDateIndex);
        String modifyDate                   = cursor.getString(modifyDateIndex);


        // Unlike the list readers this uses the many-argument constructor, passed in table column
        // order; several arguments are long, so swapping two of them would still compile but put
        // values in the wrong fields.
        task = new Task(  idpkKey,
                name,
                description,
                goalNum,
                orderNum,
                statusXml,
                projectIdNum,
                typecode,
                tempTotalTimeNum,
                deadlineNum,
                finishNum,
                expectedStartNum,
                iconNum,
                color1,
                color2,
                tag1,
                tag2,
                tag3,
                note1,
                note2,
                note3,
                createDate,
                modifyDate );

        // Cleanup happens only after the Task is built, because the cursor's values must be read
        // first.
        cursor.close();
        db.close();

        return task;
    }



    /**
     * Counts rows by running SELECT * and asking the cursor for its row count; an empty table
     * gives 0.
     */
    public int getTaskCount() {

        int value = 0;

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        String query = "SELECT * FROM " + TASK_TABLE;

        // 3. count the rows
        Cursor cursor = db.rawQuery(query, null);
        // getCount makes the cursor step through the whole result to count it, so the work grows
        // with the number of rows.
        value = cursor.getCount();

        cursor.close();

        // 4. just close db
        db.close();

        // 5. return count
        return value;
    }



    /**
     * Replaces the helper's database file with the file at inFileName, returning true after the
     * copy and false when that file does not exist.
     */
    public boolean importDatabase(Context context, String inFileName) throws IOException {

        // Same path rule as exportDatabase: the app's databases folder followed by DATABASE_NAME,
        // which matches the file the constructor registers.
        String outFileName = "/data/data/" + context.getPackageName() + "/databases/" + DBHelperTask.DATABASE_NAME;
        SQLiteDatabase db;
        InputStream fis = null;
        OutputStream fos = null;

        // The helper's open database is closed before its file is overwritten, so the next
        // get...Database call opens the new file.
        this.close();

        File inputFile = new File(inFileName);
        File outputFile = new File(outFileName);

        // When the input file is missing the current database is left untouched and false is
        // returned.
        if (inputFile.exists()) {

            fis = new FileInputStream(inputFile);
            // FileOutputStream truncates the existing database file, and the copy then writes the
            // imported bytes into it.
            fos = new FileOutputStream(outputFile);
            AppUtils.copyStream(fis, fos);

            // Opening once after the copy makes the helper read the new file; SQLiteOpenHelper
            // compares the file's stored version with DATABASE_VERSION on this open and runs
            // onCreate or onUpgrade if they differ.
            db = this.getWritableDatabase();
            db.close();
            return true;
        }
        return false;
    }



    /**
     * Overwrites every column except idpk and createDate for the row whose idpk equals
     * task.getIdpk(), and returns the number of rows changed: 1 when that row exists, 0 when it
     * does not.
     */
    public int update(Task task) {

        int i = 0;
        Date date = new Date();

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(DBHelperTask.NAME_COLUMN, task.getName());
        values.put(DBHelperTask.DESCRIPTION_COLUMN, task.getDescription());
        values.put(DBHelperTask.GOAL_NUM_COLUMN, task.getGoalNum());
        values.put(DBHelperTask.ORDER_NUM_COLUMN, task.getOrderNum());
        values.put(DBHelperTask.STATUS_XML_COLUMN, task.getStatusXml());
        values.put(DBHelperTask.PROJECT_ID_NUM_COLUMN, task.getProjectIdNum());
        values.put(DBHelperTask.TYPECODE_COLUMN, task.getTypecode());
        values.put(DBHelperTask.TEMP_TOTAL_TIME_NUM_COLUMN, task.getTempTotalTimeNum());
        values.put(DBHelperTask.DEADLINE_NUM_COLUMN, task.getDeadlineNum());
        values.put(DBHelperTask.FINISH_NUM_COLUMN, task.getFinishNum());
        values.put(DBHelperTask.EXPECTED_START_NUM_COLUMN, task.getExpectedStartNum());
        values.put(DBHelperTask.ICON_NUM_COLUMN, task.getIconNum());
        values.put(DBHelperTask.COLOR1_COLUMN, task.getColor1());
        values.put(DBHelperTask.COLOR2_COLUMN, task.getColor2());
        values.put(DBHelperTask.TAG1_COLUMN, task.getTag1());
        values.put(DBHelperTask.TAG2_COLUMN, task.getTag2());
        values.put(DBHelperTask.TAG3_COLUMN, task.getTag3());
        values.put(DBHelperTask.NOTE1_COLUMN, task.getNote1());
        values.put(DBHelperTask.NOTE2_COLUMN, task.getNote2());
        values.put(DBHelperTask.NOTE3_COLUMN, task.getNote3());
        // modifyDate moves to the current time; createDate is left out of the values, so the stamp
        // from insert survives every update.
        values.put(DBHelperTask.MODIFY_DATE_COLUMN, dateFormat.format(date));

        // 3. updating row
        i = db.update(TASK_TABLE, //table
                values, // column/value
                ID_COLUMN + "=?", // selections
                new String[]{String.valueOf(task.getIdpk())}); //selection args

        // 4. close
        db.close();

        // A 0 here means no row had that id; nothing is inserted in that case.
        return i;
    }

    //===========================================================================================================
    // </editor-fold>

}
