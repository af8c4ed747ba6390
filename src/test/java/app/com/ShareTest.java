/*
 * Drives the post share sheet from three lists and checks the text that goes out. Each check taps
 * a row's "more" button and then the sheet's share entry, then reads the ACTION_SEND intent
 * wrapped in the chooser that was started. The shared text has a first line, a "name - title" line
 * and the post's address on the test server. The first test pages a category grid first; the
 * second covers a category grid, a Main tab fed from stored home content and SingleMusic's related
 * list.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.com.tab.MusicFragment;

/** Sharing a post from the share sheet of a list: Category's grid, a tab's list, SingleMusic's related posts. */
public class ShareTest extends AppTestCase {

    /** Taps the row's "more", then the sheet's share entry; returns what goes to the chooser. */
    private static Intent share(View row) {
        // The sheet opened by this click is the dialog ShadowDialog reports as latest; the share
        // entry must close it before the chooser is read.
        row.findViewById(R.id.postmoreitem).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.sharepostlayout).performClick();
        assertFalse(sheet.isShowing());
        // getNextStartedActivity takes the oldest started intent not yet read, so an earlier
        // unread start would come back here instead of the chooser.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent sits inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void sharesAPostOfALaterPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Category.class).putExtra("catname", "music");
        GridView grid = Robolectric.buildActivity(Category.class, intent).setup().get().findViewById(R.id.gridview);
        waitFor("the posts", () -> grid.getAdapter().getCount() == 20);
        // The first page holds 20 posts; idling the main looper for 600 ms runs the delayed work
        // posted after that load before the grid is scrolled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Selecting position 19, the last item, brings the grid to its end, which loads a second
        // page of 2 posts, for 22 in all.
        grid.setSelection(19);
        waitFor("the next page", () -> grid.getAdapter().getCount() == 22);
        // Row 21, the last one of the second page, is inflated fresh with a null convertView
        // instead of being taken from the shown children, since it may lie off screen.
        assertEquals("برنامه بیرصدا\nاورهان دمیرچی - آرامش \n http://server.example/post/121", share(grid.getAdapter().getView(21, null, grid)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesAPostFromAList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Category.class).putExtra("catname", "persianalbum");
        Category category = Robolectric.buildActivity(Category.class, intent).setup().get();
        GridView grid = category.findViewById(R.id.gridview);
        waitFor("the posts", () -> grid.getChildCount() > 0);
        assertEquals("برنامه بیرصدا\nمهسا کیانی - دفتر خاطرات \n http://server.example/post/208",
                share(grid.getChildAt(0)).getStringExtra(Intent.EXTRA_TEXT));

        // a tab of Main (PostAdapter), on the content that Splash cached
        String content;
        try (InputStream in = new URL("http://server.example/app/android/5.0/index.php").openStream()) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The home content is written under ContentJson/contentpage before Main is built, so its
        // tabs find it there.
        RuntimeEnvironment.getApplication().getSharedPreferences("ContentJson", 0).edit().putString("contentpage", content).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4);
        // The music tab is looked up by type among the fragment manager's fragments, so the lookup
        // does not depend on the pager position.
        Fragment music = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MusicFragment).findFirst().get();
        GridView tab = music.getView().findViewById(R.id.gridview);
        waitFor("the music tab", () -> tab.getChildCount() > 0);
        assertEquals("برنامه بیرصدا\nآرش نیکنام - عاشقانه \n http://server.example/post/113",
                share(tab.getChildAt(0)).getStringExtra(Intent.EXTRA_TEXT));

        SingleMusic post = SingleMusicTest.open("101");
        ListView related = post.findViewById(R.id.relatedlist);
        // Post 113 is also the first row of post 101's related list, but this share carries a
        // different first line than the tab's.
        assertEquals("برنامه نمونه\nآرش نیکنام - عاشقانه \n http://server.example/post/113",
                share(related.getChildAt(0)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
