/*
 * Keeps finished sessions in one SQLite table through SQLiteOpenHelper: onCreate builds the table
 * when the file is first opened, insertHistory and deleteHistory write and then close the helper,
 * and getHistory returns an open cursor that the caller must close. Version 1 has no upgrade
 * steps.
 */
package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The finished charge and discharge sessions. plugged is the charger of a charge session
 * (BatteryManager.BATTERY_PLUGGED_*) and 0 for a discharge session.
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "history.db";
    private static final int DATABASE_VERSION = 1;

    public HistoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives each insert a higher id than any before, which getHistory's ORDER BY
        // id DESC relies on for newest first.
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, start_level INTEGER, end_level INTEGER, plugged INTEGER, date TEXT, duration TEXT, start_time TEXT, end_time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertHistory(int startLevel, int endLevel, int plugged, String date, String duration, String startTime, String endTime) {
        // Values are bound in the same order as the column list, so text such as a date goes in as
        // data.
        getWritableDatabase().execSQL("INSERT INTO history (start_level, end_level, plugged, date, duration, start_time, end_time) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{startLevel, endLevel, plugged, date, duration, startTime, endTime});
        // The helper is closed after each write; the next call reopens it, while getHistory leaves
        // it open because its cursor still reads from it.
        close();
    }

    public void deleteHistory() {
        getWritableDatabase().execSQL("DELETE FROM history");
        close();
    }

    /** Columns start_level, end_level, plugged, date, duration, start_time, end_time; newest first. */
    public Cursor getHistory() {
        return getReadableDatabase().rawQuery("SELECT start_level, end_level, plugged, date, duration, start_time, end_time FROM history ORDER BY id DESC", null);
    }
}
