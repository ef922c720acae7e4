/*
 * Runs the login screen. The username and password, plus the remember-me flag, are kept in the
 * "LoginPrefs" shared preferences, which other code can read through the static getters. A valid
 * login starts a LoginTask that works through CAS login, ticket fetch and Moodle login on a
 * background thread, and opens CoursesActivity only if all three succeed. The loginTask field is
 * shared state: it is set when a login starts and cleared when the task finishes, is cancelled or
 * opens the courses, and back presses check it. Launching with the "logout" extra runs a
 * LogoutTask instead. Creating the screen also reschedules the periodic statistics fetch when it
 * is not already running.
 */
package se.peldelin.roberi.moodle.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import se.peldelin.roberi.moodle.MoodleClient;
import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.fragment.IntroDialogFragment;
import se.peldelin.roberi.moodle.model.Course;
import se.peldelin.roberi.moodle.settings.SettingsActivity;
import se.peldelin.roberi.moodle.work.FetchAllStatisticsWorker;
import se.peldelin.roberi.moodle.work.WorkerUtils;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox rememberMeCheckBox;
    /**
     * Non-null only while a login is in progress; onBackPressed uses it to cancel that login
     * instead of leaving the screen.
     */
    private LoginTask loginTask;

    /**
     * Runs when the remember-me box is clicked and before each login. When the box is unchecked it
     * stores false and empty strings, so unticking it erases any saved username and password.
     */
    private void savePreferences() {
        boolean rememberMe = rememberMeCheckBox.isChecked();
        String username = "";
        String password = "";

        if (rememberMeCheckBox.isChecked()) {
            username = usernameField.getText().toString();
        }

        if (rememberMeCheckBox.isChecked()) {
            password = passwordField.getText().toString();
        }

        Log.d(getClass().getSimpleName(), "savePreferences: ");
        Log.d(getClass().getSimpleName(), "remember me=" + rememberMe + ", username=" + username + ", password=*****");

        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("rememberMe", rememberMe);
        editor.putString("username", username);
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * Needs the view fields assigned first, which is why onCreate calls it only after finding the
     * views. Saved values go into the fields only when remember-me was stored as true, but the
     * checkbox state is always restored.
     */
    private void restorePreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);

        boolean rememberMe = sharedPreferences.getBoolean("rememberMe", false);
        String username = sharedPreferences.getString("username", "");
        String password = sharedPreferences.getString("password", "");

        Log.d(getClass().getSimpleName(), "restorePreferences:");
        Log.d(getClass().getSimpleName(), "remember me=" + rememberMe + ", username=" + username + ", password=*****");

        if (rememberMe) {
            usernameField.setText(username);
            passwordField.setText(password);
        }

        setRememberMeChecked(rememberMe);
    }

    private void setRememberMeChecked(boolean checked) {
        if (rememberMeCheckBox != null) {
            rememberMeCheckBox.setChecked(checked);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must exist before restorePreferences or the tasks' constructors call
        // findViewById.
        setContentView(R.layout.activity_login);
        // Passing false only writes defaults that are not already set, so user choices in the
        // settings screen are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        // find views
        usernameField = findViewById(R.id.loginUsername);
        passwordField = findViewById(R.id.loginPassword);
        rememberMeCheckBox = findViewById(R.id.loginRememberMe);

        // add OnClick listeners
        rememberMeCheckBox.setOnClickListener(this);
        findViewById(R.id.loginButton).setOnClickListener(this);

        // restore SharedPreferences
        restorePreferences();

        Bundle bundle = this.getIntent().getExtras();

        // A missing extras bundle or a missing "logout" key both count as no logout request.
        if (bundle != null && bundle.getBoolean("logout", false)) {
            new LogoutTask().execute();
        }

        // Checking first keeps the periodic fetch from being scheduled a second time while a run
        // is active.
        if (FetchAllStatisticsWorker.isRunning()) {
            Log.d(getClass().getSimpleName(), "FetchAllStatisticsWorker is already running. No rescheduling.");
        } else {
            Log.d(getClass().getSimpleName(), "FetchAllStatisticsWorker is not running. Reschedule to " + WorkerUtils.formatMinutesWithSeconds(SettingsActivity.getScheduledTime(this)));
            WorkerUtils.scheduleStartPeriodicFetch(getApplicationContext());
        }

        if (!isIntroShown()) {
            new IntroDialogFragment().show(getSupportFragmentManager(), "intro");
        }

    }

    /**
     * Both fields are checked so that a single toast can name every problem. For example, if both
     * are empty the text becomes the username error, the "and" word, the password error and then
     * the "not empty" suffix. If only the password is empty, it is just the password error plus
     * the suffix.
     */
    private boolean validateCredentials(String username, String password) {
        ArrayList<String> errors = new ArrayList<>();

        if (username == null || username.length() == 0) {
            errors.add(getResources().getString(R.string.login_error_username));
        }

        if (password == null || password.length() == 0) {
            errors.add(getResources().getString(R.string.login_error_password));
        }

        if (errors.size() > 0) {
            // generate error string
            String text = errors.get(0);

            if (errors.size() > 1) {
                text += " " + getResources().getString(R.string.login_error_and) + " " + errors.get(1);
            }

            text += " " + getResources().getString(R.string.login_error_not_empty);

            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

            return false;
        }

        return true;
    }

    /**
     * Returns null only if no username has ever been saved. Once savePreferences has run with
     * remember-me off, the stored value is an empty string.
     */
    public static String getUserName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = sharedPreferences.getString("username", null);

        Log.d("LoginActivity", "getUserName: " + username);

        return username;
    }

    /**
     * Follows the same null rule as getUserName. The log line masks the value rather than printing
     * it.
     */
    public static String getPassword(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String password = sharedPreferences.getString("password", null);

        Log.d("LoginActivity", "getPassword: ******");

        return password;
    }

    public static boolean isRememberMe(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        boolean rememberMe = sharedPreferences.getBoolean("rememberMe", false);

        Log.d("LoginActivity", "isRememberMe: " + rememberMe);

        return rememberMe;
    }

    /**
     * Clears loginTask so that a later back press leaves the screen normally.
     */
    private void openCourses() {
        loginTask = null;

        Intent intent = new Intent(getApplicationContext(), CoursesActivity.class);
        startActivity(intent);
    }

    /**
     * A null course list gives an empty id array, so StatisticsActivity still starts and then
     * finds nothing to chart.
     */
    private void openStatistics() {
        StatisticsDataSource statisticsDataSource = new StatisticsDataSource(this);
        statisticsDataSource.open();
        ArrayList<Course> courses = statisticsDataSource.getAllCourses(false, true);
        statisticsDataSource.close();

        int size = courses == null ? 0 : courses.size();
        String[] courseIds = new String[size];

        for (int i = 0; i < size; i++) {
            courseIds[i] = courses.get(i).getId();
        }

        Intent intent = new Intent(getApplicationContext(), StatisticsActivity.class);
        intent.putExtra("course_ids", courseIds);
        startActivity(intent);
    }

    /**
     * The first back press during a login only cancels it. After onCancelled clears loginTask, the
     * next press leaves as usual.
     */
    @Override
    public void onBackPressed() {
        // cancel login task, if any
        if (loginTask != null) {
            // Passing true interrupts the background thread, which can end the initial sleep early
            // with RESULT_CANCELLED.
            loginTask.cancel(true);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.loginRememberMe:
                savePreferences();
                break;

            case R.id.loginButton:
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();

                // Preferences are saved only for credentials that pass validation, so an empty
                // attempt never overwrites stored values.
                if (validateCredentials(username, password)) {
                    Log.d(getClass().getSimpleName(), "onClick: username=" + username + ", password=*****, remember me=" + rememberMeCheckBox.isChecked());

                    savePreferences();
                    loginTask = new LoginTask();
                    // The username goes in as args[0] and the password as args[1], which is the
                    // order doInBackground reads them.
                    loginTask.execute(username, password);

                    StatisticsDataSource statisticsDataSource = new StatisticsDataSource(getApplicationContext());

                    statisticsDataSource.open();
                    statisticsDataSource.close();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action bar clicked
        int id = item.getItemId();
        Intent intent;

        switch(id) {
            case R.id.action_settings:
                // start settings activity
                intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_statistics:
                intent = new Intent(getApplicationContext(), AllAssignmentStatisticsActivity.class);
                startActivity(intent);
                return true;

            // Consumes the click without taking any action.
            case R.id.action_notification:
                return true;

            case R.id.action_stats:
                openStatistics();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads a flag from the separate "prefs" file, not from "LoginPrefs". Because the default is
     * false, the intro dialog appears on every launch until that flag is stored as true.
     */
    public boolean isIntroShown() {
        SharedPreferences sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("remainedMe", false);
    }

    /**
     * Each numeric result code maps to one toast in onPostExecute or onCancelled. The task holds
     * the progress views and the login button so it can show progress and block repeat clicks
     * while it runs.
     */
    private class LoginTask extends AsyncTask<String, String, Integer> {
        private static final int RESULT_SUCCESSFUL = 11;
        private static final int RESULT_CANCELLED = 10;
        private static final int RESULT_CAS_FAILED = 12;
        private static final int RESULT_FETCH_TICKET_FAILED = 13;
        private static final int RESULT_MOODLE_FAILED = 14;

        private final MoodleClient client;
        private final String[] statusMessages;
        private final ProgressBar progressBar;
        private final TextView progressLabel;
        private final Button loginButton;

        LoginTask() {
            progressBar = findViewById(R.id.loginProgressBar);
            progressLabel = findViewById(R.id.loginProgressLabel);
            loginButton = findViewById(R.id.loginButton);
            // The array needs at least four entries, one status line for each stage that
            // doInBackground reports.
            statusMessages = getResources().getStringArray(R.array.login_status_messages);
            client = MoodleClient.getInstance(getApplicationContext());
        }

        @Override
        protected Integer doInBackground(String... args) {
            // Cancellation is only noticed at these checkpoints and during the sleep. A step that
            // has already started runs to its end before the next check.
            if (isCancelled()) return RESULT_CANCELLED;
            publishProgress(statusMessages[0]);

            try {
                Thread.sleep(250);

            } catch (InterruptedException e) {
                return RESULT_CANCELLED;
            }

            if (isCancelled()) return RESULT_CANCELLED;
            publishProgress(statusMessages[1]);

            // A failure at any stage returns its own code, and the later stages are skipped.
            if (!client.loginCas(args[0], args[1])) {
                return RESULT_CAS_FAILED;
            }

            if (isCancelled()) return RESULT_CANCELLED;
            publishProgress(statusMessages[2]);

            if (!client.fetchTicket()) {
                return RESULT_FETCH_TICKET_FAILED;
            }

            if (isCancelled()) return RESULT_CANCELLED;
            publishProgress(statusMessages[3]);

            if (!client.loginMoodle()) {
                return RESULT_MOODLE_FAILED;
            }

            return RESULT_SUCCESSFUL;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            progressLabel.setVisibility(View.VISIBLE);
            // Disabling the button stops a second LoginTask from starting while this one runs.
            loginButton.setEnabled(false);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressLabel.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility(View.INVISIBLE);
            loginButton.setEnabled(true);
            // Clearing the field here restores normal back-press behaviour once the login has
            // ended.
            loginTask = null;

            switch (result) {
                case RESULT_CANCELLED:
                    Toast.makeText(getApplicationContext(), R.string.login_result_cancelled, Toast.LENGTH_SHORT).show();
                    break;

                case RESULT_SUCCESSFUL:
                    Toast.makeText(getApplicationContext(), R.string.login_result_successful, Toast.LENGTH_SHORT).show();
                    openCourses();
                    break;

                case RESULT_CAS_FAILED:
                    Toast.makeText(getApplicationContext(), R.string.login_result_failed_cas, Toast.LENGTH_SHORT).show();
                    break;

                case RESULT_FETCH_TICKET_FAILED:
                    Toast.makeText(getApplicationContext(), R.string.login_result_failed_ticket, Toast.LENGTH_SHORT).show();
                    break;

                case RESULT_MOODLE_FAILED:
                    Toast.makeText(getApplicationContext(), R.string.login_result_failed_moodle, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility(View.INVISIBLE);
            loginButton.setEnabled(true);
            loginTask = null;

            switch (result) {
                case RESULT_CANCELLED:
                    Toast.makeText(getApplicationContext(), R.string.login_result_cancelled, Toast.LENGTH_SHORT).show();
                    break;

                case RESULT_SUCCESSFUL:
                    Toast.makeText(getApplicationContext(), R.string.login_result_successful, Toast.LENGTH_SHORT).show();
                    openCourses();
                    break;

                case RESULT_CAS_FAILED:
                    Toast.makeText(getApplicationContext(), R.string.login_result_failed_cas, Toast.LENGTH_SHORT).show();
                    break;

                case RESULT_FETCH_TICKET_FAILED:
                    Toast.makeText(getApplicationContext(), R.string.login_result_failed_ticket, Toast.LENGTH_SHORT).show();
                    break;

                case RESULT_MOODLE_FAILED:
                    Toast.makeText(getApplicationContext(), R.string.login_result_failed_moodle, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows the logout label and disables the login button while MoodleClient.logout runs in the
     * background. It warns with a toast only when logout returns false.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        private final MoodleClient client;
        private final ProgressBar progressBar;
        private final TextView progressLabel;
        private final Button loginButton;

        LogoutTask() {
            progressBar = findViewById(R.id.loginProgressBar);
            progressLabel = findViewById(R.id.loginProgressLabel);
            loginButton = findViewById(R.id.loginButton);
            client = MoodleClient.getInstance(getApplicationContext());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(150);

            } catch (InterruptedException e) {
                // An interrupted delay is only printed, and the logout still goes ahead.
                e.printStackTrace();
            }

            return client.logout();
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            progressLabel.setVisibility(View.VISIBLE);
            progressLabel.setText(R.string.login_logout);
            loginButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility(View.INVISIBLE);
            loginButton.setEnabled(true);

            if (!result) {
                Toast.makeText(getApplicationContext(), R.string.login_logout_unsuccessfully, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            progressBar.setVisibility(View.INVISIBLE);
            progressLabel.setVisibility(View.INVISIBLE);
            loginButton.setEnabled(true);

            if (!result) {
                Toast.makeText(getApplicationContext(), R.string.login_logout_unsuccessfully, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
