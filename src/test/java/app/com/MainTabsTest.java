package app.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;
import server.Server;

/** Main's six tabs: followeds, all, video, album, music, special. */
public class MainTabsTest extends AppTestCase {

    /**
     * Per tab position: the newest post of its section, that post's title, the section's size, the
     * first post of its second page.
     */
    static final String[] FIRST = {"113", "113", "311", "212", "113", "311"};
    static final String[] TRACK = {"عاشقانه", "عاشقانه", "پرواز", "همسفر", "عاشقانه", "پرواز"};
    static final int[] TOTAL = {12, 46, 12, 12, 22, 20};
    static final String[] SECOND_PAGE = {"107", "112", "301", "202", "102", "201"};

    /** The tab's fragment on screen: after the screen turns, the one restored from the old screen. */
    static Fragment tab(Main main, int position) {
        Class<?> kind = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter()).getItem(position).getClass();
        return main.getSupportFragmentManager().getFragments().stream().filter(kind::isInstance).findFirst().get();
    }

    static GridView grid(Main main, int position) {
        return tab(main, position).getView().findViewById(R.id.gridview);
    }

    static int count(GridView grid) {
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    /** A tap on the tab's title; its first page shows 500 ms after the tab broadcast. */
    static GridView select(Main main, int position) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position).performClick();
        GridView grid = grid(main, position);
        waitFor("the first page of tab " + position, () -> count(grid) == 10 && grid.getChildCount() > 0);
        return grid;
    }

    /**
     * Lets a page that came reopen paging (500 ms, 1500 ms in all and followeds), scrolls to the
     * last row and waits for the page that this asked for, if any.
     */
    static void scrollToEnd(Main main, int position) {
        GridView grid = grid(main, position);
        View spinner = tab(main, position).getView().findViewById(R.id.pgb);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        grid.setSelection(count(grid) - 1);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("a page of tab " + position, () -> spinner.getVisibility() != View.VISIBLE);
    }

    /** A finger scrolling the tab's list to its top and pulling it down. */
    static void pull(Main main, int position) {
        grid(main, position).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View swipe = tab(main, position).getView().findViewById(R.id.swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        float[] ys = {5, 40, 400, 800};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], x, ys[i], 0));
    }

    /**
     * Pulls the tab and draws it until its spinner is in place and has asked for the reload (it
     * goes out 500 ms later); the screen turns at once: Main is made again over the restored tabs.
     */
    static Main pullAndTurn(Main main, int position) {
        View swipe = tab(main, position).getView().findViewById(R.id.swipe_refresh_layout);
        pull(main, position);
        MainTest.waitDrawn(swipe, "the reload of tab " + position, () -> {
            if (ReflectionHelpers.<View>getField(swipe, "mCircleView").getAnimation() != null)
                return false;
            main.recreate();
            return true;
        });
        return ReflectionHelpers.<ActivityController<Main>>getField(shadowOf(main), "controller").get();
    }

    @Test
    public void eachTabShowsItsPostsAndATapOpensThePost() throws Exception {
        Main main = MainTest.startMain();
        assertEquals(5, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(10, count(grid(main, 5)));
        for (int position = 0; position < 6; position++) {
            GridView grid = select(main, position);
            View first = grid.getChildAt(0);
            assertEquals("tab " + position, FIRST[position], ((TextView) first.findViewById(R.id.postid)).getText().toString());
            assertEquals("tab " + position, TRACK[position], ((TextView) first.findViewById(R.id.track)).getText().toString());
            // the grid tabs take the tap on the cell, the list tabs on the row
            if (first.findViewById(R.id.gvp) != null)
                first.findViewById(R.id.gvp).performClick();
            else
                grid.performItemClick(first, 0, grid.getItemIdAtPosition(0));
            assertEquals("tab " + position, FIRST[position], waitForStarted(SingleMusic.class).getStringExtra("jid"));
        }
    }

    @Test
    public void scrollingLoadsTheNextPagesUntilTheEndOfEachTab() throws Exception {
        Main main = MainTest.startMain();
        for (int position = 0; position < 6; position++) {
            GridView grid = select(main, position);
            View spinner = tab(main, position).getView().findViewById(R.id.pgb);
            int shown;
            do {
                shown = count(grid);
                scrollToEnd(main, position);
            } while (count(grid) > shown || spinner.getVisibility() == View.VISIBLE);
            assertEquals("tab " + position, TOTAL[position], count(grid));
            assertEquals("tab " + position, View.GONE, spinner.getVisibility());
        }
        // the special tab's 20 posts fill two pages: the third is the server's end text
        assertEquals(2, Server.recorded("requests").toString().split("load_type=special").length - 1);
        assertEquals("پایان پست های این بخش", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullingATabReloadsItsFirstPageAndAFailedPageIsAskedAgain() throws Exception {
        Main main = MainTest.startMain();
        for (int position = 0; position < 6; position++) {
            GridView grid = select(main, position);
            WaveSwipeRefreshLayout swipe = tab(main, position).getView().findViewById(R.id.swipe_refresh_layout);
            scrollToEnd(main, position);
            waitFor("page 2 of tab " + position, () -> count(grid) > 10);
            pull(main, position);
            MainTest.waitDrawn(swipe, "the reloaded tab " + position, () -> count(grid) == 10 && !swipe.isRefreshing());

            // the server fails: the list stays, and the page that failed is asked again
            Server.setFailing(true);
            ShadowToast.reset();
            pull(main, position);
            MainTest.waitDrawn(swipe, "the failed reload of tab " + position, () -> !swipe.isRefreshing());
            assertEquals("مشکل در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
            assertEquals(10, count(grid));
            ShadowToast.reset();
            scrollToEnd(main, position);
            assertEquals("مشکل در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
            Server.setFailing(false);
            scrollToEnd(main, position);
            waitFor("page 2 of tab " + position + " again", () -> count(grid) > 10);
            assertEquals("tab " + position, SECOND_PAGE[position], ((PostDetailsItem) grid.getAdapter().getItem(10)).getPostId());
        }
    }

    @Test
    public void afterTheScreenTurnsTheTabsOpenAndReloadsAskedOnTheOldScreenAreDropped() throws Exception {
        AtomicInteger reloads = new AtomicInteger();
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().contains("/index.php"))
                reloads.incrementAndGet();
        });
        Main main = pullAndTurn(MainTest.startMain(), 5);
        // each tab that the old screens never showed opens on the new one
        for (int position = 0; position < 5; position++) {
            select(main, position);
            main = pullAndTurn(main, position);
        }
        waitFor("the six reloads", () -> reloads.get() == 6);
    }
}
