/*
 * Runs as a started service that asks the server for one ad notification, shows it if it is new,
 * and sets an alarm to run again. onStartCommand keeps the application context and posts a message
 * to a handler on a background HandlerThread. handleMessage skips the fetch while
 * ActivityVisibility.activityVisible is set; otherwise it POSTs device details and parses the
 * reply. An ad's ID is recorded in SharedPreferences so each ID is handled once, and an ad can be
 * skipped when its package is installed. It is drawn with RemoteViews, optionally after an image
 * download, and each branch of the reply handling ends in scheduleCheck or scheduleRetry, then
 * stopThisService.
 */
package app.com.ads;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import app.com.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.NotificationCompat;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import unnamed.PersianNumbers;
import unnamed.ActivityVisibility;
import unnamed.DeviceInfo;

public class NotificationAds extends Service {

    /**
     * Looper of the background thread started in onCreate; onDestroy quits it.
     */
    private Looper looper;
    private ServiceHandler handler;
    /**
     * Set to the application context in onStartCommand, before the message that uses it is sent.
     */
    private Context context;
    /**
     * ID of the last posted ad, set in the reply handler and read again by the image callbacks so
     * they post under the same ID.
     */
    private int notId;
    /**
     * Created anew for each handled message and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Sets the next alarm unless one was set recently. The stored last time defaults to now, so a
     * first run always schedules, and a stored time in the future also schedules. Otherwise it
     * schedules only once the interval has passed: with a last time of 1000 and an interval of
     * 500, now at 1600 gives 1500 < 1600 and schedules, while now at 1400 does nothing.
     */
    private void scheduleCheck() {
        SharedPreferences preferences = context.getSharedPreferences("ServicesScheduleInfo", MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        long lastScheduleTime = preferences.getLong("NotificationAds_LastScheduleTime", currentTime);
        long retryInterval = preferences.getLong("scheduleAdNotificationService2", -1);
        // A stored retry interval (anything above -1) replaces adIntervalMs for this one test
        // only. It is then reset to -1, so later checks use adIntervalMs again.
        long checkInterval = (retryInterval > -1) ? retryInterval:ActivityVisibility.adIntervalMs;
        if (lastScheduleTime >= currentTime || (lastScheduleTime+checkInterval) < currentTime) {
            if (retryInterval > -1) {
                preferences.edit().putLong("scheduleAdNotificationService2", -1).commit();
            }
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this,NotificationAds.class);
            // Request code 2001 and the same intent are used in scheduleRetry too, so AlarmManager
            // replaces any earlier alarm of this service instead of adding a second one.
            PendingIntent notificationAdsPIntent = PendingIntent.getService(context,2001,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            // The alarm is always set at now plus adIntervalMs, even when the test above used
            // the retry interval.
            alarmManager.set(AlarmManager.RTC_WAKEUP,currentTime+ActivityVisibility.adIntervalMs,notificationAdsPIntent);
            // Recording now is what turns a later check inside the interval into a no-op.
            preferences.edit().putLong("NotificationAds_LastScheduleTime",currentTime).commit();
        }
    }

    /**
     * Returns false the first time an ID is seen and records it at once, so the ID counts as
     * handled even when later steps post nothing. For example, a new ID gives false, and later
     * calls with it give true.
     */
    private boolean isAlreadyShown(String id) {
        boolean status = true;
        SharedPreferences preferences = context.getSharedPreferences("NotificationAdsInfo", MODE_PRIVATE);
        if (!preferences.contains(id)) {
            status = false;
            preferences.edit().putBoolean(id, true).commit();
        }
        return status;
    }

    /**
     * Called after an ad is posted. It stores adRetryInterval as a one-time interval for the next
     * scheduleCheck, sets the alarm that far ahead and records now as the last schedule time.
     */
    private void scheduleRetry() {
        SharedPreferences preferences = context.getSharedPreferences("ServicesScheduleInfo", MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        preferences.edit().putLong("scheduleAdNotificationService2", ActivityVisibility.adRetryInterval).commit();
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this,NotificationAds.class);
        PendingIntent notificationAdsPIntent = PendingIntent.getService(context,2001,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP,currentTime+ActivityVisibility.adRetryInterval,notificationAdsPIntent);
        preferences.edit().putLong("NotificationAds_LastScheduleTime",currentTime).commit();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false; a normal return means installed.
     */
    private boolean isPackageInstalled(String packagename) {
        boolean status = true;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Melodix ", "app with " + packagename + " packagename is not install .");
            status = false;
        }
        return status;
    }

    /**
     * Stops the service through an intent, whichever start led to this run; onDestroy then ends
     * the thread and the queue.
     */
    private void stopThisService() {
        Intent serviceIntent = new Intent(context, NotificationAds.class);
        stopService(serviceIntent);
    }

    /**
     * Runs on the background looper, so the preference reads and request setup happen off the main
     * thread; Volley delivers the reply callbacks below on the main thread.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            Log.e("Melodix ", "NotificationAds service starts , handleMessage . msg.arg1 : " + msg.arg1);
            // While the flag is set no request is made; the schedule is only checked before
            // stopping.
            if (ActivityVisibility.activityVisible) {
                scheduleCheck();
                stopThisService();
                return;
            }
            // The chosen server key, "s1" by default, is upper-cased to look up its base URL, so
            // "s2" reads key "S2"; a missing key falls back to a fixed base. The version name
            // becomes part of the path.
            String server = context.getSharedPreferences("Setting",
                    MODE_PRIVATE).getString("server", "s1");
            String jsonUrl = context.getSharedPreferences("Bir3daAppUrls",Context.MODE_PRIVATE)
                    .getString(server.toUpperCase(), "http://melodix.example") + "/app/android/" + ActivityVisibility.versionName + "/NotificationAds.php";
            StringRequest jsonReq = new StringRequest(
                    Request.Method.POST,
                    jsonUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A reply that is not a JSON array ends the run here with no
                            // notification.
                            JSONArray responseArray;
                            try {
                                responseArray = new JSONArray(response);
                            } catch (JSONException ex) {
                                Log.e("JSONException ,Service ", " => " + ex.getMessage());
                                scheduleCheck();
                                stopThisService();
                                return;
                            }
                            try {
                                // Only the first element is read; an empty array throws and is
                                // caught below like any other failure.
                                JSONObject obj = responseArray.getJSONObject(0);
                                String status = obj.getString("status");
                                // Any status other than "ok" means no ad this time.
                                if (!status.equals("ok")) {
                                    scheduleCheck();
                                    stopThisService();
                                } else {
                                    JSONObject obj2 = obj.getJSONObject("Ads_Notification");
                                    AdNotificationInfo notificationAdsInfo = new AdNotificationInfo();
                                    notificationAdsInfo.setId(obj2.getString("ID"));
                                    // The ID is checked and recorded before the remaining fields
                                    // are read, so a reply that fails further on still marks the
                                    // ID as handled.
                                    boolean alreadyShown = isAlreadyShown(notificationAdsInfo.getId());
                                    if (alreadyShown) {
                                        scheduleCheck();
                                        stopThisService();
                                    } else {
                                        // getting datas from server
                                        notificationAdsInfo.setKind(obj2.getString("KindNotificAds"));
                                        // getString and getBoolean throw for a missing key, so
                                        // these fields are required; only NotImgURL,
                                        // CheckAppInstalling and AppPackageName have defaults.
                                        notificationAdsInfo.setLink(obj2.getString("adLink"));
                                        notificationAdsInfo.setImageUrl((!obj2.isNull("NotImgURL")) ? obj2.getString("NotImgURL") : "");
                                        notificationAdsInfo.setSubject(obj2.getString("Subject"));
                                        notificationAdsInfo.setComment(obj2.getString("Comment"));
                                        notificationAdsInfo.setExtraComment(obj2.getString("ExtraMoreComment"));
                                        notificationAdsInfo.setOpenWith(obj2.getString("OpenWith"));
                                        notificationAdsInfo.setCanClose(obj2.getBoolean("CanClose"));
                                        notificationAdsInfo.setVibrate(obj2.getBoolean("VibrateStatues"));
                                        notificationAdsInfo.setSound(obj2.getBoolean("SoundStatues"));
                                        notificationAdsInfo.setCheckAppInstalling((!obj2.isNull("CheckAppInstalling")) ? obj2.getBoolean("CheckAppInstalling") : false);
                                        notificationAdsInfo.setAppPackageName((!obj2.isNull("AppPackageName")) ? obj2.getString("AppPackageName"):"");
                                        // The package is looked up only when the ad asks for the
                                        // check; an installed package skips the ad.
                                        if (notificationAdsInfo.isCheckAppInstalling() && isPackageInstalled(notificationAdsInfo.getAppPackageName())) {
                                            scheduleCheck();
                                            stopThisService();
                                        } else {
                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                                            builder.setSmallIcon(R.mipmap.ic_launcher);
                                            // Auto-cancel removes the notification once it is
                                            // tapped.
                                            builder.setAutoCancel(true);
                                            builder.setContentTitle(notificationAdsInfo.getNotificationText());
                                            if (notificationAdsInfo.isSound()) {
                                                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                            }
                                            if (notificationAdsInfo.isVibrate()) {
                                                // The pattern waits 1000 ms, vibrates 500 ms, then
                                                // pauses 750 ms.
                                                builder.setVibrate(new long[]{1000, 500, 750});
                                            }
                                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_ads);
                                            // The posting time is built as zero-padded 24-hour
                                            // HH:mm, for example 9:05 gives "09:05", and is shown
                                            // in Persian digits.
                                            Calendar now = Calendar.getInstance(Locale.US);
                                            now.setTimeInMillis(System.currentTimeMillis());
                                            int hour = now.get(Calendar.HOUR_OF_DAY);
                                            int min = now.get(Calendar.MINUTE);
                                            String strHour = (hour < 10) ? "0" + hour : hour + "";
                                            String strMin = (min > 9) ? min + "" : "0" + min;
                                            String time = strHour + ":" + strMin;
                                            remoteViews.setTextViewText(R.id.notTime, PersianNumbers.toPersianDigits(time));
                                            remoteViews.setTextViewText(R.id.notTitle, notificationAdsInfo.getSubject());
                                            remoteViews.setTextViewText(R.id.notContentText, notificationAdsInfo.getComment());
                                            Intent clickIntent = new Intent(NotificationAds.this, OnNotificationAdsClicked.class);
                                            clickIntent.putExtra("NotificationAdsInfo", notificationAdsInfo);
                                            // The ID ranges from 1376 to 1435 by minute, so 14:07
                                            // gives 1383. Ads posted at the same minute of
                                            // different hours share an ID, and the later one
                                            // replaces the earlier notification.
                                            int pendingIntentId = 1376 + min;
                                            notId = pendingIntentId;
                                            clickIntent.putExtra("NotID", notId);
                                            // The request code is the notification ID, so a newer
                                            // ad's extras replace only those of a click intent
                                            // with the same ID.
                                            PendingIntent pendingClickIntent = PendingIntent.getBroadcast(context, pendingIntentId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            builder.setContentIntent(pendingClickIntent);
                                            remoteViews.setOnClickPendingIntent(R.id.NotificationAdsRL, pendingClickIntent);
                                            RemoteViews expRemoteViews = null;
                                            // An extra comment of two or more characters adds an
                                            // expanded view with the same time, title and comment
                                            // plus that text; shorter ones leave only the
                                            // collapsed view.
                                            if (notificationAdsInfo.getExtraComment().length() > 1) {
                                                expRemoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_ads_expand_part);
                                                expRemoteViews.setTextViewText(R.id.notTime, PersianNumbers.toPersianDigits(time));
                                                expRemoteViews.setTextViewText(R.id.notTitle, notificationAdsInfo.getSubject());
                                                expRemoteViews.setTextViewText(R.id.notContentText, notificationAdsInfo.getComment());
                                                expRemoteViews.setViewVisibility(R.id.notExtandableContentTV, View.VISIBLE);
                                                expRemoteViews.setTextViewText(R.id.notExtandableContentTV, notificationAdsInfo.getExtraComment());
                                                expRemoteViews.setOnClickPendingIntent(R.id.NotificationAdsRL, pendingClickIntent);
                                            }
                                            // Priority is raised only on API levels above 15.
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) builder.setPriority(Notification.PRIORITY_MAX);
                                            // "Simple_notific_ads" posts right away, and
                                            // "img_notific_ads" posts after the image request
                                            // finishes. Any other kind posts nothing, then
                                            // reschedules and stops.
                                            if (notificationAdsInfo.getKind().equals("Simple_notific_ads")) {
                                                builder.setCustomContentView(remoteViews);
                                                if (expRemoteViews != null)
                                                    builder.setCustomBigContentView(expRemoteViews);
                                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                mNotificationManager.notify(notId, builder.build());
                                                scheduleRetry();
                                                stopThisService();
                                            } else if (notificationAdsInfo.getKind().equals("img_notific_ads")) {
                                                // Final copy so the image callbacks can reach the
                                                // expanded view.
                                                final RemoteViews expRM = expRemoteViews;
                                                // The image is decoded to fit the max width and
                                                // height dimensions with FIT_CENTER; a null config
                                                // leaves the bitmap format to Volley's default.
                                                ImageRequest notificationAdsImageReq = new ImageRequest(
                                                        notificationAdsInfo.getImageUrl(),
                                                        new Response.Listener<Bitmap>() {
                                                            @Override
                                                            public void onResponse(Bitmap bitmap) {
                                                                // The image slot becomes visible only once a bitmap
                                                                // arrives, in both views.
                                                                remoteViews.setViewVisibility(R.id.notificationAdsIMG, View.VISIBLE);
                                                                remoteViews.setImageViewBitmap(R.id.notificationAdsIMG, bitmap);
                                                                builder.setCustomContentView(remoteViews);
                                                                if (expRM != null) {
                                                                    expRM.setViewVisibility(R.id.notificationAdsIMG, View.VISIBLE);
                                                                    expRM.setImageViewBitmap(R.id.notificationAdsIMG, bitmap);
                                                                    builder.setCustomBigContentView(expRM);
                                                                }
                                                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                                mNotificationManager.notify(notId, builder.build());
                                                                scheduleRetry();
                                                                stopThisService();
                                                            }
                                                        },
                                                        (int) getResources().getDimension(R.dimen.notificationAdsIMG_MaxWidth),
                                                        (int) getResources().getDimension(R.dimen.notificationAdsIMG_MaxHeight),
                                                        ImageView.ScaleType.FIT_CENTER,
                                                        null,
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError volleyError){
                                                                // A failed image download still posts the ad, just
                                                                // without the picture.
                                                                builder.setCustomContentView(remoteViews);
                                                                if (expRM != null)
                                                                    builder.setCustomBigContentView(expRM);
                                                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                                mNotificationManager.notify(notId, builder.build());
                                                                scheduleRetry();
                                                                stopThisService();
                                                            }
                                                        }
                                                );
                                                // requestQueue is assigned below before the outer
                                                // request is queued, so it exists by the time this
                                                // runs.
                                                requestQueue.add(notificationAdsImageReq);
                                            } else {
                                                scheduleCheck();
                                                stopThisService();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("Exception ,Service ", " => " + ex.getMessage());
                                scheduleCheck();
                                stopThisService();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or server error ends the run with only the regular
                            // schedule check.
                            Log.e("VolleyError ,Service ", " => " + error.getMessage());
                            scheduleCheck();
                            stopThisService();
                        }
                    }) {
                // Device name and serial are sent as POST form fields.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Device1", DeviceInfo.getDeviceName());
                    params.put("Device2", DeviceInfo.getDeviceSerial(context));
                    return params;
                }
            };
            // A new queue for each message; onDestroy stops the latest one.
            requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(jsonReq);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("Melodix ", "NotificationAds service starts .");
        // Work runs on its own background-priority thread, so handleMessage never blocks the main
        // thread.
        HandlerThread thread = new HandlerThread("MelodixNotAds", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        Log.e("Melodix ", "Done Service Check new NotAds Done .");
        // quit() drops any messages still waiting, and stopping the queue ends its dispatch
        // threads.
        looper.quit();
        if (requestQueue != null) requestQueue.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Melodix ", "Service Check new Notification ads . startId : " + startId);
        // The context is set before the message is posted because handleMessage reads it.
        this.context = this.getApplicationContext();
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);
        // START_STICKY lets the system restart the service after it is killed; the intent is never
        // read, so a restart with a null intent runs the same way.
        return START_STICKY;
    }
}
