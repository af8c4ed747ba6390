/*
 * Drives the Communication screen under Robolectric: each test builds the activity with the Splash
 * statics from setUp, types into its fields and clicks, then checks toasts, field errors, the send
 * button's enabled state, started intents and what the test Server recorded. The form test goes
 * through two validation refusals before a send that disables the button until the answer arrives.
 * The failure test sets the Server to failing, so the form must stay filled. The link test checks
 * the Instagram app intent, then registers a browser for the web URL and turns on activity
 * checking so the web fallback is taken.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.Server;

/** Communication: the contact form checked and sent, cleared on success; the Instagram and Telegram links. */
public class CommunicationTest extends AppTestCase {

    /**
     * Splash keeps these in static fields, so they must be set before open() builds the screen.
     * The Instagram value is a bare page name, which the link test expects joined to
     * instagram.com/_u/ for the app and to instagram.com/ for the web.
     */
    @Before
    public void setUp() {
        // what Splash took from index.php
        Splash.serverUrl = "http://server.example";
        Splash.instagramUrl = "example.page";
        Splash.telegramUrl = "https://t.me/example_channel";
    }

    private static Communication open() {
        // setup() takes the activity through create, start and resume, so its views are inflated
        // and their listeners attached before the tests look them up by id.
        return Robolectric.buildActivity(Communication.class).setup().get();
    }

    private static void type(Communication screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String field(Communication screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void checksSendsAndClearsTheForm() throws Exception {
        Communication screen = open();
        type(screen, R.id.input_name, "علی");
        // An address without @ is refused first. The email layout gets an error and no send
        // starts.
        type(screen, R.id.input_email, "ali.example.com");
        type(screen, R.id.input_phone, "0912");
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("لطفا آدرس ایمیل معتبر وارد کنید", ((TextInputLayout) screen.findViewById(R.id.input_layout_email)).getError().toString());
        type(screen, R.id.input_email, "ali@example.com");
        screen.findViewById(R.id.btn_send).performClick();
        // Once the email is valid, the empty message field is the next one refused.
        assertEquals("لطفا پیام خود را بنویسید", ((TextInputLayout) screen.findViewById(R.id.input_layout_pm)).getError().toString());

        // The spaces around the message check that the text is trimmed: the recorded t_pm below is
        // the bare word.
        type(screen, R.id.input_pm, " سلام ");
        ((CheckBox) screen.findViewById(R.id.SendToDeveloperCB)).setChecked(true);
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("در حال ارسال پیام ...", ShadowToast.getTextOfLatestToast());
        // While the request is out the button stays disabled, so the test waits for it to be
        // enabled again as the sign that the answer has arrived.
        assertFalse(screen.findViewById(R.id.btn_send).isEnabled());

        waitFor("the answer", () -> screen.findViewById(R.id.btn_send).isEnabled());
        assertEquals("پیام شما ارسال شد، سپاسگزاریم", ShadowToast.getTextOfLatestToast());
        // On success each of the four inputs is emptied.
        for (int id : new int[]{R.id.input_name, R.id.input_email, R.id.input_phone, R.id.input_pm})
            assertEquals("", field(screen, id));
        // Exactly one message reached the server. Its form carries the typed values, the checked
        // box as the string "true" and a non-empty Device2.
        List<JSONObject> messages = Server.recorded("messages");
        assertEquals(1, messages.size());
        JSONObject m = messages.get(0);
        assertEquals("علی", m.getString("t_name"));
        assertEquals("ali@example.com", m.getString("t_email"));
        assertEquals("0912", m.getString("t_phone"));
        assertEquals("سلام", m.getString("t_pm"));
        assertEquals("true", m.getString("SendToDeveloperToo"));
        assertFalse(m.getString("Device2").isEmpty());
    }

    @Test
    public void serverFailureKeepsTheForm() {
        Communication screen = open();
        type(screen, R.id.input_name, "علی");
        type(screen, R.id.input_email, "ali@example.com");
        type(screen, R.id.input_pm, "سلام");
        // With the server failing, the same valid form gives the connection-error toast, keeps the
        // typed message and records no message.
        Server.setFailing(true);
        screen.findViewById(R.id.btn_send).performClick();
        waitFor("the answer", () -> screen.findViewById(R.id.btn_send).isEnabled());
        assertEquals("مشکل در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        assertEquals("سلام", field(screen, R.id.input_pm));
        assertTrue(Server.recorded("messages").isEmpty());
    }

    @Test
    public void instagramAndTelegramLinks() {
        Communication screen = open();
        screen.findViewById(R.id.instagramImg).performClick();
        Intent app = shadowOf(screen).getNextStartedActivity();
        // Without activity checking, the first intent the screen starts is recorded as is: the one
        // aimed at the Instagram app package with the _u/ path.
        assertEquals("com.instagram.android", app.getPackage());
        assertEquals("https://instagram.com/_u/example.page", app.getDataString());

        // without the Instagram app, the page opens in the browser
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/example.page"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // checkActivities(true) makes starting an unresolvable intent fail, so the app-package
        // intent is refused and the screen falls back to the web URL, which the browser
        // ResolveInfo registered above can handle.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(R.id.instagramImg).performClick();
        assertEquals(web.getData(), shadowOf(screen).getNextStartedActivity().getData());
        // Turned off again so the Telegram intent is recorded without needing a resolver.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        screen.findViewById(R.id.telegramImg).performClick();
        Intent telegram = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        // The Telegram link goes out unchanged, as a plain VIEW intent on the URL from Splash.
        assertEquals("https://t.me/example_channel", telegram.getDataString());
    }
}
