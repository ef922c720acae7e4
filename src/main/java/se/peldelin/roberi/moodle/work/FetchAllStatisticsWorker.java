/*
 * Runs in the background to sign in to Moodle with remembered credentials, download assignment
 * statistics for every course, store them through StatisticsDataSource and summarise the result in
 * a notification. doWork takes the steps in a fixed order: start notification, credential checks,
 * signIn, fetchCourses, then loadCourseStatistics per course with progress updates, save, and the
 * final statistics notification. It stops with an error notification at the first step that fails.
 * All status notifications reuse one notification id, so each stage replaces the previous one; the
 * shared notificationBuilder and wearableExtender fields are rebuilt by the start, saving and
 * statistics stages and patched in place by the others. A static running flag, read through
 * isRunning, is set at the start of doWork and cleared on every return path and in onStopped.
 */
package se.peldelin.roberi.moodle.work;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Collections;

import se.peldelin.roberi.moodle.R;
import se.peldelin.roberi.moodle.MoodleClient;
import se.peldelin.roberi.moodle.MoodleException;
import se.peldelin.roberi.moodle.model.Assignment;
import se.peldelin.roberi.moodle.model.AssignmentStatistics;
import se.peldelin.roberi.moodle.model.Course;
import se.peldelin.roberi.moodle.model.comparators.NeedsGradingComparator;
import se.peldelin.roberi.moodle.database.statistics.StatisticsDataSource;
import se.peldelin.roberi.moodle.activity.AllAssignmentStatisticsActivity;
import se.peldelin.roberi.moodle.activity.LoginActivity;
import se.peldelin.roberi.moodle.activity.StatisticsActivity;
import se.peldelin.roberi.moodle.receiver.StopFetchStatsReceiver;
import se.peldelin.roberi.moodle.settings.SettingsActivity;

public class FetchAllStatisticsWorker extends Worker {

    /**
     * Static, so it is shared by all instances in the process; AutoLogoutWorker reads it through
     * isRunning to hold off while a fetch is in progress.
     */
    private static boolean running = false;
    /**
     * Builder for the single status notification. showStartNotification, showSavingNotification
     * and showStatisticsNotification replace it; updateProgress,
     * showDownloadingCoursesNotification and showErrorNotification change it in place.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wear extender paired with notificationBuilder; each stage that rebuilds the builder builds a
     * new one of these too.
     */
    private NotificationCompat.WearableExtender wearableExtender;

    public FetchAllStatisticsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds a BigTextStyle notification with the course code as title and five label-and-value
     * lines from the course's latest statistics. For example, 30 participants, 25 active, 4
     * ungraded and 21 graded give lines like the participants label followed by " 30", then the
     * oldest-ungraded label with the date on its own line. It is only added as a Wear page to the
     * summary notification and is never posted itself. course.getLatestStatistics() must be
     * non-null.
     */
    private Notification buildPageNotification(Course course) {

        String courseCode = course.getCourseCode();

        String labelParticipants = this.getApplicationContext().getResources().getString(R.string.notification_page_participants);
        int numberOfParticipants = course.getLatestStatistics().getParticipantCount();

        String labelActiveStudents = this.getApplicationContext().getResources().getString(R.string.notification_page_active_students);
        int numberOfActiveStudents = course.getLatestStatistics().getMaxSubmitted();

        String labelNumberUngraded = this.getApplicationContext().getResources().getString(R.string.notification_page_ungraded);
        int numberOfUngraded = course.getLatestStatistics().getNeedsGradingCount();

        String labelNumberGraded = this.getApplicationContext().getResources().getString(R.string.notification_page_graded);
        int numberOfGraded = course.getLatestStatistics().getGradedCount();

        String labelOldest = this.getApplicationContext().getResources().getString(R.string.notification_page_oldest_ungraded);
        String oldestUngradedDate = course.getLatestStatistics().getOldestUngradedString();

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(courseCode);
        bigTextStyle.bigText(
                labelParticipants + " " + numberOfParticipants + "\n"
                        + labelActiveStudents + " " + numberOfActiveStudents + "\n"
                        + labelNumberUngraded + " " + numberOfUngraded + "\n"
                        + labelNumberGraded + " " + numberOfGraded + "\n"
                        + labelOldest + "\n"
                        + oldestUngradedDate
        );

        // No icon or tap target is set, because this notification is only ever a page inside the
        // summary notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this.getApplicationContext(), "fetch_done_channel");

        notificationBuilder.setStyle(bigTextStyle);

        return notificationBuilder.build();
    }

    /**
     * Returns boldStr, two spaces, then normalStr, with only the first boldStr.length() characters
     * bold. For "ABC123" and "3 ungraded assignments", characters 0 to 5 are bold. A null or empty
     * boldStr yields just normalStr with no styling.
     */
    private SpannableString createBoldLabel(String boldStr, String normalStr) {
        SpannableString label;

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        if (boldStr != null && boldStr.length() > 0) {
            label = new SpannableString(String.format("%s  %s", boldStr, normalStr));
            label.setSpan(boldSpan, 0, boldStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            label = new SpannableString(normalStr);
        }
        return label;
    }

    /**
     * Fetches the course's assignments, then requests statistics for each one and, where something
     * needs grading, the oldest ungraded date. It wraps the list from getAssignments in a new
     * AssignmentStatistics. It returns null if the assignment list is null or if any
     * per-assignment statistics request returns null, which drops the course's partial results. A
     * MoodleException from any request propagates to doWork.
     */
    private AssignmentStatistics loadCourseStatistics(String courseId) throws MoodleException {

        ArrayList<Assignment> assignments = MoodleClient.getInstance(this.getApplicationContext()).
                getAssignments(courseId);

        if (assignments != null) {
            for (Assignment assignment : assignments) {
                Assignment as = MoodleClient.getInstance(this.getApplicationContext()).
                        getAssignmentStatistics(assignment);
                if (as == null) {
                    return null;
                }

                // The extra request for the oldest ungraded date is skipped for assignments with
                // nothing to grade.
                if (as.getNeedsGradingCount() > 0) {
                    // download oldest ungraded date
                    MoodleClient.getInstance(this.getApplicationContext()).getOldestUngradedAssignmentDate(as);
                }
            }
            AssignmentStatistics stat = new AssignmentStatistics();
            stat.setAssignments(assignments);
            return stat;
        }
        return null;
    }

    /**
     * Blocks the worker thread for ms milliseconds by waiting on this object. The remaining time
     * is recomputed on each pass, so an early wakeup waits only for what is left. Math.max(1, ...)
     * keeps the argument from reaching 0, because wait(0) waits with no timeout. Any exception,
     * interruption included, is swallowed and the loop continues, so the whole delay always
     * passes.
     */
    private void sleep(long ms) {
        long timeToWakeMillis = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < timeToWakeMillis) {
            synchronized (this) {
                try {
                    this.wait(Math.max(1, timeToWakeMillis - System.currentTimeMillis()));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shows the course name and a determinate bar at i of numberOfCourses. doWork passes the
     * zero-based index before loading each course, so for 4 courses the bar reads 0/4, 1/4, 2/4
     * and 3/4, and the saving stage then replaces it. Nothing is posted once the work is stopped.
     */
    private void updateProgress(String courseName, int i, int numberOfCourses) {
        if (this.isStopped()) {
            return;
        }
        notificationBuilder.setContentText(courseName);
        notificationBuilder.setProgress(numberOfCourses, i, false);

        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(165938, notificationBuilder.build());
        }
    }

    /**
     * Turns the current status notification into an error message on fetch_done_channel, with its
     * tap pointing at LoginActivity. It changes the existing notificationBuilder, so
     * showStartNotification must have built it first; both return early once the work is stopped.
     */
    private void showErrorNotification(String errorMessage) {

        Log.d("FetchAllStatisticWorker", "Show error notification: " + errorMessage);

        if (this.isStopped()) {
            Log.d("FetchAllStatisticWorker", "is canceled");
            return;
        }
        Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
        stackBuilder.addParentStack(AllAssignmentStatisticsActivity.class);
        stackBuilder.addNextIntent(intent);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 0
        // before creating this one, so an older tap target for LoginActivity stops working.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap src = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.wear_notification_background);
        wearableExtender = new NotificationCompat.WearableExtender()
                .setBackground(src);

        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setChannelId("fetch_done_channel");
        notificationBuilder.setContentText(errorMessage);
        // Zero max and progress remove the bar left over from the running stages.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setPriority(5);
        notificationBuilder.extend(wearableExtender);

        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(165938, notificationBuilder.build());
        }
    }

    /**
     * Logs in in three steps: CAS with username and password, then fetchTicket, then loginMoodle.
     * It returns false at the first step that fails, and returns true at once if the client
     * already reports being logged in.
     */
    private boolean signIn(String username, String password) {

        // Only the username is written to the log; the password is replaced by asterisks.
        Log.d("FetchAllStatisticWorker", "signInToMoodle:  user=" + username + ", pass=" + "******");

        // if we are offline (no connection), wait a bit
        if(MoodleClient.getInstance(this.getApplicationContext()).isOffline()){
            // A single one-second pause; the login checks follow whether or not the connection has
            // come back.
            sleep(1000);
        }

        // if we are already logged in, we can return success
        if (MoodleClient.getInstance(this.getApplicationContext()).isLoggedIn()) {
            Log.d("FetchAllStatisticWorker", "signInToMoodle: already logged in");
            return true;
        }

        // sign in with username and password
        if (!MoodleClient.getInstance(this.getApplicationContext()).loginCas(username, password)) {
            return false;
        }

        // then fetch a ticket
        if (!MoodleClient.getInstance(this.getApplicationContext()).fetchTicket()) {
            return false;
        }

        // finally, sign in to Moodle
        return MoodleClient.getInstance(this.getApplicationContext()).loginMoodle();

    }

    /**
     * Cancels all work tagged "FetchAllStatisticWorker". This tag is not the class name, so it
     * must be kept identical to the one added in enqueueFetchStatisticsWork.
     */
    public static void cancelFetchStatisticsWork() {
        WorkManager.getInstance().cancelAllWorkByTag("FetchAllStatisticWorker");
        Log.d("FetchAllStatisticWorker", "All current FetchAllStatisticWorker are canceled!");
    }

    /**
     * AutoLogoutWorker checks this before logging out so it does not sign the client out during a
     * fetch.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Enqueues one run with no constraints set; the tag is what lets cancelFetchStatisticsWork
     * find it later.
     */
    public static void enqueueFetchStatisticsWork() {
        OneTimeWorkRequest fetchAllStatisticsWorkRequest =
                new OneTimeWorkRequest.Builder(FetchAllStatisticsWorker.class)
                        .addTag("FetchAllStatisticWorker")
                        .build();
        WorkManager.getInstance().enqueue(fetchAllStatisticsWorkRequest);

    }

    /**
     * Waits two seconds once if the client reports being offline, then asks for the course list
     * anyway. A null result is reported by doWork as a course-list error.
     */
    private ArrayList<Course> fetchCourses() throws MoodleException {
        // if we are offline (no connection), wait a bit
        if(MoodleClient.getInstance(this.getApplicationContext()).isOffline()){
            sleep(2000);
        }
        return MoodleClient.getInstance(this.getApplicationContext()).getCourses();
    }

    /**
     * Swaps the signing-in text for the course-list text on the same builder; the indeterminate
     * bar and Stop action from showStartNotification stay.
     */
    private void showDownloadingCoursesNotification(){
        if (this.isStopped()) {
            return;
        }

        notificationBuilder.setContentText(this.getApplicationContext().getResources().getString(R.string.notify_downloading_course_list));

        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(165938, notificationBuilder.build());
        }
    }

    /**
     * Final success notification. It reads the latest stored statistics back from the database
     * instead of using the in-memory list, sorts them with NeedsGradingComparator and sums the
     * needs-grading counts for the headline. It then rebuilds the builder and Wear extender on
     * fetch_done_channel with list and chart actions. When anything needs grading it adds an
     * InboxStyle with up to six course lines, plus Wear pages. If the query returns null, nothing
     * is posted and the saving notification stays.
     */
    private void showStatisticsNotification() {
        if (this.isStopped()) {
            return;
        }

        StatisticsDataSource statisticsDataSource = new StatisticsDataSource(this.getApplicationContext());
        statisticsDataSource.open();
        ArrayList<Course> courses = statisticsDataSource.getLatestStatistics(false, true);
        statisticsDataSource.close();

        if (courses == null) {
            return;
        }

        // The comparator's order decides which courses get the six inbox lines and the Wear pages.
        Collections.sort(courses, new NeedsGradingComparator(true));

        int needsGrading = 0;
        for (Course course : courses) {
            AssignmentStatistics as = course.getLatestStatistics();
            // Courses with no latest statistics are left out of the total.
            if (as != null) {
                needsGrading += as.getNeedsGradingCount();
            }
        }

        // For example, needsGrading 3 gives the you_have string, " 3 ", the ungraded string and
        // the plural assignments string; exactly 1 switches to the singular.
        String messageText = this.getApplicationContext().getResources().getString(R.string.you_have) +
                ' ' +
                needsGrading +
                ' ' +
                this.getApplicationContext().getResources().getString(R.string.ungraded) +
                ' ' +
                (needsGrading == 1 ? this.getApplicationContext().getResources().getString(R.string.assignment) : this.getApplicationContext().getResources().getString(R.string.assignments));

        Intent intent = new Intent(this.getApplicationContext(), AllAssignmentStatisticsActivity.class);
        // Both tap intents carry the shared notification id as the "notification_id" extra.
        intent.putExtra("notification_id", 165938);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
        stackBuilder.addParentStack(AllAssignmentStatisticsActivity.class);
        stackBuilder.addNextIntent(intent);
        // Both PendingIntents use request code 0 but target different activities, so they do not
        // match each other. FLAG_CANCEL_CURRENT only replaces an earlier one for the same
        // activity.
        PendingIntent resultPendingIntentList = PendingIntent.getActivity(this.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent intentStats = new Intent(this.getApplicationContext(), StatisticsActivity.class);
        intentStats.putExtra("notification_id", 165938);
        intentStats.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentStats.putExtra("course_ids", SettingsActivity.getCourseIds(this.getApplicationContext()));
        TaskStackBuilder stackBuilderStats = TaskStackBuilder.create(this.getApplicationContext());
        stackBuilderStats.addParentStack(StatisticsActivity.class);
        stackBuilderStats.addNextIntent(intentStats);
        PendingIntent resultPendingIntentStats = PendingIntent.getActivity(this.getApplicationContext(), 0,
                intentStats, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Action actionStats = new NotificationCompat.Action.Builder(
                R.drawable.wear_notification_action_stats, "Chart", resultPendingIntentStats).build();
        NotificationCompat.Action actionList = new NotificationCompat.Action.Builder(
                R.drawable.wear_notification_action_list, "Statistics", resultPendingIntentList).build();

        wearableExtender.addAction(actionList).addAction(actionStats);

        Bitmap src = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.wear_notification_background);

        // A new extender with the background and the same two actions becomes the field, so the
        // pages added further down attach to it.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setBackground(src)
                .addAction(actionList).addAction(actionStats);

        this.wearableExtender = wearableExtender;

        Bitmap bigIcon = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_launcher);

        // Rebuilt from scratch, so the Stop action and progress bar from the running stages no
        // longer appear.
        this.notificationBuilder = new NotificationCompat.Builder(
                this.getApplicationContext(), "fetch_done_channel");
        this.notificationBuilder
                .setContentInfo(this.getApplicationContext().getResources().getString(R.string.notify_downloading_course_statistics))
                .setContentTitle(this.getApplicationContext().getResources().getString(R.string.notify_downloading_course_statistics))
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_launcher))
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntentList)
                .setContentText(messageText)
                .setPriority(5)
                .addAction(R.drawable.ic_action_list, this.getApplicationContext().getResources().getString(R.string.action_statistics), resultPendingIntentList)
                .addAction(R.drawable.ic_action_stats, this.getApplicationContext().getResources().getString(R.string.action_stats), resultPendingIntentStats)
                .extend(wearableExtender);

        NotificationCompat.InboxStyle inboxStyle = null;

        // With nothing to grade, the notification stays a one-line message with no inbox lines and
        // no Wear pages.
        if (needsGrading > 0) {
            inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(
                    Integer.toString(needsGrading) +
                            ' ' +
                            this.getApplicationContext().getResources().getString(R.string.ungraded) +
                            ' ' +
                            (needsGrading == 1 ? this.getApplicationContext().getResources().getString(R.string.assignment) : this.getApplicationContext().getResources().getString(R.string.assignments)));

            int i = 0;
            int extra = 0;

            // at most six courses get their own line, the rest are counted in the summary
            for (Course course : courses) {
                if (course != null && course.getLatestStatistics() != null) {
                    // Courses after the sixth that still need grading only add to extra, so nine
                    // such courses give six lines and a "+3" summary followed by the more string.
                    // Courses with zero to grade are skipped entirely.
                    if (course.getLatestStatistics().getNeedsGradingCount() > 0 && i < 6) {
                        i++;
                        int courseNeedsGrading = course.getLatestStatistics().getNeedsGradingCount();
                        StringBuilder sb = new StringBuilder();

                        sb.append(Integer.toString(courseNeedsGrading));
                        sb.append(' ');
                        sb.append(this.getApplicationContext().getResources().getString(R.string.ungraded));
                        sb.append(' ');
                        if (courseNeedsGrading == 1) {
                            sb.append(this.getApplicationContext().getResources().getString(R.string.assignment));
                        } else {
                            sb.append(this.getApplicationContext().getResources().getString(R.string.assignments));
                        }
                        inboxStyle.addLine(createBoldLabel(course.getCourseCode(), sb.toString()));

                    } else if (course.getLatestStatistics().getNeedsGradingCount() > 0) {
                        extra++;
                    }
                }
            }
            if (extra > 0) {
                inboxStyle.setSummaryText("+" + extra + " " + this.getApplicationContext().getResources().getString(R.string.more));
            }

            this.notificationBuilder.setStyle(inboxStyle);

            // Adds one Wear page for each of the first i entries of the sorted list and extends
            // the builder again after each, so the new pages are on the built notification.
            for (int n = 0; n < i; n++) {
                Notification notification = buildPageNotification(courses.get(n));
                wearableExtender.addPage(notification);
                this.notificationBuilder.extend(this.wearableExtender);
            }
        }

        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(165938, notificationBuilder.build());
        }
    }

    /**
     * Rebuilds the status notification on fetch_running_channel with the saving-to-database text
     * and no progress bar; the Stop action from the start stage is not carried over. Tapping it
     * fires a PendingIntent for an empty Intent.
     */
    private void showSavingNotification() {
        if (this.isStopped()) {
            return;
        }
        Bitmap src = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.wear_notification_background);
        wearableExtender = new NotificationCompat.WearableExtender().setBackground(src);
        notificationBuilder = new NotificationCompat.Builder(
                this.getApplicationContext(), "fetch_running_channel");
        notificationBuilder
                .setContentInfo(this.getApplicationContext().getResources().getString(R.string.notify_downloading_course_statistics))
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_launcher))
                .setContentTitle(this.getApplicationContext().getResources().getString(R.string.notify_downloading_course_statistics))
                .setContentText(this.getApplicationContext().getResources().getString(R.string.notify_saving_to_db))
                .setColor(Color.WHITE)
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this.getApplicationContext(), 0, new Intent(), 0))
                .extend(wearableExtender);
        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(165938, notificationBuilder.build());
        }
    }

    /**
     * First stage of a run. It builds the status notification on fetch_running_channel with the
     * signing-in text, an indeterminate bar, and a Stop action on phone and Wear that broadcasts
     * to StopFetchStatsReceiver with the notification id.
     */
    private void showStartNotification(){
        if (this.isStopped()) {
            return;
        }

        Intent intentCancel = new Intent(this.getApplicationContext(), StopFetchStatsReceiver.class);
        intentCancel.putExtra("notification_id", 165938);
        PendingIntent resultPendingIntentCancel = PendingIntent.getBroadcast(this.getApplicationContext(),
                (int) System.currentTimeMillis(),
                intentCancel,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap src = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.wear_notification_background);
        wearableExtender = new NotificationCompat.WearableExtender().setBackground(src)
                .addAction(new NotificationCompat.Action(R.drawable.ic_action_stop,
                        this.getApplicationContext().getResources().getString(R.string.stop), resultPendingIntentCancel));

        notificationBuilder = new NotificationCompat.Builder(
                this.getApplicationContext(), "fetch_running_channel");

        notificationBuilder
                .setContentInfo(this.getApplicationContext().getResources().getString(R.string.notify_downloading_course_statistics))
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_launcher))
                .setContentTitle(this.getApplicationContext().getResources().getString(R.string.notify_downloading_course_statistics))
                .setContentText(this.getApplicationContext().getResources().getString(R.string.notify_signing_in))
                .setColor(Color.WHITE)
                .setProgress(0, 0, true)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this.getApplicationContext(), 0, new Intent(), 0))
                .addAction(R.drawable.ic_action_stop, this.getApplicationContext().getResources().getString(R.string.stop), resultPendingIntentCancel)
                .extend(wearableExtender);

        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(165938, notificationBuilder.build());
        }
    }

    /**
     * Called when WorkManager stops this work. It clears the static flag so AutoLogoutWorker is no
     * longer held off; doWork keeps running until its next isStopped check.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        Log.d("FetchAllStatisticWorker", "Work with id " + getId() + " is stopped!");
        running = false;
    }

    @NonNull
    @Override
    public Result doWork() {

        // Set before anything else, so AutoLogoutWorker sees the fetch from the start of sign-in.
        this.running = true;

        this.showStartNotification();

        // Without a remembered login the stored credentials cannot be used, so the run fails with
        // a notification asking for it.
        if(!LoginActivity.isRememberMe(this.getApplicationContext())){
            Log.d("FetchAllStatisticWorker", "password and username is not remembered!");
            this.showErrorNotification(this.getApplicationContext().getResources().getString(R.string.notify_remember_me));
            this.running = false;
            return Result.failure();
        }

        String username = LoginActivity.getUserName(this.getApplicationContext());
        String password = LoginActivity.getPassword(this.getApplicationContext());

        if(username == null || username.length() == 0 || password == null || password.length() == 0){
            this.showErrorNotification(this.getApplicationContext().getResources().getString(R.string.notify_no_credentials));
            this.running = false;
            return Result.failure();
        }

        // Any failed login step is reported with one generic sign-in error; returning failure
        // means WorkManager does not retry.
        if(!signIn(username, password)){
            this.showErrorNotification(this.getApplicationContext().getResources().getString(R.string.notify_error_signing_in));
            this.running = false;
            return Result.failure();
        }

        this.showDownloadingCoursesNotification();

        try {
            ArrayList<Course> courses = fetchCourses();

            // Checked after each long network step. A stopped run returns without an error
            // notification, since those methods would return early anyway.
            if (this.isStopped()) {
                this.running = false;
                return Result.failure();
            }

            if (courses == null) {
                this.showErrorNotification(this.getApplicationContext().getResources().getString(R.string.notify_error_fetching_course_list));
                this.running = false;
                return Result.failure();
            }

            // An empty course list is reported to the user but counts as success, unlike a null
            // list.
            if (courses.size() == 0) {
                this.showErrorNotification(this.getApplicationContext().getResources().getString(R.string.notify_error_no_courses));
                this.running = false;
                return Result.success();
            }

            for (int i = 0; i < courses.size(); i++) {

                this.updateProgress(courses.get(i).getName(), i, courses.size());

                // statistics is null when loadCourseStatistics gave up on this course, and it is
                // passed to addStatistics as it is.
                AssignmentStatistics statistics = loadCourseStatistics(courses.get(i).getId());
                courses.get(i).addStatistics(statistics);

                if (this.isStopped()) {
                    this.running = false;
                    return Result.failure();
                }

                if(MoodleClient.getInstance(this.getApplicationContext()).isOffline()){
                    // instead of downloading the stats next course really fast
                    // lets wait a bit before we download next course
                    sleep(500);
                }
            }

            this.showSavingNotification();

            StatisticsDataSource statisticsDataSource = new StatisticsDataSource(this.getApplicationContext());
            statisticsDataSource.open();
            // This is the only database write in doWork, so a stop or exception during downloading
            // leaves the stored statistics as they were.
            boolean saveOK = statisticsDataSource.saveCourses(courses);
            statisticsDataSource.close();

            if (!saveOK) {
                this.showErrorNotification(this.getApplicationContext().getResources().getString(R.string.notify_error_saving_to_db));
                this.running = false;
                return Result.failure();
            }

            this.showStatisticsNotification();

        } catch (MoodleException e) {
            this.showErrorNotification(this.getApplicationContext().getResources().getString(R.string.notify_error_logged_off));
            this.running = false;
            return Result.failure();
        }
        this.running = false;
        return Result.success();
    }

}
