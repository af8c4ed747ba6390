/*
 * Tests the banner ad of a Category list against the stub server. Each test opens the music
 * category and waits until the banner image and its close button show, then drives one way of
 * hiding or using the banner. The view helper reads from that one opened list, and assertHidden
 * checks both signs of a hidden banner. Time passes on the main looper's clock, so the 8 s display
 * limit is tested without real waiting. The click report is read back from the server's recorded
 * bannerClicks.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.Server;

/**
 * The banner of a list (Category's first page carries banner 12 of the server data: a close
 * button, 8 s on screen, a market link, hidden on click). Its image loads through Glide.
 */
public class BannerAdTest extends AppTestCase {

    private Activity list;

    /**
     * Runs after the base class has reset the server; the list is built only after serverUrl is in
     * place, as Splash would leave it at start.
     */
    @Before
    public void openList() {
        // set by Splash at start
        Splash.serverUrl = "http://s1.example";
        list = Robolectric.buildActivity(Category.class,
                new Intent(RuntimeEnvironment.getApplication(), Category.class).putExtra("catname", "music")).setup().get();
        // The close button turning VISIBLE marks the banner as loaded; the two asserts then check
        // its layout and that its image view holds a drawable.
        waitFor("the banner image", () -> view(R.id.CloseBannerAdIMG).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.AdBannerRL).getVisibility());
        assertNotNull(((ImageView) view(R.id.AdBannerIMG)).getDrawable());
    }

    private View view(int id) {
        return list.findViewById(id);
    }

    /**
     * A hidden banner must be both INVISIBLE and zero in height, so it also gives its room back to
     * the list; visibility alone would pass for a banner that still takes space.
     */
    private void assertHidden() {
        assertEquals(View.INVISIBLE, view(R.id.AdBannerRL).getVisibility());
        assertEquals(0, view(R.id.AdBannerRL).getLayoutParams().height);
    }

    @Test
    public void closedByItsButton() {
        view(R.id.CloseBannerAdIMG).performClick();
        assertHidden();
    }

    @Test
    public void hiddenWhenItsTimeIsUp() {
        // Checked at 7 s and again at 8.1 s of looper time: the banner must still show just before
        // its 8 s are up and be gone just after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(View.VISIBLE, view(R.id.AdBannerRL).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertHidden();
    }

    @Test
    public void theNextPageShowsItsOwnBannerAfterAClose() {
        view(R.id.CloseBannerAdIMG).performClick();
        // the list's second page brings banner 13 (no time on screen) before banner 12's 8 s are up
        GridView grid = list.findViewById(R.id.gridview);
        // Cell 19 is the last of the first 20 posts; reaching it makes the list ask page two,
        // which brings the total to 22.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        grid.setSelection(19);
        waitFor("the next page", () -> grid.getAdapter().getCount() == 22);
        // Waits until Glide has set the image before the clock moves on.
        waitFor("its banner", () -> ((ImageView) view(R.id.AdBannerIMG)).getDrawable() instanceof GlideDrawable);
        // 9 s is past banner 12's 8 s, so banner 13 must still show with real height and without a
        // close button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals(View.VISIBLE, view(R.id.AdBannerRL).getVisibility());
        assertTrue(view(R.id.AdBannerRL).getHeight() > 0);
        assertEquals(View.GONE, view(R.id.CloseBannerAdIMG).getVisibility());
    }

    @Test
    public void aClickIsReportedAndOpensItsTarget() throws Exception {
        // A click on the image, not the close button, must start a VIEW intent for the market
        // link, hide the banner, and send one report with id 12.
        view(R.id.AdBannerIMG).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.player"), opened.getData());
        assertHidden();
        waitFor("the click report", () -> Server.recorded("bannerClicks").size() == 1);
        JSONObject click = Server.recorded("bannerClicks").get(0);
        assertEquals("12", click.getString("id"));
        // Device2 only has to be non-empty here; AppTestCase gives the device its Android ID.
        assertTrue(click.getString("Device2").length() > 0);
    }
}
