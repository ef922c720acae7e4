package se.peldelin.roberi.moodle.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.l;

import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.settings.SettingsActivity;

public class IntroDialogFragment extends b.g.a.d {

  /**
   * Stores the checkbox state under "remainedMe" in the private "prefs" file. apply() updates the
   * in-memory preferences at once and writes to disk in the background.
   */
  private void saveRemainedMe(boolean remainedMe) {
    SharedPreferences preferences = d().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("remainedMe", remainedMe);
    editor.apply();
  }

  @Override
  public Dialog n(Bundle savedInstanceState) {
    LayoutInflater inflater = d().getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_intro, null);

    CheckBox introCheckBox = view.findViewById(R.id.introCheckBox);
    // Every toggle is saved, so unchecking the box clears the stored flag again.
    introCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      saveRemainedMe(compoundButton.isChecked());
    });

    l.a_2 builder = new l.a_2(d());
    builder.b(R.string.intro_message);
    builder.c(R.string.intro_title);
    builder.a(R.drawable.ic_pref_daily_stats);
    builder.b(view);
    // Add the buttons
    builder.b(R.string.action_settings, (dialog, id) -> {
      // Launches SettingsActivity from the settings button.
      Intent intent = new Intent(k(), SettingsActivity.class);
      a(intent);
    });
    builder.c(R.string.ok, (dialog, id) -> {
      // Just dismiss the dialog
    });

    // Create the AlertDialog object and return it
    return builder.a();
  }

}
