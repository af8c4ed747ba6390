/*
 * Shows a contact form that checks name, email and message in that order, then posts them with the
 * device name, device serial, phone number and a send-to-developer flag to a server script through
 * the shared Volley queue. The send button stays disabled from the click until the response or
 * error listener runs, and both listeners re-enable it. A reply is read as a JSON array whose
 * items each produce a toast and, when their status is ok, clear the form. Two icons open external
 * profile links, and a shared static visibility flag follows onResume and onPause.
 */
package app.com;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class Communication extends AppCompatActivity {

    private EditText nameInput, emailInput, phoneInput, messageInput;
    /**
     * Validation errors appear on these three layouts; phone has no field here because it is never
     * validated.
     */
    private TextInputLayout nameLayout, emailLayout, messageLayout;

    private ImageView sendButton;
    /**
     * Loaded once in onCreate and reused for every input, layout and error span, so it must be set
     * before any validation runs.
     */
    private Typeface typeface;
    private String appVersion;
    /**
     * Copied from the checkbox on each send click and sent as the string true or false.
     */
    private boolean sendToDeveloper = false;
    private TextView subjectText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.communication);

        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        subjectText = findViewById(R.id.subjectp);
        subjectText.setTypeface(typeface);

        PackageInfo pInfo = null;

        try {
            // The package info supplies the version name kept in appVersion.
            pInfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion = pInfo.versionName;

        nameInput = findViewById(R.id.input_name);
        phoneInput = findViewById(R.id.input_phone);
        emailInput = findViewById(R.id.input_email);
        messageInput = findViewById(R.id.input_pm);
        sendButton = findViewById(R.id.btn_send);

        nameInput.setTypeface(typeface);
        phoneInput.setTypeface(typeface);
        emailInput.setTypeface(typeface);
        messageInput.setTypeface(typeface);

        nameLayout = findViewById(R.id.input_layout_name);
        emailLayout = findViewById(R.id.input_layout_email);
        messageLayout = findViewById(R.id.input_layout_pm);

        nameLayout.setTypeface(typeface);
        emailLayout.setTypeface(typeface);
        messageLayout.setTypeface(typeface);

        TextInputLayout phoneLayout = findViewById(R.id.input_layout_phone);

        phoneLayout.setTypeface(typeface);

        findViewById(R.id.close).setOnClickListener(new CloseListener());

        sendButton.setOnClickListener(new SendListener());

        // Tries the profile URL with the app package set so the installed app handles it; if
        // starting that intent throws, for example when the package is missing, the plain web URL
        // opens instead.
        findViewById(R.id.instagramImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Communication.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/" + Splash.instagramUrl)).setPackage("com.instagram.android"));
                } catch (Exception e) {
                    Communication.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + Splash.instagramUrl)));
                }
            }
        });

        findViewById(R.id.telegramImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole link comes from Splash, so its form is decided there.
                Communication.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Splash.telegramUrl)));
            }
        });

    }

    /**
     * Both the close button and the back press finish with the same hold and fade-out animation
     * pair; overridePendingTransition is called right after finish so it applies to this exit.
     */
    class CloseListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            finish();
            Communication.this.overridePendingTransition(R.anim.acthold, R.anim.fadeout);
        }
    }

    class SendListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The checks stop at the first failure, so only one field shows an error and takes
            // focus; the phone field is sent unchecked.
            if (!validateName())
                return;

            if (!validateEmail())
                return;

            if (!validateMessage())
                return;

            Toast.makeText(Communication.this.getApplicationContext(), "در حال ارسال پیام ...", Toast.LENGTH_LONG).show();
            // Re-enabled only in ResponseListener or ErrorListener, which keeps a second tap from
            // queuing a duplicate post while one is in flight.
            Communication.this.sendButton.setEnabled(false);

            CheckBox c = findViewById(R.id.SendToDeveloperCB);
            sendToDeveloper = c.isChecked();

            // Captured as finals at click time for use in the anonymous request; the message text
            // is instead read when Volley builds the body.
            final String nameText, emailText, phoneText;

            nameText = Communication.this.nameInput.getText().toString().trim();
            emailText = Communication.this.emailInput.getText().toString().trim();
            phoneText = Communication.this.phoneInput.getText().toString().trim();

            // The script path embeds the version name from ActivityVisibility, so each version
            // name maps to its own path segment on the server.
            String url = Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/communication.php";
            // Any cached entry for this URL is dropped before queuing, so no stored reply is
            // served in place of a fresh one.
            AppController.getInstance().getRequestQueue().getCache().remove(url);

            AppController.getInstance().addToRequestQueue(new StringRequest(url, new ResponseListener(), new ErrorListener()) {

                @Override
                public int getMethod() {
                    return Request.Method.POST;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Device1", DeviceInfo.getDeviceName());
                    params.put("Device2", DeviceInfo.getDeviceSerial(Communication.this.getApplicationContext()));
                    params.put("t_name", nameText);
                    params.put("t_email", emailText);
                    params.put("t_phone", phoneText);
                    params.put("SendToDeveloperToo", String.valueOf(sendToDeveloper));
                    params.put("t_pm", Communication.this.messageInput.getText().toString().trim());
                    return params;
                }
            });
        }

        /**
         * Expects a JSON array of objects with status and txt keys; for a reply like [{status: ok,
         * txt: ...}] the four fields are cleared and the txt is shown as a toast.
         */
        class ResponseListener implements Response.Listener<String> {

            @Override
            public void onResponse(String response) {
                // Re-enabled first so the button works again even when the parsing below fails.
                Communication.this.sendButton.setEnabled(true);

                try {
                    JSONArray json = new JSONArray(response);
                    for (int i = 0; i < json.length(); ++i) {
                        // A malformed item gets its own error toast and the loop moves on to the
                        // next item; a reply that is not a JSON array at all falls to the outer
                        // catch instead.
                        try {
                            JSONObject obj = json.getJSONObject(i);

                            if (obj.getString("status").equals("ok")) {
                                nameInput.setText("");
                                emailInput.setText("");
                                messageInput.setText("");
                                phoneInput.setText("");
                            }

                            // Shown for every item whatever its status, so the server decides the
                            // user-facing text.
                            Toast.makeText(Communication.this, obj.getString("txt"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Toast.makeText(Communication.this.getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    Log.d("Error", "Error: " + e.getMessage());

                    Toast.makeText(Communication.this.getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Network, timeout and HTTP errors arrive here; the button is re-enabled and a fixed error
         * toast is shown.
         */
        class ErrorListener implements Response.ErrorListener {

            @Override
            public void onErrorResponse(VolleyError error) {
                Communication.this.sendButton.setEnabled(true);

                Log.e("Error", "Error: " + error.getMessage());

                Toast.makeText(Communication.this.getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Forces the keyboard to show only when the view actually took focus.
     */
    private void requestFocusAndShowInput(final View v) {
        if (v.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The text is trimmed, so a name of only spaces counts as empty; on success the error is
     * cleared and the error area is turned off so a message left from an earlier attempt
     * disappears.
     */
    private boolean validateName() {

        if (nameInput.getText().toString().trim().equals("")) {
            SpannableString s = new SpannableString("لطفا نام خود را وارد کنید");
            // The span covers the whole string so the error text is drawn in the form's typeface.
            s.setSpan(new FontSpan(this.typeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            nameLayout.setError(s);
            requestFocusAndShowInput(nameInput);
            return false;
        } else {
            nameLayout.setError(null);
            nameLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateEmail() {
        String email = emailInput.getText().toString().trim();

        // Checked after trimming, so leading or trailing spaces around a valid address do not
        // cause a rejection.
        if (email.equals("") || (!isValidEmail(email))) {
            SpannableString s = new SpannableString("لطفا آدرس ایمیل معتبر وارد کنید");
            s.setSpan(new FontSpan(this.typeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            emailLayout.setError(s);
            requestFocusAndShowInput(emailInput);
            return false;
        } else {
            emailLayout.setError(null);
            emailLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Follows the same steps as validateName, applied to the message body.
     */
    private boolean validateMessage() {

        if (messageInput.getText().toString().trim().equals("")) {
            SpannableString s = new SpannableString("لطفا پیام خود را بنویسید");
            s.setSpan(new FontSpan(this.typeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            messageLayout.setError(s);
            requestFocusAndShowInput(messageInput);
            return false;
        } else {
            messageLayout.setError(null);
            messageLayout.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each screen here clears this static flag on pause and sets it on resume; because the
        // leaving activity pauses before the next one resumes, the flag ends true while one of
        // these screens is in front.
        ActivityVisibility.activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityVisibility.activityVisible = true;
    }
}
