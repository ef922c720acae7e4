package se.peldelin.roberi.moodle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.peldelin.roberi.moodle.model.Assignment;
import se.peldelin.roberi.moodle.model.Course;

/**
 * Signs in to Moodle through CAS single sign-on and reads the teacher's courses, assignments and
 * grading statistics from Moodle's pages. One shared instance holds the cookies (in a
 * CookieManager of its own) and the login state. The methods do network I/O and must not run on
 * the UI thread. The addresses come from the string resources cas_url and moodle_url.
 */
public class MoodleClient {
    private static final String TAG = "MoodleClient";
    /** Date format of the grading table, e.g. "Monday, 6 October 2014, 10:15 AM". */
    private static final String DATE_FORMAT = "EEEE, d MMMM yyyy, h:mm a";
    private static final String SUBMITTED = "Submitted for grading";

    private static final Pattern LOGIN_FORM = Pattern.compile("<form[^>]*id=\"login\"");
    private static final Pattern HIDDEN_INPUT = Pattern.compile("<input[^>]*type=\"hidden\"[^>]*>");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern VALUE = Pattern.compile("value=\"([^\"]*)\"");
    private static final Pattern TICKET = Pattern.compile("[?&]ticket=([^&]+)");
    private static final Pattern SESSKEY = Pattern.compile("sesskey=(\\w+)");
    private static final Pattern COURSE = Pattern.compile(
            "course/view\\.php\\?id=(\\d+)\">([^<]*)</a></td><td>(\\d{4})</td><td>(VT|HT)</td>");
    private static final Pattern ASSIGNMENT = Pattern.compile("mod/assign/view\\.php\\?id=(\\d+)\">([^<]*)</a>");
    private static final Pattern SUBMISSION = Pattern.compile(
            "<td class=\"status\">([^<]*)</td><td class=\"modified\">([^<]*)</td>");

    private static MoodleClient instance;

    private Context context;
    private final CookieManager cookieManager = new CookieManager();
    private String ticket;
    private String sesskey;
    private volatile boolean loggedIn;

    private MoodleClient() {
    }

    /**
     * The shared instance, created on the first call. Keeps the application context for the
     * settings and the connectivity check.
     */
    public static synchronized MoodleClient getInstance(Context context) {
        MoodleClient client = getInstanceNoContext();
        if (context != null) {
            client.context = context.getApplicationContext();
        }
        return client;
    }

    /**
     * The shared instance, created without a context if none exists yet; good for isLoggedIn.
     */
    public static synchronized MoodleClient getInstanceNoContext() {
        if (instance == null) {
            instance = new MoodleClient();
        }
        return instance;
    }

    /**
     * CAS step 1: reads the login form's hidden fields and posts the credentials with them. Any
     * earlier session is dropped first. True when CAS set its ticket-granting cookie.
     */
    public boolean loginCas(String username, String password) {
        cookieManager.getCookieStore().removeAll();
        loggedIn = false;
        ticket = null;
        sesskey = null;

        try {
            String loginUrl = casUrl() + "/login";
            String form = request(loginUrl, null);
            StringBuilder data = new StringBuilder("username=" + encode(username) + "&password=" + encode(password));
            Matcher input = HIDDEN_INPUT.matcher(form);

            while (input.find()) {
                Matcher name = NAME.matcher(input.group());
                Matcher value = VALUE.matcher(input.group());
                if (name.find()) {
                    data.append('&').append(encode(unescape(name.group(1)))).append('=')
                            .append(encode(value.find() ? unescape(value.group(1)) : ""));
                }
            }

            request(loginUrl, data.toString());
            boolean success = cookie(casUrl(), "CASTGC") != null;
            Log.d(TAG, "loginCas: " + success);
            return success;
        } catch (IOException e) {
            Log.d(TAG, "loginCas: " + e);
            return false;
        }
    }

    /**
     * CAS step 2: asks CAS for a service ticket for Moodle and reads it from the redirect.
     */
    public boolean fetchTicket() {
        ticket = null;

        try {
            HttpURLConnection connection = open(casUrl() + "/login?service=" + encode(serviceUrl()), null);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            Matcher matcher = TICKET.matcher(location == null ? "" : location);
            if (matcher.find()) {
                ticket = matcher.group(1);
            }
        } catch (IOException e) {
            Log.d(TAG, "fetchTicket: " + e);
        }

        Log.d(TAG, "fetchTicket: " + (ticket != null));
        return ticket != null;
    }

    /**
     * CAS step 3: hands the ticket to Moodle, which validates it and starts a session. The ticket
     * is used up either way.
     */
    public boolean loginMoodle() {
        if (ticket == null) {
            return false;
        }

        try {
            String page = request(serviceUrl() + "?ticket=" + encode(ticket), null);
            loggedIn = !LOGIN_FORM.matcher(page).find() && cookie(moodleUrl(), "MoodleSession") != null;
            readSesskey(page);
        } catch (IOException e) {
            Log.d(TAG, "loginMoodle: " + e);
            loggedIn = false;
        }

        ticket = null;
        Log.d(TAG, "loginMoodle: " + loggedIn);
        return loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Ends the Moodle session (if one is held) and the CAS session, then forgets all cookies.
     * True when Moodle answered with its login page and CAS answered.
     */
    public boolean logout() {
        boolean success = true;

        try {
            if (cookie(moodleUrl(), "MoodleSession") != null) {
                String page = request(moodleUrl() + "/login/logout.php?sesskey=" + (sesskey == null ? "" : encode(sesskey)), null);
                success = LOGIN_FORM.matcher(page).find();
            }
            request(casUrl() + "/logout", null);
        } catch (IOException e) {
            Log.d(TAG, "logout: " + e);
            success = false;
        }

        cookieManager.getCookieStore().removeAll();
        loggedIn = false;
        ticket = null;
        sesskey = null;
        Log.d(TAG, "logout: " + success);
        return success;
    }

    /**
     * True when there is no connected network.
     */
    public boolean isOffline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    /**
     * The teacher's courses from Moodle's course list; null on an I/O failure.
     */
    public ArrayList<Course> getCourses() throws MoodleException {
        try {
            String page = moodlePage("/my/");
            ArrayList<Course> courses = new ArrayList<>();
            Matcher matcher = COURSE.matcher(page);

            while (matcher.find()) {
                // term 1 is VT (spring), 2 is HT (autumn)
                courses.add(new Course(matcher.group(1), unescape(matcher.group(2)), Integer.parseInt(matcher.group(3)),
                        "HT".equals(matcher.group(4)) ? 2 : 1, false, false));
            }

            Log.d(TAG, "getCourses: " + courses.size());
            return courses;
        } catch (IOException e) {
            Log.d(TAG, "getCourses: " + e);
            return null;
        }
    }

    /**
     * The assignments of a course from its assignment index; null on an I/O failure.
     */
    public ArrayList<Assignment> getAssignments(String courseId) throws MoodleException {
        try {
            String page = moodlePage("/mod/assign/index.php?id=" + encode(courseId));
            ArrayList<Assignment> assignments = new ArrayList<>();
            Matcher matcher = ASSIGNMENT.matcher(page);

            while (matcher.find()) {
                assignments.add(new Assignment(matcher.group(1), unescape(matcher.group(2))));
            }

            Log.d(TAG, "getAssignments: course " + courseId + ", " + assignments.size());
            return assignments;
        } catch (IOException e) {
            Log.d(TAG, "getAssignments: " + e);
            return null;
        }
    }

    /**
     * Reads the grading summary into the given assignment and returns it; null when the page has
     * no summary or on an I/O failure.
     */
    public Assignment getAssignmentStatistics(Assignment assignment) throws MoodleException {
        try {
            String page = moodlePage("/mod/assign/view.php?id=" + encode(assignment.getAssignmentId()));
            int participants = summaryCount(page, "Participants");

            if (participants < 0) {
                Log.d(TAG, "getAssignmentStatistics: no summary for " + assignment.getAssignmentId());
                return null;
            }

            assignment.setParticipantCount(participants);
            assignment.setDraftCount(Math.max(0, summaryCount(page, "Drafts")));
            assignment.setSubmittedCount(Math.max(0, summaryCount(page, "Submitted")));
            assignment.setNeedsGradingCount(Math.max(0, summaryCount(page, "Needs grading")));
            Log.d(TAG, "getAssignmentStatistics: " + assignment);
            return assignment;
        } catch (IOException e) {
            Log.d(TAG, "getAssignmentStatistics: " + e);
            return null;
        }
    }

    /**
     * Finds the oldest submission still waiting for grading in the grading table, sets its date
     * (as shown and parsed) on the given assignment and returns it; null when there is none.
     */
    public Date getOldestUngradedAssignmentDate(Assignment assignment) throws MoodleException {
        try {
            String page = moodlePage("/mod/assign/view.php?id=" + encode(assignment.getAssignmentId()) + "&action=grading");
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            String oldestString = null;
            Date oldest = null;
            Matcher matcher = SUBMISSION.matcher(page);

            while (matcher.find()) {
                if (SUBMITTED.equals(matcher.group(1).trim())) {
                    String text = unescape(matcher.group(2)).trim();
                    try {
                        Date date = format.parse(text);
                        if (oldest == null || date.before(oldest)) {
                            oldest = date;
                            oldestString = text;
                        }
                    } catch (ParseException e) {
                        Log.d(TAG, "getOldestUngradedAssignmentDate: bad date " + text);
                    }
                }
            }

            assignment.setOldestUngradedString(oldestString);
            assignment.setOldestUngradedDate(oldest);
            Log.d(TAG, "getOldestUngradedAssignmentDate: " + oldestString);
            return oldest;
        } catch (IOException e) {
            Log.d(TAG, "getOldestUngradedAssignmentDate: " + e);
            return null;
        }
    }

    private String casUrl() {
        return context.getString(R.string.cas_url);
    }

    private String moodleUrl() {
        return context.getString(R.string.moodle_url);
    }

    /** The service url that CAS issues Moodle's tickets for. */
    private String serviceUrl() {
        return moodleUrl() + "/login/index.php";
    }

    /**
     * GETs a Moodle page; throws MoodleException when Moodle answers with its login page, that is,
     * when it no longer knows the session.
     */
    private String moodlePage(String path) throws IOException, MoodleException {
        String page = request(moodleUrl() + path, null);

        if (LOGIN_FORM.matcher(page).find()) {
            loggedIn = false;
            throw new MoodleException("Not logged in to Moodle");
        }

        readSesskey(page);
        return page;
    }

    private void readSesskey(String page) {
        Matcher matcher = SESSKEY.matcher(page);
        if (matcher.find()) {
            sesskey = matcher.group(1);
        }
    }

    /** The number in a grading summary row, -1 if the row is missing. */
    private static int summaryCount(String page, String label) {
        Matcher matcher = Pattern.compile("<td>" + label + "</td>\\s*<td>(\\d+)</td>").matcher(page);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * Sends a GET (or a form POST when postData is given) and follows redirects as a browser
     * would: with this client's cookies on every hop, and as a GET after a redirect. Returns the
     * final page.
     */
    private String request(String url, String postData) throws IOException {
        for (int hops = 0; hops < 10; hops++) {
            HttpURLConnection connection = open(url, postData);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");

            if (code >= 300 && code < 400 && location != null) {
                connection.disconnect();
                url = URI.create(url).resolve(location).toString();
                postData = null;
                continue;
            }

            if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        }

        throw new IOException("Too many redirects: " + url);
    }

    /**
     * Sends one request without following a redirect, with the cookies for the url, and stores the
     * cookies of the response.
     */
    private HttpURLConnection open(String url, String postData) throws IOException {
        URI uri = URI.create(url);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);

        for (Map.Entry<String, List<String>> header : cookieManager.get(uri, new HashMap<String, List<String>>()).entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }

        if (postData != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(postData.getBytes("UTF-8"));
            out.close();
        }

        connection.getResponseCode();
        cookieManager.put(uri, connection.getHeaderFields());
        return connection;
    }

    private String cookie(String url, String name) {
        for (HttpCookie cookie : cookieManager.getCookieStore().get(URI.create(url))) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    private static String encode(String s) throws IOException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
