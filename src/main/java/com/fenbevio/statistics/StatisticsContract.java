/*
 * Defines the table and column names for two session tables, information rows and click rows. Each
 * nested class inherits the _ID column name from BaseColumns, and the create statements build
 * their SQL from these constants.
 */
package com.fenbevio.statistics;

import android.provider.BaseColumns;

/**
 * Contains the database table names and structure.
 */
public final class StatisticsContract {

    public StatisticsContract() {}

    /**
     * Contains the database table "SessionInformation".
     */
    public static abstract class SessionInformation implements BaseColumns {
        /**
         * Both tables use the same sessionId and timestamp column names, so any change here must
         * be made in both nested classes.
         */
        public static final String TABLE_NAME = "SessionInformation";
        public static final String COLUMN_NAME_SESSION_ID = "sessionId";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_INFORMATION = "information";
    }

    /**
     * Contains the database table "SessionClick".
     */
    public static abstract class SessionClick implements BaseColumns {
        public static final String TABLE_NAME = "SessionClick";
        public static final String COLUMN_NAME_SESSION_ID = "sessionId";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_CLICK = "click";
    }
}
