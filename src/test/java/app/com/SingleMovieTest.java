/*
 * Checks SingleMovie against the test server. open builds the screen with a post id in the "jid"
 * extra, and each test waits for the content view to become visible before reading text fields,
 * check-mark images and the link list. Link rows are found by their label. Clicking a row hands
 * the file to another app, starts an in-app download or opens SubTitle, depending on the row kind
 * and the "downloadwith_movie" setting. setUp points Splash.serverUrl at the test server before
 * any screen is built.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.Server;

/** SingleMovie: the movie's details and its links; a subtitle row opens SubTitle. */
public class SingleMovieTest extends AppTestCase {

    @Before
    public void setUp() {
        // This is a static field, so it must be set before open builds the activity.
        Splash.serverUrl = "http://server.example";
    }

    private static SingleMovie open(String id) {
        return Robolectric.buildActivity(SingleMovie.class, new Intent().putExtra("jid", id)).setup().get();
    }

    private static String text(SingleMovie movie, int id) {
        return ((TextView) movie.findViewById(id)).getText().toString();
    }

    private static int image(SingleMovie movie, int id) {
        // The resource id the drawable was created from tells ic_true apart from ic_false.
        return shadowOf(((ImageView) movie.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The row of the link list whose label is the given text. */
    private static View row(ListView list, String label) {
        // populateItems lays the list out so its children exist; only laid-out rows are searched,
        // so a label below them is not found.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.titleurl)).getText().toString().equals(label))
                return list.getChildAt(i).findViewById(R.id.lnly1);
        throw new AssertionError("no row " + label);
    }

    @Test
    public void showsTheMovieAndItsLinks() {
        SingleMovie movie = open("401");
        waitFor("the movie", () -> movie.findViewById(R.id.content).getVisibility() == View.VISIBLE);

        assertEquals("آخرین سفر", text(movie, R.id.moviename));
        assertEquals("امتیاز : 7.4", text(movie, R.id.movierate));
        assertTrue(text(movie, R.id.moviedes).startsWith("مردی پس از سال ها"));
        assertTrue(text(movie, R.id.moviecounts).contains("۷۳ پسند"));
        assertEquals(R.drawable.ic_true, image(movie, R.id.moviesubtitle));
        assertEquals(R.drawable.ic_false, image(movie, R.id.moviedubbed));
        assertEquals(View.GONE, movie.findViewById(R.id.txtload).getVisibility());

        ListView links = movie.findViewById(R.id.linklist);
        // Post 401 has 6 link entries in its adapter: file rows, header rows and subtitle rows.
        assertEquals(6, links.getAdapter().getCount());

        // the download mode is "share" until Setting says otherwise: the file goes to another app
        row(links, "کیفیت 720p").performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://server.example/files/movie/401-720p.mp4", view.getDataString());

        row(links, "زیرنویس نسخه WEB-DL").performClick();
        // The subtitle row starts SubTitle with the post id and an eid of 2.
        Intent subtitles = waitForStarted(SubTitle.class);
        assertEquals("401", subtitles.getStringExtra("postid"));
        assertEquals("2", subtitles.getStringExtra("eid"));
    }

    @Test
    public void rowsKeepTheirKindWhenTheListScrolls() {
        SingleMovie movie = open("403");
        waitFor("the movie", () -> movie.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        ListView links = movie.findViewById(R.id.linklist);
        // The list is scrolled twenty times by 20 px, with a waitFor whose condition holds at once
        // between steps. Rows recycled by the scroll must still show the fields of their own kind.
        for (int i = 0; i < 20; i++) {
            links.scrollListBy(20);
            waitFor("the scroll", () -> true);
        }
        // a file row shows its size, a header or a subtitle row none
        for (int i = 0; i < links.getChildCount(); i++) {
            String label = ((TextView) links.getChildAt(i).findViewById(R.id.titleurl)).getText().toString();
            // The label is passed as the assertion message, so a failure names the row; only
            // labels starting with "کیفیت" keep filesize visible.
            assertEquals(label, label.startsWith("کیفیت") ? View.VISIBLE : View.GONE,
                    links.getChildAt(i).findViewById(R.id.filesize).getVisibility());
        }
    }

    @Test
    public void aFileDownloadedInTheAppIsAVideo() {
        // Setting downloadwith_movie to "app" before the screen is built switches file rows from
        // handing off the address to downloading in the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0).edit().putString("downloadwith_movie", "app").commit();
        SingleMovie movie = open("401");
        waitFor("the movie", () -> movie.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        row(movie.findViewById(R.id.linklist), "کیفیت 480p").performClick();
        assertEquals("شروع دانلود موزیک ویدئو ...", ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStorageDirectory(), "myBir3da/Video/401-480p.mp4");
        // The download counts as done when the file exists and DownloadController no longer lists
        // its address as active; checking existence alone could pass while writing goes on.
        waitFor("the download", () -> saved.exists() && !DownloadController.isNameActive("http://server.example/files/movie/401-480p.mp4"));
    }

    @Test
    public void unknownMovieAndServerFailure() {
        // Post id 1 is unknown, so the not-found text appears and the content stays hidden.
        SingleMovie missing = open("1");
        waitFor("the not-found text", () -> text(missing, R.id.txtload).equals("مطلبی یافت نشد"));
        assertEquals(View.GONE, missing.findViewById(R.id.content).getVisibility());

        // setFailing stays on until it is turned off, so it is cleared before the retry tap below.
        Server.setFailing(true);
        SingleMovie movie = open("402");
        waitFor("the error text", () -> text(movie, R.id.txtload).equals("مشکل در ارتباط با سرور"));
        assertEquals("مشکل در ارتباط با سرور", ShadowToast.getTextOfLatestToast());

        // a tap on the message loads again
        Server.setFailing(false);
        movie.findViewById(R.id.txtload).performClick();
        waitFor("the movie", () -> movie.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("سایه های شهر", text(movie, R.id.moviename));
        // After the retry, post 402 shows with its dubbed mark set to ic_true.
        assertEquals(R.drawable.ic_true, image(movie, R.id.moviedubbed));
    }
}
