/*
 * Handles a tap on the banner image: it reports the click to the ad server, may hide the banner,
 * then opens the ad's target according to its type. The ad is read from the BannerAd at tap time,
 * so after showAd switches ads a tap reports and opens the new one.
 */
package app.com.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.com.AppController;
import app.com.Splash;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import unnamed.ActivityVisibility;
import unnamed.DeviceInfo;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

class BannerClickListener implements View.OnClickListener {
    private Activity activity;
    private BannerAd banner;

    BannerClickListener(Activity activity, BannerAd banner) {
        this.activity = activity;
        this.banner = banner;
    }

    @Override
    public void onClick(View v) {
        final AdItem ad = banner.getAd();
        // submit click on ad
        StringRequest request = new StringRequest(Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/SubmitBannerClick.php?id=" + ad.getId(),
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
            // POST makes Volley send getParams as a form body while the ad id travels in the query
            // string. Both listeners ignore the outcome, so a failed report does not stop the
            // steps below.
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                // Device name and serial identify the clicking device to the server; the serial
                // lookup gets the application context.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Device1", DeviceInfo.getDeviceName());
                params.put("Device2", DeviceInfo.getDeviceSerial(activity.getApplicationContext()));
                return params;
            }
        };
        //insert the request to the request que
        AppController.getInstance().addToRequestQueue(request);

        // Only the exact action "deleteads" hides the banner, and it does so before the target
        // opens.
        if (ad.getAction().equals("deleteads")) {
            banner.hideAd();
        }

        try {
            // An unknown type opens nothing; a null type throws in the switch and is caught below,
            // also opening nothing.
            switch (ad.getType()) {
                case "instagramAPP":
                    try {
                        // Tries the Instagram app with the _u path; if starting it throws, as when
                        // the app is missing, the catch opens the same profile as a web page.
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/" + ad.getLink()))
                                .setPackage("com.instagram.android");
                        activity.startActivity(linkIntent);
                    } catch (Exception e) {
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + ad.getLink()));
                        activity.startActivity(linkIntent);
                    }
                    break;
                case "marketAPP":
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    // The link is treated as an app package id in the store.
                    marketIntent.setData(Uri.parse("market://details?id=" + ad.getLink()));
                    activity.startActivity(marketIntent);
                    break;
                // Browser and Telegram types both open the link as a full URI; the tap comes from
                // an Activity, so no new-task flag is needed.
                case "browserAPP":
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getLink()));
                    activity.startActivity(browserIntent);
                    break;
                case "telegramAPP":
                    Intent teleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getLink()));
                    activity.startActivity(teleIntent);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
