/*
 * Drives About, Help, DownloadSubtitle and Release under Robolectric and checks what each shows
 * and which intents, finishing or animations each produces. setUp sets Splash.serverUrl before
 * every test, and each test builds its activity fresh. The DownloadSubtitle test acts as the
 * WebView itself, calling the client and download listener the shadow captured. The Release tests
 * wait for text that arrives after the activity is built, and switch Server failure on and off to
 * reach the error view and the retry.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

import server.Server;

/** About, Help, DownloadSubtitle (the subtitle site, a download handed out) and Release (its text, e-mail and call). */
public class InfoScreensTest extends AppTestCase {

    @Before
    public void setUp() {
        // Splash.serverUrl is a static field, so without this reset a value left by another test
        // in the same JVM would reach these activities.
        Splash.serverUrl = "http://server.example";
    }

    /**
     * The cast assumes the id names a TextView; any other view type throws ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsNameAndVersion() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks at once.
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("App", text(about, R.id.appname));
        assertEquals("نسخه ۵.۰", text(about, R.id.appversion));
        about.findViewById(R.id.close).performClick();
        // isFinishing becomes true once finish() is called, which is all the close button has to
        // do here.
        assertTrue(about.isFinishing());
    }

    @Test
    public void helpShowsItsTextAndCloses() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText searches every view in the window, so a size of 1 means the sentence
        // appears exactly once on the screen.
        help.getWindow().getDecorView().findViewsWithText(found, "روش دانلود و پخش فایل ها را در تنظیمات تعیین کنید", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        help.findViewById(R.id.close).performClick();
        assertTrue(help.isFinishing());
        // The shadow keeps the exit animation last passed to overridePendingTransition, so closing
        // must use the fadeout animation.
        assertEquals(R.anim.fadeout, shadowOf(help).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void downloadSubtitleBrowsesTheSiteAndHandsOutADownload() {
        DownloadSubtitle screen = Robolectric.buildActivity(DownloadSubtitle.class).setup().get();
        WebView web = screen.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        // The shadow records the last URL given to loadUrl, which shows the subtitle site's root
        // is loaded on create.
        assertEquals("http://sub.example/", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loader).getVisibility());
        // the page loads: the WebView tells its client
        shadow.getWebViewClient().onPageFinished(web, "http://sub.example/");
        // The loader must become INVISIBLE, not GONE, once the page finishes.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loader).getVisibility());

        // a link is opened in the screen; the WebView hands the file it gets to another app
        String zip = "http://server.example/files/sub/401-1-2.zip";
        // A true return means the client took the link itself, and the next assert shows it did so
        // by loading the link into this same WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, zip));
        assertEquals(zip, shadow.getLastLoadedUrl());
        // No real download happens under Robolectric, so the registered listener is called by hand
        // with a zip MIME type and a length of 1000.
        shadow.getDownloadListener().onDownloadStart(zip, "", "", "application/zip", 1000);
        Intent out = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(zip, out.getDataString());

        // back with no page to go back to leaves
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void releaseShowsItsTextEmailAndPhone() {
        Release release = Robolectric.buildActivity(Release.class).setup().get();
        // The text comes back after the activity is built, so the email field is polled until it
        // holds the expected address.
        waitFor("the text", () -> text(release, R.id.EmailTV).equals("release@server.example"));
        assertTrue(text(release, R.id.cntpg).contains("آثار پس از بررسی در بخش آهنگ یا آلبوم منتشر می شوند."));
        assertEquals("021-555-0147", text(release, R.id.PhoneTV));
        // A filled-in text does not by itself show that the progress overlay has been removed, so
        // the overlay gets its own wait.
        waitFor("the overlay to go", () -> release.findViewById(R.id.ProgressPageRL).getVisibility() == View.GONE);

        release.findViewById(R.id.sendemail).performClick();
        Intent chooser = shadowOf(release).getNextStartedActivity();
        // The mail intent comes wrapped in a chooser; the address is the scheme-specific part of
        // its mailto data.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("release@server.example", email.getData().getSchemeSpecificPart());

        release.findViewById(R.id.sendcall).performClick();
        Intent dial = shadowOf(release).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialed number is the phone text shown on screen with its dashes removed.
        assertEquals("tel:0215550147", dial.getDataString());
    }

    @Test
    public void releaseRetriesAfterAFailure() {
        // Failure is switched on before the activity is built, so its very first fetch fails.
        Server.setFailing(true);
        Release release = Robolectric.buildActivity(Release.class).setup().get();
        waitFor("the error view", () -> release.findViewById(R.id.errorlayout).getVisibility() == View.VISIBLE);
        assertEquals("مشکل در ارتباط با سرور", ShadowToast.getTextOfLatestToast());

        Server.setFailing(false);
        release.findViewById(R.id.ic_refresh).performClick();
        // The refresh click hides the error layout at once, before any answer arrives, and the
        // later waitFor covers the new fetch.
        assertEquals(View.GONE, release.findViewById(R.id.errorlayout).getVisibility());
        waitFor("the text", () -> text(release, R.id.PhoneTV).equals("021-555-0147"));
    }
}
