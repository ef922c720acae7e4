/*
 * Checks the settings screen hosted by SettingsActivity. It covers the preferences' summaries
 * after a choice, the time picker, and the battery dialog shown when daily statistics are switched
 * on. It also checks the semester and blacklist lists built from saved courses. open builds the
 * activity only on its first call and keeps its fragment manager and preference fragment in fields
 * for later calls. dialog settles before looking up a dialog fragment by tag. choose clicks a
 * preference, ticks rows of its dialog and presses OK if the dialog is still open.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.work.WorkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.peldelin.roberi.moodle.settings.SettingsActivity;

/**
 * The settings screen, its summaries and dialogs.
 */
public class SettingsTest extends AppTestBase {
    /**
     * Null until the first open call sets all three. manager must be taken again after recreate,
     * since the old one belongs to the destroyed activity.
     */
    private ActivityController<SettingsActivity> screen;
    private FragmentManager manager;
    private PreferenceFragmentCompat settings;

    private Preference open(String key) throws Exception {
        // The activity is built only when a test first needs a preference.
        if (settings == null) {
            screen = Robolectric.buildActivity(SettingsActivity.class).setup();
            manager = screen.get().getSupportFragmentManager();
            settings = (PreferenceFragmentCompat) manager.findFragmentById(R.id.settings_container);
        }
        return settings.findPreference(key);
    }

    private DialogInterface dialog(String tag) throws Exception {
        settle();
        // Throws if no fragment has the tag, since the lookup result is dereferenced.
        return ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    /** Clicks the preference, ticks the listed rows of its dialog, then OK where the dialog has one. */
    private Preference choose(String key, int... rows) throws Exception {
        Preference preference = open(key);
        preference.performClick();
        AlertDialog dialog = (AlertDialog) dialog("androidx.preference.PreferenceFragment.DIALOG");
        ListView list = dialog.getListView();
        for (int row : rows) {
            // The row position also serves as the item id.
            list.performItemClick(list.getChildAt(row), row, row);
        }
        // A single-choice list dialog closes on its click, so OK is pressed only for dialogs still
        // open, such as multi-select ones.
        if (dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle();
        return preference;
    }

    @Test
    public void timeoutAndTimeSummaries() throws Exception {
        assertEquals("Log out after 15 minutes of inactivity", open("pref_timeout_value").getSummary());
        // Row 0 is 5 minutes; the summary before any choice shows the default of 15.
        assertEquals("Log out after 5 minutes of inactivity", choose("pref_timeout_value", 0).getSummary());
        // Logged out, a new timeout schedules no logout.
        assertTrue(work("AutoLogoutWorker").isEmpty());
        // Row 4 is Never.
        assertEquals("Never", choose("pref_timeout_value", 4).getSummary());

        Preference time = open("pref_time1");
        assertEquals("Fetch at 08:00", time.getSummary());
        time.performClick();
        TimePickerDialog picker = (TimePickerDialog) dialog("timePicker");
        // The time is given as 24-hour hour and minute; the summary pads each to two digits.
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Fetch at 06:45", time.getSummary());
    }

    @Test
    public void batteryDialogCancelTurnsDailyStatisticsOffAndOkSchedulesAfterRecreation() throws Exception {
        SwitchPreference daily = (SwitchPreference) open("pref_daily_statistics");
        daily.performClick();
        // Switching on checks the switch at once and opens the battery dialog.
        AlertDialog battery = (AlertDialog) dialog("battery");
        assertTrue(daily.isChecked());
        assertTrue(battery.isShowing());

        // Cancel both unchecks the switch and closes the dialog.
        battery.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(daily.isChecked());
        assertFalse(battery.isShowing());

        // Shown again, then the screen is recreated (as on rotation): OK still schedules the start.
        daily.performClick();
        dialog("battery");
        screen.recreate();
        // Taken again from the recreated activity; the dialog is then looked up there.
        manager = screen.get().getSupportFragmentManager();
        ((AlertDialog) dialog("battery")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // OK enqueues the one-time start work under PerFetchAllStatsWorker.
        assertEquals(WorkInfo.State.ENQUEUED, work("PerFetchAllStatsWorker").get(0).getState());
    }

    @Test
    public void courseListsComeFromStoredCourses() throws Exception {
        save(course("101", "DT123G Programmering i Java", 2014, 2),
                course("102", "DT146G Databaser", 2015, 1),
                course("103", "MA031G Linjär algebra", 2015, 1));

        MultiSelectListPreference semesters = (MultiSelectListPreference) open("pref_semesters");
        // One entry per distinct semester, newest first: the two 2015 term-1 courses merge into
        // "2015 - VT", followed by "2014 - HT".
        assertArrayEquals(new CharSequence[] {"2015 - VT", "2014 - HT"}, semesters.getEntries());
        assertEquals("0 semesters selected", semesters.getSummary());
        MultiSelectListPreference blacklist = (MultiSelectListPreference) open("pref_blacklist");
        // Blacklist entries are the full course names in saved order.
        assertArrayEquals(new CharSequence[] {"DT123G Programmering i Java", "DT146G Databaser",
                "MA031G Linjär algebra"}, blacklist.getEntries());
        assertEquals("0 courses hidden", blacklist.getSummary());

        // Ticking both semester rows gives 2, so the summary counts selected values.
        assertEquals("2 semesters selected", choose("pref_semesters", 0, 1).getSummary());
        // One hidden course uses the singular "course".
        assertEquals("1 course hidden", choose("pref_blacklist", 2).getSummary());
    }
}
