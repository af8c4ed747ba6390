/*
 * Runs the launch screen: it schedules two background alarms, fades in the logo, and loads the
 * server list and the startup content before opening Main. fetchServerUrls reads server URLs from
 * a fixed endpoint, or from cached preferences when that fails. It then picks the active server,
 * builds an encoded device-info payload on first run, and POSTs to that server's splash page.
 * RefreshResponseListener parses the reply, fills the public static link fields and caches the
 * content, then shows either an update dialog or a help dialog. StartupCheckRunnable polls every
 * second and opens Main only once four flags are true and the activity is visible. The update path
 * checks storage permission, compares an APK's SHA-256 text with the server's value, and downloads
 * with ApkDownloadTask when needed.
 */
package app.com;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.com.ads.NotificationAds;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityVisibility;
import unnamed.ApkUriHelper;
import unnamed.DeviceInfo;
import unnamed.PersianNumbers;
import unnamed.ShineEffect;
import unnamed.TextEncoder;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The instance flags contentLoaded, logoShown, versionChecked and helpPageSeen are set by separate
 * asynchronous callbacks and only read together by StartupCheckRunnable, so their timing doesn't
 * matter as long as each is eventually set.
 */
public class Splash extends android.support.v7.app.AppCompatActivity {


    /**
     * Active base URL for splash requests; the static block points it at server1Url, and
     * loadSelectedServer later reassigns it from the "server" setting.
     */
    public static String serverUrl = null;
    /**
     * Candidate base URLs; fetchServerUrls overwrites all five from the server response, from the
     * cached copies, or with the one-default fallback that leaves servers two to five empty.
     */
    public static String server1Url = "http://server.example";
    public static String server2Url = "http://server.example";
    public static String server3Url = "http://server.example";
    public static String server4Url = "http://server.example";
    public static String server5Url = "http://server.example";
    /**
     * Overwritten with the response field LastADMproVersion whenever the splash content parses.
     */
    public static String latestAdmVersion = "5.1.2";
    public static boolean updateForced = false;
    /**
     * Static, so the storage-permission explanation dialog appears at most once per process; later
     * calls to requestStoragePermissions go straight to the system prompt.
     */
    public static boolean permissionHelpPending = true;

    /**
     * Copied from the "ShowFolloweds" intent extra in onCreate, defaulting to false.
     */
    public static boolean showFollowedsOnStart = false;
    /**
     * True when the server's FT flag forces it or when the FirstTimeRunning.txt marker is missing
     * in internal files; it decides the extra POST fields and whether statistics are sent.
     */
    private boolean firstTimeRun = false;
    /**
     * Static handle used to store the raw splash JSON under "ContentJson"/"contentpage".
     */
    private static SharedPreferences contentPrefs;
    private static SharedPreferences.Editor contentEditor;
    private ImageView refreshButton;
    private RelativeLayout errorLayout;
    private ProgressBar loadingBar;
    /**
     * Built in onCreate with a 2 s fade-in and applied to the logo by LogoFadeRunnable.
     */
    private AnimationSet myAnimSet;

    private String selectedServer;
    private String downloadMethod;
    private SharedPreferences settingsPrefs;
    private SharedPreferences.Editor settingsEditor;

    /**
     * Created by onCreateDialog(0) and driven by ApkDownloadTask's progress updates; it is null
     * until showDialog(0) has run.
     */
    private ProgressDialog progressDialog;

    /**
     * Built at most once per activity instance, only while still empty. The encoded bytes are
     * mapped one-to-one to chars through ISO-8859-1, so the ISO-8859-1 parameter encoding turns
     * them back into the same bytes.
     */
    private String encodedDeviceInfo = "";
    /**
     * statsRecorded and statsRequested form a two-sided handshake. The marker file is created by
     * whichever finishes second: the statistics reply "a" or a loaded splash response on first
     * run.
     */
    private boolean statsRecorded = false;
    private boolean statsRequested = false;

    static {

        // Gives serverUrl a usable value before any preference or response has been read.
        serverUrl = server1Url;
    }

    /* Variables for start page */
    private TextView Bir3daComment;

    /**
     * Share, site and social links taken trimmed from the response's updatestatus object; they
     * stay empty until a splash response parses.
     */
    public static String siteUrl = "";
    public static String siteShareUrl = "";
    public static String shareAppUrl = "";
    public static String telegramUrl = "";
    public static String instagramUrl = "";
    /**
     * Download URL of the newest APK, read from url_app; it is used by the browser fallbacks and
     * by ApkDownloadTask.
     */
    private static String appDownloadUrl = "";

    private Typeface font;
    /* Variables -End */

    private void showUpdateDialog(String newVersion, String updateChanges, boolean forceUpdate, String appHash) {
        // Shows the update prompt with the new version in the title, the change text, an in-app
        // download button, an alternative button, and a cancel button that is hidden when
        // forceUpdate is true.
        AlertDialog d = new AlertDialog.Builder(this).create();
        d.setCancelable(!forceUpdate);
        final AlertDialog dupdate = d;

        LayoutInflater l = getLayoutInflater();
        View dview5 = l.inflate(R.layout.updatedial, null);
        dupdate.setView(dview5);
        dupdate.setCancelable(false);
        dupdate.show();

        TextView updatetitle = (TextView) dview5.findViewById(R.id.update_title);
        TextView updatedesc = (TextView) dview5.findViewById(R.id.update_changes);

        updatetitle.setText("تغییرات در نسخه جدید (" + newVersion + ")");
        updatedesc.setText(updateChanges);

        updatetitle.setTypeface(font);
        updatedesc.setTypeface(font);

        TextView updatediallink = (TextView) dview5.findViewById(R.id.update_start);
        updatediallink.setTypeface(font);
        // "app" mode: once permission is settled, a matching APK already on storage is installed
        // and otherwise ApkDownloadTask downloads one.
        updatediallink.setOnClickListener(new UpdateButtonListener(dupdate, appHash, "app"));

        TextView update2link = (TextView) dview5.findViewById(R.id.update_start_with);
        update2link.setTypeface(font);
        // Below Android M the second button runs the same permission and hash flow in "share"
        // mode, which opens the URL instead of downloading. From M on, it skips that flow, opens
        // appDownloadUrl directly and finishes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            update2link.setOnClickListener(new UpdateButtonListener(dupdate, appHash, "share"));
        else
            update2link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dupdate.dismiss();
                    openUrl(appDownloadUrl);
                    finish();
                }
            });

        TextView cancellink = (TextView) dview5.findViewById(R.id.update_cancel);
        // Cancel dismisses the prompt. If showHelpIfNeeded returns false because help was already
        // seen, Main opens at once; otherwise the help dialog's own button leads on to
        // HelpDownload.
        if (!forceUpdate) {
            cancellink.setTypeface(font);

            cancellink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dupdate.dismiss();
                    if (!showHelpIfNeeded()) {
                        finish();
                        Intent i = new Intent(Splash.this, Main.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.fadein, R.anim.acthold);
                    }
                }
            });
        } else
            cancellink.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. For example, byte 0x3A
     * (58) gives 58>>>4 = 3 → '3' and 58&0xf = 10 → 'A', so the result is "3A".
     */
    private String toHexString(byte[] data) {
        char[] chars = "0123456789ABCDEF".toCharArray();
        char[] str = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking removes sign extension, so byte -1 becomes 255 and yields "FF"; without it
            // the shifted index would be out of the table's range.
            int tmp = data[i] & 0xff;
            str[i * 2] = chars[tmp >>> 4];
            str[i * 2 + 1] = chars[tmp & 0xf];
        }
        return new String(str);
    }

    /**
     * Reads the whole file into memory and computes SHA-256. It returns the bytes of the uppercase
     * hex text, which is 64 bytes for a 32-byte digest, not the raw digest. This lets
     * Arrays.equals compare it directly with the bytes of the expected hash string from the
     * server.
     */
    private byte[] computeFileHash(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file yields an empty array, which equals the expected bytes only when the
            // expected string is empty.
            return new byte[0];
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int len;
            while ((len = is.read(buffer)) != -1)
                byteArrayOutputStream.write(buffer, 0, len);
            is.close();
        } catch (IOException e) {
            // On a read error, the bytes read so far are still hashed.
            e.printStackTrace();
        }

        byte[] bytesToHash = byteArrayOutputStream.toByteArray();
        byte[] hashBytes = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            hashBytes = messageDigest.digest(bytesToHash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Without SHA-256 the digest is empty, so toHexString gives "" and the returned array
            // is empty.
            hashBytes = new byte[0];
        }

        String fileHashString = toHexString(hashBytes);
        byte[] finalHash = hashBytes;
        try {
            // Hex digits are ASCII, so ISO-8859-1 and UTF-8 give identical bytes, one per
            // character.
            finalHash = fileHashString.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {

            try {
                finalHash = fileHashString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }

        return finalHash;
    }

    private void openUrl(String link) {
        String sUrl = URLDecoder.decode(link);
        Intent browse = new Intent(Intent.ACTION_VIEW);
        browse.setData(Uri.parse(sUrl.trim().replace(" ", "%20")));
        startActivity(browse);
    }

    /**
     * "show" fades the error panel in over 600 ms and hides the spinner; "hide" fades it out and
     * shows the spinner again; any other string changes nothing.
     */
    private void animateErrorLayout(String action) {
        // Fade animation (in)
        AlphaAnimation animFadeIn = new AlphaAnimation(0.0f, 1.0f);
        animFadeIn.setInterpolator(new DecelerateInterpolator());
        animFadeIn.setDuration(600);

        AnimationSet animIn = new AnimationSet(false);
        animIn.addAnimation(animFadeIn);

        // fade animation (out)
        AlphaAnimation animFadeOut = new AlphaAnimation(1.0f, 0.0f);
        animFadeOut.setInterpolator(new DecelerateInterpolator());
        animFadeOut.setDuration(600);

        AnimationSet animOut = new AnimationSet(false);
        animOut.addAnimation(animFadeOut);

        if (action.equals("show")) {
            errorLayout.setAnimation(animFadeIn);
            errorLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
        }
        if (action.equals("hide")) {
            errorLayout.setAnimation(animFadeOut);
            errorLayout.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blocking error dialog that can't be cancelled; its only button finishes the activity, so
     * startup never reaches Main from here.
     */
    private void showErrorDialog(String errorText) {
        final AlertDialog d = new AlertDialog.Builder(this).create();
        LayoutInflater l = getLayoutInflater();
        View dialogView = l.inflate(R.layout.helpdial, null);
        d.setView(dialogView);
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        d.show();


        TextView helptitle = (TextView) dialogView.findViewById(R.id.help_title);
        TextView helpdesc = (TextView) dialogView.findViewById(R.id.help_desc);
        TextView helpok = (TextView) dialogView.findViewById(R.id.help_ok);

        helptitle.setText("خطا");
        helpdesc.setText(errorText + " \n");
        helpok.setText("خروج از برنامه");

        helptitle.setTypeface(font);
        helpdesc.setTypeface(font);
        helpok.setTypeface(font);

        helpok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Maps the "server" setting (default "s1") to one of the five URLs; an unknown value leaves
     * serverUrl as it was.
     */
    private void loadSelectedServer() {
        selectedServer = settingsPrefs.getString("server", "s1");

        if (selectedServer.equals("s1"))
            serverUrl = server1Url;
        else if (selectedServer.equals("s2"))
            serverUrl = server2Url;
        else if (selectedServer.equals("s3"))
            serverUrl = server3Url;
        else if (selectedServer.equals("s4"))
            serverUrl = server4Url;
        else if (selectedServer.equals("s5"))
            serverUrl = server5Url;
    }

    /**
     * Requests a JSON array of server URLs from a fixed host, with the app version in the path.
     * Both the success and the error callback end the same way: they choose a server, queue the
     * splash POST and call sendStatistics.
     */
    private void fetchServerUrls() {

        String url = "http://developer.example/Projects/App/app/android/" + ActivityVisibility.versionName + "/AppUrls.php";
        JsonArrayRequest serverUrlsRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jarr) {

                        boolean forceFirstRun = false;
                        try {
                            // Expects the first array element to hold S1–S5 and FT. A missing key
                            // throws JSONException, and the catch block then replaces all five
                            // URLs from the cache or the defaults.
                            JSONObject j1 = jarr.getJSONObject(0);
                            server1Url = j1.getString("S1");
                            server2Url = j1.getString("S2");
                            server3Url = j1.getString("S3");
                            server4Url = j1.getString("S4");
                            server5Url = j1.getString("S5");
                            forceFirstRun = j1.getBoolean("FT");

                            // The fetched URLs are cached so a later launch that can't reach this
                            // endpoint still has the full server list.
                            SharedPreferences urlsPrefs = getApplicationContext().getSharedPreferences("Bir3daAppUrls", MODE_PRIVATE);
                            SharedPreferences.Editor urlsEditor = urlsPrefs.edit();
                            urlsEditor.putString("S1", server1Url);
                            urlsEditor.putString("S2", server2Url);
                            urlsEditor.putString("S3", server3Url);
                            urlsEditor.putString("S4", server4Url);
                            urlsEditor.putString("S5", server5Url);
                            urlsEditor.apply();
                        } catch (JSONException e) {

                            e.printStackTrace();

                            SharedPreferences urlsPrefs = getApplicationContext().getSharedPreferences("Bir3daAppUrls", MODE_PRIVATE);
                            String s1 = urlsPrefs.getString("S1", null);
                            // Nothing cached: the selection resets to "s1", server1Url gets its
                            // default and the others become empty.
                            if (s1 == null || s1.equals("")) {
                                // default server settings
                                settingsPrefs.edit().putString("server", "s1").apply();
                                Splash.server1Url = "http://server.example";
                                Splash.server2Url = "";
                                Splash.server3Url = "";
                                Splash.server4Url = "";
                                Splash.server5Url = "";
                            } else {
                                // Cached URLs are restored. If the selected server's cached URL is
                                // null or empty, the selection falls back to "s1". For example,
                                // selection "s3" with S3 cached as "" rewrites "server" to "s1",
                                // so loadSelectedServer picks server1Url.
                                String currentSelectedServer = settingsPrefs.getString("server", null);
                                if (currentSelectedServer == null || currentSelectedServer.equals(""))
                                    currentSelectedServer = "s1";

                                Splash.server1Url = s1;
                                Splash.server2Url = urlsPrefs.getString("S2", null);
                                Splash.server3Url = urlsPrefs.getString("S3", null);
                                Splash.server4Url = urlsPrefs.getString("S4", null);
                                Splash.server5Url = urlsPrefs.getString("S5", null);

                                if (!currentSelectedServer.equals("s1")) {
                                    if ((server2Url == null || server2Url.equals("")) && currentSelectedServer.equals("s2"))
                                        settingsPrefs.edit().putString("server", "s1").apply();
                                    else if ((server3Url == null || server3Url.equals("")) && currentSelectedServer.equals("s3"))
                                        settingsPrefs.edit().putString("server", "s1").apply();
                                    else if ((server4Url == null || server4Url.equals("")) && currentSelectedServer.equals("s4"))
                                        settingsPrefs.edit().putString("server", "s1").apply();
                                    else if ((server5Url == null || server5Url.equals("")) && currentSelectedServer.equals("s5"))
                                        settingsPrefs.edit().putString("server", "s1").apply();
                                }
                            }
                        }
                        // Must run after the preference updates above so serverUrl reflects any
                        // fallback to s1.
                        loadSelectedServer();

                        // A true FT from the server forces first-run handling even when the marker
                        // file exists; otherwise only the marker file's absence decides.
                        firstTimeRun = forceFirstRun;
                        if (!firstTimeRun)
                            firstTimeRun = !((new File(getFilesDir().toString(), "FirstTimeRunning.txt")).exists());

                        if (firstTimeRun) {
                            // Reused across retries: RetryClickListener runs this chain again, but
                            // the payload is only built while encodedDeviceInfo is still empty.
                            if (encodedDeviceInfo.length() == 0) {
                                HashMap<String, String> deviceInfoMap = DeviceInfo.collectDeviceInfo(getApplicationContext());
                                StringBuilder deviceInfoText = new StringBuilder();
                                Set<String> keySet = deviceInfoMap.keySet();
                                for (String key : keySet) {
                                    // Each entry is followed by the four-'&' separator, and the
                                    // four deleteCharAt calls strip the trailing one. For example,
                                    // {a=1, b=2} gives "a=1&&&&b=2&&&&" and then "a=1&&&&b=2".
                                    // Entry order follows HashMap iteration.
                                    deviceInfoText.append(key + "=" + deviceInfoMap.get(key) + "&&&&");
                                }
                                deviceInfoText.deleteCharAt(deviceInfoText.length() - 1);
                                deviceInfoText.deleteCharAt(deviceInfoText.length() - 1);
                                deviceInfoText.deleteCharAt(deviceInfoText.length() - 1);
                                deviceInfoText.deleteCharAt(deviceInfoText.length() - 1);

                                // A null result from TextEncoder leaves the payload as an empty
                                // string.
                                byte[] compressedDeviceInfo = TextEncoder.encode(deviceInfoText.toString(), "UTF-8");

                                if (compressedDeviceInfo == null)
                                    encodedDeviceInfo = "";
                                else {
                                    try {
                                        encodedDeviceInfo = new String(compressedDeviceInfo, 0, compressedDeviceInfo.length, "ISO-8859-1");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Copied into a final local so the anonymous request below uses the URL
                        // chosen at this moment.
                        final String currentServer = serverUrl;
                        final String urlToRequest = currentServer + "/app/android/" + ActivityVisibility.versionName + "/index.php?SplashPage=true&app_version=";
                        // Drops any Volley cache entry stored under this URL so the request goes
                        // to the network.
                        AppController.getInstance().getRequestQueue().getCache().remove(urlToRequest);

                        AppController.getInstance().addToRequestQueue(new StringRequest(urlToRequest,
                                new RefreshResponseListener(),
                                new RefreshErrorListener()) {

                            // POST is forced so that getParams is sent as the request body.
                            @Override
                            public int getMethod() {
                                return Request.Method.POST;
                            }

                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Device1", DeviceInfo.getDeviceName());
                                params.put("Device2", DeviceInfo.getDeviceSerial(getApplicationContext()));
                                if (firstTimeRun) {
                                    params.put("CompressContent", encodedDeviceInfo);
                                    params.put("fisrtrun", "true");
                                }
                                return params;
                            }

                            @Override
                            protected String getParamsEncoding() {
                                return "ISO-8859-1";
                            }
                        });

                        // Statistics are queued alongside the splash POST, and the order of their
                        // replies is not fixed; that is why the marker file uses the two-flag
                        // handshake.
                        sendStatistics();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Same cache-or-default fallback as when the URL list fails to parse as expected.
                SharedPreferences urlsPrefs = getApplicationContext().getSharedPreferences("Bir3daAppUrls", MODE_PRIVATE);
                String s1 = urlsPrefs.getString("S1", null);
                if (s1 == null || s1.equals("")) {
                    // default server settings
                    settingsPrefs.edit().putString("server", "s1").apply();
                    Splash.server1Url = "http://server.example";
                    Splash.server2Url = "";
                    Splash.server3Url = "";
                    Splash.server4Url = "";
                    Splash.server5Url = "";
                } else {

                    String currentSelectedServer = settingsPrefs.getString("server", null);
                    if (currentSelectedServer == null || currentSelectedServer.equals(""))
                        currentSelectedServer = "s1";
                    Splash.server1Url = s1;
                    Splash.server2Url = urlsPrefs.getString("S2", null);
                    Splash.server3Url = urlsPrefs.getString("S3", null);
                    Splash.server4Url = urlsPrefs.getString("S4", null);
                    Splash.server5Url = urlsPrefs.getString("S5", null);

                    if (!currentSelectedServer.equals("s1")) {
                        if ((server2Url == null || server2Url.equals("")) && currentSelectedServer.equals("s2"))
                            settingsPrefs.edit().putString("server", "s1").apply();
                        else if ((server3Url == null || server3Url.equals("")) && currentSelectedServer.equals("s3"))
                            settingsPrefs.edit().putString("server", "s1").apply();
                        else if ((server4Url == null || server4Url.equals("")) && currentSelectedServer.equals("s4"))
                            settingsPrefs.edit().putString("server", "s1").apply();
                        else if ((server5Url == null || server5Url.equals("")) && currentSelectedServer.equals("s5"))
                            settingsPrefs.edit().putString("server", "s1").apply();
                    }
                }

                // FT isn't available on this path, so only the marker file's absence marks a first
                // run.
                firstTimeRun = !((new File(getFilesDir().toString(), "FirstTimeRunning.txt")).exists());
                if (firstTimeRun) {
                    if (encodedDeviceInfo.length() == 0) {
                        HashMap<String, String> deviceInfoMap = DeviceInfo.collectDeviceInfo(getApplicationContext());
                        StringBuilder deviceInfoText = new StringBuilder();
                        Set<String> keySet = deviceInfoMap.keySet();
                        for (String key : keySet) {
                            deviceInfoText.append(key + "=" + deviceInfoMap.get(key) + "&&&&");
                        }
                        deviceInfoText.deleteCharAt(deviceInfoText.length() - 1);
                        deviceInfoText.deleteCharAt(deviceInfoText.length() - 1);
                        deviceInfoText.deleteCharAt(deviceInfoText.length() - 1);
                        deviceInfoText.deleteCharAt(deviceInfoText.length() - 1);

                        byte[] compressedDeviceInfo = TextEncoder.encode(deviceInfoText.toString(), "UTF-8");

                        if (compressedDeviceInfo == null)
                            encodedDeviceInfo = "";
                        else {
                            try {
                                encodedDeviceInfo = new String(compressedDeviceInfo, 0, compressedDeviceInfo.length, "ISO-8859-1");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Runs after the preference fallbacks above, so the selection it reads is already
                // corrected.
                loadSelectedServer();

                final String currentServer = serverUrl;
                final String urlToRequest = currentServer + "/app/android/" + ActivityVisibility.versionName + "/index.php?SplashPage=true";
                AppController.getInstance().getRequestQueue().getCache().remove(urlToRequest);

                AppController.getInstance().addToRequestQueue(new StringRequest(urlToRequest,
                        new RefreshResponseListener(),
                        new RefreshErrorListener()) {

                    @Override
                    public int getMethod() {
                        return Request.Method.POST;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Device1", DeviceInfo.getDeviceName());
                        params.put("Device2", DeviceInfo.getDeviceSerial(getApplicationContext()));
                        if (firstTimeRun) {
                            params.put("CompressContent", encodedDeviceInfo);
                            params.put("fisrtrun", "true");
                        }
                        return params;
                    }

                    @Override
                    protected String getParamsEncoding() {
                        return "ISO-8859-1";
                    }
                });

                sendStatistics();
            }
        });

        AppController.getInstance().addToRequestQueue(serverUrlsRequest);
    }

    /**
     * Only on first run: POSTs the encoded device info to the statistics endpoint. No error
     * listener is given, so on failure the marker file isn't created and the next launch is
     * treated as first run again.
     */
    private void sendStatistics() {
        if (firstTimeRun) {
            String statUrl = "http://developer.example/Projects/App/app/android/" + ActivityVisibility.versionName + "/App_Statistics_Consuming.php";
            AppController.getInstance().getRequestQueue().getCache().remove(statUrl);
            AppController.getInstance().addToRequestQueue(new StringRequest(statUrl,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String s) {
                            // Only the exact reply "a" counts. When the splash content has already
                            // loaded (statsRequested), this callback creates the marker file
                            // itself.
                            if (s.equals("a")) {
                                statsRecorded = true;

                                if (statsRequested) {
                                    try {
                                        if (!(new File(getFilesDir().toString(), "FirstTimeRunning.txt").exists()))
                                            (new File(getFilesDir().toString(), "FirstTimeRunning.txt")).createNewFile();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    , null) {
                @Override
                public int getMethod() {
                    return Request.Method.POST;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parametrs = new HashMap<String, String>();
                    parametrs.put("CompressContent", encodedDeviceInfo);
                    return parametrs;
                }

                @Override
                protected String getParamsEncoding() {
                    return "ISO-8859-1";
                }
            });
        }
    }

    /**
     * Startup gate set once a splash reply parses as a JSON array, even if its later fields fail.
     */
    private boolean contentLoaded = false;

    /**
     * Handles the splash reply. It checks for a maintenance message on first run, runs the version
     * check, caches the raw content, completes the first-run handshake and resets the failure
     * counter.
     */
    class RefreshResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {

            JSONArray jarr = null;
            try {
                jarr = new JSONArray(response);
            } catch (JSONException e) {
                e.printStackTrace();

        // Unparseable reply on a non-first run with the marker present: the stored failure count
        // rises by one up to 4. The next failure resets it to 0 and deletes the marker, so counts
        // go 0→1→2→3→4, then a fifth consecutive failure makes the next launch a first run.
        if (( new File(getFilesDir().toString(), "FirstTimeRunning.txt")).exists()) {
            if (!firstTimeRun) {
                SharedPreferences dlFailer = getApplicationContext().getSharedPreferences("FailedRefreshing", MODE_PRIVATE);
                int countOfFailedsTrying = dlFailer.getInt("countFailed", 0);
                SharedPreferences.Editor dlFailedEdit = dlFailer.edit();
                if (countOfFailedsTrying < 4) {
                    countOfFailedsTrying++;
                    dlFailedEdit.putInt("countFailed", countOfFailedsTrying);
                } else {
                    dlFailedEdit.putInt("countFailed", 0);
                    (new File(getFilesDir().toString(), "FirstTimeRunning.txt")).delete();
                }
                dlFailedEdit.commit();
            }
        }
                // Returning here keeps contentLoaded false, so the startup loop waits until the
                // retry panel's button succeeds.
                animateErrorLayout("show");
                return;
            }

            try {

                // On first run, a non-null maintenanceError in the first element shows a blocking
                // dialog and returns before contentLoaded is set, so Main is never opened.
                if (firstTimeRun) {
                    JSONObject fJson = jarr.getJSONObject(0);
                    if (!fJson.isNull("maintenanceError")) {
                        String errorMessage = PersianNumbers.toPersianDigits(fJson.getString("maintenanceError"));
                        showErrorDialog(errorMessage);
                        return;
                    }
                }

                // Update data comes from the first object of the last element's "updatestatus"
                // array.
                JSONObject jsonObject1 = jarr.getJSONObject(jarr.length() - 1);
                JSONArray mainpage1 = jsonObject1.getJSONArray("updatestatus");
                JSONObject jsonObject2 = mainpage1.getJSONObject(0);
                latestAdmVersion = jsonObject2.getString("LastADMproVersion");

                latestVersion = jsonObject2.getString("version_app").trim();
                appDownloadUrl = jsonObject2.getString("url_app").trim();
                // Versions are compared as doubles; for example, installed "5.1" (5.1) against
                // "5.2" (5.2) leads to the update dialog.
                currentAppVersion = Double.parseDouble(ActivityVisibility.versionName);
                latestVersionValue = Double.parseDouble(jsonObject2.getString("version_app"));
                siteUrl = jsonObject2.getString("site_url").trim();
                siteShareUrl = jsonObject2.getString("site_urlshare").trim();
                shareAppUrl = jsonObject2.getString("shareapp_url").trim();
                telegramUrl = jsonObject2.getString("telegram_url").trim();
                instagramUrl = jsonObject2.getString("instagram_url").trim();
                // Set true first and cleared when an update exists, which holds the startup loop
                // while the update dialog is shown; its cancel button opens Main by hand.
                versionChecked = true;

                if (currentAppVersion < latestVersionValue) {
                    versionChecked = false;
                    String newAppVersion = PersianNumbers.toPersianDigits(jsonObject2.getString("version_app"));
                    String updateChanges = jsonObject2.getString("changes_app");
                    boolean forceUpdate = jsonObject2.getBoolean("ForceUpdate");
                    String appHash = jsonObject2.getString("LastAppSha256");

                    showUpdateDialog(newAppVersion, updateChanges, forceUpdate, appHash);
                } else {
                    showHelpIfNeeded();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A structural JSON error shows the retry panel, but execution continues, so the
                // content is still cached and contentLoaded is still set.
                animateErrorLayout("show");
            }

            contentLoaded = true;
            contentPrefs = getApplicationContext().getSharedPreferences("ContentJson", MODE_PRIVATE);
            contentEditor = contentPrefs.edit();
            contentEditor.putString("contentpage", jarr.toString());
            contentEditor.commit();

            // First-run half of the handshake: the marker is created here only if the statistics
            // reply already arrived; otherwise sendStatistics creates it later.
            if (firstTimeRun) {
                statsRequested = true;
                if (statsRecorded) {
                    try {
                        if (!(new File(getFilesDir().toString(), "FirstTimeRunning.txt")).exists())
                            (new File(getFilesDir().toString(), "FirstTimeRunning.txt")).createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }

            // A parsed reply resets the consecutive-failure count used for marker deletion.
            SharedPreferences dlFailer = getApplicationContext().getSharedPreferences("FailedRefreshing", MODE_PRIVATE);
            SharedPreferences.Editor dlFailedEdit = dlFailer.edit();
            dlFailedEdit.putInt("countFailed", 0);
            dlFailedEdit.commit();
        }
    }


    /**
     * A network failure counts toward marker deletion exactly like an unparseable reply, is
     * logged, and shows the retry panel.
     */
    class RefreshErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {

            if (( new File(getFilesDir().toString(), "FirstTimeRunning.txt")).exists()) {
                if (!firstTimeRun) {
                    SharedPreferences dlFailer = getApplicationContext().getSharedPreferences("FailedRefreshing", MODE_PRIVATE);
                    int countOfFailedsTrying = dlFailer.getInt("countFailed", 0);
                    SharedPreferences.Editor dlFailedEdit = dlFailer.edit();
                    if (countOfFailedsTrying < 4) {
                        countOfFailedsTrying++;
                        dlFailedEdit.putInt("countFailed", countOfFailedsTrying);
                    } else {
                        dlFailedEdit.putInt("countFailed", 0);
                        (new File(getFilesDir().toString(), "FirstTimeRunning.txt")).delete();
                    }
                    dlFailedEdit.commit();
                }
            }

            Log.e("dev ", error.toString());


            animateErrorLayout("show");

        }
    }

    /**
     * Dismisses the update dialog and polls every 300 ms until permissionGranted is no longer
     * null. requestStoragePermissions returns false when nothing needs asking (below M, or already
     * granted), so permissionGranted is set true at once. Otherwise the permission result callback
     * or its denial dialog sets it.
     */
    class UpdateButtonListener implements View.OnClickListener {
        final AlertDialog dialog;
        final String expectedSha256;
        final String openMode;

        UpdateButtonListener(AlertDialog d, String expectedSha256, String openMode) {
            this.expectedSha256 = expectedSha256;
            this.dialog = d;
            this.openMode = openMode;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            // Kept in a field because InstallPollRunnable reposts itself through this same
            // handler.
            handler = new Handler();
            handler.postDelayed(new InstallPollRunnable(), 300L);
            // check for storage permissions to install app
            if (!requestStoragePermissions())
                permissionGranted = true;
        }

        class InstallPollRunnable implements Runnable {

            @Override
            public void run() {
                // null means the permission answer is still pending.
                if (permissionGranted == null)
                    handler.postDelayed(this, 300L);
                else {
                    // Without storage access the APK can't be saved, so the download URL opens in
                    // another app and the splash finishes.
                    if (!permissionGranted) {
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(appDownloadUrl));
                        browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browse);
                        finish();
                    } else {
                        // A file named from latestVersion at the external storage root is
                        // installed straight away when its hash matches, which skips a second
                        // download.
                        File possibleDownloadedAppFile = new File(Environment.getExternalStorageDirectory().toString() + "/Bir3da-app-" + latestVersion + ".apk");
                        if (possibleDownloadedAppFile.exists()) {
                            byte[] downloadedAppHash = computeFileHash(new File(Environment.getExternalStorageDirectory().toString() + "/Bir3da-app-" + latestVersion + ".apk"));
                            Toast.makeText(getApplicationContext(), "لطفا کمی صبر کنید ...", Toast.LENGTH_LONG).show();

                            byte[] expectedHash = null;
                            try {
                                // The expected value is compared as raw character bytes, so it
                                // matches only when the server sends the same uppercase hex text
                                // that computeFileHash produces.
                                expectedHash = expectedSha256.getBytes("ISO-8859-1");
                            } catch (UnsupportedEncodingException e) {

                                try {
                                    expectedHash = expectedSha256.getBytes("UTF-8");
                                } catch (UnsupportedEncodingException e1) {

                                    expectedHash = new byte[0];
                                }
                            }

                            if (Arrays.equals(downloadedAppHash, expectedHash)) {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(ApkUriHelper.getUriForFile(Splash.this, new File(Environment.getExternalStorageDirectory().toString() + "/Bir3da-app-" + latestVersion + ".apk")), "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ApkUriHelper.grantUriPermissions(intent.getData(), intent);
                                startActivity(intent);
                                finish();
                            } else {

                                // A stale or damaged file is deleted before downloading again
                                // ("app") or opening the URL ("share").
                                possibleDownloadedAppFile.delete();
                                if (openMode.equals("app")) {
                                    new ApkDownloadTask(expectedSha256).execute(appDownloadUrl);
                                } else {
                                    openUrl(appDownloadUrl);
                                }
                            }
                        } else {
                            if (openMode.equals("app")) {
                                new ApkDownloadTask(expectedSha256).execute(appDownloadUrl);
                            } else {
                                openUrl(appDownloadUrl);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * After 300 ms it opens HelpDownload, finishes the splash and dismisses the help dialog.
     */
    class HelpButtonListener implements View.OnClickListener {
        final AlertDialog dialog;

        HelpButtonListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            new Handler().postDelayed(new HelpDownloadRunnable(), 300L);
        }

        class HelpDownloadRunnable implements Runnable {
            @Override
            public void run() {
                Intent i = new Intent(Splash.this, HelpDownload.class);
                startActivity(i);
                overridePendingTransition(R.anim.fadein, R.anim.acthold);
                finish();
                dialog.dismiss();
            }
        }
    }

    /**
     * Hides the error panel and restarts the whole chain from the server URL list, not just the
     * splash request.
     */
    class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            animateErrorLayout("hide");
            fetchServerUrls();
        }
    }

    /**
     * Lets the user change the selected server; the splash finishes, so a new server takes effect
     * when the splash starts again.
     */
    class ServersClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent servers = new Intent(Splash.this, Servers.class);
            startActivity(servers);
            overridePendingTransition(R.anim.fadein, R.anim.acthold);
            finish();
        }
    }

    /* Downloads the new apk and installs it if its hash matches */

    class ApkDownloadTask extends AsyncTask<String, String, String> {

        String expectedSha256 = "";

        ApkDownloadTask(String expectedSha256) {
            this.expectedSha256 = expectedSha256;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog(0) makes onCreateDialog create progressDialog, which must exist before
            // onProgressUpdate calls it.
            Splash.this.showDialog(0);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected String doInBackground(String... Urls) {


            try {
                // One connection reads the content length, and url.openStream opens a second
                // stream for the data.
                URL url = new URL(Urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                int lenghtOfFile = connection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/Bir3da-app-" + latestVersion + ".apk");

                byte data[] = new byte[1024];
                long total = 0;
                int count = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent of the declared length, computed in long to avoid int overflow:
                    // 512000 of 1024000 bytes gives 51200000/1024000 = 50.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure is only logged; onPostExecute still runs, and the hash check then
                // decides whether to install.
                Log.e("Splash.java ", "doInBackground : " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // removeDialog drops the cached dialog for id 0 so a later showDialog(0) builds a new
            // one.
            Splash.this.dismissDialog(0);
            Splash.this.removeDialog(0);
            byte[] downloadedAppHash = computeFileHash(new File(Environment.getExternalStorageDirectory().toString() + "/Bir3da-app-" + latestVersion + ".apk"));

            byte[] expectedHash = null;
            try {
                expectedHash = expectedSha256.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {

                try {
                    expectedHash = expectedSha256.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e1) {

                    expectedHash = new byte[0];
                }
            }

            // A match installs through a content URI with URI permissions granted to the
            // installer; a mismatch shows a toast and finishes.
            if (Arrays.equals(downloadedAppHash, expectedHash)) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(ApkUriHelper.getUriForFile(Splash.this, new File(Environment.getExternalStorageDirectory().toString() + "/Bir3da-app-" + latestVersion + ".apk")), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApkUriHelper.grantUriPermissions(intent.getData(), intent);
                startActivity(intent);
                finish();
            } else {

                Toast.makeText(getApplicationContext(), "فایل دانلود شده دارای مشکل است لطفا دوباره امتحان کنید یا با پشتیبانی برنامه این مشکل را در میان بگذارید", Toast.LENGTH_LONG).show();
                finish();
            }


        }
    }

    /**
     * One check one second later; StartupCheckRunnable schedules the next one itself.
     */
    private void scheduleStartupCheck() {
        new Handler().postDelayed(new StartupCheckRunnable(), 1000L);
    }

    class StartupCheckRunnable implements Runnable {
        @Override
        public void run() {
            // All four gates must hold: content parsed, logo shown (about 5 s after onCreate), no
            // pending update, and help seen. While the activity is hidden the loop keeps polling,
            // so Main opens after onResume; once Main starts the loop stops.
            if (contentLoaded && logoShown && versionChecked && helpPageSeen) {
                if (ActivityVisibility.activityVisible) {
                    finish();
                    Intent i = new Intent(Splash.this, Main.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fadein, R.anim.acthold);
                } else scheduleStartupCheck();
            } else {
                // check again later
                scheduleStartupCheck();
            }
        }
    }

    /**
     * Starts true; showHelpIfNeeded clears it while its dialog is up, and onCreate sets it when a
     * download method is already saved.
     */
    private boolean helpPageSeen = true;

    /**
     * Returns true only when it showed the help dialog. The splash's "page_splash" entry equal to
     * "ok" means help was already seen, and then nothing is shown.
     */
    private boolean showHelpIfNeeded() {
        boolean showingHelp = false;

        SharedPreferences helpprefs = getApplicationContext().getSharedPreferences("help", MODE_PRIVATE);
        SharedPreferences.Editor helpprefseditor = helpprefs.edit();

        if (helpprefs.getString("page_splash" , "").equals("ok")) {
            helpPageSeen = true;
        } else {
            showingHelp = true;
            helpPageSeen = false;

            final AlertDialog d = new AlertDialog.Builder(this).create();
            LayoutInflater l = getLayoutInflater();
            View dialogView = l.inflate(R.layout.helpdial, null);
            d.setView(dialogView);
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
            d.show();


            TextView helptitle = (TextView) dialogView.findViewById(R.id.help_title);
            TextView helpdesc = (TextView) dialogView.findViewById(R.id.help_desc);
            TextView helpok = (TextView) dialogView.findViewById(R.id.help_ok);

            helptitle.setText("راهنما");
            helpdesc.setText("لطفا برای آشنایی با نحوه دانلود از برنامه ، قسمت راهنمای برنامه را مطالعه فرمایید . \n");
            helpok.setText("راهنماییم کنید");

            helptitle.setTypeface(font);
            helpdesc.setTypeface(font);
            helpok.setTypeface(font);

            // This dialog can't be cancelled, and its only button leaves for HelpDownload, so
            // helpPageSeen stays false and the startup loop never opens Main from here.
            helpok.setOnClickListener(new HelpButtonListener(d));
        }

        return showingHelp;
    }

    /**
     * Parsed versions used for the update comparison; latestVersion keeps the trimmed text for the
     * APK file name.
     */
    private double currentAppVersion = 0, latestVersionValue = 0;
    private String latestVersion = "";
    private boolean versionChecked = false;
    /**
     * Three states: null while the permission answer is pending, then true or false;
     * InstallPollRunnable waits on null.
     */
    private Boolean permissionGranted = null;
    private Handler handler;

    /**
     * Returns true only on Android M or later when at least one storage permission is missing and
     * a request was started, either directly or through the explanation dialog's button.
     */
    public boolean requestStoragePermissions() {
        boolean permissionsRequested = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissionsToBeGranted = new ArrayList<>();
            boolean granted = false;

            int readStorage = android.support.v4.content.ContextCompat.checkSelfPermission(Splash.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeStorage = android.support.v4.content.ContextCompat.checkSelfPermission(Splash.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readStorage == PackageManager.PERMISSION_GRANTED
                    && writeStorage == PackageManager.PERMISSION_GRANTED)
                granted = true;
            else {
                if (readStorage != PackageManager.PERMISSION_GRANTED)
                    permissionsToBeGranted.add(Manifest.permission.READ_EXTERNAL_STORAGE);

                if (writeStorage != PackageManager.PERMISSION_GRANTED)
                    permissionsToBeGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            }
            // Holds only the missing permissions; for example, when only write access is missing,
            // a one-element array is requested.
            if (permissionsToBeGranted.size() != 0) {
                String[] permissionToBeGrantedArray = new String[permissionsToBeGranted.size()];
                for (int i = 0; i < permissionsToBeGranted.size(); i++)
                    permissionToBeGrantedArray[i] = permissionsToBeGranted.get(i);

                StringBuilder permissionDialogTextBuilder = new StringBuilder();
                if (!granted)
                    permissionDialogTextBuilder.append("لطفا در ادامه ، اجازه دسترسی به حافظه و محل ذخیره سازی فایل ها را برای برنامه صادر کنید ، برنامه از این دسترسی برای به روز رسانی برنامه به نسخه جدید و ذخیره موزیک و موزیک ویدئو های دانلود شده در حافظه تلفن شما استفاده می کند ، در صورت اجازه ندادن برای استفاده از این دسترسی ، برای دانلود فایل ها و بروز رسانی برنامه به نسخه جدید شما قادر به استفاده از مدیریت دانلود داخلی برنامه نخواهید بود و باید حتما از یک برنامه مدیریت دانلود برای این منظور استفاده کنید  . \n");

                permissionDialogTextBuilder.insert(0, "کاربر گرامی \n");

                // The first time in a process, the explanation dialog comes first and its button
                // starts the system request; later calls ask directly.
                if (permissionHelpPending) {
                    permissionHelpPending = false;
                    AlertDialog d = new AlertDialog.Builder(this).create();
                    d.setCanceledOnTouchOutside(false);
                    d.setCancelable(false);
                    final AlertDialog dhelp = d;

                    LayoutInflater l = getLayoutInflater();
                    View dview3 = l.inflate(R.layout.helpdial, null);
                    dhelp.setView(dview3);
                    dhelp.show();

                    TextView helptitle = (TextView) dview3.findViewById(R.id.help_title);
                    TextView helpdesc = (TextView) dview3.findViewById(R.id.help_desc);
                    TextView helpok = (TextView) dview3.findViewById(R.id.help_ok);

                    helptitle.setText("راهنما");
                    helpdesc.setText(permissionDialogTextBuilder.toString());
                    helpok.setText("متوجه شدم");

                    helptitle.setTypeface(font);
                    helpdesc.setTypeface(font);
                    helpok.setTypeface(font);

                    final String[] finalPermissionToBeGrantedArray = permissionToBeGrantedArray;
                    helpok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dhelp.dismiss();
                            // Request code 2017 is the value onRequestPermissionsResult matches.
                            android.support.v4.app.ActivityCompat.requestPermissions(Splash.this, finalPermissionToBeGrantedArray, 2017);
                        }
                    });
                } else
                    android.support.v4.app.ActivityCompat.requestPermissions(Splash.this, permissionToBeGrantedArray, 2017);

                permissionsRequested = true;
            }
        }
        return permissionsRequested;
    }


    /**
     * The startup loop starts before the fetch chain, and the logo timer runs independently; each
     * sets its own gate flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        scheduleBackgroundServices();

        Intent intent = getIntent();
        showFollowedsOnStart = intent.getBooleanExtra("ShowFolloweds", false);


        font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        //initialize widgets
        // =====================================================
        // ~~~~ server settings variables initializer ~~~~~~~~~~~
        // =====================================================
        errorLayout = (RelativeLayout) findViewById(R.id.errorlayout);
        refreshButton = (ImageView) findViewById(R.id.ic_refresh);

        settingsPrefs = getApplicationContext().getSharedPreferences("Setting", MODE_PRIVATE);
        settingsEditor = settingsPrefs.edit();


        //=========================================================
        // included help part issues
        //==========================
        downloadMethod = settingsPrefs.getString("downloadwith", null);
        // A missing setting becomes the literal "null" so the equals checks need no null test;
        // "app" or "share" counts as help already seen.
        if (downloadMethod == null)
            downloadMethod = "null";
        if (downloadMethod.equals("app") || downloadMethod.equals("share"))
            helpPageSeen = true;
        //===========================================================

        findViewById(R.id.GoToServerSetting).setOnClickListener(new ServersClickListener());

        // =====================================================
        // ~~~~~ splash screen variables initializer ~~~~~~~~~~~
        // =====================================================
        Bir3daComment = (TextView) findViewById(R.id.Bir3daComment);
        ((TextView) findViewById(R.id.versionapptxt)).setText("v " + ActivityVisibility.versionName);
        Bir3daComment.setTypeface(font);

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(2000);

        myAnimSet = new AnimationSet(false);
        myAnimSet.addAnimation(fadeInAnimation);

        ImageView firstImage = (ImageView) findViewById(R.id.logo);
        // The logo begins its 2 s fade-in one second after onCreate.
        new Handler().postDelayed(new LogoFadeRunnable(firstImage), 1000L);

        loadingBar = (ProgressBar) findViewById(R.id.load);
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.setIndeterminate(true);
            // Multiplying by opaque white tints the spinner's indeterminate drawable.
            loadingBar.getIndeterminateDrawable().setColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY);
        }


        refreshButton.setOnClickListener(new RetryClickListener());


        // The loop only polls flags, so starting it before the network chain is harmless; it
        // simply waits.
        scheduleStartupCheck();
        fetchServerUrls();
    }

    private boolean logoShown = false;

    /**
     * Applies the fade set to the logo and, four seconds later, sets logoShown for the startup
     * loop.
     */
    class LogoFadeRunnable implements Runnable {
        final ImageView logoImageView;

        LogoFadeRunnable(ImageView iv) {
            this.logoImageView = iv;
        }

        @Override
        public void run() {
            logoImageView.setAnimation(myAnimSet);
            logoImageView.setVisibility(View.VISIBLE);
            // mark the logo as shown once its animation has had time to play

            new Handler().postDelayed(new LogoShownRunnable(), 4000L);
        }

        class LogoShownRunnable implements Runnable {
            @Override
            public void run() {
                logoShown = true;
            }
        }
    }

    /**
     * Only id 0 gives a dialog: a horizontal, non-cancellable bar from 0 to 100, also kept in
     * progressDialog for ApkDownloadTask.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("در حال دانلود نسخه جدید ...");
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
                return progressDialog;
            default:
                return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity hidden so the startup loop keeps waiting instead of opening Main in
        // the background.
        ActivityVisibility.activityVisible = false;
        if (Bir3daComment != null)
            shineEffect.setActive(false);
    }

    /**
     * Only the first and last results are checked; with two permissions these are read and write,
     * and with one both indices are the same. Both granted sets true; exactly one granted shows a
     * dialog to retry or cancel; an empty or fully denied result sets false.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        if (requestCode == 2017) {
            if (grantResults.length != 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED)
                    permissionGranted = true;
                else {
                    AlertDialog d = new AlertDialog.Builder(this).create();
                    final AlertDialog dhelp = d;

                    LayoutInflater l = getLayoutInflater();
                    View dview3 = l.inflate(R.layout.request_permisson_dialog, null);
                    d.setView(dview3);
                    d.setCanceledOnTouchOutside(false);
                    d.setCancelable(false);
                    d.show();

                    TextView helptitle = (TextView) dview3.findViewById(R.id.help_title);
                    TextView helpdesc = (TextView) dview3.findViewById(R.id.help_desc);
                    TextView helpok = (TextView) dview3.findViewById(R.id.help_ok);
                    TextView helpno = (TextView) dview3.findViewById(R.id.help_no);

                    helptitle.setText("خطا");
                    helpdesc.setText("کاربر گرامی \n اجازه دسترسی به حافظه تلفن به طور کامل به برنامه داده نشده است ؛ لطفا در صورت تمایل برای استفاده از مدیریت دانلود داخلی برنامه و امکان ذخیره فایل ها در حافظه تلفن توسط برنامه ، به صورت کامل اجازه دسترسی به حافظه تلفن را برای برنامه صادر فرمایید . ");
                    helpok.setText("متوجه شدم");
                    helpno.setText("لغو");

                    helptitle.setTypeface(font);
                    helpdesc.setTypeface(font);
                    helpok.setTypeface(font);

                    helpok.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dhelp.dismiss();
                            // The retry goes straight to the system prompt because
                            // permissionHelpPending is already false; permissionGranted stays
                            // null, so the poll keeps waiting.
                            requestStoragePermissions();
                        }
                    });
                    helpno.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dhelp.dismiss();
                            // Cancelling sets false, so the poll opens the download URL
                            // externally.
                            permissionGranted = false;
                        }
                    });
                }
            } else
                permissionGranted = false;
        }
    }

    private ShineEffect shineEffect;

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible = true;
        if (Bir3daComment != null) {
            // A new effect is made on each resume on the comment text, and onPause deactivates it.
            shineEffect = new ShineEffect(4, 40L, getResources().getColor(R.color.ShineTextColor), Bir3daComment, Splash.this);
            shineEffect.start();
        }
    }

    /**
     * Each service is rescheduled when its stored time is missing (the default is now, so it is
     * not earlier than now), lies in the future, or is older than its interval. With a 6 h
     * interval, a time 7 h ago reschedules and 2 h ago doesn't. The alarm fires at now plus the
     * interval, and now is saved.
     */
    public void scheduleBackgroundServices() {

        //=====================================================================
        SharedPreferences servicesScheduleInfo = getApplicationContext().getSharedPreferences("ServicesScheduleInfo", MODE_PRIVATE);
        SharedPreferences.Editor servicesScheduleInfoEditor = servicesScheduleInfo.edit();

        long cTime = System.currentTimeMillis();
        long followedsUpdateSchTime = servicesScheduleInfo.getLong("CheckNewFollowedsTracks_LastScheduleTime", cTime);
        if (followedsUpdateSchTime >= cTime || followedsUpdateSchTime + ActivityVisibility.followedsIntervalMs < cTime) {

            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Distinct request codes (2000 and 2001) keep the two PendingIntents apart; with
            // FLAG_UPDATE_CURRENT, setting an alarm again with the same intent replaces the
            // earlier alarm.
            PendingIntent pendingInt = PendingIntent.getService(getApplicationContext(), 2000, new Intent(this, CheckNewFollowedsTracks.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.set(AlarmManager.RTC_WAKEUP, cTime + ActivityVisibility.followedsIntervalMs, pendingInt);

            servicesScheduleInfoEditor.putLong("CheckNewFollowedsTracks_LastScheduleTime", cTime).commit();
        }

        long adNotificationSchTime = servicesScheduleInfo.getLong("NotificationAds_LastScheduleTime", cTime);

        // A stored value of 0 or more replaces adIntervalMs for this due check only and is reset
        // to -1 once used; the alarm delay itself still uses adIntervalMs.
        long executeSecondInterval = servicesScheduleInfo.getLong("scheduleAdNotificationService2", -1);
        long adInterval = executeSecondInterval > -1 ? executeSecondInterval : ActivityVisibility.adIntervalMs;
        if (adNotificationSchTime >= cTime || adNotificationSchTime + adInterval < cTime) {
            if (executeSecondInterval > -1)
                servicesScheduleInfo.edit().putLong("scheduleAdNotificationService2", -1).commit();
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent pendingInt = PendingIntent.getService(getApplicationContext(), 2001, new Intent(this, NotificationAds.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.set(AlarmManager.RTC_WAKEUP, cTime + ActivityVisibility.adIntervalMs, pendingInt);

            servicesScheduleInfoEditor.putLong("NotificationAds_LastScheduleTime", cTime).commit();
        }
    }

}
