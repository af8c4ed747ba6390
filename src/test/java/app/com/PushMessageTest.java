package app.com;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.Server;

/** Job 31: a push message reaches NotificationReceiver through its manifest action. */
public class PushMessageTest extends AppTestCase {

    private static final String IMAGE = "http://server.example/files/img/101.png";

    private static void push(String custom) {
        Bundle data = new Bundle();
        data.putString("title", "آهنگ تازه");
        data.putBoolean("isActive", false);
        data.putString("custom", custom);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", data));
    }

    private static long imageRequests() {
        return Server.recorded("requests").stream().filter(r -> r.optString("url").equals(IMAGE)).count();
    }

    @Test
    public void releaseLoadsItsImage() {
        push("{\"i\":\"n-1\",\"a\":{\"sendfor\":\"release\",\"artist\":\"آرش نیکنام\",\"track\":\"باران پاییزی\","
                + "\"url\":\"http://server.example/post/101\",\"image\":\"" + IMAGE + "\"}}");
        waitFor("the image request", () -> imageRequests() == 1);
    }

    @Test
    public void otherMessagesLoadNothing() {
        // an update message, a release without its image, a message without its id
        push("{\"i\":\"n-2\",\"a\":{\"sendfor\":\"update\"}}");
        push("{\"i\":\"n-3\",\"a\":{\"sendfor\":\"release\",\"artist\":\"a\",\"track\":\"t\",\"url\":\"u\"}}");
        push("{\"a\":{\"sendfor\":\"release\",\"artist\":\"a\",\"track\":\"t\",\"url\":\"u\",\"image\":\"" + IMAGE + "\"}}");
        waitFor("a while", () -> true);
        // a release that follows still loads its image
        push("{\"i\":\"n-4\",\"a\":{\"sendfor\":\"release\",\"artist\":\"a\",\"track\":\"t\",\"url\":\"u\",\"image\":\"" + IMAGE + "\"}}");
        waitFor("the image request", () -> imageRequests() >= 1);
        assertEquals(1, Server.recorded("requests").size());
    }
}
