/*
 * Shows the lyrics for one post, fetched from the server by a post id passed in the launching
 * intent, and lets the user share them or submit new lyrics. onCreate binds the views, hides the
 * add form, shows a waiting message, reads "pid" and only then calls getLyrics. Both getLyrics and
 * sendLyrics queue POST requests on AppController and expect a JSON array back. Their listeners
 * walk each element and toggle the same shared views: the add button, the status layout and the
 * form. The close button and the back key follow one rule: close the add form if it is open,
 * otherwise finish with a slide-down animation.
 */
package app.com;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityVisibility;
import unnamed.DeviceInfo;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class Lyrics extends android.support.v7.app.AppCompatActivity {

    //<editor-fold desc="Variables">
    private Typeface typeface;
    private RelativeLayout closeLayout;
    private TextView lyricstxt, subjectp, notlyricstxt, txt_LyricsTitle, btn_addl;
    private EditText txt_lyrics, txt_name;
    private ImageView btn_sh;
    /**
     * The visibility of the add form is the one piece of state that tells which mode the screen is
     * in; the close, toggle and back handlers all branch on it.
     */
    private ScrollView addnewlyrics;
    private RelativeLayout notlyricstxtly;
    /**
     * Taken from the "pid" extra and appended as is to the query string of both request URLs.
     */
    private String post_id;
    //</editor-fold>

    //<editor-fold desc="classes">
    class CloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Same logic as onBackPressed, so a change to one should be made to both. It restores
            // the "+" label and the status layout that the toggle changed when it opened the form.
            if (addnewlyrics.getVisibility() == View.VISIBLE) {
                btn_addl.setVisibility(View.VISIBLE);
                notlyricstxtly.setVisibility(View.VISIBLE);
                addnewlyrics.setVisibility(View.GONE);
                subjectp.setText("متن ترانه");
                btn_addl.setText("+");
            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            }
        }
    }

    /**
     * Switches between reading mode and adding mode. It does not change btn_addl's visibility
     * because that button is what the user tapped. The status layout goes INVISIBLE here, so it
     * keeps its space while the form is shown.
     */
    class ToggleFormClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (addnewlyrics.getVisibility() == View.VISIBLE) {
                subjectp.setText("متن ترانه");
                btn_addl.setText("+");
                notlyricstxtly.setVisibility(View.VISIBLE);
                addnewlyrics.setVisibility(View.GONE);
            } else {
                subjectp.setText("افزودن متن ترانه");
                btn_addl.setText("-");
                notlyricstxtly.setVisibility(View.INVISIBLE);
                addnewlyrics.setVisibility(View.VISIBLE);
            }
        }
    }

    class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only an exactly empty string is rejected, so text made only of spaces is still sent;
            // the name field is never checked.
            if (txt_lyrics.getText().toString().equals("")) {
                Toast.makeText(Lyrics.this, "متن ترانه را وارد کنید", Toast.LENGTH_SHORT).show();
            } else {
                sendLyrics();
            }
        }
    }

    /**
     * The outer catch handles a body that is not a JSON array. The inner catch handles one bad
     * element without stopping the loop. Later elements can overwrite view state set by earlier
     * ones, so where elements conflict the last one wins.
     */
    class LyricsGetSuccess implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            try {
                JSONArray jsonRes = new JSONArray(response);
                for (int i = 0; i < jsonRes.length(); i++) {
                    try {
                        JSONObject json = jsonRes.getJSONObject(i);

                        // The button is shown only when the key is present, not null, and exactly
                        // "yes". Otherwise it is left as it was, unlike LyricsSend, which hides
                        // it.
                        if ((!json.isNull("CanSendLyrics")) && (json.getString("CanSendLyrics").equals("yes"))) {
                            btn_addl.setVisibility(View.VISIBLE);
                        }
                        // getString throws when "status" is missing; the inner catch turns that
                        // into the connection-problem toast.
                        if (json.getString("status").equals("error")) {
                            notlyricstxt.setText(json.getString("txt"));
                            notlyricstxtly.setVisibility(View.VISIBLE);
                        } else {
                            // On success the title comes from the intent extra "lyricsTitle", not
                            // from the response. The add button is then set GONE even if
                            // CanSendLyrics just made it visible, because lyrics already exist.
                            txt_LyricsTitle.setText(getIntent().getStringExtra("lyricsTitle"));
                            findViewById(R.id.LyricsTopLine1).setVisibility(View.VISIBLE);
                            findViewById(R.id.LyricsTopLine2).setVisibility(View.VISIBLE);
                            notlyricstxtly.setVisibility(View.INVISIBLE);
                            lyricstxt.setText(json.getString("txt"));
                            btn_sh.setVisibility(View.VISIBLE);
                            btn_addl.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                    }

                }
            } catch (JSONException e) {
                Log.d("Error", "Error: " + e.getMessage());
                Toast.makeText(getApplicationContext(),
                        "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * On a network or HTTP failure it only logs and toasts, so the status layout keeps showing the
     * waiting text from onCreate.
     */
    class LyricsGetError implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("Error", "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(),
                    "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Builds a URL such as serverUrl + "/app/android/" + versionName + "/lyrics.php?postid=42" for
     * pid "42". The post id goes in the query string and the device fields go in the POST body.
     */
    private void getLyrics() {
        String url = Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/lyrics.php?postid=" + post_id;
        StringRequest strReq = new StringRequest(url, new LyricsGetSuccess(), new LyricsGetError()) {
            @Override
            public int getMethod() {
                return Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String deviceName = DeviceInfo.getDeviceName();
                String deviceSerial = DeviceInfo.getDeviceSerial(getApplicationContext());
                params.put("Device1", deviceName);
                params.put("Device2", deviceSerial);
                return params;
            }
        };
        // Volley delivers the listener callbacks on the main thread, which is why they can touch
        // views directly.
        AppController.getInstance().addToRequestQueue(strReq);

    }


    /**
     * Handles the server's reply to a submission, with the same outer and inner catch layout as
     * LyricsGetSuccess.
     */
    class LyricsSend implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            try {
                JSONArray jsonRes = new JSONArray(response);
                for (int i = 0; i < jsonRes.length(); i++) {
                    try {
                        JSONObject json = jsonRes.getJSONObject(i);
                        // Unlike the fetch handler, this one hides the button (INVISIBLE) when
                        // sending is not allowed.
                        if ((!json.isNull("CanSendLyrics")) && (json.getString("CanSendLyrics").equals("yes"))) {
                            btn_addl.setVisibility(View.VISIBLE);
                        } else
                            btn_addl.setVisibility(View.INVISIBLE);
                        // On an error status the server text is only toasted and the form stays
                        // open, so the user can edit the text and send again.
                        if (json.getString("status").equals("error"))
                            Toast.makeText(Lyrics.this, json.getString("txt"), Toast.LENGTH_SHORT).show();
                        else {
                            // On success the server text replaces the status message and the form
                            // closes. btn_addl keeps its "-" label, but it is GONE anyway.
                            notlyricstxt.setText(json.getString("txt"));
                            notlyricstxtly.setVisibility(View.VISIBLE);
                            btn_addl.setVisibility(View.GONE);
                            addnewlyrics.setVisibility(View.GONE);
                            subjectp.setText("متن ترانه");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                    }

                }
            } catch (JSONException e) {
                Log.d("Error", "Error: " + e.getMessage());
                Toast.makeText(getApplicationContext(),
                        "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        }
    }

    class LyricsSendErr implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("Error", "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(),
                    "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
        }
    }

    private void sendLyrics() {
        Toast.makeText(Lyrics.this, "در حال ثبت متن ترانه", Toast.LENGTH_SHORT).show();
        // Same endpoint as getLyrics; the action=add parameter is what tells the two requests
        // apart.
        String url = Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/lyrics.php?action=add&postid=" + post_id;
        StringRequest strReq = new StringRequest(url, new LyricsSend(), new LyricsSendErr()) {
            @Override
            public int getMethod() {
                return Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String deviceName = DeviceInfo.getDeviceName();
                String deviceSerial = DeviceInfo.getDeviceSerial(getApplicationContext());
                params.put("Device1", deviceName);
                params.put("Device2", deviceSerial);
                // The field values are read when getParams() runs, not when the button was tapped.
                params.put("Lyrics", txt_lyrics.getText().toString());
                // May be an empty string, since SubmitClickListener checks only the lyrics field.
                params.put("UserPreferName", txt_name.getText().toString());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq);
    }
    //</editor-fold>

    //<editor-fold desc="Methods">

    private void share_dialog(final String shareText) {
        // The view is inflated with a null parent, so the window is then sized to full width and
        // content height and pinned to the bottom to act as a bottom sheet.
        View view = getLayoutInflater().inflate(R.layout.popup_more_post, null);
        final Dialog mBottomSheetDialog;
        mBottomSheetDialog = new Dialog(this, R.style.MaterialDialogSheet);
        TextView textView = (TextView) view.findViewById(R.id.popupsharefa);
        textView.setText("اشتراک گذاری متن ترانه");
        textView.setTypeface(typeface);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();
        // The dialog is final so this handler can dismiss it before it starts the share chooser
        // with the given text.
        view.findViewById(R.id.sharepostlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(share, "اشتراک گذاری با ..."));
            }
        });
    }

    //</editor-fold>

    //<editor-fold desc="@Override Methods">

    @Override
    public void onBackPressed() {
        // Mirrors CloseClickListener, so the back key first closes an open add form instead of
        // leaving the screen.
        if (addnewlyrics.getVisibility() == View.VISIBLE) {
            btn_addl.setVisibility(View.VISIBLE);
            notlyricstxtly.setVisibility(View.VISIBLE);
            addnewlyrics.setVisibility(View.GONE);
            subjectp.setText("متن ترانه");
            btn_addl.setText("+");
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyrics);
        // Loaded once and reused for every text view here and for the share dialog's title.
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        subjectp = (TextView) findViewById(R.id.subjectp);
        notlyricstxt = (TextView) findViewById(R.id.notlyricstxt);
        lyricstxt = (TextView) findViewById(R.id.lyricstxt);
        txt_LyricsTitle = (TextView) findViewById(R.id.LyricsTitle);
        subjectp.setTypeface(typeface);
        lyricstxt.setTypeface(typeface);
        txt_LyricsTitle.setTypeface(typeface);
        notlyricstxt.setTypeface(typeface);
        btn_addl = (TextView) findViewById(R.id.addlyrics);
        btn_sh = (ImageView) findViewById(R.id.sharelyrics);
        txt_lyrics = (EditText) findViewById(R.id.txt_lyrics);
        txt_name = (EditText) findViewById(R.id.txt_name);
        txt_lyrics.setTypeface(typeface);
        txt_name.setTypeface(typeface);
        addnewlyrics = (ScrollView) findViewById(R.id.add_new_lyrics);
        // Starts hidden so the screen opens in reading mode, which the close and back checks
        // depend on.
        addnewlyrics.setVisibility(View.GONE);
        btn_addl.setOnClickListener(new ToggleFormClickListener());
        findViewById(R.id.submit_lyrics).setOnClickListener(new SubmitClickListener());

        closeLayout = (RelativeLayout) findViewById(R.id.close);
        closeLayout.setOnClickListener(new CloseClickListener());
        notlyricstxtly = (RelativeLayout) findViewById(R.id.notlyricstxtly);
        // Stays on screen until a response replaces it or hides the layout.
        notlyricstxt.setText("شکیبا باشید ...");
        notlyricstxtly.setVisibility(View.VISIBLE);
        Bundle extras = getIntent().getExtras();
        // Needs "pid" in the extras; it must be read before getLyrics builds its URL below.
        post_id = extras.getString("pid");
        btn_sh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built at tap time from the text currently shown. For title "A" and lyrics "B" it
                // gives "A\n\nB\n\n", then a fixed label line, then the "Post_Sh_URL" extra. The
                // button only becomes visible after lyrics load.
                share_dialog(getIntent().getStringExtra("lyricsTitle") + "\n\n" +
                        lyricstxt.getText() + "\n\nبرنامه آوانگار\n" + getIntent().getStringExtra("Post_Sh_URL"));
            }
        });
        // Called last, after every view and post_id is set, because the response handlers use
        // them.
        getLyrics();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A static flag: false while this activity is paused and set back to true in onResume
        // below.
        ActivityVisibility.activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible = true;
    }
    //</editor-fold>

}
