/*
 * Checks SingleMusic against the test server: the post's fields, its link list, related posts and
 * comment button, album track expansion, the video player button, and the not-found and
 * server-failure states. open builds the screen from a "jid" extra and waits until either the
 * content shows or the loading text is replaced, so it serves both shown posts and error messages;
 * ShareTest also calls it. The row helpers read labels only from rows that are currently laid out.
 */
package app.com;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Server;

public class SingleMusicTest extends AppTestCase {

    static SingleMusic open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleMusic.class).putExtra("jid", id);
        SingleMusic screen = Robolectric.buildActivity(SingleMusic.class, intent).setup().get();
        // Load text that starts with "در حال" counts as still loading; any other text, such as the
        // not-found or error message, ends the wait.
        waitFor("the post", () -> screen.findViewById(R.id.content).getVisibility() == View.VISIBLE
                || !((TextView) screen.findViewById(R.id.txtload)).getText().toString().startsWith("در حال"));
        return screen;
    }

    /**
     * There are two overloads because Activity and View each declare their own findViewById.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The labels of the rows that a list shows, in order. */
    static List<String> rows(ViewGroup list, int id) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            labels.add(text(list.getChildAt(i), id));
        return labels;
    }

    /** The shown row of a list whose text view holds the label. */
    static View row(ViewGroup list, int id, String label) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), id).equals(label))
                return list.getChildAt(i);
        // The failure message lists the labels that were found, to show what was laid out.
        throw new AssertionError("no row " + label + " in " + rows(list, id));
    }

    @Test
    public void showsThePostWithItsLinksAndRelatedPosts() {
        SingleMusic screen = open("101");
        assertEquals("آرش نیکنام", text(screen, R.id.postartist));
        assertEquals("باران پاییزی", text(screen, R.id.posttrack));
        // post.php counts this view
        assertEquals("۱۴۸۲۸ بازدید", text(screen, R.id.postviews));
        assertEquals("۲۹۷ پسند", text(screen, R.id.postlikes));
        assertEquals("۴۸ نظر", text(screen, R.id.postcomments));
        assertEquals(View.GONE, screen.findViewById(R.id.playvideo).getVisibility());
        ViewGroup links = screen.findViewById(R.id.linklist);
        // There are three link rows in this order; row 1 holds the 320 file's address in its
        // fileurl view.
        assertEquals(Arrays.asList("پخش آنلاین", "دانلود با کیفیت 320", "دانلود با کیفیت 128"), rows(links, R.id.titleurl));
        assertEquals("http://server.example/files/music/101-320.mp3", text(links.getChildAt(1), R.id.fileurl));

        // the artist's other posts first, newest first
        ListView related = screen.findViewById(R.id.relatedlist);
        assertEquals(6, related.getChildCount());
        // Only the first four of the 6 related rows are checked: three by the post's own artist,
        // then one by another.
        assertEquals(Arrays.asList("آرش نیکنام", "آرش نیکنام", "آرش نیکنام", "آنا مورنو"), rows(related, R.id.title).subList(0, 4));
        assertEquals("عاشقانه", text(related.getChildAt(0), R.id.track));
        assertEquals("1403/06/20 | ۱۹۳۰۷ بازدید", text(related.getChildAt(0), R.id.cntinfo));
        // An item click on position 0 starts a new SingleMusic for post 113.
        related.performItemClick(related.getChildAt(0), 0, 0);
        assertEquals("113", waitForStarted(SingleMusic.class).getStringExtra("jid"));

        screen.findViewById(R.id.opencomments).performClick();
        Intent comments = waitForStarted(Comment.class);
        assertEquals("101", comments.getStringExtra("pid"));
        assertEquals("mp3", comments.getStringExtra("ptype"));
    }

    @Test
    public void anAlbumOpensItsTracksAndAVideoOffersItsPlayer() {
        SingleMusic album = open("201");
        ExpandableListView links = album.findViewById(R.id.linklist);
        // Album 201's list first shows only the full-album group, collapsed and marked "+".
        View group = row(links, R.id.titleurl, "دانلود آلبوم کامل");
        TextView toggle = group.findViewById(R.id.CollapseGroup);
        assertEquals("+", toggle.getText().toString());
        assertEquals(1, links.getChildCount());
        toggle.performClick();
        // One toggle click expands the group to 6 rows: the group itself, a tracks heading and 4
        // numbered tracks. The toggle then reads "-".
        waitFor("the tracks", () -> links.getChildCount() == 6);
        assertEquals(Arrays.asList("دانلود آلبوم کامل", "قطعه های آلبوم", "1. شهر خاموش", "2. چشم های تو", "3. قصه ما", "4. لبخند"),
                rows(links, R.id.titleurl));
        assertEquals("-", text(links.getChildAt(0), R.id.CollapseGroup));
        assertEquals(View.GONE, album.findViewById(R.id.playvideo).getVisibility());

        SingleMusic video = open("301");
        // Post 301 is a video, so playvideo is visible; the plain post and the album hide it.
        assertEquals(View.VISIBLE, video.findViewById(R.id.playvideo).getVisibility());
    }

    @Test
    public void anUnknownPostOrAFailingServer() {
        SingleMusic screen = open("999");
        assertEquals("مطلبی یافت نشد", text(screen, R.id.txtload));
        assertEquals(View.GONE, screen.findViewById(R.id.content).getVisibility());

        Server.setFailing(true);
        SingleMusic failed = open("102");
        // After the failure, both the txtload message and the latest toast carry the error text.
        assertEquals("مشکل در ارتباط با سرور", text(failed, R.id.txtload));
        assertEquals("مشکل در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        // a tap on the message loads again
        Server.setFailing(false);
        failed.findViewById(R.id.txtload).performClick();
        waitFor("the post", () -> failed.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("سارا مهرپور", text(failed, R.id.postartist));
    }
}
