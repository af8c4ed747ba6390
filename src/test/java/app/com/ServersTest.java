/*
 * Follows the mirror choice from end to end. Splash fails against mirror 1 and the user opens
 * Servers. A choice is kept only after that mirror's status.php answers well. Servers then closes
 * and Splash is started again, which loads the home content from the stored mirror.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.Server;

/** Servers: another mirror chosen when the first one fails. */
public class ServersTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Matches by prefix, so a request counts even with a query string after the given address.
     */
    private static boolean requested(String url) {
        for (JSONObject r : Server.recorded("requests"))
            if (r.optString("url").startsWith(url))
                return true;
        return false;
    }

    @Test
    public void chosenMirrorIsCheckedStoredAndSplashRestarted() throws Exception {
        // Set up as after an earlier run: the splash help value is set and the first-run file
        // exists.
        app.getSharedPreferences("help", 0).edit().putString("page_splash", "ok").commit();
        new File(app.getFilesDir(), "FirstTimeRunning.txt").createNewFile();
        // mirror 1 has lost the app's scripts: Splash shows its error view, the user opens the server settings
        Server.settings().put("S1", "http://s1.example/gone");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor("the error view", () -> splash.findViewById(R.id.GoToServerSetting).isShown());
        splash.findViewById(R.id.GoToServerSetting).performClick();
        Servers servers = Robolectric.buildActivity(Servers.class, waitForStarted(Servers.class)).setup().get();
        RadioButton s1 = servers.findViewById(R.id.s1), s5 = servers.findViewById(R.id.s5);
        // Mirror 1 is chosen at first; mirror 5 is disabled and its label says so.
        assertTrue(s1.isChecked());
        assertFalse(s5.isEnabled());
        assertEquals("سرور ۵ (غیرفعال) ", s5.getText().toString());

        // mirror 4 answers its status check with "no": the choice is not kept
        servers.findViewById(R.id.s4).performClick();
        servers.findViewById(R.id.btn_save).performClick();
        View loader = servers.findViewById(R.id.loader);
        // The loader shows while the status check runs and hides when it ends.
        assertEquals(View.VISIBLE, loader.getVisibility());
        waitFor("the status check", () -> loader.getVisibility() == View.GONE);
        assertTrue(requested("http://s4.example/app/android/5.0/status.php"));
        assertEquals("مشکل در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        // A failed check stores nothing and leaves the screen open.
        assertNull(app.getSharedPreferences("Setting", 0).getString("server", null));
        assertFalse(servers.isFinishing());

        servers.findViewById(R.id.s2).performClick();
        servers.findViewById(R.id.btn_save).performClick();
        // A good answer stores the short name s2, closes Servers and starts Splash again.
        Intent restart = waitForStarted(Splash.class);
        assertTrue(requested("http://s2.example/app/android/5.0/status.php"));
        assertEquals("s2", app.getSharedPreferences("Setting", 0).getString("server", null));
        assertTrue(servers.isFinishing());

        // Splash now loads the home content from mirror 2 and goes on
        Robolectric.buildActivity(Splash.class, restart).setup();
        waitForStarted(Main.class);
        // Splash builds its home request from mirror 2's address.
        assertTrue(requested("http://s2.example/app/android/5.0/index.php?SplashPage=true"));
    }
}
