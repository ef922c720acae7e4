package se.peldelin.roberi.moodle.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.l;

import se.peldelin.roberi.moodle.R;

/**
 * The listener must be set with setListener before the dialog is shown, because every button calls
 * it without a null check.
 */
public class BatteryOptimizationDialogFragment extends b.g.a.d {

  public interface BatteryOptimizationListener {
    void onBatterySettingsOpened(b.g.a.d dialog);
    void onBatteryCancelled(b.g.a.d dialog);
    void onBatteryConfirmed(b.g.a.d dialog);
  }

  private BatteryOptimizationListener listener;

  private void openBatterySettings(){
    // Opens the general system Settings screen, not a battery-specific page.
    Intent intent = new Intent(Settings.ACTION_SETTINGS);
    a(intent);
  }

  public void setListener(BatteryOptimizationListener listener){
    this.listener = listener;
  }

  @Override
  public Dialog n(Bundle savedInstanceState) {
    l.a_2 builder = new l.a_2(d());
    builder.b(R.string.battery_message);
    builder.c(R.string.battery_optimization);
    builder.a(R.drawable.battery);
    builder.c(R.string.battery_ok, (dialog, id) -> listener.onBatteryConfirmed(this));
    builder.a(R.string.battery_cancel, (dialog, id) -> listener.onBatteryCancelled(this));
    // The host is notified before the settings screen is started.
    builder.b(R.string.battery_settings, (dialog, id) -> {
      listener.onBatterySettingsOpened(this);
      openBatterySettings();
    });
    return builder.a();
  }
}
