/*
 * Checks MoodleClient directly. Sign-in runs as three steps, CAS login, ticket fetch and Moodle
 * login, each returning whether it succeeded. After sign-in, getAssignmentStatistics fills counts
 * into the Assignment passed in and returns that same object. getOldestUngradedAssignmentDate
 * returns the date and also stores it and its formatted text on the assignment. Reading courses
 * after logout throws MoodleException.
 */
package se.peldelin.roberi.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import se.peldelin.roberi.moodle.model.Assignment;

/**
 * MoodleClient against the stand-in server (port 8765, as in server.xml) with
 * stubs/moodle-data.txt.
 */
public class MoodleClientTest extends AppTestBase {
    private MoodleClient client;

    @Before
    public void setUp() {
        client = MoodleClient.getInstance(app);
    }

    private void signIn() {
        assertTrue(client.loginCas("anna", "secret1"));
        assertTrue(client.fetchTicket());
        assertTrue(client.loginMoodle());
    }

    @Test
    public void wrongPasswordFailsAtCas() {
        assertFalse(client.loginCas("anna", "wrong"));
        // A failed CAS step alone is enough to leave the client logged out.
        assertFalse(client.isLoggedIn());
    }

    @Test
    public void rightPasswordPassesAllSteps() {
        signIn();
        assertTrue(client.isLoggedIn());
    }

    @Test
    public void countsAndOldestUngradedLandInAssignment() throws Exception {
        signIn();
        Assignment lab1 = new Assignment("1001", "Laboration 1");
        // assertSame: the result is the very object passed in, filled in place.
        assertSame(lab1, client.getAssignmentStatistics(lab1));
        assertEquals(5, lab1.getParticipantCount());
        assertEquals(1, lab1.getDraftCount());
        assertEquals(3, lab1.getSubmittedCount());
        // 2 of 3 submissions need grading, with 1 draft among 5 participants.
        assertEquals(2, lab1.getNeedsGradingCount());

        Date oldest = client.getOldestUngradedAssignmentDate(lab1);
        // The month constant is used because GregorianCalendar months are 0-based.
        assertEquals(new GregorianCalendar(2014, Calendar.OCTOBER, 6, 10, 15).getTime(), oldest);
        assertEquals(oldest, lab1.getOldestUngradedDate());
        // Formatted as weekday, day, month name, year, then 12-hour time with AM/PM.
        assertEquals("Monday, 6 October 2014, 10:15 AM", lab1.getOldestUngradedString());
    }

    @Test(expected = MoodleException.class)
    public void readAfterLogoutThrows() throws Exception {
        signIn();
        assertTrue(client.logout());
        // Throws because the session from signIn was ended by logout.
        client.getCourses();
    }
}
