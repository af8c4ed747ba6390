/*
 * Sends push messages as the broadcast whose action NotificationReceiver is registered for, and
 * checks that only a release message that has both an id and an image downloads the image and
 * shows a notification. The custom JSON holds the message id under "i" and its fields under "a".
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.Server;

/** A push message reaches NotificationReceiver through its manifest action. */
public class PushMessageTest extends AppTestCase {

    private static final String IMAGE = "http://server.example/files/img/101.png";

    private static void push(String custom) {
        Bundle data = new Bundle();
        data.putString("title", "آهنگ تازه");
        // isActive false and the title are placed in the data bundle that the receiver reads; the
        // custom value is passed as a JSON string.
        data.putBoolean("isActive", false);
        data.putString("custom", custom);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", data));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void releaseIsNotifiedWithItsImage() {
        push("{\"i\":\"n-1\",\"a\":{\"sendfor\":\"release\",\"artist\":\"آرش نیکنام\",\"track\":\"باران پاییزی\","
                + "\"url\":\"http://server.example/post/101\",\"image\":\"" + IMAGE + "\"}}");
        // The image is downloaded before the notification is posted, so the test waits for it.
        waitFor("the notification", () -> notifications().size() == 1);
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("آرش نیکنام", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("باران پاییزی", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The downloaded image becomes the large icon.
        assertNotNull(shown.getLargeIcon());
        // A tap opens the post's address in a viewer.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://server.example/post/101", tap.getDataString());
        // The first request the app makes is for the image.
        assertEquals(IMAGE, Server.recorded("requests").get(0).optString("url"));
    }

    @Test
    public void otherMessagesLoadNothing() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a task that starts ends before the check
        // an update message, a release without its image, a message without its id
        push("{\"i\":\"n-2\",\"a\":{\"sendfor\":\"update\"}}");
        push("{\"i\":\"n-3\",\"a\":{\"sendfor\":\"release\",\"artist\":\"a\",\"track\":\"t\",\"url\":\"u\"}}");
        push("{\"a\":{\"sendfor\":\"release\",\"artist\":\"a\",\"track\":\"t\",\"url\":\"u\",\"image\":\"" + IMAGE + "\"}}");
        // Runs the pending broadcasts and anything they queued on the main thread before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // An update message, a release without an image, and a message without an id all fetch
        // nothing and show nothing.
        assertEquals(0, Server.recorded("requests").size());
        assertEquals(0, notifications().size());
    }
}
