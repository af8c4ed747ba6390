/*
 * Runs Splash against the test server and checks what it leaves behind: requests the server
 * recorded, shared preferences, the first-run marker file in the app's files folder, dialogs and
 * the next started activity. A normal start fetches the mirror list, then the home content from
 * the chosen mirror, stores both and starts Main. The tests also cover first-run reports, a failed
 * mirror list, a maintenance message, optional and forced updates, and the error view after
 * repeated failures. Most tests call helpSeen and create the marker first, so the start is that of
 * a known device.
 */
package app.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.net.URL;
import java.util.List;

import server.Server;

/** Splash: the start of the app, its first-run report, the update offer and its error view. */
public class SplashTest extends AppTestCase {

    /**
     * These fields are built per test instance, and JUnit makes a new instance for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * When the marker is present the device counts as known; when it is absent, Splash sends the
     * first-run reports.
     */
    private final File marker = new File(app.getFilesDir(), "FirstTimeRunning.txt");

    /** The user went through the download help once (HelpDownload stores this). */
    private void helpSeen() {
        app.getSharedPreferences("help", 0).edit().putString("page_splash", "ok").commit();
    }

    private static List<JSONObject> requests() {
        // The recorded requests come in order as JSON objects with a "url" and a "form".
        return Server.recorded("requests");
    }

    private static JSONObject request(String part) {
        // Returns the first request whose url contains the part, or null, so assertNotNull proves
        // that such a request was made.
        for (JSONObject r : requests())
            if (r.optString("url").contains(part))
                return r;
        return null;
    }

    private static View view(Dialog d, int id) {
        return d.findViewById(id);
    }

    @Test
    public void startOpensMainWithItsTabs() throws Exception {
        helpSeen();
        marker.createNewFile();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("v 5.0", ((TextView) splash.findViewById(R.id.versionapptxt)).getText().toString());
        // isShown stays false for the server-settings button while the start succeeds.
        assertFalse(splash.findViewById(R.id.GoToServerSetting).isShown());

        Intent main = waitForStarted(Main.class);
        assertTrue(splash.isFinishing());
        // the mirror list first, then the home content from the chosen mirror (s1), no report
        assertTrue(requests().get(0).getString("url").endsWith("/AppUrls.php"));
        assertNotNull(request("http://s1.example/app/android/5.0/index.php?SplashPage=true"));
        assertTrue(Server.recorded("statistics").isEmpty());
        // The mirror list is stored under keys such as S2, and the home content under contentpage,
        // which ShareTest fills by hand.
        assertEquals("http://s2.example", app.getSharedPreferences("Bir3daAppUrls", 0).getString("S2", null));
        assertTrue(app.getSharedPreferences("ContentJson", 0).getString("contentpage", "").contains("updatestatus"));
        assertEquals("https://t.me/example_channel", Splash.telegramUrl);

        Main home = Robolectric.buildActivity(Main.class, main).setup().get();
        ViewPager pager = home.findViewById(R.id.viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("پست ویژه", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    public void firstRunSendsTheReportAndLeavesTheMarker() throws Exception {
        helpSeen();
        Robolectric.buildActivity(Splash.class).setup();
        waitForStarted(Main.class);
        List<JSONObject> reports = Server.recorded("statistics");
        // Without the marker, 2 statistics reports go out, each with the device model and a
        // Device1 field; the home request also sends fisrtrun=true in its form.
        assertEquals(2, reports.size());
        for (JSONObject r : reports) {
            assertEquals(Build.MODEL, r.getJSONObject("report").getString("MODEL"));
            assertEquals("robolectric_robolectric", r.getJSONObject("report").getString("Device1"));
        }
        assertEquals("true", request("index.php").getJSONObject("form").getString("fisrtrun"));
        // The marker may not exist yet when Main starts, so the test waits for it.
        waitFor("the first-run marker", marker::exists);

        // a known device reports again when the mirror list asks for it (FT)
        Server.reset();
        Server.settings().put("FT", true);
        Robolectric.buildActivity(Splash.class).setup();
        waitForStarted(Main.class);
        assertEquals(2, Server.recorded("statistics").size());
    }

    @Test
    public void unreachableMirrorListFallsBackToTheStoredOne() throws Exception {
        helpSeen();
        marker.createNewFile();
        // The stored mirrors leave S3 empty while Setting/server chooses s3.
        app.getSharedPreferences("Bir3daAppUrls", 0).edit().putString("S1", "http://s1.example")
                .putString("S2", "http://s2.example").putString("S3", "").commit();
        app.getSharedPreferences("Setting", 0).edit().putString("server", "s3").commit();
        // AppUrls.php fails (its data lacks FT)
        Server.settings().remove("FT");
        Robolectric.buildActivity(Splash.class).setup();
        waitForStarted(Main.class);
        // the chosen mirror 3 is gone from the stored list: back to mirror 1
        assertEquals("s1", app.getSharedPreferences("Setting", 0).getString("server", null));
        assertNotNull(request("http://s1.example/app/android/5.0/index.php?SplashPage=true"));
    }

    @Test
    public void maintenanceMessageOnFirstRunOnly() throws Exception {
        helpSeen();
        // The message is set with Latin digits; the dialog shows them as Persian digits followed
        // by " \n".
        Server.setMaintenance("سرور تا ساعت 18 در دست تعمیر است");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor("the maintenance message", () -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("سرور تا ساعت ۱۸ در دست تعمیر است \n", ((TextView) view(d, R.id.help_desc)).getText().toString());
        // OK on the dialog finishes Splash without starting Main or writing the marker, so the
        // next start is still a first run.
        view(d, R.id.help_ok).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(marker.exists());

        // a known device is not told, and starts as usual
        marker.createNewFile();
        // ShadowDialog.reset clears the latest dialog, so the final assertNull proves the second
        // start showed none.
        ShadowDialog.reset();
        Robolectric.buildActivity(Splash.class).setup();
        waitForStarted(Main.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        helpSeen();
        marker.createNewFile();
        // Storage permissions are granted up front so the APK can be written to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Server.setNewVersion("5.1", false);
        // a broken file left by an earlier try
        File apk = new File(Environment.getExternalStorageDirectory(), "Bir3da-app-5.1.apk");
        Files.write(apk.toPath(), "broken".getBytes());
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title shows the new version in Persian digits; the changes text is the server's
        // changes_app setting.
        assertEquals("تغییرات در نسخه جدید (۵.۱)", ((TextView) view(offer, R.id.update_title)).getText().toString());
        assertEquals(Server.settings().getString("changes_app"), ((TextView) view(offer, R.id.update_changes)).getText().toString());
        assertEquals(View.VISIBLE, view(offer, R.id.update_cancel).getVisibility());

        view(offer, R.id.update_start).performClick();
        assertFalse(offer.isShowing());
        waitFor("the installer", () -> splash.isFinishing());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://app.com.fileprovider/external/Bir3da-app-5.1.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The latest dialog is now the download progress dialog, which ends at 100 and is no
        // longer showing.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // the server's APK replaced the broken file
        assertArrayEquals(new URL("http://server.example/files/apk/app-5.1.apk").openStream().readAllBytes(), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void forcedUpdateHasNoCancel() throws Exception {
        helpSeen();
        marker.createNewFile();
        Server.setNewVersion("6.0", true);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        // A forced update makes cancel INVISIBLE, so it keeps its space, and the dialog cannot be
        // cancelled.
        assertEquals(View.INVISIBLE, view(offer, R.id.update_cancel).getVisibility());
        assertFalse(shadowOf(offer).isCancelable());
        // "download with another app" hands the APK's address to the browser
        view(offer, R.id.update_start_with).performClick();
        Intent browse = shadowOf(app).getNextStartedActivity();
        // The browser receives the 6.0 APK's address, and Splash finishes.
        assertEquals("http://server.example/files/apk/app-6.0.apk", browse.getDataString());
        assertTrue(splash.isFinishing());

        // not forced: "later" goes on to Main
        Server.setNewVersion("6.0", false);
        ShadowDialog.reset();
        Robolectric.buildActivity(Splash.class).setup();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        // When the update is not forced, the cancel button goes on to Main.
        view(ShadowDialog.getLatestDialog(), R.id.update_cancel).performClick();
        waitForStarted(Main.class);
    }

    @Test
    public void serverFailureShowsTheErrorView() throws Exception {
        helpSeen();
        marker.createNewFile();
        // With 4 earlier failures stored, this one reaches the count at which the marker is
        // deleted, so the successful retry sends 2 reports as on a first run.
        app.getSharedPreferences("FailedRefreshing", 0).edit().putInt("countFailed", 4).commit();
        Server.setFailing(true);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        View error = splash.findViewById(R.id.errorlayout);
        waitFor("the error view", () -> error.getVisibility() == View.VISIBLE);
        // On error the load indicator becomes INVISIBLE while the error layout becomes VISIBLE.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.load).getVisibility());
        // the fifth failure in a row: the device reports itself as new next time
        assertFalse(marker.exists());

        Server.setFailing(false);
        // The refresh tap hides the error layout at once and loads again.
        splash.findViewById(R.id.ic_refresh).performClick();
        assertEquals(View.INVISIBLE, error.getVisibility());
        waitForStarted(Main.class);
        assertEquals(2, Server.recorded("statistics").size());

        // "server settings" opens Servers
        Server.setFailing(true);
        Splash again = Robolectric.buildActivity(Splash.class).setup().get();
        // isShown needs the button and all of its parents to be visible.
        waitFor("the error view", () -> again.findViewById(R.id.GoToServerSetting).isShown());
        again.findViewById(R.id.GoToServerSetting).performClick();
        waitForStarted(Servers.class);
        // The tap starts Servers and finishes Splash.
        assertTrue(again.isFinishing());
    }
}
