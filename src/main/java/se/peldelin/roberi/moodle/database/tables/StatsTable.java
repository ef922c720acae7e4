package se.peldelin.roberi.moodle.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * A statistics table to be used in the local SQLiteDatabase.
 */
public class StatsTable {
	/**
	 * Creates the statistics table in the database.
	 *
	 * @param database to create the table in
	 */
	public static void createTable(SQLiteDatabase database) {
		// autoincrement keeps _id values from being reused after deletes. assignmentId refers to
		// assignment._id.
		database.execSQL("create table stats(_id integer primary key "
				+ "autoincrement, created integer not null, "
				+ "participants integer, drafts integer, submitted integer, "
				+ "needsGrading integer, oldestUngradedString text, "
				+ "oldestUngradedDate integer, assignmentId text, "
				+ "foreign key (assignmentId) references assignment (_id));");
	}


  /**
   * Updates the database upgrading the statistics table.
   *
   * @param database   to create the statistics table in
   * @param oldVersion the old version of the database
   * @param newVersion the new version of the database
   */
  public static void upgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // As with the assignment table, stored statistics rows are dropped and not migrated.
    database.execSQL("DROP TABLE IF EXISTS stats");
    createTable(database);
  }
}
