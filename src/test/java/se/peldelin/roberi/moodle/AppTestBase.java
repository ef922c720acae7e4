package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import moodlestub.MoodleStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.peldelin.roberi.moodle.database.DatabaseHelper;
import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.model.Assignment;
import se.peldelin.roberi.moodle.model.AssignmentStatistics;
import se.peldelin.roberi.moodle.model.Course;

/**
 * Runs the app as Android starts it (App from the manifest, then WorkManager through the
 * manifest's startup provider) against the stand-in Moodle and CAS server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static MoodleStub server;

    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MoodleStub.start(8765, "stubs/moodle-data.txt");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Restarts the stand-in, which forgets every CAS and Moodle session, as when they expire. */
    protected static void restartServer() throws Exception {
        stopServer();
        startServer();
    }

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric makes a new Application per test but keeps the libraries' singletons, and it
        // creates no manifest provider itself: forget the last test's ones, then start the
        // manifest's provider as Android would.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        MoodleClient client = MoodleClient.getInstance(app);
        if (client.isLoggedIn()) {
            client.logout();
        }
    }

    /**
     * Starts the manifest's launcher activity as the launcher does, and lets its work settle.
     */
    protected Activity launch() throws Exception {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Launches the app, clicks the login screen's menu item and opens the screen it starts, with
     * the intent it sends.
     */
    protected Activity openFromLoginMenu(int itemId) throws Exception {
        Activity login = launch();
        shadowOf(login).clickMenuItem(itemId);
        return open(shadowOf(login).getNextStartedActivity());
    }

    /** Creates and resumes the activity that the intent names, and lets its work settle. */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** A course with one snapshot of the given assignments, dated now. */
    protected static Course course(String id, String name, int year, int term, Assignment... assignments) {
        Course course = new Course(id, name, year, term, false, false);
        course.addStatistics(new AssignmentStatistics(course, new Date(), new ArrayList<>(Arrays.asList(assignments))));
        return course;
    }

    /** Saves the courses as one snapshot through the app's data source. */
    protected void save(Course... courses) {
        StatisticsDataSource source = new StatisticsDataSource(app);
        source.open();
        source.saveCourses(new ArrayList<>(Arrays.asList(courses)));
        source.close();
    }

    /** Runs SQL with bound arguments on the app's database. */
    protected void sql(String sql, Object... args) {
        DatabaseHelper helper = new DatabaseHelper(app);
        helper.getWritableDatabase().execSQL(sql, args);
        helper.close();
    }

    /**
     * Lets the AsyncTasks that are queued or running finish, and the main thread handle what they
     * posted, until nothing new starts.
     */
    protected static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Presses Yes on the dialog that the activity shows under the tag, which must be showing.
     */
    protected static void confirm(FragmentActivity activity, String tag) throws Exception {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Signs in on the launcher's login screen as a user would; returns the intent it started, if any.
     */
    protected Intent login(String username, String password) throws Exception {
        Activity activity = launch();
        ((EditText) activity.findViewById(R.id.loginUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The work with this tag, as WorkManager reports it now. */
    protected List<WorkInfo> work(String tag) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
    }

    /**
     * Idles the main looper until the condition holds, while WorkManager (or a Filter) works on
     * its own threads; fails after about 30 s.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Starts the enqueued work with this tag now, as WorkManager's scheduler starts it once its
     * initial delay is over (WorkManager counts that delay in real time), and waits for its end.
     */
    protected WorkInfo.State runDelayedWork(String tag) throws Exception {
        String id = work(tag).get(0).getId().toString();
        WorkManagerImpl.getInstance(app).startWork(new StartStopToken(new WorkGenerationalId(id, 0)));
        await(() -> work(tag).get(0).getState().isFinished());
        return work(tag).get(0).getState();
    }
}
