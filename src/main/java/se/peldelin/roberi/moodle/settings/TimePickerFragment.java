/*
 * Shows a time picker preset to the stored daily time and saves the chosen time as minutes after
 * midnight under "pref_time1" in the default preferences.
 */
package se.peldelin.roberi.moodle.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import se.peldelin.roberi.moodle.R;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

  /**
   * Set in onAttach, so loadTime and saveTime work only after the fragment is attached.
   */
  private Context context;

  // Selected time in minutes after midnight
  private int time;

  private void saveTime(int time) {
    this.time = time;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    // apply() saves asynchronously, and listeners on these preferences are told of the change.
    editor.putInt("pref_time1", time);
    editor.apply();
  }

  private int loadTime() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Falls back to the default_time integer resource when nothing is stored.
    time = prefs.getInt("pref_time1", context.getResources().getInteger(R.integer.default_time));
    return time;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    int minutes = loadTime();
    // For example, a stored 570 gives hour 9 and minute 30.
    int hours = minutes / 60;
    minutes = minutes % 60;
    Log.i("TimePickerFragment", "onCreateDialog(), time: " + hours + ":" + minutes);
    // The clock style follows the device's 24-hour setting.
    return new TimePickerDialog(context, this, hours, minutes, DateFormat.is24HourFormat(context));
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    // For example, 14:05 is saved as 14 * 60 + 5 = 845.
    saveTime(hourOfDay * 60 + minute);
  }
}
