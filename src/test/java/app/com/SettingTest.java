/*
 * Drives the Setting screen. Name and e-mail are checked on send and saved with the download and
 * video choices; each radio choice is also saved the moment it is clicked. The APK link downloads
 * the file to external storage and hands it to the installer through a content URI. If storage
 * permission is refused, it opens the file's address in a browser instead. setUp puts in place the
 * static values Splash would have loaded, from which the download address and file name are built.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.Server;

/** Setting: name and e-mail checked and saved, the four choices saved, the ADM Pro download and install. */
public class SettingTest extends AppTestCase {

    private static final String APK_URL = "http://server.example/files/apk/ADM-Pro-5.1.2.apk";

    @Before
    public void setUp() {
        // what Splash took from index.php
        Splash.siteShareUrl = "http://server.example/files/apk/";
        Splash.latestAdmVersion = "5.1.2";
        // With this set and no permission granted, the link first shows a help dialog, as the last
        // test shows.
        Splash.permissionHelpPending = true;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0);
    }

    private static Setting open() {
        return Robolectric.buildActivity(Setting.class).setup().get();
    }

    private static CharSequence error(Setting setting, int layout) {
        return ((TextInputLayout) setting.findViewById(layout)).getError();
    }

    @Test
    public void checksAndSavesNameEmailAndChoices() {
        Setting setting = open();
        // With nothing saved yet, the movie choice starts on share.
        assertTrue(((RadioButton) setting.findViewById(R.id.dlwithshare_movie)).isChecked());

        setting.findViewById(R.id.btn_send).performClick();
        // Sending with an empty name sets an error on the name field.
        assertEquals("لطفا نام خود را وارد کنید", error(setting, R.id.input_layout_names).toString());
        ((EditText) setting.findViewById(R.id.input_names)).setText(" علی ");
        ((EditText) setting.findViewById(R.id.input_emails)).setText("ali@");
        // The padded name now passes and its error is cleared; "ali@" fails the e-mail check.
        setting.findViewById(R.id.btn_send).performClick();
        assertNull(error(setting, R.id.input_layout_names));
        assertEquals("لطفا آدرس ایمیل معتبر وارد کنید", error(setting, R.id.input_layout_emails).toString());
        // When any check fails, the name is not saved.
        assertFalse(prefs().contains("name"));

        // a choice is saved as soon as it is made
        ((RadioButton) setting.findViewById(R.id.dlwithapp_movie)).performClick();
        // A clicked choice is written at once, with its own toast.
        assertEquals("app", prefs().getString("downloadwith_movie", ""));
        assertEquals("تنظیمات این بخش ذخیره شد!", ShadowToast.getTextOfLatestToast());
        ((RadioButton) setting.findViewById(R.id.dlwithapp_music)).performClick();
        ((RadioButton) setting.findViewById(R.id.dlwithapp_PlayVideo)).performClick();

        ((EditText) setting.findViewById(R.id.input_emails)).setText("ali@example.com");
        setting.findViewById(R.id.btn_send).performClick();
        assertEquals("ذخیره شد .", ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());
        // The name is saved trimmed.
        assertEquals("علی", prefs().getString("name", ""));
        assertEquals("ali@example.com", prefs().getString("email", ""));
        assertEquals("app", prefs().getString("downloadwith_music", ""));
        assertEquals("app", prefs().getString("downloadwith_movie", ""));
        // The album choice was never touched, so send saves its default, share.
        assertEquals("share", prefs().getString("downloadwith_album", ""));
        assertEquals("app", prefs().getString("play_video_with", ""));

        // shown again the next time
        Setting again = open();
        // Saved values come back as the field text and checked buttons when the screen opens
        // again.
        assertEquals("علی", ((EditText) again.findViewById(R.id.input_names)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.dlwithapp_music)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.dlwithshare_album)).isChecked());
    }

    @Test
    public void downloadsAndInstallsAdmPro() throws Exception {
        // With storage already granted, the link downloads at once, with no help dialog or
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Setting setting = open();
        setting.findViewById(R.id.url_dl_admpro).performClick();

        Intent install = waitForIntent(setting);
        File apk = new File(Environment.getExternalStorageDirectory(), "myTunora/APK/ADM_PRO-5.1.2.apk");
        assertTrue(apk.length() > 0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is handed out through the app's file provider, with read permission granted on
        // the URI.
        assertEquals("content://app.com.fileprovider/external/myTunora/APK/ADM_PRO-5.1.2.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the installer reads what was downloaded
        byte[] read = setting.getContentResolver().openInputStream(install.getData()).readAllBytes();
        assertEquals(Files.readAllBytes(apk.toPath()).length, read.length);

        ProgressDialog progress = null;
        // The last ProgressDialog shown is the download's; it reaches 100 and is closed.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog)
                progress = (ProgressDialog) d;
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aFailedDownloadIsNotInstalled() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the server set to fail, the download fails and the file is not installed.
        Server.setFailing(true);
        Setting setting = open();
        setting.findViewById(R.id.url_dl_admpro).performClick();

        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("فایل دانلود شده دارای مشکل است لطفا دوباره امتحان کنید یا با پشتیبانی برنامه این مشکل را در میان بگذارید", ShadowToast.getTextOfLatestToast());
        // No installer is started after the failure toast.
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void storageRefusedOpensTheDownloadInTheBrowser() {
        // No permission is granted here, so the help dialog comes first.
        Setting setting = open();
        setting.findViewById(R.id.url_dl_admpro).performClick();

        // first the help, then the system's question
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("راهنما", ((TextView) help.findViewById(R.id.help_title)).getText().toString());
        help.findViewById(R.id.help_ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(setting).getLastRequestedPermission();
        // The permission request uses request code 2017.
        assertEquals(2017, request.requestCode);

        // Both permissions are refused by calling the result method directly with the request's
        // own permission list.
        setting.onRequestPermissionsResult(2017, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent browser = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(APK_URL, browser.getDataString());
    }

    private static Intent waitForIntent(Setting setting) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores it in the
        // array for the caller.
        waitFor("the installer", () -> (started[0] = shadowOf(setting).getNextStartedActivity()) != null);
        return started[0];
    }
}
