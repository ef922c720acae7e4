/*
 * Serves a CAS server under /cas and a Moodle site under /moodle on one HttpServer, built from
 * in-memory data read once at start-up. A CAS login sets a CASTGC cookie and issues service
 * tickets, which validate removes on first use. Moodle's login page trades such a ticket for a
 * MoodleSession and a sesskey, and that session gates the course, assignment and grading pages to
 * the teachers listed for each course.
 */
package moodlestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the Moodle site and its CAS server, for tests and for trying the app without the
 * real ones. Everything it shows is computed from a data file (see stubs/moodle-data.txt).
 * CAS under /cas: login (form with lt/execution, CASTGC cookie, service tickets), serviceValidate,
 * logout. Moodle under /moodle: CAS ticket login, my/ (course list), mod/assign/index.php
 * (assignments), mod/assign/view.php (grading summary, and with action=grading the grading
 * table), login/logout.php. A page asked for without a valid MoodleSession gets the login page.
 * <p>
 * Usage: java moodlestub.MoodleStub [data file] [port] (defaults stubs/moodle-data.txt, 8765).
 */
public class MoodleStub {
    /** Dates as the grading table shows them, e.g. "Monday, 6 October 2014, 10:15 AM". */
    static final String DATE_FORMAT = "EEEE, d MMMM yyyy, h:mm a";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    // data: username -> password, course id -> {id, name, year, term, teachers}, course id ->
    // students, assignment id -> {id, course id, name}, "assign|student" -> {state, date or null}
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String[]> courses = new LinkedHashMap<>();
    private final Map<String, List<String>> students = new HashMap<>();
    private final Map<String, String[]> assigns = new LinkedHashMap<>();
    private final Map<String, Object[]> subs = new HashMap<>();

    // state: login tickets, CASTGC -> user, service ticket -> {user, service},
    // MoodleSession -> {user, sesskey}
    private final Set<String> loginTickets = ConcurrentHashMap.newKeySet();
    private final Map<String, String> grantingTickets = new ConcurrentHashMap<>();
    private final Map<String, String[]> serviceTickets = new ConcurrentHashMap<>();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    private MoodleStub(int port, String dataFile) throws IOException {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "user": users.put(f[1], f[2]); break;
                case "course": courses.put(f[1], f); break;
                case "student": students.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f[2]); break;
                case "assign": assigns.put(f[1], f); break;
                case "sub":
                    try {
                        subs.put(f[1] + "|" + f[2], new Object[] {f[3], "-".equals(f[4]) ? null : in.parse(f[4])});
                    } catch (ParseException e) {
                        throw new IOException("bad date: " + line);
                    }
                    break;
                default: throw new IOException("bad line: " + line);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/cas", this::cas);
        server.createContext("/moodle", this::moodle);
        server.start();
    }

    /** Starts a server on localhost:port with the given data file; stop it with stop(). */
    public static MoodleStub start(int port, String dataFile) throws IOException {
        return new MoodleStub(port, dataFile);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String dataFile = args.length > 0 ? args[0] : "stubs/moodle-data.txt";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(port, dataFile);
        System.out.println("Moodle stub on http://localhost:" + port + "/moodle, CAS on http://localhost:" + port + "/cas");
    }

    // ---- CAS ----

    private void cas(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String service = q.get("service");
        String user = grantingTickets.get(String.valueOf(cookie(ex, "CASTGC")));
        switch (ex.getRequestURI().getPath()) {
            case "/cas/login":
                if ("POST".equals(ex.getRequestMethod())) {
                    Map<String, String> form = params(read(ex.getRequestBody()));
                    service = form.getOrDefault("service", service);
                    String name = form.get("username");
                    boolean ltValid = loginTickets.remove(String.valueOf(form.get("lt")));
                    if (!ltValid || name == null || !users.containsKey(name) || !users.get(name).equals(form.get("password"))) {
                        loginForm(ex, service, "The credentials you provided cannot be determined to be authentic.");
                        return;
                    }
                    user = name;
                    String tgc = "TGT-" + token();
                    grantingTickets.put(tgc, user);
                    ex.getResponseHeaders().add("Set-Cookie", "CASTGC=" + tgc + "; Path=/cas; HttpOnly");
                }
                if (user == null) {
                    loginForm(ex, service, null);
                } else if (service != null) {
                    String ticket = "ST-" + token();
                    serviceTickets.put(ticket, new String[] {user, service});
                    redirect(ex, service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
                } else {
                    send(ex, 200, page("Log In Successful", "<p>You, " + esc(user) + ", have successfully logged in to the Central Authentication Service.</p>", null));
                }
                return;
            case "/cas/serviceValidate":
                user = validate(q.get("ticket"), service);
                // Every failure is answered with code INVALID_TICKET. The CAS protocol instead
                // uses INVALID_SERVICE for a ticket issued to another service, and INVALID_REQUEST
                // when a parameter is missing.
                send(ex, 200, "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n" + (user != null
                        ? "<cas:authenticationSuccess><cas:user>" + esc(user) + "</cas:user></cas:authenticationSuccess>\n"
                        : "<cas:authenticationFailure code='INVALID_TICKET'>Ticket not recognized</cas:authenticationFailure>\n")
                        + "</cas:serviceResponse>\n");
                return;
            case "/cas/logout":
                grantingTickets.remove(String.valueOf(cookie(ex, "CASTGC")));
                ex.getResponseHeaders().add("Set-Cookie", "CASTGC=; Path=/cas; Max-Age=0");
                send(ex, 200, page("Logout successful", "<p>You have successfully logged out of the Central Authentication Service.</p>", null));
                return;
            default:
                send(ex, 404, page("Not found", "", null));
        }
    }

    private void loginForm(HttpExchange ex, String service, String error) throws IOException {
        String lt = "LT-" + token();
        loginTickets.add(lt);
        send(ex, 200, page("Central Authentication Service",
                (error == null ? "" : "<div id=\"msg\" class=\"errors\">" + error + "</div>\n")
                + "<form id=\"fm1\" method=\"post\" action=\"/cas/login\">\n"
                + "<input id=\"username\" name=\"username\" type=\"text\" value=\"\"/>\n"
                + "<input id=\"password\" name=\"password\" type=\"password\" value=\"\"/>\n"
                + "<input type=\"hidden\" name=\"lt\" value=\"" + lt + "\"/>\n"
                + "<input type=\"hidden\" name=\"execution\" value=\"e1s1\"/>\n"
                + "<input type=\"hidden\" name=\"_eventId\" value=\"submit\"/>\n"
                + (service == null ? "" : "<input type=\"hidden\" name=\"service\" value=\"" + esc(service) + "\"/>\n")
                + "<input name=\"submit\" type=\"submit\" value=\"LOGIN\"/>\n</form>", null));
    }

    /** CAS ticket validation: the user of a service ticket issued for this service, once. */
    private String validate(String ticket, String service) {
        String[] t = ticket == null ? null : serviceTickets.remove(ticket);
        return t != null && t[1].equals(service) ? t[0] : null;
    }

    // ---- Moodle ----

    private void moodle(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        String sid = String.valueOf(cookie(ex, "MoodleSession"));
        String[] session = sessions.get(sid);
        if (path.equals("/moodle/login/index.php")) {
            String service = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
            String user = validate(q.get("ticket"), service);
            if (user == null) {
                // Only a CAS ticket logs in here: the username and password posted by loginPage's
                // form are ignored and the form is simply served again, whereas Moodle's login
                // page checks posted credentials.
                loginPage(ex);
                return;
            }
            sid = token();
            sessions.put(sid, new String[] {user, token()});
            ex.getResponseHeaders().add("Set-Cookie", "MoodleSession=" + sid + "; Path=/moodle; HttpOnly");
            redirect(ex, "/moodle/my/");
        } else if (path.equals("/moodle/login/logout.php")) {
            if (session != null && !session[1].equals(q.get("sesskey"))) {
                send(ex, 200, page("Confirm", "<p>Do you really want to log out?</p><a href=\"/moodle/login/logout.php?sesskey="
                        + session[1] + "\">Continue</a>", session[1]));
                return;
            }
            sessions.remove(sid);
            ex.getResponseHeaders().add("Set-Cookie", "MoodleSession=; Path=/moodle; Max-Age=0");
            redirect(ex, "/moodle/login/index.php");
        } else if (session == null) {
            // Answers with the login page and status 200 directly, where Moodle's require_login
            // redirects to the login URL.
            loginPage(ex);
        } else if (path.equals("/moodle/my/")) {
            StringBuilder b = new StringBuilder("<h2>My courses</h2>\n<table id=\"courses\">\n<tr><th>Course</th><th>Year</th><th>Term</th></tr>\n");
            for (String[] c : courses.values()) {
                if (teaches(session, c[1])) {
                    // Course links point to course/view.php, which this stub does not serve; such
                    // a request falls through to its 404 error page.
                    b.append("<tr><td><a href=\"/moodle/course/view.php?id=").append(c[1]).append("\">").append(esc(c[2]))
                            .append("</a></td><td>").append(c[3]).append("</td><td>").append(c[4]).append("</td></tr>\n");
                }
            }
            send(ex, 200, page("Dashboard", b + "</table>", session[1]));
        } else if (path.equals("/moodle/mod/assign/index.php") && teaches(session, q.get("id"))) {
            StringBuilder b = new StringBuilder("<h2>Assignments</h2>\n<table class=\"generaltable\">\n<tr><th>Assignment</th></tr>\n");
            for (String[] a : assigns.values()) {
                if (a[2].equals(q.get("id"))) {
                    b.append("<tr><td><a href=\"/moodle/mod/assign/view.php?id=").append(a[1]).append("\">").append(esc(a[3])).append("</a></td></tr>\n");
                }
            }
            send(ex, 200, page("Assignments", b + "</table>", session[1]));
        } else if (path.equals("/moodle/mod/assign/view.php") && assigns.containsKey(q.get("id"))
                && teaches(session, assigns.get(q.get("id"))[2])) {
            assignment(ex, assigns.get(q.get("id")), "grading".equals(q.get("action")), session[1]);
        } else {
            send(ex, 404, page("Error", "<p>Can not find data record in database.</p>", session[1]));
        }
    }

    /** The grading summary of an assignment, or with grading its table of submissions. */
    private void assignment(HttpExchange ex, String[] a, boolean grading, String sesskey) throws IOException {
        SimpleDateFormat out = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        int drafts = 0, submitted = 0, needsGrading = 0;
        StringBuilder rows = new StringBuilder();
        List<String> participants = students.getOrDefault(a[2], new ArrayList<>());
        for (String student : participants) {
            Object[] sub = subs.getOrDefault(a[1] + "|" + student, new Object[] {"none", null});
            String state = (String) sub[0];
            drafts += state.equals("draft") ? 1 : 0;
            submitted += state.equals("submitted") || state.equals("graded") ? 1 : 0;
            needsGrading += state.equals("submitted") ? 1 : 0;
            String status = state.equals("draft") ? "Draft (not submitted)" : state.equals("submitted")
                    ? "Submitted for grading" : state.equals("graded") ? "Graded" : "No submission";
            rows.append("<tr><td>").append(esc(student)).append("</td><td class=\"status\">").append(status)
                    .append("</td><td class=\"modified\">").append(sub[1] == null ? "-" : out.format((Date) sub[1])).append("</td></tr>\n");
        }
        String body = grading
                ? "<table id=\"submissions\" class=\"generaltable\">\n<tr><th>Name</th><th>Status</th><th>Last modified (submission)</th></tr>\n" + rows + "</table>"
                : "<div class=\"gradingsummary\"><h3>Grading summary</h3>\n<table class=\"generaltable\">\n"
                + "<tr><td>Participants</td><td>" + participants.size() + "</td></tr>\n"
                + "<tr><td>Drafts</td><td>" + drafts + "</td></tr>\n"
                + "<tr><td>Submitted</td><td>" + submitted + "</td></tr>\n"
                + "<tr><td>Needs grading</td><td>" + needsGrading + "</td></tr>\n</table></div>\n"
                + "<a href=\"/moodle/mod/assign/view.php?id=" + a[1] + "&amp;action=grading\">View/grade all submissions</a>";
        send(ex, 200, page(esc(a[3]), "<h2>" + esc(a[3]) + "</h2>\n" + body, sesskey));
    }

    private boolean teaches(String[] session, String courseId) {
        String[] c = courseId == null ? null : courses.get(courseId);
        return c != null && Arrays.asList(c[5].split(",")).contains(session[0]);
    }

    private void loginPage(HttpExchange ex) throws IOException {
        send(ex, 200, page("Moodle: Log in to the site", "<form action=\"/moodle/login/index.php\" method=\"post\" id=\"login\">\n"
                + "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>\n"
                + "<input type=\"submit\" value=\"Log in\"/>\n</form>", null));
    }

    // ---- HTTP helpers ----

    private static String page(String title, String body, String sesskey) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n" + body + "\n"
                + (sesskey == null ? "" : "<p><a href=\"/moodle/login/logout.php?sesskey=" + sesskey + "\">Log out</a></p>\n")
                + "</body></html>\n";
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", body.startsWith("<cas:") ? "text/xml; charset=utf-8" : "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
