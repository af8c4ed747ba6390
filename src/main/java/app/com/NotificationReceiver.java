/*
 * Handles a push broadcast whose "data" bundle carries a JSON string under "custom". It stores the
 * target id from key "i" and, when the "a" payload has "sendfor" equal to "release", starts a
 * BitmapLoadTask. That task downloads the payload's image on a background thread and then posts a
 * notification that opens the payload's url. Any failure while reading the bundle or the JSON is
 * caught and printed, so no notification appears for that broadcast.
 */
package app.com;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Overwritten from the "i" field on each broadcast received.
     */
    private String targetId="";

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing bundle is null here and fails with an exception on the first read inside the
        // try, which the catch absorbs.
        Bundle dataBundle = intent.getBundleExtra("data");

        try {


            String message = dataBundle.getString("title");
            Log.e("OneSignalExample", "NotificationTable title: " + message);
            boolean isActive = dataBundle.getBoolean("isActive");
            Log.e("OneSignalExample", "Is Your App Active: " + isActive);
            Log.e("OneSignalExample", "data additionalData: " + dataBundle.getString("custom"));


            JSONObject customData = new JSONObject(dataBundle.getString("custom"));

            // A missing "i" throws JSONException here, so the payload is never read for that
            // broadcast.
            targetId=customData.getString("i");

            if (customData.has("a")) {

                JSONObject payload = customData.getJSONObject("a");

                if (payload.getString("sendfor").equals("update")) {

                }

                if (payload.getString("sendfor").equals("release")) {
                    // All four payload fields are required; getString throws for any missing one
                    // and no task is started.
                    BitmapLoadTask task = new BitmapLoadTask(context,payload.getString("artist"),payload.getString("track"),payload.getString("url"),payload.getString("image"));

                    task.execute();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();

        }
    }

    /**
     * Fetches the image on a background thread, then posts the release's notification. The
     * execute() params are ignored.
     */
    public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        private String artist;
        private String track;
        private String url;
        private String image;

        private Context context;

        public BitmapLoadTask(Context c, String artist, String track, String url, String image) {
            super();
            this.context = c;
            this.artist = artist;
            this.track = track;
            this.url = url;
            this.image = image;
        }

        /**
         * Returns null when the URL is malformed, the connection fails or the stream cannot be
         * decoded; the notification is then posted without a large icon.
         */
        protected Bitmap loadBitmap(String... params) {

            Bitmap result = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(image).openConnection();

                connection.setDoInput(true);
                connection.connect();
                InputStream in = connection.getInputStream();
                result = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return result;
        }

        /** Posts the release: the artist over the track, the image if it loaded, a tap opens the url. */
        protected void deliverBitmap(Bitmap result) {
            super.onPostExecute(result);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setAutoCancel(true);
            builder.setContentTitle(artist);
            builder.setContentText(track);
            builder.setLargeIcon(result);
            // Request code and notification id are both 2018, so each new release notification
            // replaces the previous one and its PendingIntent is updated to the new url.
            builder.setContentIntent(PendingIntent.getActivity(context, 2018, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2018, builder.build());
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            deliverBitmap(result);
        }
    }
}
