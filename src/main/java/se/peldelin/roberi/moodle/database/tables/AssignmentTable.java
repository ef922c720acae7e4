package se.peldelin.roberi.moodle.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * An assignment table to be used in the local SQLiteDatabase
 */
public class AssignmentTable {
	/**
	 * Creates the assignment table in the database.
	 *
	 * @param database to create the table in
	 */
	public static void createTable(SQLiteDatabase database) {
		// course_id points each assignment at a row in the course table.
		database.execSQL("create table assignment(_id text primary key, "
				+ "name text not null, course_id text, "
				+ "foreign key (course_id) references course (_id));");
	}

	/**
	 * Updates the database upgrading the assignment table.
	 *
	 * @param database   to create the assignment table in
	 * @param oldVersion the old version of the database
	 * @param newVersion the new version of the database
	 */
	public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// The table is dropped and recreated on every version change, so stored assignments never
		// survive an upgrade.
		database.execSQL("DROP TABLE IF EXISTS assignment");
		createTable(database);

	}
}
