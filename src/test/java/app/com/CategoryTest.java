/*
 * Tests the Category screen's post grid against the stub server: the first page, the sort
 * spinners, paging, pull-to-refresh, failures, and the drawer's movie entry. The helpers open a
 * category, read from the server's recorded requests which category.php queries were asked, render
 * a cell to read its artist and track, and move the main looper's clock so scrolls and delayed
 * posts take effect. asked() keeps the queries in order, so each expected list of query strings
 * also checks how many pages were fetched and when.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Server;

public class CategoryTest extends AppTestCase {

    /**
     * Builds a Category for the catname extra and takes it through setup; the grid fills later, so
     * callers wait on its count.
     */
    private static Category open(String catname) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Category.class).putExtra("catname", catname);
        return Robolectric.buildActivity(Category.class, intent).setup().get();
    }

    /** The category.php URLs asked so far. */
    private static List<String> asked() {
        // Only the query part is kept, because the greedy pattern drops everything up to the last
        // '?': ".../category.php?catname=music&SortBy=date_DESC" becomes
        // "catname=music&SortBy=date_DESC".
        List<String> urls = new ArrayList<>();
        for (JSONObject r : Server.recorded("requests"))
            if (r.optString("url").contains("/category.php"))
                urls.add(r.optString("url").replaceAll(".*\\?", ""));
        return urls;
    }

    /** The artist - track of the grid's cell at the position. */
    private static String post(GridView grid, int position) {
        // A null convertView makes the adapter build a fresh cell, so positions that are off
        // screen can be read too.
        View cell = grid.getAdapter().getView(position, null, grid);
        return SingleMusicTest.text(cell, R.id.title) + " - " + SingleMusicTest.text(cell, R.id.track);
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A while later, the user scrolls the grid to a cell. */
    private static void scrollTo(GridView grid, int position) {
        // 600 ms before the scroll and 100 ms after it let earlier posts and the scroll's own
        // callbacks run before the next step.
        later(600);
        grid.setSelection(position);
        later(100);
    }

    /** The user pulls the grid down from its top. */
    private static void pull(Category screen) throws Exception {
        View layout = screen.findViewById(R.id.swipe_refresh_layout);
        // A touch down at y 10, moves every 30 px down to 600, then up: a drag long enough that
        // the layout must already be refreshing.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
        // The spinner's animation ends in a drawn frame, which Robolectric does not draw: end it
        // as the frame would, so the layout calls the screen's listener.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        // Every child except the grid gets the call, so the spinner's view is reached whatever its
        // type.
        end.setAccessible(true);
        for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++)
            if (!(((ViewGroup) layout).getChildAt(i) instanceof GridView))
                end.invoke(((ViewGroup) layout).getChildAt(i));
    }

    @Test
    public void showsThePostsSortedAndPaged() throws Exception {
        // Opened as "Music", yet the queries show catname=music, and a later open of "music" finds
        // the same saved sort.
        Category screen = open("Music");
        GridView grid = screen.findViewById(R.id.gridview);
        Spinner type = screen.findViewById(R.id.sortBaseSpinner1), order = screen.findViewById(R.id.sortBaseSpinner2);
        waitFor("the posts", () -> grid.getAdapter().getCount() == 20);
        assertEquals("موزیک", ((TextView) screen.findViewById(R.id.subjectp)).getText().toString());
        assertEquals("آرش نیکنام - عاشقانه", post(grid, 0));
        // View counts show in Persian digits with a comma every three digits: 19307 becomes
        // ۱۹,۳۰۷.
        assertEquals("۱۹,۳۰۷", SingleMusicTest.text(grid.getAdapter().getView(0, null, grid), R.id.count_view));

        // The first spinner picks the field (position 1 is views) and the second the order
        // (position 1 is ascending); each change asks page one again, as the three queries show.
        type.setSelection(1);
        waitFor("the posts by views", () -> asked().size() == 2 && grid.getAdapter().getCount() == 20);
        assertEquals("اورهان دمیرچی - آسمان", post(grid, 0));
        order.setSelection(1);
        waitFor("the posts by views, least first", () -> asked().size() == 3 && grid.getAdapter().getCount() == 20);
        assertEquals("دیوید لین - فردا", post(grid, 0));
        assertEquals(Arrays.asList("catname=music&SortBy=date_DESC", "catname=music&SortBy=view_DESC",
                "catname=music&SortBy=view_ASC"), asked());

        // 22 posts: the second page holds the last two, and paging stops there
        scrollTo(grid, 19);
        waitFor("the next page", () -> grid.getAdapter().getCount() == 22);
        scrollTo(grid, 0);
        scrollTo(grid, 21);
        assertEquals(Arrays.asList("catname=music&SortBy=view_ASC&page_number=2"), asked().subList(3, asked().size()));

        // pulled down: page one again
        scrollTo(grid, 0);
        // The pull asks page one again with the current sort; the grid goes back to 20 posts and
        // the refresh spinner stops.
        pull(screen);
        waitFor("the first page again", () -> asked().size() == 5 && grid.getAdapter().getCount() == 20);
        assertEquals("catname=music&SortBy=view_ASC", asked().get(4));
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).isRefreshing());

        // the sort is kept for this category
        Category again = open("music");
        GridView grid2 = again.findViewById(R.id.gridview);
        waitFor("the posts", () -> grid2.getAdapter().getCount() == 20);
        assertEquals("catname=music&SortBy=view_ASC", asked().get(5));
        assertEquals("بازدید", ((Spinner) again.findViewById(R.id.sortBaseSpinner1)).getSelectedItem());
        assertEquals("صعودی", ((Spinner) again.findViewById(R.id.sortBaseSpinner2)).getSelectedItem());
    }

    @Test
    public void theDrawersMoviesOpenTheirPages() throws Exception {
        Main main = MainTest.startMain();
        MainTest.openDrawer(main);
        ListView menu = main.findViewById(R.id.MenuListView);
        // The drawer's last entry is the movies item.
        int movies = menu.getAdapter().getCount() - 1;
        menu.performItemClick(menu.getAdapter().getView(movies, null, menu), movies, movies);
        // Robolectric only records the start, so the recorded intent is built into a real activity
        // here.
        Category screen = Robolectric.buildActivity(Category.class, waitForStarted(Category.class)).setup().get();
        GridView grid = screen.findViewById(R.id.gridview);
        waitFor("the movies", () -> grid.getAdapter().getCount() == 12);
        assertEquals("فیلم", ((TextView) screen.findViewById(R.id.subjectp)).getText().toString());
        View newest = grid.getAdapter().getView(0, null, grid);
        assertEquals("مسافر شب", SingleMusicTest.text(newest, R.id.pname));
        // The rating keeps Latin digits, unlike the view counts.
        assertEquals("امتیاز : 6.5", SingleMusicTest.text(newest, R.id.prate));
        newest.findViewById(R.id.gvp).performClick();
        // A click on a cell's gvp view opens SingleMovie with the post's id as jid.
        assertEquals("404", waitForStarted(SingleMovie.class).getStringExtra("jid"));
        // all twelve on one page: no page 2 is asked
        scrollTo(grid, 11);
        // Twelve posts are fewer than a page of 20, so reaching the last cell asks no page 2.
        assertEquals(Arrays.asList("catname=movie&SortBy=date_DESC"), asked());
    }

    @Test
    public void failuresAreRetried() throws Exception {
        // While the server fails, the first load shows the error view and a toast; the refresh
        // icon hides the view at once and asks again.
        Server.setFailing(true);
        Category screen = open("turkishmusic");
        GridView grid = screen.findViewById(R.id.gridview);
        View error = screen.findViewById(R.id.errorlayout);
        waitFor("the error view", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("مشکل در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        Server.setFailing(false);
        screen.findViewById(R.id.ic_refresh).performClick();
        assertEquals(View.GONE, error.getVisibility());
        waitFor("the posts", () -> grid.getAdapter().getCount() == 6);

        // a failed refresh keeps the posts, with a toast and no error view
        Server.setFailing(true);
        ShadowToast.reset();
        pull(screen);
        waitFor("the toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void aFailedPageIsAskedAgain() throws Exception {
        Category screen = open("music");
        GridView grid = screen.findViewById(R.id.gridview);
        waitFor("the posts", () -> grid.getAdapter().getCount() == 20);
        // Page 2 fails: the toast shows and pgb is hidden; a scroll back to the top and down again
        // must ask the same page once more.
        Server.setFailing(true);
        scrollTo(grid, 19);
        waitFor("the toast", () -> "مشکل در ارتباط با سرور".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.pgb).getVisibility());
        Server.setFailing(false);
        scrollTo(grid, 0);
        scrollTo(grid, 19);
        waitFor("the next page", () -> grid.getAdapter().getCount() == 22);
        // Both page 2 queries keep the default date_DESC sort.
        assertEquals(Arrays.asList("catname=music&SortBy=date_DESC&page_number=2", "catname=music&SortBy=date_DESC&page_number=2"),
                asked().subList(1, asked().size()));
    }
}
