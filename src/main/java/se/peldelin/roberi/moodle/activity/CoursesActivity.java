/*
 * Shows the courses layout, whose CoursesFragment has the id courses; in dual-pane mode an
 * AssignmentStatsFragment tagged "STATS" may sit beside it. Back presses are routed by pane mode:
 * single pane offers logout, while dual pane first cancels stats loading and offers logout only
 * when there was nothing to cancel. The statistics menu item sends either the selected course's id
 * or all course ids to StatisticsActivity, and the logout and login-exception dialogs lead back to
 * LoginActivity.
 */
package se.peldelin.roberi.moodle.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import se.peldelin.roberi.moodle.MoodleClient;
import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.fragment.AssignmentStatsFragment;
import se.peldelin.roberi.moodle.fragment.CoursesFragment;
import se.peldelin.roberi.moodle.fragment.LoginExceptionDialogFragment;
import se.peldelin.roberi.moodle.fragment.LogoutDialogFragment;
import se.peldelin.roberi.moodle.settings.SettingsActivity;

public class CoursesActivity extends AppCompatActivity
        implements LogoutDialogFragment.LogoutListener, LoginExceptionDialogFragment.LoginExceptionListener {
    @Override
    public void onLoginExceptionConfirmed(LoginExceptionDialogFragment fragment) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onLogoutConfirmed(LogoutDialogFragment fragment) {
        // Start LoginActivity:
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.putExtra("logout", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Starts as false, so without a courses fragment back behaves as usual.
        boolean handled = false;
        CoursesFragment fragment = (CoursesFragment) getSupportFragmentManager().findFragmentById(R.id.courses);

        if (fragment != null) {
            // Single pane: back shows the logout dialog when logged in, and otherwise leaves the
            // activity.
            if (!fragment.isDualPane()) {
                handled = logoutIfLoggedIn();
            } else {
                // Cancel loading of statistics before trying to log out:
                AssignmentStatsFragment statsFragment =
                        (AssignmentStatsFragment) getSupportFragmentManager().findFragmentByTag("STATS");
                if (statsFragment != null) {
                    // Cancelling takes priority; only when cancelLoading returns false is logout
                    // offered.
                    handled = statsFragment.cancelLoading();
                    if (!handled) {
                        handled = logoutIfLoggedIn();
                    }
                } else {
                    // Dual pane without a stats fragment: the back press is consumed and nothing
                    // happens.
                    handled = true;
                }
            }
        }

        if (!handled)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses);
        Log.d("CoursesActivity", "onCreate: ");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.courses, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_logout) {
            // When not logged in, this activity just finishes instead of opening the login screen.
            if (!logoutIfLoggedIn()) {
                finish();
            }
            return true;
        } else if (id == R.id.action_statistics) {
            intent = new Intent(getApplicationContext(), AllAssignmentStatisticsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_stats) {
            CoursesFragment fragment =
                    (CoursesFragment) getSupportFragmentManager().findFragmentById(R.id.courses);
            String[] courseIds;

            if (fragment != null) {
                if (fragment.isDualPane()) {
                    // Dual pane: statistics only for the course selected in the list.
                    courseIds = new String[] {fragment.getSelectedCourse().getId()};
                } else {
                    // Single pane: statistics for every course in the fragment.
                    courseIds = fragment.getCourseIds();
                }
            } else {
                // Without a fragment an empty array is sent, and StatisticsActivity still starts.
                courseIds = new String[0];
            }

            intent = new Intent(getApplicationContext(), StatisticsActivity.class);
            intent.putExtra("course_ids", courseIds);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Same rule as in AssignmentStatisticsActivity: true after showing the logout dialog when the
     * shared client is logged in, and false otherwise.
     */
    private boolean logoutIfLoggedIn() {
        MoodleClient client = MoodleClient.getInstanceNoContext();

        if (client.isLoggedIn()) {
            // User is logged in
            LogoutDialogFragment fragment = new LogoutDialogFragment();
            fragment.show(getSupportFragmentManager(), "logout");
            return true;
        } else {
            return false;
        }
    }
}
