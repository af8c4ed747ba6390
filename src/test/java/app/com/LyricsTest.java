/*
 * Checks the Lyrics screen for a post that has lyrics and for one that has none. The first test
 * reaches Lyrics from a post screen, takes the intent it started and rebuilds the activity from
 * it, since Robolectric only records started activities and does not launch them. It then follows
 * the share sheet down to the ACTION_SEND text. The second test builds the intent by hand and
 * walks through the add form: the toggle, back, an empty submit, a failed send and a successful
 * one, whose recorded request fields are checked last.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** A post's lyrics shown and shared, and new lyrics sent. */
public class LyricsTest extends AppTestCase {

    @Before
    public void setUp() {
        // Reset before every test because the static would otherwise keep the value another test
        // set.
        Splash.serverUrl = "http://s1.example";
    }

    static String text(Lyrics activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE, which the tests compare against those constants.
     */
    static int shown(Lyrics activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void showsAndSharesLyrics() {
        // openPost opens post 101 through PlayTrackTest's own helper; its lyrics button must start
        // Lyrics with the pid and share-address extras.
        SingleMusic post = PlayTrackTest.openPost("101");
        post.findViewById(R.id.openlyrics).performClick();
        Intent intent = waitForStarted(Lyrics.class);
        assertEquals("101", intent.getStringExtra("pid"));
        assertEquals("http://server.example/post/101", intent.getStringExtra("Post_Sh_URL"));

        Lyrics activity = Robolectric.buildActivity(Lyrics.class, intent).setup().get();
        // The share button becoming visible marks that lyrics have arrived.
        waitFor("the lyrics", () -> shown(activity, R.id.sharelyrics) == View.VISIBLE);
        String lyrics = text(activity, R.id.lyricstxt);
        // The first argument is the failure message, so a failing run prints the actual lyrics.
        assertTrue(lyrics, lyrics.startsWith("باران پاییزی روی شیشه می زند\n"));
        assertEquals("آرش نیکنام - باران پاییزی", text(activity, R.id.LyricsTitle));
        assertEquals(View.VISIBLE, shown(activity, R.id.LyricsTopLine1));
        // When lyrics exist, the no-lyrics line stays INVISIBLE while the add button is GONE.
        assertEquals(View.INVISIBLE, shown(activity, R.id.notlyricstxtly));
        assertEquals(View.GONE, shown(activity, R.id.addlyrics));

        // the share sheet, then the chooser with title, lyrics and the post's address
        activity.findViewById(R.id.sharelyrics).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("اشتراک گذاری متن ترانه", ((TextView) sheet.findViewById(R.id.popupsharefa)).getText().toString());
        sheet.findViewById(R.id.sharepostlayout).performClick();
        // A tap on the share row must also dismiss the sheet.
        assertFalse(sheet.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the title, a blank line, the lyrics and another blank line.
        // It ends with a newline and the post address, and the assertions leave the text between
        // those fixed parts unchecked.
        assertTrue(shared, shared.startsWith("آرش نیکنام - باران پاییزی\n\n" + lyrics + "\n\n"));
        assertTrue(shared, shared.endsWith("\nhttp://server.example/post/101"));
    }

    @Test
    public void sendsNewLyrics() {
        // Built by hand: post 104 has no lyrics on the test server, and lyricsTitle supplies the
        // title that would otherwise come from a post screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Lyrics.class).putExtra("pid", "104")
                .putExtra("lyricsTitle", "نگار سپهری - رویای آبی").putExtra("Post_Sh_URL", "http://server.example/post/104");
        Lyrics activity = Robolectric.buildActivity(Lyrics.class, intent).setup().get();
        // The add button turning visible marks that the answer came back empty.
        waitFor("the answer", () -> shown(activity, R.id.addlyrics) == View.VISIBLE);
        assertEquals("متن این ترانه هنوز ثبت نشده است", text(activity, R.id.notlyricstxt));
        assertEquals(View.GONE, shown(activity, R.id.sharelyrics));

        // the form opens with "+", and back closes it without leaving
        TextView add = activity.findViewById(R.id.addlyrics);
        add.performClick();
        assertEquals(View.VISIBLE, shown(activity, R.id.add_new_lyrics));
        // The toggle label changes from + to - while the form is open.
        assertEquals("-", add.getText().toString());
        assertEquals("افزودن متن ترانه", text(activity, R.id.subjectp));
        activity.onBackPressed();
        assertEquals(View.GONE, shown(activity, R.id.add_new_lyrics));
        assertFalse(activity.isFinishing());
        // Reopens the form for the submit steps that follow.
        add.performClick();

        // nothing written
        activity.findViewById(R.id.submit_lyrics).performClick();
        // An empty lyrics field is turned away with this toast.
        assertEquals("متن ترانه را وارد کنید", ShadowToast.getTextOfLatestToast());

        // no answer from the server: the form stays as it is
        ((EditText) activity.findViewById(R.id.txt_lyrics)).setText("آسمان آبی\nرویای من");
        ((EditText) activity.findViewById(R.id.txt_name)).setText("مینا");
        Server.setFailing(true);
        activity.findViewById(R.id.submit_lyrics).performClick();
        waitFor("the failure", () -> "مشکل در ارتباط با سرور".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, shown(activity, R.id.add_new_lyrics));

        Server.setFailing(false);
        // Sent again with the same fields, and the recorded request below shows the typed text
        // survived the failed attempt.
        activity.findViewById(R.id.submit_lyrics).performClick();
        waitFor("the lyrics to be taken", () -> shown(activity, R.id.add_new_lyrics) == View.GONE);
        assertEquals("متن ترانه ثبت شد، از همراهی شما سپاسگزاریم", text(activity, R.id.notlyricstxt));
        assertEquals(View.GONE, shown(activity, R.id.addlyrics));
        // After a successful send, the heading goes back from the add-form title to the plain
        // lyrics title.
        assertEquals("متن ترانه", text(activity, R.id.subjectp));
        JSONObject sent = Server.recorded("lyrics").get(0);
        // The three fields are joined with | so one assert checks the post id, the lyrics with its
        // newline kept, and the name.
        assertEquals("104|آسمان آبی\nرویای من|مینا", sent.optString("postid") + "|" + sent.optString("Lyrics") + "|" + sent.optString("UserPreferName"));
    }
}
