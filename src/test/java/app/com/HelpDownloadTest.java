/*
 * Tests the first-run help path and the download-mode page. The first test creates
 * FirstTimeRunning.txt so Splash shows its help dialog, then follows it to HelpDownload. There it
 * checks that back and an incomplete choice are refused, saves four choices into Setting, and
 * follows the restarted Splash to Main with no dialog. The second test makes the install download
 * fail and checks that no activity is started afterwards.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.Server;

/** HelpDownload: the first start asks how to download and play, then goes on to Main. */
public class HelpDownloadTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fourModesAreSavedThenSplashGoesOn() throws Exception {
        // In this test the file's presence is what sends Splash to the help prompt.
        new File(app.getFilesDir(), "FirstTimeRunning.txt").createNewFile();
        Robolectric.buildActivity(Splash.class).setup();
        waitFor("the help prompt", () -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("راهنما", ((TextView) prompt.findViewById(R.id.help_title)).getText().toString());
        prompt.findViewById(R.id.help_ok).performClick();
        HelpDownload help = Robolectric.buildActivity(HelpDownload.class, waitForStarted(HelpDownload.class)).setup().get();

        // back does not leave before saving
        help.onBackPressed();
        assertEquals("با ذخیره کردن تنظیمات از این صفحه خارج می شوید !", ShadowToast.getTextOfLatestToast());
        // Back only shows a toast; the activity stays open until the settings are saved.
        assertFalse(help.isFinishing());

        // no choice for playing videos: refused
        help.findViewById(R.id.dlwithapp_music).performClick();
        help.findViewById(R.id.dlwithshare_movie).performClick();
        help.findViewById(R.id.dlwithapp_album).performClick();
        help.findViewById(R.id.savesetting).performClick();
        assertEquals("بهتر نیست نوع دانلودها را انتخاب کنید سپس ذخیره کنید ؟", ShadowToast.getTextOfLatestToast());
        SharedPreferences setting = app.getSharedPreferences("Setting", 0);
        // With three of the four groups chosen, save writes nothing, so the music choice is still
        // absent.
        assertNull(setting.getString("downloadwith_music", null));

        help.findViewById(R.id.dlwithshare_PlayVideo).performClick();
        help.findViewById(R.id.savesetting).performClick();
        // Once the video-playing choice is set, saving shows the result layout and stores app or
        // share for each group.
        assertEquals(View.VISIBLE, help.findViewById(R.id.resultlayout).getVisibility());
        assertEquals("app", setting.getString("downloadwith_music", null));
        assertEquals("share", setting.getString("downloadwith_movie", null));
        assertEquals("app", setting.getString("downloadwith_album", null));
        assertEquals("share", setting.getString("play_video_with", null));

        Intent back = waitForStarted(Splash.class);
        assertTrue(help.isFinishing());
        // Saving also marks page_splash as ok in help, which is why the restarted Splash goes to
        // Main without the dialog.
        assertEquals("ok", app.getSharedPreferences("help", 0).getString("page_splash", null));
        // reset clears the recorded latest dialog, so the null check below only sees dialogs from
        // the new Splash.
        ShadowDialog.reset();
        Robolectric.buildActivity(Splash.class, back).setup();
        waitForStarted(Main.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedAdmDownloadIsNotInstalled() {
        Splash.siteShareUrl = "http://server.example/files/apk/";
        Splash.latestAdmVersion = "5.1.2";
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the server failing, the downloaded file is reported faulty.
        Server.setFailing(true);
        HelpDownload help = Robolectric.buildActivity(HelpDownload.class).setup().get();
        help.findViewById(R.id.admdlbox).performClick();

        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("فایل دانلود شده دارای مشکل است لطفا دوباره امتحان کنید یا با پشتیبانی برنامه این مشکل را در میان بگذارید", ShadowToast.getTextOfLatestToast());
        // A null here means no intent of any kind was started after the box was tapped.
        assertNull(shadowOf(help).getNextStartedActivity());
    }
}
