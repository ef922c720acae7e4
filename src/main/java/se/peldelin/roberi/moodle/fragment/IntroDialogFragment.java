/*
 * Builds the introductory dialog: a message, title and icon above an inflated layout whose
 * checkbox state is written to the private "prefs" preference file on every change. The neutral
 * button starts SettingsActivity and the positive button only closes the dialog.
 */
package se.peldelin.roberi.moodle.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.settings.SettingsActivity;

public class IntroDialogFragment extends DialogFragment {

  /**
   * Writes the key "remainedMe" to the file named "prefs", not to the default preferences that the
   * settings screens read, so any reader must open that same file. apply() saves asynchronously.
   */
  private void saveRemainedMe(boolean remainedMe) {
    SharedPreferences preferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("remainedMe", remainedMe);
    editor.apply();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_intro, null);

    CheckBox introCheckBox = view.findViewById(R.id.introCheckBox);
    // Fires on each toggle, so unchecking stores false again and the stored value always follows
    // the last checkbox state.
    introCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      saveRemainedMe(compoundButton.isChecked());
    });

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.intro_message);
    builder.setTitle(R.string.intro_title);
    builder.setIcon(R.drawable.ic_pref_daily_stats);
    builder.setView(view);
    // Add the buttons
    builder.setNeutralButton(R.string.action_settings, (dialog, id) -> {
      Intent intent = new Intent(getContext(), SettingsActivity.class);
      startActivity(intent);
    });
    builder.setPositiveButton(R.string.ok, (dialog, id) -> {
      // Just dismiss the dialog
    });

    // Create the AlertDialog object and return it
    return builder.create();
  }

}
