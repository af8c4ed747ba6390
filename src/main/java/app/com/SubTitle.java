/*
 * Shows the subtitles for one post and episode in two tabs and downloads a chosen one to external
 * storage. onCreate reads postid and eid from the intent, builds both lists and tabs, and calls
 * loadSubtitles, which the refresh icon can repeat. The JSON reply is split by sub_lang into
 * English and everything else, and the loading, error and not-found views are toggled to match.
 * Tapping a row starts SubtitleDownloadTask, which shows managed dialog 0 and streams the file to
 * a zip under the SampleApp/SubTitle folder while publishing percentages. It then dismisses the
 * dialog and shows a completion dialog or a failure toast.
 */
package app.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonArrayRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityVisibility;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class SubTitle extends AppCompatActivity {

    /**
     * Filled by SubtitleResponseListener and shown by the two adapters, which were built with
     * these same list objects, so the lists are cleared and refilled in place rather than
     * replaced.
     */
    private List<Subtitle> persianSubtitles = new ArrayList<>();
    private List<Subtitle> englishSubtitles = new ArrayList<>();
    private SubtitleAdapter englishAdapter, persianAdapter;
    /**
     * Static, so the latest list response stays reachable from other classes after this activity
     * is gone.
     */
    public static JSONArray lastResponse;
    /**
     * Written and read only by the background download; subtitlePath names the same location as a
     * string and is returned as the task's result.
     */
    private File subtitleFile;
    private String subtitlePath;
    /**
     * Created in onCreateDialog the first time dialog 0 is shown, and null before that.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the latest completion dialog so DismissClickListener can close it.
     */
    private AlertDialog dialog;
    private RelativeLayout loadingLayout;
    private RelativeLayout errorLayout;
    private TextView notFoundFa;
    private TextView notFoundEn;
    private ImageView refreshIcon;

    @Override
    public void onBackPressed() {
        // finish runs after super, and the slide-down animation replaces the default exit
        // transition.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subtitle);

        errorLayout = (RelativeLayout) findViewById(R.id.errorlayout);
        loadingLayout = (RelativeLayout) findViewById(R.id.loadinglayout);
        refreshIcon = (ImageView) findViewById(R.id.ic_refresh);
        TextView subjectTV = (TextView) findViewById(R.id.subjectp);
        notFoundFa = (TextView) findViewById(R.id.notfoundFa);
        notFoundEn = (TextView) findViewById(R.id.notfoundEN);
        findViewById(R.id.close).setOnClickListener(new CloseClickListener());
        ListView listViewFa = (ListView) findViewById(R.id.sublistviewFA);
        listViewFa.setDivider(null);
        listViewFa.setOnItemClickListener(new PersianItemClickListener());

        ListView listViewEn = (ListView) findViewById(R.id.sublistviewEN);
        listViewEn.setDivider(null);
        listViewEn.setOnItemClickListener(new EnglishItemClickListener());

        persianAdapter = new SubtitleAdapter(getBaseContext(), this, persianSubtitles);
        listViewFa.setAdapter(persianAdapter);

        englishAdapter = new SubtitleAdapter(getBaseContext(), this, englishSubtitles);
        listViewEn.setAdapter(englishAdapter);

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Persian");
        tabSpec1.setContent(R.id.tab1);
        tabSpec1.setIndicator("Persian");
        tabHost.addTab(tabSpec1);

        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("English");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator("English");
        tabHost.addTab(tabSpec2);

        // Both extras are required: a missing bundle throws, and eid must parse as an int or
        // parseInt throws.
        Bundle extra = getIntent().getExtras();
        final String id = extra.getString("postid");
        final String eID = extra.getString("eid");

        // Only a positive eid appends its number in parentheses to the subject text, e.g. eid "3";
        // an eid of 0 leaves the title unchanged.
        if (Integer.parseInt(eID) > 0) {
            subjectTV.setText(subjectTV.getText().toString() + " ( فصل " + eID + " )");
        }

        // The first load starts here, and the refresh icon below repeats it with the same ids.
        loadSubtitles(id, eID);

        refreshIcon.setOnClickListener(new RefreshClickListener(id, eID));
    }

    private void loadSubtitles(final String id, final String eID) {

        // Each load shows the spinner and hides the error view, so a retry from the error screen
        // first returns to the loading state.
        loadingLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        // JsonArrayRequest parses the body as a JSON array; a body that is not an array is
        // delivered to ErrorResponseListener, not to the success listener.
        JsonArrayRequest reqSubtitle = new JsonArrayRequest(Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/subtitle.php?postid=" + id + "&eid=" + eID, new SubtitleResponseListener(), new ErrorResponseListener());
        AppController.getInstance().addToRequestQueue(reqSubtitle);
    }

    class RefreshClickListener implements View.OnClickListener {

        final String id;
        final String eID;

        RefreshClickListener(String id, String eID) {
            this.id = id;
            this.eID = eID;
        }

        @Override
        public void onClick(View v) {
            loadSubtitles(id, eID);
        }
    }

    class SubtitleResponseListener implements Response.Listener<JSONArray> {
        @Override
        public void onResponse(JSONArray response) {

            // The error view is hidden again so that a success after a failed attempt clears it.
            errorLayout.setVisibility(View.GONE);
            lastResponse = response;
            loadingLayout.setVisibility(View.GONE);
            try {
                // Both lists are cleared first, so a refresh replaces the entries instead of
                // appending duplicates.
                persianSubtitles.clear();
                englishSubtitles.clear();

                for (int i = 0; i < response.length(); i++) {
                    JSONObject s = response.getJSONObject(i);

                    // Only the exact value English goes to the English tab; every other language
                    // value lands in the Persian list.
                    if (s.getString("sub_lang").equals("English")) {

                        Subtitle subtitle = new Subtitle();
                        subtitle.setName(s.getString("sub_name"));
                        subtitle.setUrl(s.getString("sub_url"));
                        subtitle.setLang(s.getString("sub_lang"));

                        englishSubtitles.add(subtitle);
                    } else {

                        Subtitle subtitle = new Subtitle();
                        subtitle.setName(s.getString("sub_name"));
                        subtitle.setUrl(s.getString("sub_url"));
                        subtitle.setLang(s.getString("sub_lang"));

                        persianSubtitles.add(subtitle);
                    }
                }

                // Both adapters are notified only after the whole array has been read.
                persianAdapter.notifyDataSetChanged();
                englishAdapter.notifyDataSetChanged();

                int countFa = persianSubtitles.size();
                int countEn = englishSubtitles.size();

                // Each tab shows its not-found label when its list is empty, e.g. three English
                // entries and no others show only the Persian label.
                if (countFa < 1)
                    notFoundFa.setVisibility(View.VISIBLE);
                else
                    notFoundFa.setVisibility(View.GONE);

                if (countEn < 1)
                    notFoundEn.setVisibility(View.VISIBLE);
                else
                    notFoundEn.setVisibility(View.GONE);

            } catch (JSONException e) {
                // A parse error is only logged, and the not-found labels keep their previous
                // state.
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
    }

    class ErrorResponseListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Failures swap the spinner for the error view, whose refresh icon calls loadSubtitles
            // again.
            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        }
    }

    class PersianItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The download parameters come from the tapped row's text views, so the row layout
            // must hold the name, URL and language.
            TextView sName = (TextView) view.findViewById(R.id.sub_name);
            TextView sURL = (TextView) view.findViewById(R.id.sub_url);
            TextView sLang = (TextView) view.findViewById(R.id.sub_lang);

            // The order url, name, lang matches params[0], [1] and [2] in download. Passing a
            // String[] to the Object varargs of execute hands over this array itself, so the cast
            // to String[] in doInBackground holds.
            new SubtitleDownloadTask().execute(new String[]{sURL.getText().toString(), sName.getText().toString(), sLang.getText().toString()});
        }
    }

    /**
     * Same as the Persian listener: the saved folder follows the row's language text, not the tab
     * the row came from.
     */
    class EnglishItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView sName = (TextView) view.findViewById(R.id.sub_name);
            TextView sURL = (TextView) view.findViewById(R.id.sub_url);
            TextView sLang = (TextView) view.findViewById(R.id.sub_lang);

            new SubtitleDownloadTask().execute(new String[]{sURL.getText().toString(), sName.getText().toString(), sLang.getText().toString()});
        }
    }

    /**
     * Raw AsyncTask whose typed work is done in download, onProgress and onDownloadFinished; the
     * overrides at the end cast the Object values back. An AsyncTask runs only once, so every tap
     * creates a new one.
     */
    class SubtitleDownloadTask extends AsyncTask {

        protected String download(String... params) {

            try {

                // Any failure while creating the folders or writing the file lands in the catch
                // below.
                File extStore = Environment.getExternalStorageDirectory();

                // mkdirs makes the SampleApp folder too; mkdir makes one level only, so the
                // parent folder must be made before the language folders.
                File subtitleDir = new File(extStore.getAbsolutePath() + "/SampleApp/SubTitle/");
                File persianPath = new File(extStore.getAbsolutePath() + "/SampleApp/SubTitle/Persian/");
                File englishPath = new File(extStore.getAbsolutePath() + "/SampleApp/SubTitle/English/");

                if (!subtitleDir.exists())
                    subtitleDir.mkdirs();

                if (!persianPath.exists())
                    persianPath.mkdir();

                if (!englishPath.exists())
                    englishPath.mkdir();

                // E.g. name "Show.S01.E02" with lang English is saved as English/Show-S01-E02.zip:
                // every dot becomes a dash before ".zip" is added, and any language other than
                // English goes to the Persian folder.
                if (params[2].equals("English")) {
                    subtitleFile = new File(englishPath, params[1].replace(".", "-") + ".zip");
                    subtitlePath = englishPath.toString() + "/" + params[1].replace(".", "-") + ".zip";
                } else {
                    subtitleFile = new File(persianPath, params[1].replace(".", "-") + ".zip");
                    subtitlePath = persianPath.toString() + "/" + params[1].replace(".", "-") + ".zip";
                }

                // Only spaces are escaped, e.g. "a b.zip" becomes "a%20b.zip".
                URL url = new URL(params[0].replace(" ", "%20"));

                URLConnection con = url.openConnection();
                con.connect();

                // This is -1 when the server sends no length; then no progress is published and
                // the dialog stays at 0 until the end.
                int lenghtOfFile = con.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                OutputStream output = new FileOutputStream(subtitleFile);

                byte data[] = new byte[1024];

                long total = 0;

                // Reads up to 1024 bytes per pass until read returns -1 at end of stream, and
                // writes exactly count bytes each time.
                while (true) {
                    int count = input.read(data);
                    if (count == -1) break;
                    // total is a long, so total * 100 cannot overflow int before the division;
                    // e.g. 512 of 2048 bytes publishes "25". The percentage goes out as a
                    // one-element String[] so that onProgressUpdate can cast it back.
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0)
                        publishProgress(new String[]{"" + (int) ((total * 100) / lenghtOfFile)});
                    // writing data to file
                    output.write(data, 0, count);
                }

                // The file is flushed and closed before the path is returned, so it is complete
                // when the completion dialog appears.
                output.flush();

                output.close();
                input.close();
                return subtitlePath;

            } catch (Exception e) {
                // Any failure is logged and the method returns null, so the failure toast
                // appears instead of the completion dialog.
                Log.e("Error: ", e.toString());
            }
            return null;
        }

        protected void onProgress(String... progress) {
            // Runs on the UI thread with a whole-number percentage string.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        protected void onDownloadFinished(String filePath) {

            // Dialog 0 is dismissed on both outcomes, before either the completion dialog or the
            // toast appears.
            dismissDialog(0);
            if (filePath != null)
                showDownloadDoneDialog();
            else
                Toast.makeText(SubTitle.this, "فایل دانلود شده دارای مشکل است لطفا دوباره امتحان کنید یا با پشتیبانی برنامه این مشکل را در میان بگذارید", Toast.LENGTH_LONG).show();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog(0) calls onCreateDialog only the first time for this id, which creates
            // progressDialog; later downloads reuse that dialog, so its progress is reset to 0
            // here.
            showDialog(0);
            progressDialog.setProgress(0);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread; its result, a path or null, is passed to onPostExecute.
            return download((String[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            onProgress((String[]) progress);
        }

        @Override
        protected void onPostExecute(Object filePath) {
            onDownloadFinished((String) filePath);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                // A non-cancelable horizontal bar from 0 to 100, matching the percentages
                // published by download.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Download Subtitle ...");
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
                return progressDialog;
            default:
                // Any other id has no dialog.
                return null;
        }
    }

    private void showDownloadDoneDialog() {

        dialog = new AlertDialog.Builder(this).create();
        LayoutInflater li = getLayoutInflater();
        final View view = li.inflate(R.layout.ms_user_layout, null);
        dialog.setView(view);
        // Not cancelable, so only the button closes it.
        dialog.setCancelable(false);
        dialog.show();

        TextView dialog_title = (TextView) view.findViewById(R.id.ms_user_title);
        TextView dialog_msg = (TextView) view.findViewById(R.id.ms_user_message);
        LinearLayout oneButtonLayout = (LinearLayout) view.findViewById(R.id.onebuttonlayout);
        // Both button rows and the image are hidden first; only the one-button row is shown again
        // below, with its text and listener.
        oneButtonLayout.setVisibility(View.GONE);

        View twoButtonLayout = view.findViewById(R.id.twobuttonlayout);
        twoButtonLayout.setVisibility(View.GONE);
        TextView tv_dialog_btn1 = (TextView) view.findViewById(R.id.ms_user_button1one);
        final RelativeLayout ly_dialog_btn1 = (RelativeLayout) view.findViewById(R.id.lyo_ms_user_button1);

        final View image = view.findViewById(R.id.ms_user_image);
        image.setVisibility(View.GONE);

        dialog_title.setText("دانلود تکمیل شد");
        dialog_msg.setText("دانلود فایل زیرنویس به پایان رسید \n مسیر دانلود :‌ SD Card/SampleApp/Subtitle ");

        tv_dialog_btn1.setText("متوجه شدم ، ممنون");
        oneButtonLayout.setVisibility(View.VISIBLE);
        ly_dialog_btn1.setOnClickListener(new DismissClickListener());
    }

    class DismissClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The shared static flag is cleared when this screen pauses and set again when it resumes.
        ActivityVisibility.activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible = true;
    }
}
