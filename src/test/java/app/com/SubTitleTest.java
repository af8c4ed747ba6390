/*
 * Checks the SubTitle screen against the local server. Each test opens it with a post id and an
 * episode id and waits for the loading view to go. The tests then check the Persian and English
 * lists, a download's progress dialog, finished dialog and saved zip, a failed download's toast,
 * and the error view with retry. Server.setFailing decides which requests fail: before opening,
 * the list request fails; after the list loads, only the download fails.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import server.Server;

/** SubTitle: the Persian and English lists, a zip downloaded with progress, retry. */
public class SubTitleTest extends AppTestCase {

    @Before
    public void setUp() {
        // Reset before each test because serverUrl is static and the screen builds its request
        // URLs from it.
        Splash.serverUrl = "http://server.example";
    }

    private static SubTitle open(String postId, String eid) {
        // setup() runs create, start and resume, so the list request is already sent when the
        // screen is returned.
        return Robolectric.buildActivity(SubTitle.class, new Intent().putExtra("postid", postId).putExtra("eid", eid)).setup().get();
    }

    private static int visibility(SubTitle screen, int id) {
        // The id must exist in the screen's layout, or findViewById gives null and this throws
        // NullPointerException.
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void listsBothLanguagesAndDownloadsAZip() throws Exception {
        SubTitle screen = open("401", "1");
        waitFor("the list", () -> visibility(screen, R.id.loadinglayout) == View.GONE);
        // The title carries the season from the eid extra, here 1.
        assertEquals("زیرنویس ( فصل 1 )", ((TextView) screen.findViewById(R.id.subjectp)).getText().toString());
        ListView persian = screen.findViewById(R.id.sublistviewFA), english = screen.findViewById(R.id.sublistviewEN);
        assertEquals(1, persian.getAdapter().getCount());
        assertEquals(1, english.getAdapter().getCount());
        assertEquals(View.GONE, visibility(screen, R.id.notfoundFa));
        assertEquals(View.GONE, visibility(screen, R.id.notfoundEN));

        ((TabHost) screen.findViewById(R.id.tabHost)).setCurrentTab(1);
        // Switching to tab 1 shows the English list, and populateItems makes the ListView create
        // its rows, so getChildAt(0) is not null.
        shadowOf(english).populateItems();
        View row = english.getChildAt(0);
        assertEquals("The.Last.Journey.2019.BluRay.en", ((TextView) row.findViewById(R.id.sub_name)).getText().toString());
        english.performItemClick(row, 0, 0);

        // ProgressDialog extends AlertDialog and appears first, so the wait skips it until the
        // finished dialog replaces it as the latest.
        waitFor("the finished dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("دانلود تکمیل شد", ((TextView) done.findViewById(R.id.ms_user_title)).getText().toString());
        ProgressDialog progress = null;
        // The last ProgressDialog shown is the download's; a progress of 100 while no longer
        // showing means it reached the end and was dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog)
                progress = (ProgressDialog) d;
        assertEquals(100, progress.getProgress());
        assertTrue(!progress.isShowing());

        // The dots in the row's title become dashes in the saved file's name.
        File zip = new File(Environment.getExternalStorageDirectory(), "SampleApp/SubTitle/English/The-Last-Journey-2019-BluRay-en.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("The.Last.Journey.2019.BluRay.en.srt", entry.getName());
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("The Last Journey (2019)"));
        }

        done.findViewById(R.id.lyo_ms_user_button1).performClick();
        assertTrue(!done.isShowing());
    }

    @Test
    public void aFailedDownloadIsNotShownAsDone() {
        SubTitle screen = open("401", "1");
        waitFor("the list", () -> visibility(screen, R.id.loadinglayout) == View.GONE);
        ListView persian = screen.findViewById(R.id.sublistviewFA);
        shadowOf(persian).populateItems();
        // Failing is turned on only after the list has loaded, so just the download request fails.
        Server.setFailing(true);
        persian.performItemClick(persian.getChildAt(0), 0, 0);

        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("فایل دانلود شده دارای مشکل است لطفا دوباره امتحان کنید یا با پشتیبانی برنامه این مشکل را در میان بگذارید", ShadowToast.getTextOfLatestToast());
        // No finished dialog follows a failure: the progress dialog stays the latest alert and has
        // been dismissed.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void emptyEnglishListAndRetry() {
        // Failing is turned on before opening, so the first list request fails and the error view
        // appears.
        Server.setFailing(true);
        SubTitle screen = open("401", "2");
        waitFor("the error view", () -> visibility(screen, R.id.errorlayout) == View.VISIBLE);
        assertEquals(View.GONE, visibility(screen, R.id.loadinglayout));

        Server.setFailing(false);
        screen.findViewById(R.id.ic_refresh).performClick();
        // The error view is hidden as soon as refresh is clicked, before the new answer arrives.
        assertEquals(View.GONE, visibility(screen, R.id.errorlayout));
        waitFor("the list", () -> visibility(screen, R.id.loadinglayout) == View.GONE);
        assertEquals(View.GONE, visibility(screen, R.id.errorlayout));
        assertEquals(1, ((ListView) screen.findViewById(R.id.sublistviewFA)).getAdapter().getCount());
        assertEquals(View.GONE, visibility(screen, R.id.notfoundFa));
        // Episode 2 has no English subtitles: its adapter is empty and the not-found view is
        // shown.
        assertEquals(0, ((ListView) screen.findViewById(R.id.sublistviewEN)).getAdapter().getCount());
        assertEquals(View.VISIBLE, visibility(screen, R.id.notfoundEN));
    }
}
