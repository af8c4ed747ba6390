/*
 * Receives the broadcast sent when a notification ad is tapped: it removes that notification,
 * collapses the notification shade, reports the click to the server chosen in settings, and opens
 * the ad's target. The ad arrives as an AdNotificationInfo extra, and its openWith value picks the
 * target, much as BannerClickListener does for banners but with an extra in-app music case. Each
 * activity start carries FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an Activity.
 */
package app.com.ads;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import app.com.AppController;
import app.com.SingleMusic;
import app.com.Splash;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import unnamed.ActivityVisibility;
import unnamed.DeviceInfo;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class OnNotificationAdsClicked extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // cancel notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotID extra gives 0, so notification 0 is cancelled.
        int notificationId = intent.getIntExtra("NotID", 0);
        notificationManager.cancel(notificationId);
        // Closes the expanded notification shade so the opened target is not left behind it.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        final AdNotificationInfo info = intent.getParcelableExtra("NotificationAdsInfo");

        // submit click on ad
        StringRequest request = new StringRequest(context.getSharedPreferences("Bir3daAppUrls", Context.MODE_PRIVATE).getString(context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("server", "s1").toUpperCase(), "http://melodix.example") + "/app/android/" + ActivityVisibility.versionName + "/SubmitNotClick.php?id=" + info.getId(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            // Server base: the "server" setting, default "s1", is upper-cased, e.g. to "S1", and
            // used as a key in the Bir3daAppUrls preferences; with no URL saved under it, a fixed
            // default host is used. The id is in the query string and getParams is the POST body.
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Device1", DeviceInfo.getDeviceName());
                params.put("Device2", DeviceInfo.getDeviceSerial(context));
                return params;
            }
        };
        //insert the request to the request que
        AppController.getInstance().addToRequestQueue(request);

        Log.e("MusicAds ", " => " + info.getLink());

        try {
            // Unknown values open nothing; a null value or any exception from a case is caught
            // below and only printed.
            switch (info.getOpenWith()) {
                case "instagramAPP":
                    try {
                        // App first, then the web profile if the Instagram app cannot be started.
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/" + info.getLink()))
                                .setPackage("com.instagram.android");
                        linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(linkIntent);
                    } catch (Exception e) {
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + info.getLink()));
                        linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(linkIntent);
                    }
                    break;
                case "marketAPP":
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + info.getLink()));
                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Without an app-store app, startActivity throws and a long toast is shown
                    // instead.
                    try {
                        context.startActivity(marketIntent);
                    } catch (Exception e) {
                        Toast.makeText(context, "فروشگاه اپلیکیشنی بر روی دستگاه شما نصب نیست ، لطف یک فروشگاه اپلیکیشن مانند فروشگاه گوگل پلی را دانلود کنید .", Toast.LENGTH_LONG).show();
                    }
                    break;
                case "Bir3daApp":
                    Intent musicIntent = new Intent(context, SingleMusic.class);
                    // Splits the link at its last slash: "a/b/42" gives jid "42" and APP_DATA_URL
                    // "a/b". A link with no slash gives pos -1, so substring(0, -1) throws and the
                    // outer catch leaves nothing opened.
                    int pos = info.getLink().lastIndexOf("/");
                    musicIntent.putExtra("jid", info.getLink().substring(pos + 1));
                    musicIntent.putExtra("APP_DATA_URL", info.getLink().substring(0, pos));
                    // if user came from notification
                    musicIntent.putExtra("FromNot", true);
                    musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(musicIntent);
                    break;
                // Browser and Telegram links are opened the same way, as a full URI.
                case "browserAPP":
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink()));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(browserIntent);
                    break;
                case "telegramAPP":
                    Intent teleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink()));
                    teleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(teleIntent);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
