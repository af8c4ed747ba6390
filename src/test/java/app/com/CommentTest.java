/*
 * Tests the Comment screen against the stub server: the list with its count and paging, a first
 * comment sent through the name and e-mail dialog, replies, and like and dislike votes. Each test
 * sets serverUrl and opens the screen through open(), which waits until sendloader is invisible as
 * the sign that the first load has ended. Sent comments and requests are read back from the
 * server's recorded lists. The name and e-mail live in the "Setting" preferences, which a test can
 * fill beforehand so that sending needs no dialog.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import server.Server;

/** A post's comments listed and paged, a comment and a reply sent, likes and dislikes. */
public class CommentTest extends AppTestCase {

    @Before
    public void setUp() {
        // Set before any screen is built, as Splash would set it at start.
        Splash.serverUrl = "http://s1.example";
    }

    static Comment open(Intent intent) {
        Comment activity = Robolectric.buildActivity(Comment.class, intent).setup().get();
        // sendloader turns INVISIBLE when the first load ends, whether it brought comments or
        // failed; aCommentSentAfterAFailedLoad opens the screen this way while the server is
        // failing.
        waitFor("the comments", () -> activity.findViewById(R.id.sendloader).getVisibility() == View.INVISIBLE);
        return activity;
    }

    static Comment open(String postId, String postType) {
        // pid and ptype are the extras the screen is started with, the same ones SingleMusic's
        // comments button sends.
        return open(new Intent(RuntimeEnvironment.getApplication(), Comment.class).putExtra("pid", postId).putExtra("ptype", postType));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Scrolls the list to its last row and lets the app answer. */
    static void scrollToEnd(GridView grid) {
        // Selecting the last row brings the end of the list into view; the wait, which is at once
        // true, only runs the main looper so any page request goes out.
        grid.setSelection(grid.getCount() - 1);
        waitFor("the scroll", () -> true);
    }

    @Test
    public void listsAndPagesComments() {
        // Post 101 has 48 comments; its comments button must start Comment with pid 101 and ptype
        // mp3.
        SingleMusic post = PlayTrackTest.openPost("101");
        post.findViewById(R.id.opencomments).performClick();
        Intent intent = waitForStarted(Comment.class);
        assertEquals("101", intent.getStringExtra("pid"));
        assertEquals("mp3", intent.getStringExtra("ptype"));
        Comment activity = open(intent);

        // 48 comments: the count, and the first page of 39, newest thread first
        assertEquals("در حال بررسی : ۴۸ نظر", text(activity.findViewById(R.id.wait_cm)));
        GridView grid = activity.findViewById(R.id.gridview);
        // The first page holds 39 of the 48, and the remaining nine come with page two.
        assertEquals(39, grid.getCount());
        CommentItem newest = (CommentItem) grid.getItemAtPosition(0);
        // The first row's name and text must match the adapter's first item, so the rows follow
        // the adapter's order.
        assertEquals(newest.getName() + newest.getText(), text(grid.getChildAt(0).findViewById(R.id.cname)) + text(grid.getChildAt(0).findViewById(R.id.ccomment)));
        // notcmtxtly is invisible when there are comments and visible when there are none, as the
        // next test shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.notcmtxtly).getVisibility());

        // the end of the list brings the rest, and nothing past it
        scrollToEnd(grid);
        waitFor("the second page", () -> grid.getCount() == 48);
        // A second scroll to the end, plus half a second of real time, must ask no third page:
        // exactly two loadcomment.php requests are recorded.
        scrollToEnd(grid);
        long until = System.currentTimeMillis() + 500;
        waitFor("half a second", () -> System.currentTimeMillis() > until);
        assertEquals(2, Server.recorded("requests").stream().filter(r -> r.optString("url").contains("loadcomment.php")).count());

        // a pull from the top loads page 1 again, and paging works again
        grid.setSelection(0);
        // The pull has to start from row 0, so the test first waits until the grid is at its top.
        waitFor("the top", () -> grid.getFirstVisiblePosition() == 0);
        SwipeRefreshLayout pulled = activity.findViewById(R.id.swipe_refresh_layout);
        pull(pulled);
        // The reload is done once page one's 39 rows are back and the spinner has stopped; paging
        // must then bring the other nine again.
        waitFor("the reload", () -> grid.getCount() == 39 && !pulled.isRefreshing());
        scrollToEnd(grid);
        waitFor("the second page again", () -> grid.getCount() == 48);
    }

    /** A finger pulling the list down from its top. */
    static void pull(View view) {
        // A touch down at y 10 in the middle of the width, moves every 30 px down to 1200, then
        // up: a long vertical drag.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 1200; y += 30)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // The spinner's move into place, whose end calls onRefresh, is not animated under
        // Robolectric (robolectric#5375): its end is reached here.
        try {
            Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            end.setAccessible(true);
            ((Animation.AnimationListener) end.get(view)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            // A missing field ends the test as an AssertionError rather than as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstCommentAsksNameAndEmail() {
        Comment activity = open("103", "mp3");
        assertEquals("در حال بررسی : ۰ نظر", text(activity.findViewById(R.id.wait_cm)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notcmtxtly).getVisibility());

        // nothing written yet
        activity.findViewById(R.id.send).performClick();
        assertEquals("نظر خود را بنویسید", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        EditText input = activity.findViewById(R.id.text_comment);
        input.setText("آهنگ زیبایی بود");
        activity.findViewById(R.id.send).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.setting_name_value)).setText("نرگس");
        // a top-level domain of 2 to 4 letters only
        ((EditText) dialog.findViewById(R.id.setting_email_value)).setText("narges@mail.example");
        // "example" has seven letters, so the save is refused with a toast and the dialog stays
        // open for the corrected address.
        dialog.findViewById(R.id.setting_save).performClick();
        assertEquals("آدرس ایمیل نامعتبر می باشد", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.setting_email_value)).setText("narges@mail.example.org");
        dialog.findViewById(R.id.setting_save).performClick();

        // Success means the toast and an emptied input; the dialog closes and the count rises from
        // ۰ to ۱.
        waitFor("the comment to be sent", () -> "نظر شما ثبت شد".equals(ShadowToast.getTextOfLatestToast())
                && input.getText().length() == 0);
        assertFalse(dialog.isShowing());
        assertEquals("در حال بررسی : ۱ نظر", text(activity.findViewById(R.id.wait_cm)));
        JSONObject c = Server.recorded("comments").get(0);
        // Post id, parent 0 for a top-level comment, type, name, e-mail and text are checked as
        // one joined string.
        assertEquals("103/0/mp3/نرگس/narges@mail.example.org/آهنگ زیبایی بود", c.optString("postid") + "/" + c.optString("parent") + "/"
                + c.optString("posttype") + "/" + c.optString("name") + "/" + c.optString("email") + "/" + c.optString("text"));
        // The name and e-mail given in the dialog are kept in "Setting" for later comments.
        SharedPreferences prefs = activity.getSharedPreferences("Setting", 0);
        assertEquals("نرگس/narges@mail.example.org", prefs.getString("name", "") + "/" + prefs.getString("email", ""));
    }

    @Test
    public void repliesLikesAndDislikes() {
        // name and e-mail given before
        RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0).edit()
                .putString("name", "کاوه").putString("email", "kaveh@mail.example.org").commit();
        Comment activity = open("102", "mp3");
        GridView grid = activity.findViewById(R.id.gridview);
        View row = grid.getChildAt(0);
        CommentItem item = (CommentItem) grid.getItemAtPosition(0);

        // lyreply on a row opens the reply bar, which names that comment's author; the reply sent
        // must carry the item's id as its parent, and the bar then closes.
        row.findViewById(R.id.lyreply).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.replyly).getVisibility());
        assertEquals("پاسخ به نظر \"" + item.getName() + "\"", text(activity.findViewById(R.id.replytxt)));
        ((EditText) activity.findViewById(R.id.text_comment)).setText("موافقم");
        activity.findViewById(R.id.send).performClick();
        waitFor("the reply to be sent", () -> Server.recorded("comments").size() == 1);
        JSONObject reply = Server.recorded("comments").get(0);
        assertEquals(item.getId() + "/کاوه/موافقم", reply.optString("parent") + "/" + reply.optString("name") + "/" + reply.optString("text"));
        waitFor("the reply bar to close", () -> activity.findViewById(R.id.replyly).getVisibility() == View.GONE);

        // like, then dislike instead, then the same dislike again
        int likes = Integer.parseInt(item.getLikes()), dislikes = Integer.parseInt(item.getDislikes());
        row.findViewById(R.id.cmLikeRL).performClick();
        waitFor("the like", () -> "این نظر را پسندیدید".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(counts(likes + 1, dislikes), counts(row));
        row.findViewById(R.id.cmDislikeRL).performClick();
        waitFor("the dislike", () -> "این نظر را نپسندیدید".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(counts(likes, dislikes + 1), counts(row));
        row.findViewById(R.id.cmDislikeRL).performClick();
        waitFor("the refusal", () -> "قبلا به این نظر رای داده اید".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(counts(likes, dislikes + 1), counts(row));
        // After the refusal the dislike icon shows again.
        assertEquals(View.VISIBLE, row.findViewById(R.id.cmDislikeIMG).getVisibility());

        // no answer from the server: the thumb comes back, the counts stay
        Server.setFailing(true);
        row.findViewById(R.id.cmLikeRL).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.cmLikeProg).getVisibility());
        waitFor("the failure", () -> "مشکل در ارتباط با سرور".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, row.findViewById(R.id.cmLikeIMG).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.cmLikeProg).getVisibility());
        assertEquals(counts(likes, dislikes + 1), counts(row));
    }

    @Test
    public void aCommentSentAfterAFailedLoad() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0).edit()
                .putString("name", "کاوه").putString("email", "kaveh@mail.example.org").commit();
        // The first load fails, yet a comment sent after the server recovers must still be
        // accepted.
        Server.setFailing(true);
        Comment activity = open("102", "mp3");
        Server.setFailing(false);
        EditText input = activity.findViewById(R.id.text_comment);
        input.setText("موافقم");
        activity.findViewById(R.id.send).performClick();
        waitFor("the comment to be sent", () -> "نظر شما ثبت شد".equals(ShadowToast.getTextOfLatestToast())
                && input.getText().length() == 0);
    }

    /**
     * Builds the expected "likes/dislikes" text in Persian digits as the row shows it: 3 and 1
     * give "۳/۱".
     */
    static String counts(int likes, int dislikes) {
        return unnamed.PersianNumbers.toPersianDigits(likes + "/" + dislikes);
    }

    /**
     * Joins the row's two count views in the same form, for comparison with the expected text.
     */
    static String counts(View row) {
        return text(row.findViewById(R.id.cmLikeTV)) + "/" + text(row.findViewById(R.id.cmDislikeTV));
    }
}
