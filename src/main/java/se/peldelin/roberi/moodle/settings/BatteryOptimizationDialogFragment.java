/*
 * Shows a three-button battery dialog and reports each choice to a BatteryOptimizationListener;
 * the neutral button also opens the system settings screen.
 */
package se.peldelin.roberi.moodle.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.peldelin.roberi.moodle.R;

/**
 * The listener must be set with setListener before the dialog is shown, because every button calls
 * it without a null check. A dialog restored after recreation takes its target fragment instead.
 */
public class BatteryOptimizationDialogFragment extends DialogFragment {

  public interface BatteryOptimizationListener {
    void onBatterySettingsOpened(DialogFragment dialog);
    void onBatteryCancelled(DialogFragment dialog);
    void onBatteryConfirmed(DialogFragment dialog);
  }

  /**
   * Not kept in the saved state, so it is null after the dialog is recreated until onCreateDialog
   * fills it.
   */
  private BatteryOptimizationListener listener;

  private void openBatterySettings(){
    // ACTION_SETTINGS opens the top-level system settings, not a battery-specific page.
    Intent intent = new Intent(Settings.ACTION_SETTINGS);
    startActivity(intent);
  }

  public void setListener(BatteryOptimizationListener listener){
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (listener == null) {
      // The cast throws ClassCastException if the target fragment does not implement the listener;
      // a missing target leaves listener null.
      listener = (BatteryOptimizationListener) getTargetFragment();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.battery_message);
    builder.setTitle(R.string.battery_optimization);
    builder.setIcon(R.drawable.battery);
    builder.setPositiveButton(R.string.battery_ok, (dialog, id) -> listener.onBatteryConfirmed(this));
    builder.setNegativeButton(R.string.battery_cancel, (dialog, id) -> listener.onBatteryCancelled(this));
    builder.setNeutralButton(R.string.battery_settings, (dialog, id) -> {
      // The listener is told before the settings activity starts.
      listener.onBatterySettingsOpened(this);
      openBatterySettings();
    });
    return builder.create();
  }
}
