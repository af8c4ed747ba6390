/*
 * Runs the NotificationAds check the way its alarm would, with the app in the background, and
 * checks which ad notification appears, when the next alarm is set, and what a tap reports and
 * opens. Successive checks in one test get different answers from the server, so the order of
 * runCheck calls decides which ad is offered. The first check gives the plain ad and the second
 * the image ad. A later one gives an ad for an installed package, and the last an ad of an unknown
 * kind.
 */
package app.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import app.com.ads.NotificationAds;
import server.Server;
import unnamed.ActivityVisibility;

/** The alarm-started check for notification ads, and a tap on one. */
public class NotificationAdsTest extends AppTestCase {

    /**
     * Set again before each test; the shadow records every notification the service posts.
     */
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void inBackground() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Each test starts with the app out of view, because while activityVisible is true the
        // check makes no request at all, as the third test shows.
        ActivityVisibility.activityVisible = false;
    }

    /** Runs the service as its alarm does, until it stops itself and is destroyed; returns the ad it showed, or null. */
    private Notification runCheck() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        runService(NotificationAds.class, "MelodixNotAds");
        // All notifications are cancelled first, so get(0) is this run's ad and an empty list
        // means this run showed none.
        List<Notification> shown = notifications.getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the notification: its broadcast reaches OnNotificationAdsClicked; returns the screen it opened. */
    private Intent tap(Notification n) throws Exception {
        // The count is taken before the tap so the wait below can tell this tap's report from
        // earlier ones.
        int clicks = Server.recorded("notificationClicks").size();
        // The report is made off the test thread, so the test has to wait for it before it reads
        // the started activity.
        n.contentIntent.send();
        waitFor("the click report", () -> Server.recorded("notificationClicks").size() > clicks);
        return shadowOf(app).getNextStartedActivity();
    }

    private long nextRunIn() {
        // The alarm must start NotificationAds again; the result is in milliseconds from now, and
        // callers allow 60000 ms either way because the clock moves between scheduling and this
        // read.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(NotificationAds.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm.getTriggerAtMs() - System.currentTimeMillis();
    }

    @Test
    public void plainAdIsShownOnceAndATapIsReportedAndOpensItsLink() throws Exception {
        Notification n = runCheck();
        assertNotNull("no ad shown", n);
        View content = n.contentView.apply(app, null);
        assertEquals("جشنواره موسیقی", text(content, R.id.notTitle));
        assertEquals("بلیت های جشنواره تابستانی را از همین حالا رزرو کنید", text(content, R.id.notContentText));
        // The plain ad has no image, so its image view is hidden and there is no expanded view.
        assertEquals(View.GONE, content.findViewById(R.id.notificationAdsIMG).getVisibility());
        assertNull(n.bigContentView);
        // A plain ad plays a sound but has no vibration pattern.
        assertNotNull(n.sound);
        assertNull(n.vibrate);
        // after an ad, the next check comes sooner
        assertEquals(ActivityVisibility.adRetryInterval, nextRunIn(), 60000);

        // The tap report carries the ad's id and a non-empty Device2 value, and the tap removes
        // the notification.
        Intent opened = tap(n);
        JSONObject click = Server.recorded("notificationClicks").get(0);
        assertEquals("21", click.getString("id"));
        assertTrue(click.getString("Device2").length() > 0);
        assertEquals(0, notifications.size());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://server.example/festival"), opened.getData());

        // the server offers the same ad again: it is not shown twice
        Server.reset();
        // The server's state is reset and the same ad is offered again, yet nothing is shown, so
        // the app itself remembers which ad ids it has already shown.
        assertNull(runCheck());
    }

    @Test
    public void imageAdShowsItsImageAndATapOpensThePost() throws Exception {
        // The first check shows the plain ad; the image ad only comes on the second.
        runCheck();
        Notification n = runCheck();
        assertNotNull("no image ad shown", n);
        ImageView image = (ImageView) n.contentView.apply(app, null).findViewById(R.id.notificationAdsIMG);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        View expanded = n.bigContentView.apply(app, null);
        assertEquals("همین حالا گوش کنید و نظرتان را برای ما بنویسید", text(expanded, R.id.notExtandableContentTV));
        // The image ad vibrates: 1000 ms, then a 500 ms pause, then 750 ms.
        assertArrayEquals(new long[]{1000, 500, 750}, n.vibrate);

        Intent opened = tap(n);
        assertEquals("22", Server.recorded("notificationClicks").get(0).getString("id"));
        // An image ad that points to a post opens SingleMusic for post 101, with the server
        // address and FromNot set.
        assertEquals(SingleMusic.class.getName(), opened.getComponent().getClassName());
        assertEquals("101", opened.getStringExtra("jid"));
        assertEquals("http://server.example", opened.getStringExtra("APP_DATA_URL"));
        assertTrue(opened.getBooleanExtra("FromNot", false));
    }

    @Test
    public void noAdWhileTheAppIsInFrontNorForAnInstalledApp() throws Exception {
        // With the app in front, no request is made and the next check is a full adIntervalMs
        // away, not the shorter adRetryInterval that follows an ad.
        ActivityVisibility.activityVisible = true;
        assertNull(runCheck());
        assertEquals(0, Server.recorded("requests").size());
        assertEquals(ActivityVisibility.adIntervalMs, nextRunIn(), 60000);

        ActivityVisibility.activityVisible = false;
        // These two checks use up the plain ad and the image ad, so the next check gets the ad for
        // com.example.player, which is installed just before it.
        runCheck();
        runCheck();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.player";
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertNull(runCheck());
        // Three requests: the two checks above and the one for the installed app; the check made
        // while the app was in front made none.
        assertEquals(3, Server.recorded("requests").stream().filter(r -> r.optString("url").endsWith("/NotificationAds.php")).count());
        // an ad of a kind that this version does not know: none, and the check still ends
        assertNull(runCheck());
    }
}
