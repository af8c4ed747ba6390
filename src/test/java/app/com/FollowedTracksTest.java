/*
 * Runs the CheckNewFollowedsTracks service as its alarm would, with the app marked as not visible,
 * and checks the notification it posts, the next alarm it schedules and the requests the test
 * Server saw. The first test replays the notification's content intent into Splash, which leads to
 * Main on the followed tab with the posts loaded. The second covers runs that must stay silent:
 * the app in front, the server failing, and a repeat check after the tracks were already notified.
 * Before the runs whose next alarm is checked, the stored last-schedule time is set an interval
 * and one second in the past.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import server.Server;
import unnamed.ActivityVisibility;

/** The alarm-started check for new tracks of followed artists. */
public class FollowedTracksTest extends AppTestCase {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void inBackground() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // activityVisible is static, so each test resets it to the background state whatever the
        // previous test left.
        ActivityVisibility.activityVisible = false;
    }

    /** Runs the service as its alarm does, until it stops itself and is destroyed. */
    private void runCheck() {
        runService(CheckNewFollowedsTracks.class, "Bir3daCheckFolloweds");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next run of the check: an alarm an interval from now that starts the service again. */
    private void assertNextRunScheduled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("no next run", alarm);
        assertEquals(CheckNewFollowedsTracks.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The accepted window runs from one minute below the interval up to the interval itself. A
        // next run at interval minus 5000 ms passes; one at interval minus 70000 ms, or one
        // counted from the stored time and so already past, fails.
        long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("next run in " + in + " ms", in > ActivityVisibility.followedsIntervalMs - 60000 && in <= ActivityVisibility.followedsIntervalMs);
    }

    /** What Splash stored when it set the alarm that now fires, an interval ago. */
    private void alarmSetAnIntervalAgo() {
        // Mode 0 is MODE_PRIVATE. commit() makes the value visible before the service runs.
        app.getSharedPreferences("ServicesScheduleInfo", 0).edit().putLong("CheckNewFollowedsTracks_LastScheduleTime",
                System.currentTimeMillis() - ActivityVisibility.followedsIntervalMs - 1000).commit();
    }

    @Test
    public void newTracksAreNotifiedAndOpenTheFollowedTab() throws Exception {
        alarmSetAnIntervalAgo();
        runCheck();
        assertNextRunScheduled();
        List<Notification> shown = notifications.getAllNotifications();
        // All new tracks go into a single notification: the collapsed view gives the count and the
        // expanded view lists the artists.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        View content = n.contentView.apply(app, null);
        assertEquals("آثار تازه از خواننده های دنبال شده", text(content, R.id.notTitle));
        assertEquals("۱۲ اثر تازه منتشر شد", text(content, R.id.notContentText));
        View expanded = n.bigContentView.apply(app, null);
        assertEquals("آرش نیکنام ، ائلچین قارالی ، سارا مهرپور", text(expanded, R.id.notExtandableContentTV));

        // the tap opens Splash, which opens Main on the followed tab with those posts
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // With the splash help marked as seen and a download mode set, Splash does not take the
        // first-run help path and goes on to Main.
        app.getSharedPreferences("help", 0).edit().putString("page_splash", "ok").commit();
        app.getSharedPreferences("Setting", 0).edit().putString("downloadwith", "app").commit();
        Robolectric.buildActivity(Splash.class, tap).setup();
        Intent next = waitForStarted(Main.class);
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // Pager item 0 is the followed tab. Its grid is filled later, hence the wait that follows.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        GridView grid = (GridView) main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.gridview);
        waitFor("the followed posts", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Ten posts load, with post 113 at position 0.
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals("113", ((PostDetailsItem) grid.getAdapter().getItem(0)).getPostId());
    }

    @Test
    public void nothingWhileTheAppIsInFrontOrNothingIsNew() throws Exception {
        ActivityVisibility.activityVisible = true;
        alarmSetAnIntervalAgo();
        runCheck();
        // With the app in front, the run makes no request at all but still schedules the next run.
        assertEquals(0, Server.recorded("requests").size());
        assertNextRunScheduled();

        // the next runs: the server failing, then nothing new after the tracks were told once
        ActivityVisibility.activityVisible = false;
        Server.setFailing(true);
        // A failing server gives no notification, but the next run is still scheduled.
        alarmSetAnIntervalAgo();
        runCheck();
        assertEquals(0, notifications.size());
        assertNextRunScheduled();
        Server.setFailing(false);
        // This run posts the notification once. cancelAll clears it so the following run can be
        // seen to post nothing new.
        runCheck();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        runCheck();
        assertEquals(0, notifications.size());
        // The last request is still a GetFollowedPosts.php call with the device's ANDROID_ID as
        // Device2. So the silence comes from nothing being new, not from the request being
        // skipped.
        JSONObject last = Server.recorded("requests").get(Server.recorded("requests").size() - 1);
        assertTrue(last.getString("url").endsWith("/GetFollowedPosts.php"));
        assertEquals(ANDROID_ID, last.getJSONObject("form").getString("Device2"));
    }
}
