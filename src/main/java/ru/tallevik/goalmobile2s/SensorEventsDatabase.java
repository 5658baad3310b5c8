/*
 * Opens the sensor_events.db SQLite database and creates it with a single events table holding
 * name and state as text and date as an integer. The public constants give other code the table
 * and column names.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SensorEventsDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sensor_events.db";
    /**
     * This is passed as the database version; raising it makes SQLiteOpenHelper call onUpgrade,
     * which leaves the existing table unchanged.
     */
    private static final int SCHEMA = 1;

    public static final String TABLE = "events";
    public static final String NAME = "name";
    public static final String STATE = "state";
    public static final String DATE = "date";

    public SensorEventsDatabase(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" +
                NAME + " TEXT, " + STATE + " TEXT, " + DATE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
