/*
 * Wraps one download task of a DownloadEngine and mirrors it in an ongoing custom notification
 * with pause/resume and stop buttons. The constructor builds the engine, adds the task and starts
 * a one-second retry loop on a Handler. startDownload then either starts the task or puts it in
 * static lists shared by every controller. Engine callbacks redraw the notification's collapsed
 * and expanded RemoteViews, while button broadcasts reach ActionReceiver, which pauses, resumes or
 * deletes the task. onComplete frees the slot and starts the head of the queue, and release() ends
 * the loop and drops the receiver and notification references.
 */
package app.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import android.support.v4.app.NotificationCompat;
import java.util.HashMap;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import unnamed.DownloadEngine;
import unnamed.DownloadListener;
import unnamed.ApkUriHelper;
import unnamed.ActivityVisibility;

public class DownloadController implements DownloadListener {

    /**
     * Holds 1 until init() sets it to 2; isInitialized() only tests for 2, so the static
     * containers below are created lazily by the first controller or the first isNameActive call.
     */
    private static int initState = 1;
    /**
     * Parallel to queuedDownloaders: index i of both lists is one queued entry, added together in
     * startDownload and started and removed together at index 0 in onComplete, so they must stay
     * the same length.
     */
    private static ArrayList<Integer> queuedIds;
    private static ArrayList<DownloadEngine> queuedDownloaders;
    /**
     * Used as a set (values are always ""): ids that have been started or resumed through
     * startDownload or onComplete; an id found here bypasses the queue.
     */
    private static HashMap<Integer, String> activeIds;
    /**
     * Keys of both queued and active tasks, so isNameActive reports true for a task that is only
     * waiting in the queue.
     */
    private static HashMap<String, String> activeNames;

    private String key=null;
    private String directory=null;
    private String fileName=null;
    private String fileType=null;
    private Context context=null;
    private DownloadEngine downloader=null;
    private int connections=0;
    private int downloadId=0;
    private Handler handler=null;
    private Runnable retryRunnable=null;
    private NotificationManager notificationManager=null;
    private Notification notification=null;
    private DownloadCallback listener=null;
    private BroadcastReceiver receiver=null;
    private RemoteViews collapsedViews=null;
    private RemoteViews expandedViews=null;
    private int notificationId =0;
    /**
     * Shared counter that gives each controller's notification a distinct id, 1 for the first
     * built, 2 for the next and so on.
     */
    private static int notificationCount=0;
    /**
     * Last percentage (0 to 100) from onProgress; onStart, onPause and onStall reuse it to redraw
     * the bar without a fresh report.
     */
    private int progressPercent =0;
    /**
     * 0 means not yet known; onStart or onProgress fills it from the engine report the first time
     * it is needed.
     */
    private long totalSize = 0;
    /**
     * Time of the last notification redraw in onProgress, used to limit redraws to one per 1200
     * ms.
     */
    private long lastUpdateTime = 0;
    /**
     * Set when engine start throws in startDownload and cleared only by onStart; while set,
     * startDownload does nothing but show the queued toast.
     */
    private boolean lastFailed = false;

    /**
     * Incremented once per constructed controller, not per started download, and decremented in
     * onComplete. startDownload queues new work when it exceeds maxConcurrent.
     */
    private static int activeCount;

    /**
     * Set by onPause so that ActionReceiver, which clears it just before pausing, can tell whether
     * the engine already reported the pause.
     */
    private boolean pauseReported=false;
    private boolean started=false;
    /**
     * Flag polled by the retry loop: true means the next tick should probe the server and restart
     * the task.
     */
    private boolean connectionLost=false;
    /**
     * Set by onPause and consumed by onConnectionLost, so a lost connection arms the retry loop
     * only after a pause has been reported.
     */
    private boolean wasPaused=false;
    private final long retryDelay=1000;
    /**
     * Upper bound on probes; onProgress resets retryCount to 0, so the limit counts probes made
     * without any progress in between.
     */
    private final int maxRetries=30;
    private int retryCount=0;
    /**
     * Compared with activeCount, which includes this controller: with two live controllers, 2 > 1
     * and the second one queues unless its id is already active.
     */
    private final int maxConcurrent=1;
    private boolean destroyed=false;

    /**
     * Returns false, and sets up the static containers, when called before any controller has
     * initialized them.
     */
    static boolean isNameActive(String name)
    {
        boolean isActive=false;

        if(isInitialized())
            isActive=activeNames.containsKey(name);
        else
            init();

        return isActive;
    }

    /**
     * Replaces all four containers; callers run it only when isInitialized() is false, so existing
     * queue state is never wiped.
     */
    private static void init()
    {
        queuedIds=new ArrayList<>();
        queuedDownloaders=new ArrayList<>();
        activeIds=new HashMap<>();
        activeNames=new HashMap<>();

        initState=2;
    }

    private static boolean isInitialized(){return (initState==2);}

    /**
     * Registers the task with the engine under this file name and key, counts the controller in
     * activeCount and arms the retry loop; the shown path that starts the transfer is
     * startDownload.
     */
    public DownloadController(final String key, final int connections, final String directory, final String fileName, final Context context, final String fileType)
    {
        if(!isInitialized())
            init();

        this.key=key;
        this.connections = connections;
        this.directory=directory;
        this.fileName =fileName;
        this.context = context;
        this.fileType=fileType;

        receiver=new ActionReceiver();

        downloader=new DownloadEngine(this.context);
        // The separator is appended so the engine receives the directory as a prefix ending in a
        // path separator.
        downloader.init(this.directory+ File.separator,this.connections, this);

        downloadId=downloader.addTask(this.fileName,this.key,true,true);

        activeCount++;

        handler = new Handler();

        // Reschedules itself every retryDelay ms until release() or a pause removes it. When
        // onConnectionLost or a failed start has set the flag, it probes the server and restarts
        // the task if the probe succeeds. A failed probe or restart sets the flag again, so the
        // next tick retries.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                // Posted before any other work so the loop keeps ticking every retryDelay ms
                // whichever branch runs below.
                handler.postDelayed(this, retryDelay);
                Log.e("MyDownloadManager ", "hasExecuteLostConnection = "+connectionLost);
                if(connectionLost){
                    // Cleared before probing so only a failed probe or restart can set it again,
                    // giving at most one probe per tick.
                    connectionLost=false;
                    retryCount++;
                    // Once more than maxRetries probes have run without progress, ticks keep
                    // clearing the flag but send no probe until onProgress resets retryCount.
                    if(retryCount<=maxRetries) {
                        // Any successful response, whatever its body, counts as the server being
                        // reachable and triggers a restart of the task.
                        AppController.getInstance().addToRequestQueue(new com.android.volley.toolbox.StringRequest(
                                Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/CheckDownloadManagerConnection.php",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            downloader.start(downloadId);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            connectionLost = true;
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                connectionLost = true;
                            }
                        }));
                    }
                }
            }
        };

        // Called directly so the first tick runs now and posts itself; from then on the Handler
        // drives it.
        retryRunnable.run();
    }

    /**
     * After this the handler, downloader and views are null and destroyed is true; onComplete,
     * onSuccess and onStall check that flag. unregisterReceiver throws if showNotification never
     * registered the receiver, which the catch only logs.
     */
    private void release()
    {
        destroyed=true;
        handler.removeCallbacks(retryRunnable);
        handler=null;
        retryRunnable=null;
        downloader=null;
        try {
            context.unregisterReceiver(receiver);
        }
        catch (Exception e){Log.e("MyDownloadManager ",e.getMessage());}
        receiver=null;
        collapsedViews=null;
        expandedViews=null;
        notification=null;
        notificationManager=null;
    }

    /**
     * Receives the "StopDl" and "Pdl" broadcasts fired by the notification buttons; it is
     * registered in showNotification. Every controller registers one for the same two actions.
     */
    public class ActionReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals("StopDl"))
            {
                // When the delete succeeds the notification is removed and onComplete is called
                // directly to free the slot and start a queued task; the destroyed check skips
                // this if the controller was already released.
                if(stopDownload())
                {
                    notificationManager.cancel(notificationId);
                    if(!destroyed)
                        onComplete(downloadId);
                }
            }
            else if (action.equals("Pdl"))
            {
                // Engine state 2 leads to a pause and state 3 to a resume; any other state leaves
                // the button press without effect.
                int downloadState=downloader.getReport(downloadId).state;

                if(downloadState==2)
                {
                    // Removing the loop first keeps a pending probe from restarting the task while
                    // it is paused.
                    handler.removeCallbacks(retryRunnable);

                    // Cleared so that, if the engine calls onPause during pause(), the flag comes
                    // back true and onPause is not called a second time below.
                    pauseReported=false;

                    if(pauseDownload()) {

                        collapsedViews.setImageViewResource(R.id.dlnotP, R.drawable.ic_play);

                        expandedViews.setTextViewText(R.id.dlnotPTV, "ادامه");
                        expandedViews.setImageViewResource(R.id.dlnotP, R.drawable.ic_play);

                        notificationManager.notify(notificationId, notification);

                        if(!pauseReported)
                            onPause(downloadId);
                    }

                }
                else if(downloadState==3)
                {
                    // Same pattern as pauseReported: if the engine's onStart has already run, it
                    // is not repeated below. run() also re-arms the retry loop that the pause
                    // removed.
                    started=false;
                    retryRunnable.run();

                    if(startDownload()) {

                        collapsedViews.setImageViewResource(R.id.dlnotP, R.drawable.ic_pause);

                        expandedViews.setTextViewText(R.id.dlnotPTV, "توقف");
                        expandedViews.setImageViewResource(R.id.dlnotP, R.drawable.ic_pause);

                        notificationManager.notify(notificationId, notification);

                        if(!started)
                            onStart(downloadId);

                    }
                }
            }
        }

    }

    /**
     * Returns true whatever the engine does with the pause, so the receiver always redraws the
     * play icon.
     */
    private boolean pauseDownload()
    {
        downloader.pause(downloadId);
        return true;
    }

    /**
     * Pauses before deleting; the result is the engine's delete result, which decides whether the
     * receiver removes the notification.
     */
    private boolean stopDownload()
    {
        downloader.pause(downloadId);
        return downloader.delete(downloadId,true);
    }

    /**
     * Builds and posts the notification only while collapsedViews is null, so onStart can call it
     * on every start and only the first call registers the receiver and takes a new id.
     */
    private void showNotification()
    {
        if(collapsedViews==null)
        {
            IntentFilter filter=new IntentFilter();

            filter.addAction("StopDl");
            filter.addAction("Pdl");

            try{
                // From Android 13 on, registration passes RECEIVER_NOT_EXPORTED so only the app's
                // own broadcasts are received; the intents below also set the app's package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    context.registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);
                else
                    context.registerReceiver(receiver,filter);
            }
            catch (Exception e){Log.e("registerReceiver ",e.getMessage());}

            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context);

            collapsedViews = new RemoteViews(context.getPackageName(), R.layout.download_notification);

            Intent stopIntent = new Intent("StopDl");
            stopIntent.setPackage(context.getPackageName());
            // Both PendingIntents use request code 0 but differ by action, so they stay two
            // separate broadcasts.
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0,stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            collapsedViews.setOnClickPendingIntent(R.id.dlnotStop, stopPendingIntent);

            Intent pauseIntent = new Intent("Pdl");
            pauseIntent.setPackage(context.getPackageName());
            PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, 0,pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            collapsedViews.setOnClickPendingIntent(R.id.dlnotP, pausePendingIntent);

            collapsedViews.setTextViewText(R.id.dlnotTitle,fileName);

            expandedViews = new RemoteViews(context.getPackageName(),R.layout.download_notification_expand_part);

            // The expanded layout gets the same two PendingIntents on its own container ids, so
            // either view sends the same actions.
            expandedViews.setOnClickPendingIntent(R.id.dlNotStopLi, stopPendingIntent);

            expandedViews.setOnClickPendingIntent(R.id.dlNotPLi, pausePendingIntent);

            expandedViews.setTextViewText(R.id.dlnotTitle,fileName);

            builder.setCustomContentView(collapsedViews);
            builder.setCustomBigContentView(expandedViews);
            builder.setAutoCancel(false);
            builder.setOngoing(true);

            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            notificationCount++;

            notificationId = notificationCount;

            builder.setSmallIcon(R.mipmap.ic_launcher);

            // Priority is set only above API 15.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }

            notification = builder.build();

            notificationManager.notify(notificationId, notification);
        }
    }

    @Override
    public void onStart(long taskId) {
        started=true;
        Log.e("nmOfCurrentDownloads "," taskId => "+taskId);

        lastFailed=false;

        showNotification();

        collapsedViews.setImageViewResource(R.id.dlnotP, R.drawable.ic_pause);
        collapsedViews.setProgressBar(R.id.dlnotProg,100, progressPercent, false);

        expandedViews.setTextViewText(R.id.dlnotPTV, "توقف");
        expandedViews.setImageViewResource(R.id.dlnotP, R.drawable.ic_pause);
        expandedViews.setProgressBar(R.id.dlnotProg,100, progressPercent, false);

        // The size label is written once. Example: 1,234,567 bytes is 1.1773... MiB; the dot is at
        // index 1, so the cut at 3 gives "1.1 MB", truncated rather than rounded.
        if(totalSize==0)
        {
            totalSize=downloader.getReport(downloadId).getTotalSize();
            String text=String.valueOf(totalSize/1024.00/1024.00);
            int dotOccurrence=text.indexOf('.')+2;
            // indexOf returns -1 when there is no dot, giving 1; in that case, or when fewer than
            // one digit follows the dot, the whole string is kept.
            if (dotOccurrence==1 || dotOccurrence>text.length())
                dotOccurrence = text.length();
            collapsedViews.setTextViewText(R.id.dlnotFileSize,text.substring(0,dotOccurrence)+" MB");
            collapsedViews.setTextViewText(R.id.dlnotPercent,"0"+"%");

            expandedViews.setTextViewText(R.id.dlnotFileSize,text.substring(0,dotOccurrence)+" MB");
            expandedViews.setTextViewText(R.id.dlnotPercent,"0"+"%");
        }

        notificationManager.notify(notificationId, notification);


    }

    /**
     * Starts the task or queues it, and returns true only when the engine start did not throw.
     * A failed start is left to the retry loop; until onStart clears lastFailed, later calls just
     * show the queued toast. A queued entry is started from another controller's onComplete.
     */
    boolean startDownload(){

        boolean result=false;

        if(lastFailed)
            Toast.makeText(context, "دانلود شما به صف دانلود اضافه شد و به زودی دانلود می شود .", Toast.LENGTH_LONG).show();
        else if(activeCount>maxConcurrent && !activeIds.containsKey(downloadId)) {
            queuedIds.add(downloadId);
            queuedDownloaders.add(downloader);
            activeNames.put(key, "");
            Toast.makeText(context, "دانلود شما به صف دانلود اضافه شد و به زودی دانلود می شود .", Toast.LENGTH_LONG).show();
        }
        else {

            Log.e("nmOfCurrentDownloads ", " => " + activeCount);

            if (!activeIds.containsKey(downloadId)) {
                activeIds.put(downloadId, "");
                activeNames.put(key, "");
            }

            try {
                downloader.start(downloadId);
                result = true;
            } catch (IOException e) {
                Toast.makeText(context, "دانلود شما به صف دانلود اضافه شد و به زودی دانلود می شود .", Toast.LENGTH_LONG).show();
                lastFailed=true;
                // Lets the next retry tick probe the server and restart the task.
                connectionLost=true;
            }
        }

        return result;

    }

    /**
     * -1 means the engine sent no percentage, so it is derived from bytes: 2,621,440 of 10,485,760
     * bytes gives 25.0 and then 25; a zero size gives 0 and avoids dividing by zero.
     */
    @Override
    public void onProgress(long taskId, double progress, long downloadedBytes) {

        // Does nothing before showNotification has built the views, and nothing after release()
        // has cleared them.
        if(collapsedViews!=null) {

            if(progress==-1) {

                if (totalSize == 0)
                    totalSize = downloader.getReport(downloadId).fileSize;

                if (totalSize > 0)
                    progress=(double) (100L*downloadedBytes)/totalSize;
                else
                    progress=0;
            }

            progressPercent = (int) progress;

            long currentTime = System.currentTimeMillis();

            // progressPercent above is updated on every call, but the notification is redrawn at
            // most once per 1200 ms.
            if (currentTime - lastUpdateTime > 1200) {

                lastUpdateTime = currentTime;

                collapsedViews.setProgressBar(R.id.dlnotProg, 100, progressPercent, false);
                collapsedViews.setTextViewText(R.id.dlnotPercent, progressPercent+"%");

                expandedViews.setProgressBar(R.id.dlnotProg, 100, progressPercent, false);
                expandedViews.setTextViewText(R.id.dlnotPercent, progressPercent+"%");

                // Above 1 MiB the count is shown in MB, so 3,000,000 bytes becomes "2.8 MB";
                // otherwise in KB, so 512,000 bytes becomes "500.0 KB"; both keep one decimal,
                // truncated.
                if (downloadedBytes > 1048576L) {

                    // More Than One MB
                    String text=String.valueOf(1.00 * downloadedBytes / 1024.00 / 1024.00);
                    int dotOccurrence=text.indexOf('.')+2;
                    if (dotOccurrence==1 || dotOccurrence>text.length())
                        dotOccurrence = text.length();
                    collapsedViews.setTextViewText(R.id.dlnotDownloadedBytes,
                            text.substring(0,dotOccurrence)+" MB");

                    expandedViews.setTextViewText(R.id.dlnotDownloadedBytes,
                            text.substring(0,dotOccurrence)+" MB");
                }
                else {

                    String text=String.valueOf(1.00 * downloadedBytes / 1024.00);
                    int dotOccurrence=text.indexOf('.')+2;
                    if (dotOccurrence==1 || dotOccurrence>text.length())
                        dotOccurrence = text.length();
                    collapsedViews.setTextViewText(R.id.dlnotDownloadedBytes, text.substring(0,dotOccurrence)+" KB");

                    expandedViews.setTextViewText(R.id.dlnotDownloadedBytes, text.substring(0,dotOccurrence)+" KB");
                }



                notificationManager.notify(notificationId, notification);
            }

            // Any progress resets the probe budget of the retry loop.
            retryCount=0;
        }
    }

    /**
     * pauseReported lets the receiver skip its own onPause call. wasPaused arms onConnectionLost.
     * The indeterminate bar marks the paused state.
     */
    @Override
    public void onPause(long taskId) {
        pauseReported=true;
        wasPaused=true;

        collapsedViews.setImageViewResource(R.id.dlnotP, R.drawable.ic_play);
        collapsedViews.setProgressBar(R.id.dlnotProg,100, progressPercent, true);

        expandedViews.setTextViewText(R.id.dlnotPTV, "ادامه");
        expandedViews.setImageViewResource(R.id.dlnotP, R.drawable.ic_play);
        expandedViews.setProgressBar(R.id.dlnotProg,100, progressPercent, true);

        notificationManager.notify(notificationId, notification);

    }

    @Override
    public void onCancel(long taskId) {
    }

    @Override
    public void onComplete(long taskId) {

        if(!destroyed) {

            activeCount--;
            activeIds.remove(Integer.valueOf(downloadId));
            activeNames.remove(this.key);

            int downloadState=downloader.getReport(downloadId).state;

            // For engine state 4 the controller is not released here, so onSuccess can still use
            // the downloader and notification before its own release().
            if (downloadState != 4)
                release();

            if(queuedIds.size()>0) {

                try {

                    int queuedId = queuedIds.get(0);
                    DownloadEngine queuedDownloader = queuedDownloaders.get(0);

                    queuedDownloader.start(queuedId);

                    queuedIds.remove(0);
                    queuedDownloaders.remove(0);

                    if (!activeIds.containsKey(queuedId)) {
                        activeIds.put(queuedId, "");
                        // The queued task's key is read from its own engine report, since this
                        // controller holds only its own key.
                        activeNames.put(queuedDownloader.getReport(queuedId).key, "");
                    }

                    Toast.makeText(context, "آغاز دانلود ...", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }

    }

    @Override
    public void onSuccess(long taskId) {

        if(!destroyed) {
            notificationManager.cancel(notificationId);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            Intent intent = null;

            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("دانلود تکمیل شد .");
            builder.setContentText(fileName);

            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            File f = new File(downloader.getReport(downloadId).filePath);

            if (fileType.equals("video"))
                intent.setDataAndType(ApkUriHelper.getUriForFile(context, f), "video/*");
            else if (fileType.equals("album"))
                intent.setDataAndType(ApkUriHelper.getUriForFile(context, f), "*/*");
            else if (fileType.equals("zip"))
                intent.setDataAndType(ApkUriHelper.getUriForFile(context, f), "*/*");
            else if (fileType.equals("music"))
                intent.setDataAndType(ApkUriHelper.getUriForFile(context, f), "audio/*");
            else if (fileType.equals("apk")) {
                intent.setDataAndType(ApkUriHelper.getUriForFile(context, f), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Asks the media scanner to index the finished file through the same URI the viewer
            // intent uses.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, intent.getData()));

            ApkUriHelper.grantUriPermissions(intent.getData(), intent);

            builder.setContentIntent(PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT));

            notificationManager.notify(notificationId, builder.build());

            release();
        }
    }

    @Override
    public void onConnectionLost(long taskId) {

        if (wasPaused) {

            connectionLost = true;
            wasPaused = false;
        }

        Log.e("MyDownloadManager ","connectionLost => true");
    }

    @Override
    public void onStall(long taskId) {

        if(!destroyed) {

            collapsedViews.setProgressBar(R.id.dlnotProg, 100, progressPercent, true);

            expandedViews.setProgressBar(R.id.dlnotProg, 100, progressPercent, true);

            notificationManager.notify(notificationId, notification);
        }
    }

    public interface DownloadCallback{
    }
}
