/*
 * Settings screen that loads a user's name, email and four app-or-share choices from the private
 * "Setting" preferences, lets the user edit them, and writes them back. Each radio group saves its
 * own key as soon as it changes, while the submit button validates name and email and then writes
 * everything before closing. A separate flow checks storage permissions, downloads an .apk into
 * external storage on a background task with a progress dialog, and hands the file to the package
 * installer, opening a browser link instead when permission is refused. onCreate must run first,
 * since it creates the shared preferences editor and the view fields that every listener uses.
 */
package app.com;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityVisibility;
import unnamed.ApkUriHelper;
import android.support.v4.app.ActivityCompat;

/**
 * Activity whose listeners are inner classes so they can read the view fields and the editor set
 * up in onCreate; it also hosts the download task's progress dialog under dialog id 0.
 */
public class Setting extends AppCompatActivity {

    /**
     * Static, so one preferences handle and editor are shared by all instances; onCreate reassigns
     * both each time, and every listener writes through this editor and commits.
     */
    private static SharedPreferences preferences = null;
    private static SharedPreferences.Editor preferencesEditor = null;

    private String savedName;
    private String savedEmail;

    /**
     * Stored choices read in onCreate; each is "app", "share" or "" when never saved, and only
     * "app" selects the app radio, so "" shows the share radio checked.
     */
    private String musicDownloadWith;
    private String movieDownloadWith;
    private String albumDownloadWith;
    private String playVideoWith;

    private EditText nameInput;
    private EditText emailInput;

    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;

    private TextView subjectView;
    private Typeface typeface;

    private RadioButton musicAppRadio;
    private RadioButton musicShareRadio;
    private RadioButton movieAppRadio;
    private RadioButton movieShareRadio;
    private RadioButton albumAppRadio;
    private RadioButton albumShareRadio;
    private RadioButton playVideoAppRadio;
    private RadioButton playVideoShareRadio;

    /**
     * Built by onCreateDialog for id 0 and updated by the download task; it stays null until the
     * first download starts, which is why onPause checks it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Asks for the soft keyboard to stay visible only when the view actually took focus, so a
     * refused focus request leaves the input mode unchanged.
     */
    private void requestFocusWithKeyboard(final View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Rejects null or empty input first, then requires the whole string to match the platform
     * email pattern, so text around an otherwise valid address fails.
     */
    private static boolean isValidEmail(final String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }

    /**
     * A blank or whitespace-only name shows an error, drawn in the screen's typeface through a
     * FontSpan over the whole message, and moves focus and keyboard to the field; on success the
     * error is cleared and the error area disabled so the layout shrinks back.
     */
    private boolean validateName() {

        if (nameInput.getText().toString().trim().equals("")) {
            final SpannableString errorText = new SpannableString("لطفا نام خود را وارد کنید");
            errorText.setSpan(new FontSpan(typeface), 0, errorText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameLayout.setError(errorText);
            requestFocusWithKeyboard(nameInput);
            return false;
        } else {
            nameLayout.setError(null);
            nameLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateEmail() {
        final String email = emailInput.getText().toString().trim();

        if (email.equals("") || !isValidEmail(email)) {
            final SpannableString errorText = new SpannableString("لطفا آدرس ایمیل معتبر وارد کنید");
            errorText.setSpan(new FontSpan(typeface), 0, errorText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emailLayout.setError(errorText);
            requestFocusWithKeyboard(emailInput);
            return false;
        } else {
            emailLayout.setError(null);
            emailLayout.setErrorEnabled(false);
        }

        return true;
    }


    /**
     * Saves the music choice the moment the group changes; it reads the checked id from the group
     * it was given rather than the callback argument, and an id matching neither radio writes
     * nothing. The movie, album and video listeners follow the same pattern with their own keys.
     */
    class MusicCheckListener implements RadioGroup.OnCheckedChangeListener {
        final RadioGroup musicGroup;

        MusicCheckListener(final RadioGroup musicGroup) {
            this.musicGroup = musicGroup;
        }


        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            final int radioId = musicGroup.getCheckedRadioButtonId();

            if (radioId == musicAppRadio.getId()) {
                preferencesEditor.putString("downloadwith_music", "app");
                // commit writes synchronously, so the value is stored before the toast confirms
                // it.
                preferencesEditor.commit();
                Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
            } else if (radioId == musicShareRadio.getId()) {
                preferencesEditor.putString("downloadwith_music", "share");
                preferencesEditor.commit();
                Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class MovieCheckListener implements RadioGroup.OnCheckedChangeListener {
        final RadioGroup movieGroup;

        MovieCheckListener(final RadioGroup movieGroup) {
            this.movieGroup = movieGroup;
        }


        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            final int radioId = movieGroup.getCheckedRadioButtonId();

            if (radioId == movieAppRadio.getId()) {
                preferencesEditor.putString("downloadwith_movie", "app");
                preferencesEditor.commit();
                Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
            } else if (radioId == movieShareRadio.getId()) {
                preferencesEditor.putString("downloadwith_movie", "share");
                preferencesEditor.commit();
                Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class AlbumCheckListener implements RadioGroup.OnCheckedChangeListener {
        final RadioGroup albumGroup;

        AlbumCheckListener(final RadioGroup albumGroup) {
            this.albumGroup = albumGroup;
        }


        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            final int radioId = albumGroup.getCheckedRadioButtonId();

            if (radioId == albumAppRadio.getId()) {
                preferencesEditor.putString("downloadwith_album", "app");
                preferencesEditor.commit();
                Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
            } else if (radioId == albumShareRadio.getId()) {
                preferencesEditor.putString("downloadwith_album", "share");
                preferencesEditor.commit();
                Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Stores under the play_video_with key, which follows a different naming pattern from the
     * three downloadwith_ keys.
     */
    class PlayVideoCheckListener implements RadioGroup.OnCheckedChangeListener {
        final RadioGroup playVideoGroup;

        PlayVideoCheckListener(final RadioGroup playVideoGroup) {
            this.playVideoGroup = playVideoGroup;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            final int radioId = playVideoGroup.getCheckedRadioButtonId();

            if (radioId == playVideoAppRadio.getId()) {
                preferencesEditor.putString("play_video_with", "app");
                preferencesEditor.commit();
                Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
            } else if (radioId == playVideoShareRadio.getId()) {
                preferencesEditor.putString("play_video_with", "share");
                preferencesEditor.commit();
                Toast.makeText(Setting.this, "تنظیمات این بخش ذخیره شد!", Toast.LENGTH_SHORT).show();
            }


        }
    }

    /**
     * Holds the four groups passed from onCreate so one click can read every current selection.
     */
    class SaveSettingsClickListener implements View.OnClickListener {
        final RadioGroup musicGroup;
        final RadioGroup movieGroup;
        final RadioGroup albumGroup;
        final RadioGroup playVideoGroup;

        SaveSettingsClickListener(final RadioGroup musicGroup,
                                  final RadioGroup movieGroup,
                                  final RadioGroup albumGroup,
                                  final RadioGroup playVideoGroup) {
            this.musicGroup = musicGroup;
            this.movieGroup = movieGroup;
            this.albumGroup = albumGroup;
            this.playVideoGroup = playVideoGroup;
        }

        @Override
        public void onClick(final View v) {
            // Name is checked first; if it fails, the email is not validated, so only one field
            // shows an error and takes focus at a time.
            if (validateName()) {
                if (validateEmail()) {
                    // These two puts are only staged; the first commit below writes them, so they
                    // persist only when the music group has a selection.
                    preferencesEditor.putString("name", nameInput.getText().toString().trim());
                    preferencesEditor.putString("email", emailInput.getText().toString().trim());

                    final int selectedMusicRadioButtonId = musicGroup.getCheckedRadioButtonId();

                    // The groups are handled in a fixed order: music and movie must have a
                    // selection or the chain stops with a hint toast, album may be empty (a hint
                    // is shown and the chain goes on), and only a checked video group leads to the
                    // final toast and finish.
                    if (selectedMusicRadioButtonId != View.NO_ID) {
                        if (selectedMusicRadioButtonId == musicAppRadio.getId()) {
                            preferencesEditor.putString("downloadwith_music", "app");
                        }

                        if (selectedMusicRadioButtonId == musicShareRadio.getId()) {
                            preferencesEditor.putString("downloadwith_music", "share");
                        }

                        preferencesEditor.commit();


                        final int selectedMovieRadioButtonId = movieGroup.getCheckedRadioButtonId();

                        if (selectedMovieRadioButtonId != View.NO_ID) {
                            if (selectedMovieRadioButtonId == movieAppRadio.getId()) {
                                preferencesEditor.putString("downloadwith_movie", "app");
                            }

                            if (selectedMovieRadioButtonId == movieShareRadio.getId()) {
                                preferencesEditor.putString("downloadwith_movie", "share");
                            }

                            preferencesEditor.commit();


                            final int selectedAlbumRadioButtonId = albumGroup.getCheckedRadioButtonId();

                            if (selectedAlbumRadioButtonId != View.NO_ID) {
                                if (selectedAlbumRadioButtonId == albumAppRadio.getId()) {
                                    preferencesEditor.putString("downloadwith_album", "app");
                                }

                                if (selectedAlbumRadioButtonId == albumShareRadio.getId()) {
                                    preferencesEditor.putString("downloadwith_album", "share");
                                }

                                preferencesEditor.commit();

                            } else
                                Toast.makeText(
                                        Setting.this,
                                        "بهتر نیست نوع دانلود بخش  آلبوم را انتخاب کنید سپس ذخیره کنید ؟",
                                        Toast.LENGTH_LONG
                                ).show();

                            // Reached whenever the movie group had a selection, whether or not the
                            // album group did.
                            final int selectedPlayVideoRadioButtonId = playVideoGroup.getCheckedRadioButtonId();


                            if (selectedPlayVideoRadioButtonId != View.NO_ID) {
                                if (selectedPlayVideoRadioButtonId == playVideoAppRadio.getId()) {
                                    preferencesEditor.putString("play_video_with", "app");
                                }

                                if (selectedPlayVideoRadioButtonId == playVideoShareRadio.getId()) {
                                    preferencesEditor.putString("play_video_with", "share");
                                }

                                preferencesEditor.commit();

                                Toast.makeText(Setting.this, "ذخیره شد .", Toast.LENGTH_SHORT).show();
                                // Closing uses the same hold-and-fade transition as the close
                                // button and the back key.
                                finish();
                                overridePendingTransition(R.anim.acthold, R.anim.fadeout);


                            } else
                                Toast.makeText(
                                        Setting.this,
                                        "بهتر نیست نوع دانلود بخش  پخش موزیک ویدئو را انتخاب کنید سپس ذخیره کنید ؟",
                                        Toast.LENGTH_LONG
                                ).show();

                        } else
                            Toast.makeText(
                                    Setting.this,
                                    "بهتر نیست نوع دانلود بخش  موزیک ویدیو را انتخاب کنید سپس ذخیره کنید ؟",
                                    Toast.LENGTH_LONG
                            ).show();
                    } else
                        Toast.makeText(
                                Setting.this,
                                "بهتر نیست نوع دانلود بخش موزیک را انتخاب کنید سپس ذخیره کنید ؟",
                                Toast.LENGTH_LONG
                        ).show();
                }
            }


        }
    }


    /**
     * Starts the download only when requestStoragePermissions returns false, meaning nothing had
     * to be requested; otherwise onRequestPermissionsResult starts it once the user answers.
     */
    class AdmProDownloadClickListener implements  View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!requestStoragePermissions()) {
                // The remote name is Splash.siteShareUrl, a fixed prefix, Splash.latestAdmVersion
                // and ".apk"; the task saves the download under a different local file name built
                // from the same version.
                String APKUrl = Splash.siteShareUrl + "ADM-Pro-" + Splash.latestAdmVersion + ".apk";
                new ApkDownloadTask().execute(APKUrl);

            }
        }
    }

    /**
     * Opens the store listing through a market: Uri; when no installed app handles that scheme,
     * startActivity throws and the catch shows a toast instead of crashing.
     */
    class AdmMarketClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dv.adm")));
            }
            catch (Exception e)
            {
                Toast.makeText(
                        getApplicationContext(),
                        "فروشگاه اپلیکیشنی بر روی دستگاه شما نصب نیست ، لطف یک فروشگاه اپلیکیشن مانند فروشگاه گوگل پلی را دانلود کنید .",
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Same store-link pattern as AdmMarketClickListener, with a different package id.
     */
    class MxPlayerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
            }
            catch (Exception e)
            {
                Toast.makeText(
                        getApplicationContext(),
                        "فروشگاه اپلیکیشنی بر روی دستگاه شما نصب نیست ، لطف یک فروشگاه اپلیکیشن مانند فروشگاه گوگل پلی را دانلود کنید .",
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Shares its finish-and-transition steps with onBackPressed and the successful save.
     */
    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
            overridePendingTransition(R.anim.acthold, R.anim.fadeout);
        }
    }




    /**
     * The back key closes the screen with the same transition as the close button rather than the
     * default animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.setting);

        final TextView urlDlAdm = (TextView) findViewById(R.id.url_dl_adm);
        final TextView urlDlMx = (TextView) findViewById(R.id.url_dl_mx);

        findViewById(R.id.url_dl_admpro).setOnClickListener(new AdmProDownloadClickListener());
        urlDlAdm.setOnClickListener(new AdmMarketClickListener());
        urlDlMx.setOnClickListener(new MxPlayerClickListener());

        // One typeface loaded from assets is reused for every text view, radio, button, error span
        // and dialog on this screen.
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");

        subjectView = (TextView)findViewById(R.id.subjectp);
        subjectView.setTypeface(typeface);
        nameInput = (EditText) findViewById(R.id.input_names);
        emailInput = (EditText) findViewById(R.id.input_emails);

        nameInput.setTypeface(typeface);
        emailInput.setTypeface(typeface);

        nameLayout = (TextInputLayout) findViewById(R.id.input_layout_names);
        nameLayout.setTypeface(typeface);

        emailLayout = (TextInputLayout) findViewById(R.id.input_layout_emails);
        emailLayout.setTypeface(typeface);

        findViewById(R.id.close).setOnClickListener(new CloseClickListener());

        // Opens the "Setting" file through the application context; the editor created here is the
        // one every listener commits through.
        preferences = getApplicationContext().getSharedPreferences("Setting", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        savedName = preferences.getString("name", "");
        savedEmail = preferences.getString("email", "");

        musicDownloadWith = preferences.getString("downloadwith_music", "");
        movieDownloadWith = preferences.getString("downloadwith_movie", "");
        albumDownloadWith = preferences.getString("downloadwith_album", "");
        playVideoWith = preferences.getString("play_video_with", "");

        nameInput.setText(savedName);
        emailInput.setText(savedEmail);


        musicAppRadio = (RadioButton) findViewById(R.id.dlwithapp_music);
        musicShareRadio = (RadioButton) findViewById(R.id.dlwithshare_music);
        movieAppRadio = (RadioButton) findViewById(R.id.dlwithapp_movie);
        movieShareRadio = (RadioButton) findViewById(R.id.dlwithshare_movie);
        albumAppRadio = (RadioButton) findViewById(R.id.dlwithapp_album);
        albumShareRadio = (RadioButton) findViewById(R.id.dlwithshare_album);
        playVideoAppRadio = (RadioButton) findViewById(R.id.dlwithapp_PlayVideo);
        playVideoShareRadio = (RadioButton) findViewById(R.id.dlwithshare_PlayVideo);


        musicAppRadio.setTypeface(typeface);
        musicShareRadio.setTypeface(typeface);
        movieAppRadio.setTypeface(typeface);
        movieShareRadio.setTypeface(typeface);
        albumAppRadio.setTypeface(typeface);
        albumShareRadio.setTypeface(typeface);
        playVideoAppRadio.setTypeface(typeface);
        playVideoShareRadio.setTypeface(typeface);


        // Radios are set before the change listeners are attached, so restoring the stored state
        // neither writes preferences nor shows the saved toast.
        if (musicDownloadWith.equals("app"))
            musicAppRadio.setChecked(true);
        else
            musicShareRadio.setChecked(true);

        if (movieDownloadWith.equals("app"))
            movieAppRadio.setChecked(true);
        else
            movieShareRadio.setChecked(true);

        if (albumDownloadWith.equals("app"))
            albumAppRadio.setChecked(true);
        else
            albumShareRadio.setChecked(true);

        if (playVideoWith.equals("app"))
            playVideoAppRadio.setChecked(true);
        else
            playVideoShareRadio.setChecked(true);


        final RadioGroup musicRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_music);
        final RadioGroup movieRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_movie);
        final RadioGroup albumRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_album);
        final RadioGroup playVideoRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_PlayVideo);


        // From here on, any user change to a group is committed immediately, independent of the
        // submit button.
        musicRadioGroup.setOnCheckedChangeListener(new MusicCheckListener(musicRadioGroup));
        movieRadioGroup.setOnCheckedChangeListener(new MovieCheckListener(movieRadioGroup));
        albumRadioGroup.setOnCheckedChangeListener(new AlbumCheckListener(albumRadioGroup));
        playVideoRadioGroup.setOnCheckedChangeListener(new PlayVideoCheckListener(playVideoRadioGroup));


        final Button submitButton = (Button) findViewById(R.id.btn_send);

        submitButton.setTypeface(typeface);

        submitButton.setOnClickListener(new SaveSettingsClickListener(
                musicRadioGroup,
                movieRadioGroup,
                albumRadioGroup,
                playVideoRadioGroup
        ));


    }

    /**
     * Downloads the file named by the first argument, reporting whole-percent progress as strings,
     * and returns the local path, or null when any step throws.
     */
    class ApkDownloadTask extends AsyncTask<String, String, String> {


        protected String doInBackground(String... aurl) {
            int count;

            try {

                // Ensures the target directory under external storage exists; mkdirs also creates
                // any missing parents.
                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/myTunora/APK/");
                if (!folder.exists())
                    folder.mkdirs();

                File apkFile = new File(folder, "ADM_PRO-" + Splash.latestAdmVersion + ".apk");

                // An existing file is treated as complete and returned without a network request,
                // which is why a failed attempt deletes its partial file below.
                if (!apkFile.exists()) {
                    URL url = new URL(aurl[0]);
                    URLConnection conexion = url.openConnection();
                    conexion.connect();

                    // Expected total size from the response header, used as the divisor for the
                    // percentage.
                    int lenghtOfFile = conexion.getContentLength();


                    // A second stream is opened from the URL for the body, buffered at 8192 bytes
                    // and read in 1024-byte chunks.
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    OutputStream output = new FileOutputStream(apkFile);

                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        // total is a long, so total * 100 cannot overflow an int for large files;
                        // for example 1,000,000 of 2,000,000 bytes gives 100,000,000 / 2,000,000 =
                        // 50.
                        total += count;
                        // publishing the progress....
                        String progress = "" + (int) ((total * 100) / lenghtOfFile);

                        publishProgress(progress);

                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();

                }
                // Reached both after a fresh download and when the file was already present.
                return apkFile.toString();

            } catch (Exception e) {
                Log.e("Error: ", e.toString());
                // a partial file would be installed by every later tap, so it goes
                new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/myTunora/APK/", "ADM_PRO-" + Splash.latestAdmVersion + ".apk").delete();
            }

            // null tells onPostExecute that the attempt failed.
            return null;
        }

        /**
         * Runs on the UI thread for each publishProgress call and parses the percent string back
         * to an int for the dialog.
         */
        protected void onProgressUpdate(String... strings) {
            reportProgress(strings[0]);
        }

        /**
         * showDialog(0) triggers onCreateDialog, which builds progressDialog before any progress
         * update needs it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(0);
        }

        @Override
        protected void onPostExecute(String path) {
            // A non-null path goes straight to installation, which dismisses the dialog itself; on
            // failure the dialog is removed, so a later download builds a fresh one through
            // onCreateDialog.
            if (path != null)
                installApk(path);
            else {
                removeDialog(0);
                Toast.makeText(Setting.this, "فایل دانلود شده دارای مشکل است لطفا دوباره امتحان کنید یا با پشتیبانی برنامه این مشکل را در میان بگذارید", Toast.LENGTH_LONG).show();
            }
        }

        private void reportProgress(final String progress) {

            progressDialog.setProgress(Integer.parseInt(progress));


        }

        /**
         * Rebuilds the local file from Splash.latestAdmVersion rather than using the path
         * argument, so both places must produce the same file name.
         */
        protected void installApk(String path) {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/myTunora/APK/");
            if (!folder.exists())
                folder.mkdirs();

            File apkFile = new File(folder, "ADM_PRO-" + Splash.latestAdmVersion + ".apk");
            try {
                // dismissDialog throws when dialog 0 was never shown; the exception is printed and
                // installation continues.
                dismissDialog(0);
            } catch (Exception e) {
                e.printStackTrace();
            }


            Log.e("Tunora", "ActivityVisibility.fileProviderSuffix : " + ActivityVisibility.fileProviderSuffix);

            // Opens the file with the package-archive MIME type so the system installer handles
            // it; the Uri and its grants come from ApkUriHelper.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    ApkUriHelper.getUriForFile(Setting.this, apkFile),
                    "application/vnd.android.package-archive"
            );

            // NEW_TASK starts the installer as its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApkUriHelper.grantUriPermissions(intent.getData(), intent);

            startActivity(intent);

        }

    }


    /**
     * Only id 0 is handled: it builds a determinate horizontal dialog with range 0 to 100,
     * matching the task's percentages, and non-cancelable while the download runs; any other id
     * returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == 0) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("در حال دانلود ADM Pro " + Splash.latestAdmVersion + " ...");
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);

            progressDialog.show();
            dialog = progressDialog;

        }

        return dialog;
    }

    /**
     * While the screen is paused, a visible progress dialog becomes cancelable so it can be
     * dismissed on return; the static visibility flag is cleared here and set again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.setCancelable(true);
            }
        }

        ActivityVisibility.activityVisible = false;
    }

    /**
     * Handles only request code 2017, the code used by requestStoragePermissions; the first and
     * last entries of grantResults are checked because the request holds one or two storage
     * permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2017: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0
                        || ((grantResults[0] != PackageManager.PERMISSION_GRANTED) &&
                        (grantResults[grantResults.length - 1] != PackageManager.PERMISSION_GRANTED))) {
                    // Both denied, or the request cancelled: the file is opened in a browser
                    // instead of being downloaded in-app.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Splash.siteShareUrl + "ADM-Pro-" + Splash.latestAdmVersion + ".apk"));
                    startActivity(browserIntent);
                } else {
                    // Both granted starts the download; a mix, for example read granted and write
                    // denied giving [GRANTED, DENIED], falls through to the explanation dialog.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                        String APKUrl = Splash.siteShareUrl + "ADM-Pro-" + Splash.latestAdmVersion + ".apk";
                        new ApkDownloadTask().execute(APKUrl);

                    } else {
                        // The dialog cannot be dismissed by back or an outside touch, so the user
                        // must choose retry or the browser link.
                        final AlertDialog myDialog = new AlertDialog.Builder(this).create();
                        final LayoutInflater layoutInflater = getLayoutInflater();
                        final View view = layoutInflater.inflate(R.layout.request_permisson_dialog, null);

                        myDialog.setView(view);

                        myDialog.setCanceledOnTouchOutside(false);
                        myDialog.setCancelable(false);

                        myDialog.show();

                        final TextView helpTitle = (TextView) view.findViewById(R.id.help_title);
                        final TextView helpDesc = (TextView) view.findViewById(R.id.help_desc);
                        final TextView helpOk = (TextView) view.findViewById(R.id.help_ok);
                        final TextView helpNo = (TextView) view.findViewById(R.id.help_no);

                        helpTitle.setText("خطا");
                        helpDesc.setText("کاربر گرامی \n اجازه دسترسی به حافظه تلفن به طور کامل به برنامه داده نشده است ؛ لطفا در صورت تمایل برای استفاده از مدیریت دانلود داخلی برنامه " +
                                "و امکان ذخیره فایل ها در حافظه تلفن " +
                                "توسط برنامه ، به صورت کامل اجازه دسترسی به حافظه تلفن را برای برنامه صادر فرمایید . ");
                        helpOk.setText("متوجه شدم");
                        helpNo.setText("لغو");

                        helpTitle.setTypeface(typeface);
                        helpDesc.setTypeface(typeface);
                        helpOk.setTypeface(typeface);


                        helpOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View iv) {
                                myDialog.dismiss();
                                // Retry runs the check again, which requests only the permissions
                                // still missing and returns through this callback once more.
                                requestStoragePermissions();
                            }
                        });
                        helpNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View iv) {
                                myDialog.dismiss();
                                // Cancelling takes the same browser route as an outright denial.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Splash.siteShareUrl + "ADM-Pro-" + Splash.latestAdmVersion + ".apk"));
                                startActivity(browserIntent);
                            }
                        });

                    }
                }

                break;
            }
        }

    }

    /**
     * Returns true when a request was issued and the caller must wait for
     * onRequestPermissionsResult; returns false when both read and write storage permissions are
     * held, or below Android M, where runtime permissions do not exist.
     */
    public boolean requestStoragePermissions() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissionsNeeded = new ArrayList<String>();
            boolean havePermission = true;
            // Both permissions are checked separately so that only the missing ones are requested.
            final int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            final int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if ((readPermission != PackageManager.PERMISSION_GRANTED) || (writePermission != PackageManager.PERMISSION_GRANTED)) {

                if (readPermission != PackageManager.PERMISSION_GRANTED)
                    permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

                if (writePermission != PackageManager.PERMISSION_GRANTED)
                    permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                havePermission = false;

            }

            // Non-empty only when havePermission was cleared above, so the explanation is always
            // added before the greeting is inserted at index 0.
            if (permissionsNeeded.size() != 0) {
                // Copied to an array because requestPermissions takes a String[]; it holds one or
                // two entries, read before write.
                String[] permissionsNeededArray = new String[permissionsNeeded.size()];
                for (int i = 0; i < permissionsNeeded.size(); i++) {
                    permissionsNeededArray[i] = permissionsNeeded.get(i);
                }

                final StringBuilder msgBuilder = new StringBuilder();
                if (!havePermission) {
                    msgBuilder.append("لطفا در ادامه ، اجازه دسترسی به حافظه و محل ذخیره سازی فایل ها را برای برنامه صادر کنید ، برنامه از این دسترسی برای ذخیره موزیک و موزیک ویدئو های دانلود شده در حافظه تلفن شما استفاده می کند ، در صورت اجازه ندادن برای استفاده از این دسترسی ، برای دانلود فایل ها شما قادر به استفاده از مدیریت دانلود داخلی برنامه نخواهید بود و باید حتما از یک برنامه مدیریت دانلود برای این منظور استفاده کنید  . \n");
                }
                msgBuilder.insert(0, "کاربر گرامی \n");
                // The help dialog is shown only while Splash.permissionHelpPending is set; the
                // flag is cleared before showing, so later calls go straight to the system prompt.
                if (Splash.permissionHelpPending) {
                    Splash.permissionHelpPending = false;
                    final AlertDialog myDialog = new AlertDialog.Builder(this).create();
                    final LayoutInflater layoutInflater = getLayoutInflater();
                    final View view = layoutInflater.inflate(R.layout.helpdial, null);
                    myDialog.setView(view);

                    myDialog.setCanceledOnTouchOutside(false);
                    myDialog.setCancelable(false);

                    myDialog.show();

                    final TextView helpTitle = (TextView) view.findViewById(R.id.help_title);
                    final TextView helpDesc = (TextView) view.findViewById(R.id.help_desc);
                    final TextView helpOk = (TextView) view.findViewById(R.id.help_ok);
                    helpTitle.setText("راهنما");
                    helpDesc.setText(msgBuilder.toString());
                    helpOk.setText("متوجه شدم");

                    helpTitle.setTypeface(typeface);
                    helpDesc.setTypeface(typeface);
                    helpOk.setTypeface(typeface);


                    helpOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View iv) {
                            myDialog.dismiss();
                            // The system request is made only after the user acknowledges the help
                            // dialog.
                            ActivityCompat.requestPermissions(Setting.this, permissionsNeededArray, 2017);
                        }
                    });

                } else {
                    ActivityCompat.requestPermissions(this, permissionsNeededArray, 2017);
                }

                 // Set on both paths, since each ends in a request whose answer arrives in
                 // onRequestPermissionsResult.
                 result = true;
            }
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityVisibility.activityVisible = true;

    }
}
