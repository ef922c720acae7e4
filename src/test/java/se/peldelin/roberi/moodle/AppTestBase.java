package se.peldelin.roberi.moodle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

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
    @SuppressWarnings("unchecked")
    protected Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        settle();
        return activity;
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
}
