/*
 * Shows a release note plus a contact email and phone number fetched as a JSON array from the
 * current server, and lets the user open a mail chooser or the dialer with those values. onCreate
 * shows a loading indicator and calls loadContent, which queues a Volley request through
 * AppController. ReleaseResponseListener fills the text views from the first array element and
 * hides the progress overlay four seconds later. A network or JSON failure hides the indicator and
 * shows an error layout whose refresh icon repeats the request. Close and back both finish with
 * the same fade animation, and pause/resume write the shared visibility flag.
 */
package app.com;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonArrayRequest;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityVisibility;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class Release extends  android.support.v7.app.AppCompatActivity {
    private TextView contentText, titleText, emailText, phoneText;
    private Typeface typeface;
    private RelativeLayout emailLayout, callLayout, progressLayout, errorLayout;
    private AVLoadingIndicatorView loadingIndicator;
    private Handler handler;
    private ImageView refreshIcon;
    private String versionName;

    private void dialPhone() {
        // Dashes are removed before building the tel: URI, e.g. "021-555" becomes "021555";
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneText.getText().toString()
                .replace("-",""), null));
        startActivity(intent);
    }

    private void sendEmail() {
        // The address is lowercased into a mailto: URI, and the chooser makes the user pick a mail
        // app each time.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", emailText.getText().toString().toLowerCase(), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }

    private void loadContent() {
        // The URL is built from Splash.serverUrl and ActivityVisibility.versionName each time, so a
        // retry always goes to the current server.
        AppController.getInstance().addToRequestQueue(
                new JsonArrayRequest(Splash.serverUrl +"/app/android/"+ ActivityVisibility.versionName+"/ReleaseYours.php",
                        new ReleaseResponseListener(), new ReleaseErrorListener()));
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish so the hold/fade pair replaces the default exit animation.
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release);
        progressLayout = (RelativeLayout) findViewById(R.id.ProgressPageRL);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.ProgressPage);
        // The indicator is shown before the request is queued so loading is visible from the
        // start.
        loadingIndicator.smoothToShow();
        handler = new Handler();
        errorLayout = (RelativeLayout) findViewById(R.id.errorlayout);
        refreshIcon = (ImageView) findViewById(R.id.ic_refresh);
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying restores the loading state and hides the error layout before asking
                // again, mirroring what the failure paths undid.
                loadingIndicator.smoothToShow();
                errorLayout.setVisibility(View.GONE);
                loadContent();
            }
        });
        emailText = (TextView) findViewById(R.id.EmailTV);
        phoneText = (TextView) findViewById(R.id.PhoneTV);
        // The font is loaded from assets and applied only to the title view.
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        titleText = (TextView) findViewById(R.id.subjectp);
        titleText.setTypeface(typeface);
        contentText = (TextView) findViewById(R.id.cntpg);
        PackageInfo pInfo = null;
        try {
            pInfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = pInfo.versionName;
        // Every view the response listener writes (content, email, phone, progress, indicator) is
        // looked up above this call.
        loadContent();
        emailLayout = (RelativeLayout) findViewById(R.id.sendemail);
        callLayout = (RelativeLayout) findViewById(R.id.sendcall);
        emailLayout.setOnClickListener(new ReleaseEmailClickListener());
        callLayout.setOnClickListener(new ReleaseCallClickListener());
        findViewById(R.id.close).setOnClickListener(new ReleaseCloseClickListener());
    }

    class ReleaseEmailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            sendEmail();
        }
    }

    class ReleaseCallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dialPhone();
        }
    }

    class ReleaseCloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
            overridePendingTransition(R.anim.acthold, R.anim.fadeout);
        }
    }

    class ReleaseResponseListener implements Response.Listener<JSONArray>
    {
        @Override
        public void onResponse(JSONArray response) {
            try {
                // Only the first element is read; an empty array or a missing key throws
                // JSONException and takes the error path below.
                JSONObject object = response.getJSONObject(0);
                String content = object.getString("explanation");
                String phone = object.getString("phone");
                String email = object.getString("email");
                // The explanation field is rendered as HTML rather than plain text.
                contentText.setText(Html.fromHtml(content));
                emailText.setText(email);
                phoneText.setText(phone);
                // The overlay stays up for 4000 ms after the data is set, so the filled content is
                // revealed only after that delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.smoothToHide();
                        progressLayout.setVisibility(View.GONE);
                    }
                }, 4000);
            } catch (JSONException e) {
                e.printStackTrace();
                // Both failure paths end the same way: a toast, the indicator hidden and the error
                // layout shown so the refresh icon can be tapped.
                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                loadingIndicator.smoothToHide();
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    class ReleaseErrorListener implements Response.ErrorListener
    {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            loadingIndicator.smoothToHide();
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume keep ActivityVisibility.activityVisible in step with this screen being
        // in the foreground.
        ActivityVisibility.activityVisible=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible=true;
    }
}
