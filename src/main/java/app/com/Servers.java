/*
 * Lets the user choose one of five servers, s1 to s5, and saves the choice under "server" in the
 * "Setting" preferences only after that server passes a status check. onCreate checks the radio
 * button for the saved server (s1 when none is saved) and disables every button whose URL is
 * missing or empty in a second preferences file. A save click maps the checked button to one of
 * Splash's server URLs, shows the loader, and 700 ms later checkServer requests status.php from
 * that base URL. An "ok" status saves the choice and restarts Splash; anything else shows a toast.
 * The checkIdle flag keeps a second save from starting while a check is pending.
 */
package app.com;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ActivityVisibility;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class Servers extends  android.support.v7.app.AppCompatActivity {
    /**
     * selectedServer and baseUrl are set together by the save click; baseUrl feeds checkServer and
     * selectedServer is what gets saved on success.
     */
    private String selectedServer = "";
    private String baseUrl = "";
    private ProgressBar loader;
    /**
     * Static and assigned in onCreate; the status listener writes the chosen server through
     * editor.
     */
    private static SharedPreferences settings;
    private static SharedPreferences.Editor editor;
    private String savedServer = "";
    // true while no status check is running
    private boolean checkIdle = true;

    /**
     * The request goes to baseUrl + "/app/android/" + ActivityVisibility.versionName +
     * "/status.php", with baseUrl taken from the last save click.
     */
    public void checkServer() {
        AppController.getInstance().addToRequestQueue(
                new JsonArrayRequest(this.baseUrl + "/app/android/"+ ActivityVisibility.versionName+"/status.php", new ServersStatusResponseListener(), new ServersErrorListener()));
    }

    @Override
    public void onBackPressed() {
        // Back reopens Splash instead of only closing this screen.
        startActivity(new Intent(this, Splash.class));
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servers);
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        RadioButton s1Button = (RadioButton) findViewById(R.id.s1);
        RadioButton s2Button = (RadioButton) findViewById(R.id.s2);
        RadioButton s3Button = (RadioButton) findViewById(R.id.s3);
        RadioButton s4Button = (RadioButton) findViewById(R.id.s4);
        RadioButton s5Button = (RadioButton) findViewById(R.id.s5);
        s1Button.setTypeface(typeface);
        s2Button.setTypeface(typeface);
        s3Button.setTypeface(typeface);
        s4Button.setTypeface(typeface);
        s5Button.setTypeface(typeface);
        findViewById(R.id.close).setOnClickListener(new ServersCloseClickListener());
        this.loader = (ProgressBar) findViewById(R.id.loader);
        settings = getApplicationContext().getSharedPreferences("Setting", MODE_PRIVATE);
        editor = settings.edit();
        // A null result means nothing was saved yet, so s1 becomes the default.
        this.savedServer = settings.getString("server", null);
        if (this.savedServer == null) {
            this.savedServer = "s1";
        }
        RadioGroup group = (RadioGroup) findViewById(R.id.rg_server);
        Button saveButton = (Button) findViewById(R.id.btn_save);
        // A saved value outside s1 to s5 leaves no button checked.
        if (this.savedServer.equals("s1")) {
            s1Button.setChecked(true);
        } else if (this.savedServer.equals("s2")) {
            s2Button.setChecked(true);
        } else if (this.savedServer.equals("s3")) {
            s3Button.setChecked(true);
        } else if (this.savedServer.equals("s4")) {
            s4Button.setChecked(true);
        } else if (this.savedServer.equals("s5")) {
            s5Button.setChecked(true);
        }
        saveButton.setTypeface(typeface);
        saveButton.setOnClickListener(new ServersSaveClickListener(group, s1Button, s2Button, s3Button, s4Button, s5Button));
        // Each missing or empty S1 to S5 entry disables its button and appends a suffix to its
        // label; this runs after the saved button is checked, so that button can end up checked
        // and disabled.
        SharedPreferences urls = getApplicationContext().getSharedPreferences("Bir3daAppUrls", MODE_PRIVATE);
        String url1 = urls.getString("S1", null);
        if (url1 == null || url1.equals("")) {
            s1Button.setEnabled(false);
            s1Button.setText(s1Button.getText().toString() + " (غیرفعال) ");
        }
        String url2 = urls.getString("S2", null);
        if (url2 == null || url2.equals("")) {
            s2Button.setEnabled(false);
            s2Button.setText(s2Button.getText().toString() + " (غیرفعال) ");
        }
        String url3 = urls.getString("S3", null);
        if (url3 == null || url3.equals("")) {
            s3Button.setEnabled(false);
            s3Button.setText(s3Button.getText().toString() + " (غیرفعال) ");
        }
        String url4 = urls.getString("S4", null);
        if (url4 == null || url4.equals("")) {
            s4Button.setEnabled(false);
            s4Button.setText(s4Button.getText().toString() + " (غیرفعال) ");
        }
        String url5 = urls.getString("S5", null);
        if (url5 == null || url5.equals("")) {
            s5Button.setEnabled(false);
            s5Button.setText(s5Button.getText().toString() + " (غیرفعال) ");
        }
    }

    class ServersSaveClickListener implements View.OnClickListener {
        final RadioButton s1Button, s2Button, s3Button, s4Button, s5Button;
        final RadioGroup group;

        ServersSaveClickListener(RadioGroup group, RadioButton s1Button, RadioButton s2Button, RadioButton s3Button, RadioButton s4Button, RadioButton s5Button) {
            this.group = group;
            this.s1Button = s1Button;
            this.s2Button = s2Button;
            this.s3Button = s3Button;
            this.s4Button = s4Button;
            this.s5Button = s5Button;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while a check is pending; only the status or error listener sets
            // checkIdle back to true.
            if (Servers.this.checkIdle) {
                Servers.this.checkIdle = false;
                // If no listed button matches, for example when nothing is checked, selectedServer
                // and baseUrl keep their previous values.
                int id = this.group.getCheckedRadioButtonId();
                if (id == this.s1Button.getId()) {
                    Servers.this.selectedServer = "s1";
                    Servers.this.baseUrl = Splash.server1Url;
                } else if (id == this.s2Button.getId()) {
                    Servers.this.selectedServer = "s2";
                    Servers.this.baseUrl = Splash.server2Url;
                } else if (id == this.s3Button.getId()) {
                    Servers.this.selectedServer = "s3";
                    Servers.this.baseUrl = Splash.server3Url;
                } else if (id == this.s4Button.getId()) {
                    Servers.this.selectedServer = "s4";
                    Servers.this.baseUrl = Splash.server4Url;
                } else if (id == this.s5Button.getId()) {
                    Servers.this.selectedServer = "s5";
                    Servers.this.baseUrl = Splash.server5Url;
                }
                Servers.this.loader.setVisibility(View.VISIBLE);
                // The loader stays visible for the 700 ms delay and through the request that
                // follows.
                new Handler().postDelayed(new ServersSaveDelayTask(), 700);
            }
        }

        class ServersSaveDelayTask implements Runnable {
            @Override
            public void run() {
                Servers.this.checkServer();
            }
        }
    }

    class ServersStatusResponseListener implements Response.Listener<JSONArray> {
        @Override
        public void onResponse(JSONArray response) {
            try {
                // Only the exact string "ok" in the first element's check_status counts as a pass.
                if (response.getJSONObject(0).getString("check_status").equals("ok")) {
                    Servers.editor.putString("server", Servers.this.selectedServer);
                    // commit writes synchronously, so the saved choice is in preferences before
                    // Splash starts.
                    Servers.editor.commit();
                    Servers.this.startActivity(new Intent(Servers.this, Splash.class));
                    Servers.this.overridePendingTransition(R.anim.fadein, R.anim.acthold);
                    Servers.this.finish();
                } else {
                    Toast.makeText(Servers.this.getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(Servers.this.getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
            }
            // Reached after success, a non-ok status or a caught JSON error, so the loader is
            // always hidden and saving re-enabled once a response arrives.
            Servers.this.loader.setVisibility(View.GONE);
            Servers.this.checkIdle = true;
        }
    }

    class ServersErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError e) {
            Toast.makeText(Servers.this.getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
            Servers.this.loader.setVisibility(View.GONE);
            // The network failure path resets the loader and the gate the same way as the response
            // listener.
            Servers.this.checkIdle = true;
        }
    }

    class ServersCloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closing returns to Splash without saving the current selection.
            Servers.this.startActivity(new Intent(Servers.this, Splash.class));
            Servers.this.overridePendingTransition(R.anim.fadein, R.anim.acthold);
            Servers.this.finish();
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
