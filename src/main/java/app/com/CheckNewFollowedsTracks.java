/*
 * A background service that asks a server whether followed artists have new tracks and shows a
 * custom notification when the server says so. onCreate starts a background HandlerThread with a
 * FollowedsHandler, and onStartCommand sets the application context and posts one message to it.
 * handleMessage either skips the check while an app activity is visible or sends a Volley POST,
 * and every outcome ends with scheduleNextRun and then stopThisService. scheduleNextRun uses a
 * stored timestamp and AlarmManager to restart this service after
 * ActivityVisibility.followedsIntervalMs, so the service runs as a repeating one-shot cycle.
 */
package app.com;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityVisibility;
import unnamed.DeviceInfo;
import android.support.v4.app.NotificationCompat;
import unnamed.PersianNumbers;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CheckNewFollowedsTracks extends Service {
    private Looper looper;
    private FollowedsHandler handler;
    /**
     * Assigned in onStartCommand before the message is sent, so handleMessage and scheduleNextRun
     * can read it; code that runs before onStartCommand would see null.
     */
    private Context context;
    /**
     * Created anew on each handled message; onDestroy stops the latest one if any was made.
     */
    private RequestQueue requestQueue;

    private final class FollowedsHandler extends Handler {
        FollowedsHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            Log.e("Bir3da ","CheckNewFollowedsTracks service starts , handleMessage . msg.arg1 : "+msg.arg1);
            // While the app is in the foreground no request is made, but the alarm cycle is still
            // kept going.
            if(ActivityVisibility.activityVisible){
                scheduleNextRun();
                stopThisService();
                return;
            }

            SharedPreferences sharedPreferences = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
            // The default "s1" becomes "S1", which is used as the key into the Bir3daAppUrls
            // preferences.
            String selectedServer = sharedPreferences.getString("server","s1").toUpperCase();
            String url = context.getSharedPreferences("Bir3daAppUrls",Context.MODE_PRIVATE).getString(selectedServer,"http://app-server.example")
                    +"/app/android/"+ ActivityVisibility.versionName + "/GetFollowedPosts.php";
            // A POST, so the params from getParams below are sent as the form body. Volley
            // delivers both callbacks on the main thread, not on this handler's thread.
            requestQueue = Volley.newRequestQueue( context );
            requestQueue.add( new StringRequest( Request.Method.POST , url ,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse( String response ) {
                            // The outer catch handles a response that is not a JSON array; the
                            // inner one catches any other failure while building the notification,
                            // and both paths still reschedule and stop.
                            try {
                                JSONArray jsonArray = new JSONArray( response );
                                try {
                                    JSONObject jsonObject = jsonArray.getJSONObject( 0 );
                                    if ( jsonObject.getString( "status" ).equals( "ok" ) ) {
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context );
                                        mBuilder.setOngoing(false);
                                        mBuilder.setAutoCancel(true);
                                        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                        // Fixed request code 2017 with FLAG_UPDATE_CURRENT reuses
                                        // one PendingIntent, replacing its ShowFolloweds extra
                                        // each time.
                                        PendingIntent contentIntent = PendingIntent.getActivity(context, 2017, new Intent(CheckNewFollowedsTracks.this, Splash.class).putExtra("ShowFolloweds",true), PendingIntent.FLAG_UPDATE_CURRENT);
                                        mBuilder.setContentIntent(contentIntent);
                                        RemoteViews rContentView = new RemoteViews( context.getPackageName() , R.layout.notify_new_followed_tracks );
                                        Calendar calendar = Calendar.getInstance( Locale.US);
                                        calendar.setTimeInMillis( System.currentTimeMillis() );
                                        int cHour = calendar.get( Calendar.HOUR_OF_DAY );
                                        // Pads hour and minute to two digits, so 7:05 gives
                                        // "07:05" before conversion to Persian digits.
                                        String hourText = cHour < 10 ? "0" + cHour : "" + cHour;
                                        int cMinute = calendar.get( Calendar.MINUTE );
                                        String minuteText = cMinute > 9 ? "" + cMinute : "0" + cMinute;
                                        String thisTime = hourText + ":" + minuteText;
                                        rContentView.setTextViewText( R.id.notTime, PersianNumbers.toPersianDigits( thisTime ) );
                                        rContentView.setTextViewText( R.id.notTitle , jsonObject.getString( "title" ) );
                                        rContentView.setTextViewText( R.id.notContentText , jsonObject.getString( "Comment" ) );

                                        // The expanded layout is added only when "singers" is
                                        // present; names() yields the keys of that object, which
                                        // are shown as the singer list.
                                        if ( !jsonObject.isNull( "singers" ) ) {
                                            JSONArray singersJsonArray = jsonObject.getJSONObject( "singers" ).names();
                                            RemoteViews mExContentView = new RemoteViews( context.getPackageName() , R.layout.notify_new_followed_tracks_expand_part );
                                            mExContentView.setTextViewText( R.id.notTime, PersianNumbers.toPersianDigits( thisTime ) );
                                            mExContentView.setTextViewText( R.id.notTitle , jsonObject.getString( "title" ) );
                                            mExContentView.setTextViewText( R.id.notContentText , jsonObject.getString( "Comment" ) );
                                            StringBuilder sb = new StringBuilder();
                                            // Each name is followed by a three-character separator
                                            // (space, Arabic comma, space), which the three
                                            // deleteCharAt calls below remove, so "A ، B ، "
                                            // becomes "A ، B".
                                            for ( int si = 0 ; si < singersJsonArray.length() ; si++ )
                                                sb.append( singersJsonArray.getString( si ) ).append( " ، " );
                                            // drop the trailing separator
                                            sb.deleteCharAt( sb.length() - 1 );
                                            sb.deleteCharAt( sb.length() - 1 );
                                            sb.deleteCharAt( sb.length() - 1 );
                                            mExContentView.setViewVisibility( R.id.notExtandableContentTV , View.VISIBLE );
                                            mExContentView.setTextViewText( R.id.notExtandableContentTV , sb.toString() );
                                            mBuilder.setCustomBigContentView( mExContentView );
                                        }
                                        // setPriority is only applied above API 15.
                                        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
                                            mBuilder.setPriority( NotificationCompat.PRIORITY_MAX );
                                        mBuilder.setContent( rContentView );
                                        NotificationManager mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
                                        // The id is minute plus 19, ranging 19 to 78, so a later
                                        // notification posted in the same minute-of-hour replaces
                                        // the earlier one.
                                        mNotificationManager.notify( ( cMinute + 19 ), mBuilder.build());

                                        scheduleNextRun();
                                        stopThisService();
                                    }else {
                                        scheduleNextRun();
                                        stopThisService();
                                    }
                                } catch (Exception e) {
                                    Log.e( "Exception ,Service " , " => " + e.getMessage() );
                                    scheduleNextRun();
                                    stopThisService();
                                }
                            } catch (JSONException e) {
                                Log.e( "JSONException ,Service " , " => " + e.getMessage() );
                                scheduleNextRun();
                                stopThisService();
                            }
                        }
                    } ,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse( VolleyError error ) {
                            Log.e( "VolleyError ,Service " , " => " + error.getMessage() );
                            scheduleNextRun();
                            stopThisService();
                        }
                    }
            ){
                @Override
                protected Map< String , String > getParams() {
                    Map< String , String > params = new HashMap<>();
                    // These two values form the POST body fields Device1 and Device2.
                    params.put("Device1",DeviceInfo.getDeviceName());
                    params.put("Device2",DeviceInfo.getDeviceSerial( context ));
                    return params;
                }
            } );
        }
    }

    private void stopThisService(){
        // Stops the service by explicit intent regardless of startId; onDestroy then quits the
        // handler thread.
        stopService(new Intent(context, CheckNewFollowedsTracks.class));
    }

    public void scheduleNextRun(){
        SharedPreferences pref = context.getSharedPreferences("ServicesScheduleInfo", MODE_PRIVATE);
        long CurrentTime = System.currentTimeMillis();
        // Defaulting to the current time makes the first call satisfy the >= test below and set an
        // alarm.
        long LastScheduleTime = pref.getLong("CheckNewFollowedsTracks_LastScheduleTime",CurrentTime);
        // Sets an alarm when the stored time is not in the past or a full interval has passed
        // since it; otherwise an alarm from the last interval is taken as pending. With a one-hour
        // interval and 10:00 stored, a call at 10:30 does nothing, while one at 11:01 schedules
        // 12:01.
        if(LastScheduleTime >= CurrentTime ||
                LastScheduleTime + ActivityVisibility.followedsIntervalMs < CurrentTime ){
            AlarmManager mgr = (AlarmManager) CheckNewFollowedsTracks.this.getSystemService(Context.ALARM_SERVICE);
            // Fixed request code 2000 with FLAG_UPDATE_CURRENT makes each new alarm replace the
            // previous one instead of adding another.
            PendingIntent pintent = PendingIntent.getService(context, 2000,
                    new Intent(CheckNewFollowedsTracks.this, CheckNewFollowedsTracks.class),
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            // A one-shot wakeup alarm that starts this service again, which is what keeps the
            // cycle running.
            mgr.set(AlarmManager.RTC_WAKEUP, CurrentTime + (ActivityVisibility.followedsIntervalMs), pintent);
            // commit writes synchronously so the timestamp is stored before the service stops.
            pref.edit().putLong("CheckNewFollowedsTracks_LastScheduleTime",CurrentTime).commit();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        // Background-priority thread so the handler's work stays off the main thread.
        HandlerThread thread = new HandlerThread("Bir3daCheckFolloweds",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Log.e("Bir3da ","CheckNewFollowedsTracks service starts .");
        looper = thread.getLooper();
        handler = new FollowedsHandler(looper);
    }

    @Override
    public void onDestroy() {
        Log.e("Bir3da ","Check Followed new tracks Done .");
        // Ends the handler thread's loop; any messages still queued are not handled.
        looper.quit();
        if (requestQueue != null) requestQueue.stop();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        Log.e("Bir3da ","Service Check Followed new tracks Starts .");
        context = getApplicationContext();
        // startId is carried only so handleMessage can log it.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);
        // START_STICKY lets the system recreate the service after killing it; the intent is not
        // read here, so a null one is harmless.
        return START_STICKY;
    }
}
