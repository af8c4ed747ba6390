/*
 * Drives a shared MediaPlayer from app broadcasts (play, playalbum, updateSeek, playNotify, pause,
 * stop, updateui) and reports playback progress back to the UI and the notification service. A 500
 * ms loop on Main.handler (UpdateRunnable calling updatePlayerState) reads the static
 * MusicNotificationService.playState string, acts on it, broadcasts a "bir3da.app.upseek" intent
 * with status, times, seek percent and length, and reposts itself until playbackDone is set. New
 * tracks are loaded by PlayTask, which sets the data source and prepares asynchronously;
 * onPrepared then starts playback and the loop. State is shared through static fields here and in
 * MusicNotificationService, and context, statusIntent and mediaPlayer are set only by onReceive,
 * so a broadcast must arrive before any loop tick runs.
 */
package app.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.URLDecoder;

import unnamed.PersianNumbers;

public class MPlayerReceiver extends BroadcastReceiver {

    /**
     * Ends the update loop when true; onReceive clears it on every broadcast so a new command can
     * restart polling.
     */
    private static boolean playbackDone = false;
    private static boolean paused = false;
    private static SharedPreferences prefs;
    /**
     * Track length in milliseconds as last read from the player; static so other classes can read
     * it, and reset to 0 on construction and after each new load.
     */
    public static int duration;
    /**
     * Last reported playback position in milliseconds, updated on each play or pause tick.
     */
    public static int currentPosition = 0;
    /**
     * Main's handler, so every update tick runs on that handler's thread.
     */
    private final Handler handler;
    private MediaPlayer mediaPlayer;
    private Intent statusIntent;
    private Context context;
    private Runnable updateRunnable;
    private String fileUrl;
    private String postId;
    private String playType;
    private String postTitle;
    private boolean looping = false;
    /**
     * Progress as a percentage, 0 to 100, sent as a string in the "updateseekbars" extra.
     */
    private float seekPercent = 0;
    /**
     * Set by PlayerErrorListener and cleared at the start of each onReceive.
     */
    private boolean error = false;


    public MPlayerReceiver() {
        duration = 0;
        handler = Main.handler;
        updateRunnable = new UpdateRunnable();
    }

    /**
     * One tick of the loop: branches on playState in a fixed order. "null", "change", "pause" and
     * "nochange" broadcast and return; "stop" returns only if the player was playing; "error" and
     * "playnotify" fall through to the "play" check below.
     */
    private void updatePlayerState() {
        // A null state is normalised to the string "null" so the equals calls below cannot throw.
        if (MusicNotificationService.playState == null) MusicNotificationService.playState = "null";
        if (MusicNotificationService.playState.equals("null")) {
            playbackDone = true;
            MusicNotificationService.postId = "";
            statusIntent.putExtra("mpstatus", "null");
            statusIntent.putExtra("Audiolength", duration);
            context.sendBroadcast(statusIntent);
            return;
        }
        // "change" is reported once, then becomes "play" or "nochange" depending on whether the
        // player runs, so the next tick either reports progress or stays quiet.
        if (MusicNotificationService.playState.equals("change")) {
            statusIntent.putExtra("mpstatus", "change");
            if (mediaPlayer.isPlaying())
                MusicNotificationService.playState = "play";
            else
                MusicNotificationService.playState = "nochange";
            statusIntent.putExtra("Audiolength", duration);
            context.sendBroadcast(statusIntent);
            return;
        }
        // Looping is pushed to the player only when the repeat flag differs from what was last
        // applied.
        if (SingleMusic.repeatOn != looping) {
            mediaPlayer.setLooping(SingleMusic.repeatOn);
            looping = SingleMusic.repeatOn;
        }
        // When the player is not playing, "stop" matches nothing further below, sends nothing, and
        // the loop keeps polling.
        if (MusicNotificationService.playState.equals("stop")) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                // Stopping clears every entry in the "postreceivercnt" preferences.
                SharedPreferences prefs = context.getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);
                prefs.edit().clear().apply();
                playbackDone = true;
                MusicNotificationService.postId = "";
                statusIntent.putExtra("mpstatus", "stop");
                statusIntent.putExtra("Audiolength", duration);
                context.sendBroadcast(statusIntent);
                return;
            }
        } else if (MusicNotificationService.playState.equals("pause")) {
            mediaPlayer.pause();
            duration = mediaPlayer.getDuration();
            // Example: position 50000 ms of a 200000 ms track gives 50000 / 200000 * 100 = 25.0.
            seekPercent = (((float) mediaPlayer.getCurrentPosition()) / duration) * 100;
            // Example: position 125300 ms gives passedSec 125 % 60 = 5 and passedMin 2, formatted
            // as "2:05" with the seconds zero-padded; minutes wrap at 60.
            int passedSec = ((int) (mediaPlayer.getCurrentPosition() / 1000f)) % 60;
            int passedMin = (int) ((mediaPlayer.getCurrentPosition() / 60000f) % 60);
            String passedMinText = passedMin + "";
            String passedSecText = (passedSec < 10 ? "0" : "") + passedSec;
            // Example: duration 200000 and position 125300 leave 74700 ms, so 74 s gives
            // remainingSec 14 and remainingMin 1, shown as "1:14".
            int remainingSec = ((duration - mediaPlayer.getCurrentPosition()) / 1000) % 60;
            int remainingMin = ((duration - mediaPlayer.getCurrentPosition()) / 1000 / 60) % 60;
            String remainingMinText = remainingMin + "";
            String remainingSecText = (remainingSec < 10 ? "0" : "") + remainingSec;
            currentPosition = mediaPlayer.getCurrentPosition();
            statusIntent.putExtra("updateseekbars", seekPercent + "");
            statusIntent.putExtra("mplaypostid", MusicNotificationService.postId + "");
            statusIntent.putExtra("mplaytitle", MusicNotificationService.playingTitle);
            statusIntent.putExtra("PassedTime", PersianNumbers.toPersianDigits(passedMinText + ":" + passedSecText));
            statusIntent.putExtra("RemainingTime", PersianNumbers.toPersianDigits(remainingMinText + ":" + remainingSecText));
            statusIntent.putExtra("mpstatus", "pause");
            // A pause report ends the loop; a later broadcast restarts it.
            playbackDone = true;
            statusIntent.putExtra("Audiolength", duration);
            context.sendBroadcast(statusIntent);
            return;
        } else if (MusicNotificationService.playState.equals("nochange")) {
            statusIntent.putExtra("mpstatus", "nochange");
            statusIntent.putExtra("mplaypostid", MusicNotificationService.postId + "");
            if (mediaPlayer.isPlaying())
                MusicNotificationService.playState = "play";
            else
                MusicNotificationService.playState = "nochange";
            statusIntent.putExtra("Audiolength", duration);
            context.sendBroadcast(statusIntent);
            return;
        }
        // "error" sends nothing here; UpdateRunnable sees the state after this call, broadcasts
        // "null" and stops the loop.
        if (MusicNotificationService.playState.equals("error")) {
            SharedPreferences prefs = context.getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
            playbackDone = true;
            MusicNotificationService.postId = "";
        } else if (MusicNotificationService.playState.equals("playnotify")) {
            Log.e("cntplaystatus ", " => playnotify");
            handler.postDelayed(updateRunnable, 500);
            MusicNotificationService.playState = "play";
        }
        if (MusicNotificationService.playState.equals("play")) {
            // While a freshly loaded track is still preparing, the player is not yet playing and
            // each tick reports "change".
            if (!mediaPlayer.isPlaying()) {
                statusIntent.putExtra("mpstatus", "change");
                statusIntent.putExtra("mplaypostid", MusicNotificationService.postId + "");
                statusIntent.putExtra("Audiolength", duration);
                context.sendBroadcast(statusIntent);
            } else {
                duration = mediaPlayer.getDuration();
                seekPercent = (((float) mediaPlayer.getCurrentPosition()) / duration) * 100;
                int passedSec = ((int) (mediaPlayer.getCurrentPosition() / 1000f)) % 60;
                int passedMin = (int) ((mediaPlayer.getCurrentPosition() / 60000f) % 60);
                String passedMinText = passedMin + "";
                String passedSecText = (passedSec < 10 ? "0" : "") + passedSec;
                statusIntent.putExtra("updateseekbars", seekPercent + "");
                int remainingSec = ((duration - mediaPlayer.getCurrentPosition()) / 1000) % 60;
                int remainingMin = ((duration - mediaPlayer.getCurrentPosition()) / 1000 / 60) % 60;
                String remainingMinText = remainingMin + "";
                String remainingSecText = (remainingSec < 10 ? "0" : "") + remainingSec;
                currentPosition = mediaPlayer.getCurrentPosition();
                statusIntent.putExtra("mpstatus", "play");
                statusIntent.putExtra("mplaypostid", MusicNotificationService.postId + "");
                statusIntent.putExtra("mplaytitle", MusicNotificationService.playingTitle);
                statusIntent.putExtra("PassedTime", PersianNumbers.toPersianDigits(passedMinText + ":" + passedSecText));
                statusIntent.putExtra("RemainingTime", PersianNumbers.toPersianDigits(remainingMinText + ":" + remainingSecText));
                statusIntent.putExtra("Audiolength", duration);
                context.sendBroadcast(statusIntent);
                // The completion listener is attached on each playing tick, so it is in place
                // before the track ends.
                mediaPlayer.setOnCompletionListener(new CompletionListener());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reopens the loop for this command; the pause action sets it back to true.
        playbackDone = false;
        // Each tick started by this broadcast reuses this intent, so extras put by earlier ticks
        // stay on it unless overwritten.
        statusIntent = new Intent("bir3da.app.upseek");
        this.context = context;
        String action = intent.getAction();
        error = false;
        // Main's player is preferred; SingleMusic's is the fallback, and with neither the
        // broadcast is ignored.
        mediaPlayer = Main.mediaPlayer;
        if (mediaPlayer == null) {
            if (SingleMusic.mediaPlayer == null) return;
            else mediaPlayer = SingleMusic.mediaPlayer;
        }
        prefs = context.getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);
        // PlayTask calls equals on activityState, so null is replaced with an empty string here.
        if (MusicNotificationService.activityState == null) MusicNotificationService.activityState = "";
        switch (action) {
            case "bir3da.app.updateui":
                // A UI refresh request schedules a tick after 50 ms.
                handler.postDelayed(updateRunnable, 50);
                break;
            case "bir3da.app.play":
                paused = false;
                fileUrl = intent.getExtras().getString("fileurl");
                postId = intent.getExtras().getString("postid");
                playType = intent.getExtras().getString("postplaytype");
                postTitle = intent.getExtras().getString("postpptitle");
                // Play type "p" means resume the current track: postId takes the current id so the
                // test below matches and the player simply restarts.
                if (playType.equals("p"))
                    postId = MusicNotificationService.postId;
                if (postId.equals(MusicNotificationService.postId)) {
                    handler.postDelayed(updateRunnable, 500);
                    mediaPlayer.start();
                } else {
                    if (mediaPlayer == null) {
                        mediaPlayer = Main.mediaPlayer;
                        if (mediaPlayer == null) mediaPlayer = SingleMusic.mediaPlayer;
                    } else {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                    // The track id and title are published before loading so ticks and the
                    // notification show the new track; PlayTask moves the state to "play" after
                    // preparation begins.
                    MusicNotificationService.playState = "nochange";
                    MusicNotificationService.postId = postId;
                    MusicNotificationService.playingTitle = postTitle;
                    new PlayTask().cancel(true);
                    new PlayTask().execute();
                }
                break;
            case "bir3da.app.playalbum":
                paused = false;
                // "change" makes the next tick tell listeners that the track switched.
                MusicNotificationService.playState = "change";
                fileUrl = intent.getExtras().getString("fileurl");
                postId = intent.getExtras().getString("postid");
                playType = intent.getExtras().getString("postplaytype");
                postTitle = intent.getExtras().getString("postpptitle");
                if (playType.equals("p")) {
                    postId = MusicNotificationService.postId;
                    handler.postDelayed(updateRunnable, 500);
                    mediaPlayer.start();
                } else {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    MusicNotificationService.playState = "change";
                    MusicNotificationService.postId = postId;
                    MusicNotificationService.playingTitle = postTitle;
                    new PlayTask().execute();
                }
                break;
            case "bir3da.app.updateSeek":
                statusIntent.putExtra("mpstatus", "change");
                if (mediaPlayer.isPlaying())
                    MusicNotificationService.playState = "play";
                else
                    MusicNotificationService.playState = "nochange";
                duration = mediaPlayer.getDuration();
                statusIntent.putExtra("Audiolength", duration);
                this.context.sendBroadcast(statusIntent);
                float percent = intent.getFloatExtra("SeekPercent", 0);
                // Example: duration 200000 ms and percent 25 give 200000 / 100 * 25 = 50000 ms.
                int seekPosition = (int) (duration / 100F * percent);
                mediaPlayer.seekTo(seekPosition);
                // Seeking while paused also resumes playback and restarts the loop.
                if (!mediaPlayer.isPlaying()) {
                    paused = false;
                    handler.postDelayed(updateRunnable, 500);
                    mediaPlayer.start();
                }
                break;
            // Sent by MusicNotificationService when its notification play button is pressed.
            case "bir3da.app.playNotify":
                paused = false;
                handler.postDelayed(updateRunnable, 500);
                mediaPlayer.start();
                break;
            case "bir3da.app.pause":
                paused = true;
                mediaPlayer.pause();
                // No broadcast is sent here; the running loop ends at its next tick because
                // playbackDone is true.
                playbackDone = true;
                break;
            case "bir3da.app.stop":
                // Stop acts only on a playing player; otherwise nothing is reset or broadcast.
                if (mediaPlayer.isPlaying()) {
                    paused = false;
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    SharedPreferences prefs = this.context.getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);
                    prefs.edit().clear().apply();
                    playbackDone = true;
                    MusicNotificationService.postId = "";
                    statusIntent.putExtra("mpstatus", "stop");
                    statusIntent.putExtra("Audiolength", duration);
                    this.context.sendBroadcast(statusIntent);
                }
                break;
        }
    }

    /**
     * Marks the player as failed so the next tick reports "null" and ends the loop; returning
     * false lets MediaPlayer also invoke its completion listener.
     */
    class PlayerErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer media, int what, int extra) {
            error = true;
            MusicNotificationService.playState = "error";
            return false;
        }
    }

    /**
     * Async Task: Sets the file URL as data source and prepares the player asynchronously
     **/
    public class PlayTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts playback and the update loop once asynchronous preparation finishes.
         */
        class PreparedListener implements MediaPlayer.OnPreparedListener {
            @Override
            public void onPrepared(MediaPlayer player) {
                handler.postDelayed(updateRunnable, 500);
                mediaPlayer.start();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Decodes the URL and re-escapes only spaces. Example: "a%20b+c" decodes to "a b
                // c" and becomes "a%20b%20c".
                fileUrl = URLDecoder.decode(fileUrl);
                fileUrl = fileUrl.replace(" ", "%20");
                mediaPlayer.setDataSource(fileUrl);
                // The listener is set before prepareAsync so the prepared callback cannot be
                // missed.
                mediaPlayer.setOnPreparedListener(new PreparedListener());
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // a track that cannot be opened fails as a track that cannot be played: the update
                // loop reports it and ends
                new PlayerErrorListener().onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                // Schedules a tick so the loop sees the "error" state and broadcasts "null".
                handler.postDelayed(updateRunnable, 500);
                return null;
            }
            // Length is unknown until a playing tick reads it from the prepared player.
            duration = 0;
            // The state becomes "play" while preparation may still be running, which is why early
            // ticks report "change".
            MusicNotificationService.playState = "play";
            mediaPlayer.setOnErrorListener(new PlayerErrorListener());
            // A loop is started here only the first time activityState is not "active"; afterwards
            // the prepared listener starts it.
            if (!MusicNotificationService.activityState.equals("active")) {
                handler.postDelayed(updateRunnable, 500);
                MusicNotificationService.activityState = "active";
            }
            return null;
        }
    }

    /**
     * Broadcasts the player state and reschedules itself until playback is done.
     **/
    class UpdateRunnable implements Runnable {
        @Override
        public void run() {
            updatePlayerState();
            if (MusicNotificationService.playState == null)
                MusicNotificationService.playState = "null";
            // Both terminal states send a final "null" status, clear the current track id and stop
            // rescheduling.
            if (MusicNotificationService.playState.equals("null") || MusicNotificationService.playState.equals("error")) {
                statusIntent.putExtra("mpstatus", "null");
                statusIntent.putExtra("Audiolength", duration);
                context.sendBroadcast(statusIntent);
                playbackDone = true;
                MusicNotificationService.postId = "";
            }
            if (!playbackDone)
                handler.postDelayed(updateRunnable, 500);
        }

    }

    /**
     * When a playing track ends, rewinds to 0 and reports it as paused with the full length
     * remaining, switching playState to "pause" and ending the loop.
     */
    class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer player) {
            if (MusicNotificationService.playState.equals("play")) {
                duration = mediaPlayer.getDuration();
                seekPercent = 0;
                mediaPlayer.seekTo(0);
                // Example: duration 245000 ms gives durationSec 245 % 60 = 5 and durationMin 4,
                // shown as "4:05".
                int durationSec = ((int) (duration / 1000f)) % 60;
                int durationMin = (int) ((duration / 60000f) % 60);
                String durationMinText = durationMin + "";
                String durationSecText = (durationSec < 10 ? "0" : "") + durationSec;
                currentPosition = mediaPlayer.getCurrentPosition();
                statusIntent.putExtra("updateseekbars", seekPercent + "");
                statusIntent.putExtra("mplaypostid", MusicNotificationService.postId + "");
                statusIntent.putExtra("mplaytitle", MusicNotificationService.playingTitle);
                statusIntent.putExtra("PassedTime", "\u06f0\u06f0:\u06f0\u06f0");
                statusIntent.putExtra("RemainingTime", PersianNumbers.toPersianDigits(durationMinText + ":" + durationSecText));
                statusIntent.putExtra("mpstatus", "pause");
                statusIntent.putExtra("Audiolength", duration);
                MusicNotificationService.playState = "pause";
                context.sendBroadcast(statusIntent);
                playbackDone = true;
            }
        }
    }
}
