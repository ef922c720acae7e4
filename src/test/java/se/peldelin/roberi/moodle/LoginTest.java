/*
 * Checks LoginActivity through the login helper, which returns the intent of the next screen, or
 * null when sign-in does not go through. Empty fields and a wrong password each give a toast and
 * leave the client logged out. The right password opens CoursesActivity. The remember-me box
 * decides whether a later launch fills in the username.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import se.peldelin.roberi.moodle.activity.CoursesActivity;

/**
 * Signing in on the login screen.
 */
public class LoginTest extends AppTestBase {

    private static String username(Activity activity) {
        return ((TextView) activity.findViewById(R.id.loginUsername)).getText().toString();
    }

    @Test
    public void emptyFieldsGiveJoinedToastAndNoLogin() throws Exception {
        // Both fields empty give a single toast that names both, and no next screen.
        assertNull(login("", ""));
        assertEquals("Username and password must not be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(MoodleClient.getInstance(app).isLoggedIn());
    }

    @Test
    public void wrongPasswordToastsCasFailure() throws Exception {
        assertNull(login("anna", "wrong"));
        // A wrong password fails at the CAS step, so the CAS failure message is shown.
        assertEquals(app.getString(R.string.login_result_failed_cas), ShadowToast.getTextOfLatestToast());
        assertFalse(MoodleClient.getInstance(app).isLoggedIn());
    }

    @Test
    public void rightPasswordOpensCoursesAndRememberMeKeepsOrClears() throws Exception {
        launch().findViewById(R.id.loginRememberMe).performClick(); // ticked; the next start restores it

        Intent next = login("anna", "secret1");

        assertEquals(CoursesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.login_result_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(MoodleClient.getInstance(app).isLoggedIn());
        // A new launch fills in the username because the box was ticked at login.
        Activity again = launch();
        assertEquals("anna", username(again));
        // Unticking clears the remembered name, so the launch after shows an empty username.
        again.findViewById(R.id.loginRememberMe).performClick();
        assertEquals("", username(launch()));
    }
}
