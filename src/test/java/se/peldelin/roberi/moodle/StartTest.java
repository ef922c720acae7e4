/*
 * Launches the app through AppTestBase.launch and checks the login screen, the work done at
 * startup and the intro dialog held by the fragment tagged "intro". One test ticks and confirms
 * the intro, then launches again to see it gone. The other test uses the dialog's neutral button
 * to reach SettingsActivity.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;

import se.peldelin.roberi.moodle.settings.SettingsActivity;

/**
 * The app as the launcher starts it.
 */
public class StartTest extends AppTestBase {

    /**
     * Looks up the intro through the fragment manager by tag and gives null when no such fragment
     * was added, so a later launch can assert that it is absent.
     */
    private static AlertDialog intro(Activity activity) {
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("intro");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @Test
    public void launcherShowsLoginFieldsAndIntro() throws Exception {
        Activity activity = launch();

        assertNotNull(activity.findViewById(R.id.loginUsername));
        assertTrue(activity.findViewById(R.id.loginPassword) instanceof EditText);
        assertTrue(activity.findViewById(R.id.loginRememberMe) instanceof CheckBox);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Three notification channels and one enqueued PerFetchAllStatsWorker job must already
        // exist right after launch.
        assertEquals(3, manager.getNotificationChannels().size());
        assertNotNull(manager.getNotificationChannel("fetch_done_channel"));
        List<WorkInfo> start = WorkManager.getInstance(app).getWorkInfosByTag("PerFetchAllStatsWorker").get();
        assertEquals(1, start.size());
        assertEquals(WorkInfo.State.ENQUEUED, start.get(0).getState());

        AlertDialog dialog = intro(activity);
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.introCheckBox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After confirming with the box ticked, a fresh launch must not show the intro again.
        assertNull(intro(launch()));
    }

    @Test
    public void introSettingsButtonOpensSettings() throws Exception {
        Activity activity = launch();

        intro(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Settings is started on top of the launcher activity, which must stay alive rather than
        // finish.
        assertFalse(activity.isFinishing());
    }
}
