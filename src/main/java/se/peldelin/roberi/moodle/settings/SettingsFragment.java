/*
 * Builds the settings screen from XML, fills the semester and blacklist multi-select lists from
 * the course database, and keeps each summary in step with its stored value. Changes to the
 * scheduled time, the timeout and the daily statistics switch also start, reschedule or cancel
 * background work through WorkerUtils and the worker classes. Turning daily statistics on shows
 * BatteryOptimizationDialogFragment; its confirm and settings buttons schedule the periodic fetch,
 * while cancel unchecks the switch and cancels the statistics workers. The time row opens
 * TimePickerFragment, which writes the chosen time itself.
 */
package se.peldelin.roberi.moodle.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.Collections;

import se.peldelin.roberi.moodle.MoodleClient;
import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.model.Course;
import se.peldelin.roberi.moodle.work.AutoLogoutWorker;
import se.peldelin.roberi.moodle.work.FetchAllStatisticsWorker;
import se.peldelin.roberi.moodle.work.WorkerUtils;

/**
 * Reacts to preference changes only while registered: registration is added in onResume() and
 * removed in onPause(). It also receives the battery dialog's button callbacks.
 */
public class SettingsFragment extends PreferenceFragmentCompat  implements
    SharedPreferences.OnSharedPreferenceChangeListener, BatteryOptimizationDialogFragment.BatteryOptimizationListener {

  private void openTimePicker(Preference preference) {
    // The picker loads and stores the time itself, so nothing is passed to it.
    TimePickerFragment picker = new TimePickerFragment();
    picker.show(getFragmentManager(), "timePicker");
  }

  private void populateBlacklist() {
    Log.d("SettingsFragment", "populateBlacklist");
    StatisticsDataSource dataSource = new StatisticsDataSource(getContext());
    dataSource.open();
    ArrayList<Course> coursesList = dataSource.getAllCourses(true, false);
    dataSource.close();
    MultiSelectListPreference preference = findPreference(getResources().getString(R.string.pref_blacklist_key));
    // A null list disables the preference; an empty list keeps it enabled with no entries.
    if (coursesList != null) {
      preference.setEnabled(true);
      CharSequence[] entries = new CharSequence[coursesList.size()];
      CharSequence[] entryValues = new CharSequence[coursesList.size()];
      // Entries are the course names shown to the user and entry values are course ids, so the
      // stored blacklist holds ids.
      for (int i = 0; i < coursesList.size(); i++) {
        entries[i] = coursesList.get(i).getName();
        entryValues[i] = coursesList.get(i).getId();
      }
      preference.setEntries(entries);
      preference.setEntryValues(entryValues);
    } else {
      preference.setEnabled(false);
      preference.setSummary(null);
    }
    updateBlacklistSummary();
  }

  private void populateSemesters() {
    Log.d("SettingsFragment", "populateSemester");
    StatisticsDataSource dataSource = new StatisticsDataSource(getContext());
    dataSource.open();
    ArrayList<Course> coursesList = dataSource.getAllCourses(true, false);
    dataSource.close();
    MultiSelectListPreference preference = findPreference(getResources()
        .getString(R.string.pref_semester_key));
    if (coursesList != null) {
      preference.setEnabled(true);
      ArrayList<String> semesters = new ArrayList<>();
      for (int i = 0; i < coursesList.size(); i++) {
        // Label is the year plus "HT" when getTerm() is 2, otherwise "VT". For example, year 2019
        // with term 2 gives "2019 - HT".
        String shortId = coursesList.get(i).getYear()
            + " - "
            + (coursesList.get(i).getTerm() == 2 ? "HT" : "VT");
        // Duplicates are dropped case-insensitively, so several courses of the same year and term
        // give one label.
        boolean found = false;
        for (String prevShortId : semesters) {
          if (prevShortId.equalsIgnoreCase(shortId)) {
            found = true;
          }
        }
        if (!found) {
          semesters.add(shortId);
        }
      }
      // Sorting ascending and then reversing puts the newest first: "2019 - VT", "2020 - VT" and
      // "2019 - HT" end as "2020 - VT", "2019 - VT", "2019 - HT", since labels begin with the year
      // and "VT" sorts after "HT".
      Collections.sort(semesters);
      Collections.reverse(semesters);
      // The labels serve as both entries and values, so the stored semester selection is a set of
      // labels.
      String[] semesterShortIds = semesters.toArray(new String[semesters.size()]);
      preference.setEntries(semesterShortIds);
      preference.setEntryValues(semesterShortIds);
    } else {
      preference.setEnabled(false);
      preference.setSummary(null);
    }
    updateSemesterSummary();
  }

  /**
   * Runs at screen creation as well as on timeout changes, so opening the settings while logged in
   * reschedules or cancels the auto logout.
   */
  private void updateTimeoutPreference() {
    MoodleClient client = MoodleClient.getInstance(getContext());
    Preference preference = findPreference("pref_timeout_value");
    int timeoutValue = SettingsActivity.getTimeoutValue(getContext());
    // getTimeoutValue gives -1 for a non-integer string as well as for a stored "-1".
    if (timeoutValue == -1) {
      preference.setSummary(R.string.pref_never);
      if (client.isLoggedIn()) {
        AutoLogoutWorker.cancelAutoLogoutWork();
      }
    } else {
      // For a value of 15 the summary is the summary1 text, a space, 15, a space, then the
      // summary2 text.
      StringBuilder sb = new StringBuilder(getResources().getString(R.string.pref_timeout_value_summary1));
      sb.append(' ').append(timeoutValue).append(' ').append(getResources().getString(R.string.pref_timeout_value_summary2));
      preference.setSummary(sb.toString());
      if (client.isLoggedIn()) {
        WorkerUtils.scheduleAutoLogout(getContext());
      }
    }
  }

  private void updateBlacklistSummary() {
    MultiSelectListPreference preference = findPreference(getResources()
        .getString(R.string.pref_blacklist_key));
    // getValues() is the set of stored course ids, so its size is the number of blacklisted
    // courses.
    int blacklistCount = preference.getValues().size();
    Context context = getContext();
    // The summary is left unchanged when getContext() returns null.
    if (context != null) {
      Resources resources = context.getResources();
      // The count is passed twice: once to choose the plural form and once as the format argument.
      preference.setSummary(
          resources.getQuantityString(R.plurals.pref_blacklist_summary, blacklistCount, blacklistCount)
      );
    }
  }

  private void updateSemesterSummary() {
    MultiSelectListPreference preference = findPreference(getResources()
        .getString(R.string.pref_semester_key));
    // Counts the selected semester labels; the summary is not set when getContext() returns null.
    int selected = preference.getValues().size();
    Context context = getContext();
    if (context != null) {
      Resources resources = context.getResources();
      preference.setSummary(resources.getQuantityString(R.plurals.pref_semester_summary, selected, selected));
    }
  }

  private void updateTimeSummary() {
    int time = SettingsActivity.getScheduledTime(getContext());
    Preference preference = findPreference("pref_time1");
    Context context = getContext();
    if (context != null) {
      Resources resources = context.getResources();
      // The stored minutes are turned into text by WorkerUtils.formatMinutes and appended after
      // the label and a space.
      preference.setSummary(resources.getString(R.string.pref_time_label)
          + ' '
          + WorkerUtils.formatMinutes(time));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // The XML must be inflated first because each following step finds its preference by key.
    setPreferencesFromResource(R.xml.settings, rootKey);
    updateTimeoutPreference();
    updateTimeSummary();
    populateSemesters();
    populateBlacklist();
  }

  @Override
  public void onBatterySettingsOpened(DialogFragment dialog) {
    // Scheduled when the settings button is pressed, just before the dialog opens the system
    // settings.
    WorkerUtils.scheduleStartPeriodicFetch(getActivity());
  }

  @Override
  public void onBatteryCancelled(DialogFragment dialog) {
    SwitchPreference preference = findPreference(getResources().getString(R.string.pref_daily_statistics_key));
    // Unchecking keeps the switch in line with the refusal, so daily statistics are not left shown
    // as enabled.
    preference.setChecked(false);
    // Also cancelled by setting the shared preference
    WorkerUtils.cancelStatisticsWorkers();
  }

  @Override
  public boolean onPreferenceTreeClick(final Preference preference) {
    if ("pref_time1".equals(preference.getKey())) {
      openTimePicker(preference);
    }
    return super.onPreferenceTreeClick(preference);
  }

  @Override
  public void onBatteryConfirmed(DialogFragment dialog) {
    // Automatically unscheduled at 'onSharedPreferenceChanged'
    WorkerUtils.scheduleStartPeriodicFetch(getActivity());
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (key.equals(getResources().getString(R.string.pref_time_key))) {
      // A time change while a fetch is running is not rescheduled, but the summary is refreshed
      // either way.
      if (FetchAllStatisticsWorker.isRunning()) {
        Log.d("SettingsFragment", "FetchAllStatisticsWorker is already running. No rescheduling.");
      } else {
        // Read only for the log message; scheduleStartPeriodicFetch receives just the context.
        int time = SettingsActivity.getScheduledTime(getContext());
        Log.d(
            "SettingsFragment",
            "FetchAllStatisticsWorker is not running. Reschedule to "
                + time
        );
        WorkerUtils.scheduleStartPeriodicFetch(getContext());
      }
      updateTimeSummary();
    } else if (key.equals(getResources().getString(R.string.pref_timeout_value_key))) {
      // Reschedules (or cancels) the logout itself while logged in.
      updateTimeoutPreference();
    } else if (key.equals(getResources().getString(R.string.pref_daily_statistics_key))) {
      SwitchPreference preference = findPreference(key);
      // Switching on schedules no work here; the dialog's buttons decide, through this fragment's
      // callbacks.
      if (preference.isChecked()) {
        BatteryOptimizationDialogFragment dialog = new BatteryOptimizationDialogFragment();
        dialog.setListener(this);
        // The target fragment lets a dialog recreated after a configuration change find this
        // fragment again, since the listener set above is not kept.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "battery");
      } else {
        // Switching off cancels the statistics workers; while the listener is registered,
        // onBatteryCancelled also reaches this branch when it unchecks the switch.
        WorkerUtils.cancelStatisticsWorkers();
      }
    } else if (key.equals(getResources().getString(R.string.pref_blacklist_key))) {
      // Blacklist and semester changes only refresh their summaries.
      updateBlacklistSummary();
    } else if (key.equals(getResources().getString(R.string.pref_semester_key))) {
      updateSemesterSummary();
    }

  }

}
