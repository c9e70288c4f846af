package com.fenbevio.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens and closes the database within a file stored in the phone's internal storage.
 */
public class StatisticsDbHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Statistics.db";

    /**
     * Only getInstance assigns this; the check there is not synchronized, so first use should
     * happen on one thread.
     */
    public static StatisticsDbHelper instance = null;
    private SQLiteDatabase db = null;

    /**
     * Changing either statement only affects new installs; existing files keep their schema unless
     * DATABASE_VERSION is raised and onUpgrade migrates.
     */
    private static final String SQL_CREATE_ENTRIES_INFORMATION =
            "CREATE TABLE " + StatisticsContract.SessionInformation.TABLE_NAME + " (" +
                    StatisticsContract.SessionInformation._ID + " INTEGER PRIMARY KEY," +
                    StatisticsContract.SessionInformation.COLUMN_NAME_SESSION_ID + " TEXT," +
                    StatisticsContract.SessionInformation.COLUMN_NAME_TIMESTAMP + " INTEGER," +
                    StatisticsContract.SessionInformation.COLUMN_NAME_INFORMATION + " TEXT)";

    private static final String SQL_CREATE_ENTRIES_CLICK =
            "CREATE TABLE " + StatisticsContract.SessionClick.TABLE_NAME + " (" +
                    StatisticsContract.SessionClick._ID + " INTEGER PRIMARY KEY," +
                    StatisticsContract.SessionClick.COLUMN_NAME_SESSION_ID + " TEXT," +
                    StatisticsContract.SessionClick.COLUMN_NAME_TIMESTAMP + " INTEGER," +
                    StatisticsContract.SessionClick.COLUMN_NAME_CLICK + " TEXT)";

    /**
     * Constructor, if the database doesn't exist, add a database table
     * @param context   the application's context
     */
    private StatisticsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only one database, use a singleton
     * @param context   the application's context
     * @return          the database reference
     */
    public static StatisticsDbHelper getInstance(Context context) {
        if(instance == null) {
            // The context passed first is kept for the helper's lifetime; later calls ignore their
            // argument.
            instance = new StatisticsDbHelper(context);
        }
        return instance;
    }

    /**
     * Called when the database is created for the first time.
     * @param db    reference to the database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created together because onCreate runs once per database file.
        db.execSQL(SQL_CREATE_ENTRIES_INFORMATION);
        db.execSQL(SQL_CREATE_ENTRIES_CLICK);
    }

    /**
     * Called when the database needs to be upgraded.
     * @param db            reference to the database
     * @param oldVersion    old version
     * @param newVersion    new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Open the database.
     * @return the database reference
     */
    public SQLiteDatabase openDatabase() {
        if(db == null) {
            // The opened handle is cached, so repeated calls return the same connection until
            // closeDatabase.
            db = getWritableDatabase();
        }
        return db;
    }

    /**
     * Close the database.
     */
    public void closeDatabase() {
        if(db != null) {
            if(db.isOpen()) {
                db.close();
            }
            // Cleared even when already closed, so the next openDatabase reopens instead of
            // returning a dead handle.
            db = null;
        }
    }
}
