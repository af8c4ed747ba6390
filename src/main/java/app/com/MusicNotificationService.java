/*
 * Foreground service that shows a media notification with play, pause and collapse buttons built
 * from RemoteViews, kept in step with the player by listening for the "bir3da.app.upseek" status
 * broadcasts sent by MPlayerReceiver. Start commands carry artist, track and image extras plus an
 * action: startforeground builds and shows the notification, play sets playState to "playnotify"
 * and broadcasts "bir3da.app.playNotify", pause sets "pause", and stop or stopforeground set
 * "stop", remove the notification and tear the service down. Its static fields are the state
 * shared with the receiver. Posting goes through AlbumArtTask, which attaches the album art and
 * posts only while playState is "play" or "pause".
 */
package app.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class MusicNotificationService extends Service {

    private static SharedPreferences prefs;

    NotificationManager notificationManager;
    Notification notification;
    PendingIntent contentIntent;
    /**
     * Prevents rebuilding the notification on every 500 ms status tick; cleared only when the
     * status switches to "play" or "pause".
     */
    private boolean notificationShown = false;
    public static String playingTitle = "";
    /**
     * Shared playback command and state string: "null", "play", "pause", "stop", "change",
     * "nochange", "error" or "playnotify", written both here and by MPlayerReceiver.
     */
    public static String playState = "null";
    public static String postId = "0";
    public static String activityState = "";
    public static Bitmap albumArt;

    RemoteViews remoteViews;
    private PendingIntent collapseIntent;
    private PendingIntent stopIntent;
    private PendingIntent playIntent;
    private PendingIntent pauseIntent;
    private final String logTag = "NotificationService";

    private BroadcastReceiver notifyReceiver;
    /**
     * Status from the previous broadcast, compared with the new one to detect transitions.
     */
    private String lastStatus;
    private String artistName = "";
    private String trackName = "";
    private String imageUrl = "";
    /**
     * From this API level the notification is shown with startForeground; below it
     * NotificationManager with id 123456 is used.
     */
    private int builderMinSdk = Build.VERSION_CODES.JELLY_BEAN;

    public MusicNotificationService() {
        notifyReceiver = new ActionReceiver();
    }

    private void buildRemoteViews() {
        remoteViews = new RemoteViews(getPackageName(), R.layout.status_bar);
    }

    /**
     * Example: a run of "play" ticks builds the notification once; a following "pause" differs
     * from lastStatus, clears notificationShown and rebuilds it with the play button visible.
     */
    private void handleStatus(Intent i) {
        String status = i.getStringExtra("mpstatus");
        if (!status.equals(lastStatus)) {
            if (status.equals("pause") || status.equals("play")) {
                notificationShown = false;
            }
        }
        lastStatus = status;
        if (playState==null) playState = "null";
        // Any status other than play or pause removes the notification.
        if (status.equals("change") || status.equals("nochange") || status.equals("null") || status.equals("stop")) {
            if (Build.VERSION.SDK_INT >= builderMinSdk) {
                stopForeground(true);
            } else {
                notificationManager.cancel(123456);
            }
        }
        // The notification is shown only when the broadcast status agrees with the shared state,
        // so a tick sent just before a state change does not show stale buttons.
        if (status.equals("play") && status.equals(playState) && !notificationShown) {
            notificationShown = true;
            buildRemoteViews();
            remoteViews.setViewVisibility(R.id.status_bar_pause, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.status_bar_play, View.GONE);
            showNotification();
        }
        if (status.equals("pause") && status.equals(playState) && !notificationShown) {
            notificationShown = true;
            buildRemoteViews();
            remoteViews.setViewVisibility(R.id.status_bar_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.status_bar_play, View.VISIBLE);
            showNotification();
        }
    }

    public static void setAlbumArt(Bitmap albumArt) {
        MusicNotificationService.albumArt = albumArt;
    }

    /**
     * Each PendingIntent uses request code 0, and the differing actions keep them distinct; the
     * notification itself is posted later by AlbumArtTask.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("bir3da.notify.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Intent stopNotificationIntent = new Intent(this, MusicNotificationService.class);
        stopNotificationIntent.setAction("bir3da.notify.action.stop");
        stopIntent = PendingIntent.getService(this, 0,
                stopNotificationIntent, 0);
        Intent playNotificationIntent = new Intent(this, MusicNotificationService.class);
        playNotificationIntent.setAction("bir3da.notify.action.play");
        playIntent = PendingIntent.getService(this, 0,
                playNotificationIntent, 0);
        Intent pauseNotificationIntent = new Intent(this, MusicNotificationService.class);
        pauseNotificationIntent.setAction("bir3da.notify.action.pause");
        pauseIntent = PendingIntent.getService(this, 0,
                pauseNotificationIntent, 0);
        Intent collapseNotificationIntent = new Intent(this, MusicNotificationService.class);
        collapseNotificationIntent.setAction("bir3da.notify.action.stopforeground");
        collapseIntent = PendingIntent.getService(this, 0,
                collapseNotificationIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_play, playIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_pause, pauseIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_collapse, collapseIntent);
        // A null intent leaves taps on the info area and the action row without an effect.
        remoteViews.setOnClickPendingIntent(R.id.status_bar_info, null);
        remoteViews.setOnClickPendingIntent(R.id.LyActions, null);
        remoteViews.setTextViewText(R.id.status_bar_track_name, trackName);
        remoteViews.setTextViewText(R.id.status_bar_artist_name, artistName);
        new AlbumArtTask(this, imageUrl).execute();
    }

    /**
     * Stops listening for status broadcasts, then stops the service half a second later on the
     * main thread's handler.
     */
    private void tearDown() {
        try {
            unregisterReceiver(notifyReceiver);
        } catch (Exception ex) {
            Log.e("registerReceiver ", ex.getMessage());
        }
        new Handler().postDelayed(new StopServiceTask(), 500);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Registration happens on every start command; any exception is only logged.
            registerReceiver(notifyReceiver, new IntentFilter("bir3da.app.upseek"));
        } catch (Exception ex) {
            Log.e("registerReceiver ", ex.getMessage());
        }
        prefs = getSharedPreferences("postreceivercnt", MODE_PRIVATE);
        if (intent != null) {
            if (intent.getExtras() != null) {
                // Each start carrying extras replaces the track details, and absent keys leave
                // null.
                artistName = intent.getExtras().getString("send_artist");
                trackName = intent.getExtras().getString("send_track");
                imageUrl = intent.getExtras().getString("send_image");
            }
        }
        if (intent != null) {
            if (intent.getAction().equals("bir3da.notify.action.startforeground")) {
                buildRemoteViews();
                showNotification();
            } else if (intent.getAction().equals("bir3da.notify.action.stop")) {
                playState = "stop";
                if (Build.VERSION.SDK_INT >= builderMinSdk)
                    stopForeground(true);
                else
                    notificationManager.cancel(123456);
                tearDown();
            } else if (intent.getAction().equals("bir3da.notify.action.play")) {
                playState = "playnotify";
                sendBroadcast(new Intent("bir3da.app.playNotify"));
            } else if (intent.getAction().equals("bir3da.notify.action.pause")) {
                // Pause only changes the shared state; MPlayerReceiver's loop pauses the player on
                // its next tick.
                playState = "pause";
            } else if (intent.getAction().equals("bir3da.notify.action.stopforeground")) {
                playState = "stop";
                if (Build.VERSION.SDK_INT >= builderMinSdk)
                    stopForeground(true);
                else
                    notificationManager.cancel(123456);
                tearDown();
            }
        }
        // If the system kills the service, it is restarted with the last delivered intent.
        return Service.START_REDELIVER_INTENT;
    }

    class StopServiceTask implements Runnable {
        @Override
        public void run() {
            stopSelf();
            if (Build.VERSION.SDK_INT >= builderMinSdk)
                stopForeground(true);
            else
                notificationManager.cancel(123456);
            stopSelf();
        }
    }

    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent actionIntent) {
            handleStatus(actionIntent);
        }
    }

    /**
     * Posts the notification once the album art is attached; the bitmap comes from the static
     * albumArt set through setAlbumArt, not from a download.
     */
    public class AlbumArtTask extends AsyncTask<String, Void, Bitmap> {

        private Context context;
        private String imageUrl;

        AlbumArtTask(Context context, String url) {
            this.context = context;
            this.imageUrl = url;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return MusicNotificationService.albumArt;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (playState==null) playState = "null";

                remoteViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);

            if (Build.VERSION.SDK_INT >= builderMinSdk) {
                // The prebuilt RemoteViews is used for both the normal and expanded layouts of an
                // ongoing, maximum-priority notification.
                notification = new Notification.Builder(context).build();
                notification.contentView = remoteViews;
                notification.bigContentView = remoteViews;
                notification.priority = Notification.PRIORITY_MAX;
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notification.icon = R.mipmap.ic_launcher;
                notification.contentIntent = contentIntent;
                // Posting is skipped unless playback is playing or paused, so a stop that arrives
                // meanwhile leaves no notification.
                if (playState.equals("play") || playState.equals("pause"))
                    startForeground(123456,
                            notification);
            } else {
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.mipmap.ic_launcher);
                Intent notificationIntent = new Intent();
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                builder.setContentIntent(pIntent);
                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
                builder.setLargeIcon(icon);
                builder.setContent(remoteViews);
                builder.setOngoing(true);
                builder.setAutoCancel(false);
                notificationManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                if (playState.equals("play") || playState.equals("pause"))
                    notificationManager.notify(123456,
                            builder.build());
            }
        }
    }
}
