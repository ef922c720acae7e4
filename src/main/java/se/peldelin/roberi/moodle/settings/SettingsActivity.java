/*
 * Hosts SettingsFragment in its layout and provides static readers for the settings other code
 * needs: timeout, scheduled time, the daily statistics and log-off notification flags, and the ids
 * of stored courses.
 */
package se.peldelin.roberi.moodle.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.model.Course;

public class SettingsActivity extends AppCompatActivity {

  /**
   * The timeout is stored as a string with default "15"; text that is not an integer, such as
   * "abc", gives -1, which the settings screen shows as never and for which it cancels the auto
   * logout.
   */
  public static int getTimeoutValue(Context context){
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String valueStr = prefs.getString("pref_timeout_value", "15");
    try{
      return Integer.parseInt(valueStr);
    }catch(NumberFormatException e){
      return -1;
    }
  }

  /**
   * Returns course ids. Gives null when the data source returns null, and an empty
   * array when there are no courses.
   */
  public static String[] getCourseIds(Context context){
    StatisticsDataSource dataSource = new StatisticsDataSource(context);
    // The data source is opened for this single query and closed before the id array is built.
    dataSource.open();
    ArrayList<Course> coursesList = dataSource.getAllCourses(false, true);
    dataSource.close();
    String[] courseArray = null;
    if(coursesList != null){
      courseArray = new String[coursesList.size()];
      for(int i = 0; i < coursesList.size(); i++){
        courseArray[i] = coursesList.get(i).getId();
      }
    }
    return courseArray;
  }

  /**
   * Minutes after midnight, as TimePickerFragment saves them; the default comes from the
   * default_time integer resource.
   */
  public static int getScheduledTime(Context context){
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getInt("pref_time1", context.getResources().getInteger(R.integer.default_time));
  }

  /**
   * Defaults to false when the switch has never been set.
   */
  public static boolean getDailyStatisticsEnabled(Context context){
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean("pref_daily_statistics", false);
  }

  public static boolean isLogOffNotificationEnabled(Context context){
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean("pref_log_off_notification", false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d("SettingsActivity", "onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    // The fragment is added into settings_container, which the activity_settings layout must
    // contain.
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(R.id.settings_container, new SettingsFragment());
    transaction.commit();
  }

}
