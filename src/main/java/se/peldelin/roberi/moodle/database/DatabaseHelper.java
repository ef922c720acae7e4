/*
 * Opens the app's SQLite file and hands all schema work to three table classes: on a fresh file
 * onCreate builds the course, assignment and stats tables, and when the stored version is below
 * DATABASE_VERSION, onUpgrade logs the change and runs each table's upgrade in that same order.
 */
package se.peldelin.roberi.moodle.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import se.peldelin.roberi.moodle.database.tables.AssignmentTable;
import se.peldelin.roberi.moodle.database.tables.CourseTable;
import se.peldelin.roberi.moodle.database.tables.StatsTable;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, passing the
     * old and new numbers.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "moodle.db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        CourseTable.createTable(database);
        AssignmentTable.createTable(database);
        StatsTable.createTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.d(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion
                + " to " + newVersion);

        CourseTable.upgrade(sqLiteDatabase, oldVersion, newVersion);
        AssignmentTable.upgrade(sqLiteDatabase, oldVersion, newVersion);
        StatsTable.upgrade(sqLiteDatabase, oldVersion, newVersion);

    }
}
