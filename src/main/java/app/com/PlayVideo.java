/*
 * Plays the video whose address arrives in the "Video_Url" intent extra, using an EasyVideoPlayer
 * that reports back to this activity through its callback methods. The fullscreen field holds the
 * current mode: onCreate applies it to the window flags, the player and the button icon, and
 * onSubmit flips all three together. Of the player callbacks, only onRetry (a toast) and onSubmit
 * act. Pause and resume write the shared ActivityVisibility.activityVisible flag, and pause also
 * stops playback.
 */
package app.com;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;

import unnamed.ActivityVisibility;

public class PlayVideo extends  android.support.v7.app.AppCompatActivity implements EasyVideoCallback {
    private EasyVideoPlayer player;
    /**
     * Starts true, so the screen opens fullscreen; onCreate reads it and onSubmit flips it.
     */
    private boolean fullscreen=true;
    private TextView fullscreenButton;
    private String videoUrl;


    @Override
    public void onStarted(EasyVideoPlayer player) {
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {

    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {

    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {
        Toast.makeText(this,"باز پخش", Toast.LENGTH_SHORT).show();
    }

    // The player's action button toggles fullscreen mode
    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source)
    {
        if(fullscreen)
        {
            // Each branch clears the opposite flag before adding its own, so the window carries
            // only one of the two fullscreen flags at a time.
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            fullscreenButton.setBackgroundResource(R.drawable.go_fullscreen);
            fullscreen=false;
        }
        else
        {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullscreenButton.setBackgroundResource(R.drawable.exit_fullscreen);
            fullscreen=true;
        }
        // Keeps the player's auto-fullscreen setting in step with the window mode just applied.
        player.setAutoFullscreen(fullscreen);
    }

    @Override
    public void onBuffering(int progress) {
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // Window features must be requested before setContentView, which is why this runs
            // first; any exception is only logged, so the layout still loads.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if(fullscreen)
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }catch (Exception e){
            e.printStackTrace();
        }
        setContentView(R.layout.play_video);

        videoUrl=getIntent().getStringExtra("Video_Url");
        // Only spaces are escaped before Uri.parse, e.g. "my clip.mp4" becomes "my%20clip.mp4";
        // other characters pass unchanged.
        videoUrl=videoUrl.replace(" ","%20");
        player=(EasyVideoPlayer)findViewById(R.id.player);
        fullscreenButton=(TextView)findViewById(R.id.btnSubmit);
        player.setCallback(this);
        player.setSource(Uri.parse(videoUrl));
        // Looping follows SingleMusic.repeatOn as read once at creation; later changes to it are
        // not picked up here.
        player.setLoop(SingleMusic.repeatOn);
        player.setRightAction(EasyVideoPlayer.RIGHT_ACTION_SUBMIT);
        // The action button gets no text, so only the background drawable set below identifies it.
        player.setSubmitText("");
        player.setAutoFullscreen(fullscreen);
        player.setAutoPlay(true);
        player.setDrawingCacheEnabled(true);
        if(fullscreen)
            fullscreenButton.setBackgroundResource(R.drawable.exit_fullscreen);
        else
            fullscreenButton.setBackgroundResource(R.drawable.go_fullscreen);

    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityVisibility.activityVisible=false;
        // Playback is paused on leaving the foreground; onResume does not restart it.
        player.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible=true;
    }

}
