/*
 * Checks logout from CoursesActivity. The logout menu item asks for confirmation, and confirming
 * starts LoginActivity with the boolean extra "logout" set. Building LoginActivity from that
 * intent ends the client's session and shows no toast.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import se.peldelin.roberi.moodle.activity.CoursesActivity;
import se.peldelin.roberi.moodle.activity.LoginActivity;

/**
 * Logging out from the courses screen.
 */
public class LogoutTest extends AppTestBase {

    @Test
    public void logoutItemAsksThenLoginScreenLogsOut() throws Exception {
        CoursesActivity activity = Robolectric.buildActivity(CoursesActivity.class, login("anna", "secret1")).setup().get();
        settle();

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        settle();
        confirm(activity, "logout");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false, so the assertion fails if it is absent.
        assertTrue(next.getBooleanExtra("logout", false));
        // Clears the toasts from signing in, so the count below covers only the login screen
        // opened for logout.
        ShadowToast.reset();
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        settle();
        assertFalse(MoodleClient.getInstance(app).isLoggedIn());
        // Zero toasts: passing through the login screen to log out shows no message.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
