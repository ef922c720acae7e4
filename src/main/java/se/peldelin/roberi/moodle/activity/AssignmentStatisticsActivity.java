/*
 * Hosts a single AssignmentStatsFragment, added to the content area under the tag "STATS", and
 * finishes at once in landscape orientation. The menu opens settings, logout, the all-courses
 * statistics screen, or the statistics screen for the fragment's own course. Back and onStop both
 * ask the fragment to cancel loading, and back falls through to the default only when
 * cancelLoading returns false. Confirmed logout and login-exception dialogs both return to
 * LoginActivity with CLEAR_TOP.
 */
package se.peldelin.roberi.moodle.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.FragmentTransaction;

import se.peldelin.roberi.moodle.MoodleClient;
import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.fragment.AssignmentStatsFragment;
import se.peldelin.roberi.moodle.fragment.LoginExceptionDialogFragment;
import se.peldelin.roberi.moodle.fragment.LogoutDialogFragment;
import se.peldelin.roberi.moodle.settings.SettingsActivity;

public class AssignmentStatisticsActivity extends AppCompatActivity implements LogoutDialogFragment.LogoutListener, LoginExceptionDialogFragment.LoginExceptionListener {

    @Override
    public void onLoginExceptionConfirmed(LoginExceptionDialogFragment fragment) {
        // CLEAR_TOP finishes the activities above LoginActivity when it is already in the task.
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onLogoutConfirmed(LogoutDialogFragment fragment) {
        // Start LoginActivity:
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // Differs from the login-exception path only by this extra.
        intent.putExtra("logout", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Starts as true, so when no "STATS" fragment exists the back press is consumed and
        // nothing happens.
        boolean handled = true;

        AssignmentStatsFragment statsFragment =
                (AssignmentStatsFragment) getSupportFragmentManager().findFragmentByTag("STATS");

        if (statsFragment != null) {
            handled = statsFragment.cancelLoading();
        }

        if (!handled)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar();

        int orientation = getResources().getConfiguration().orientation;
        // Finishes and returns before the fragment is added, so nothing is built in landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Close the activity in landscape orientation:
            finish();
            return;
        }

        // Only on first creation; after recreation the fragment manager restores the tagged
        // fragment, and adding it again would duplicate it.
        if (savedInstanceState == null) {
            AssignmentStatsFragment fragment = new AssignmentStatsFragment();
            // The launching intent's extras become the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, fragment,
                    "STATS");
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.assignments, menu);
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
            // When logged in, a confirmation dialog is shown and the login screen opens only after
            // confirmation; otherwise it opens at once.
            if (!logoutIfLoggedIn()) {
                // Start LoginActivity
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            return true;
        } else if (id == R.id.action_statistics) {
            intent = new Intent(getApplicationContext(), AllAssignmentStatisticsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_stats) {
            AssignmentStatsFragment fragment = (AssignmentStatsFragment) getSupportFragmentManager().findFragmentByTag("STATS");

            // With no fragment the item is still consumed, but nothing is started.
            if (fragment != null) {
                // A one-element array holding the id of the fragment's course.
                String[] courseIds = new String[] {fragment.getCourse().getId()};

                intent = new Intent(getApplicationContext(), StatisticsActivity.class);
                intent.putExtra("course_ids", courseIds);
                startActivity(intent);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true after showing the logout dialog when the shared client is logged in, and false
     * without side effects otherwise.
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

    @Override
    protected void onStop() {
        super.onStop();

        AssignmentStatsFragment fragment = (AssignmentStatsFragment) getSupportFragmentManager().findFragmentByTag("STATS");

        if (fragment != null) {
            // The result is ignored, so any loading still running is cancelled whenever the
            // activity stops.
            fragment.cancelLoading();
        }
    }
}
