package se.peldelin.roberi.moodle.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * A course table to be used in the local SQLiteDatabase
 */
public class CourseTable {
	/**
	 * Creates the course table in the database
	 *
	 * @param database to create the table in
	 */
	public static void createTable(SQLiteDatabase database) {
		// New installs get year and term here. Version 1 databases receive the same columns
		// through upgrade instead.
		database.execSQL("create table course(_id text primary key, "
				+ "name text not null, newAssignments boolean, "
				+ "newForumPosts boolean, unreadForumPosts integer, "
				+ "year integer, term integer);");
	}


  /**
   * Updates the database upgrading the course table.
   *
   * @param database to create the course table in
   * @param oldVersion the old version of the database
   * @param newVersion the new version of the database
   */
  public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Only the step from 1 to 2 is handled. Any other version pair leaves the course table and its
    // rows unchanged.
    if (oldVersion == 1 && newVersion == 2) {
      // version 2 adds the year and term columns
      database.execSQL("alter table course add column year integer;");
      database.execSQL("alter table course add column term integer;");
    }
  }
}
