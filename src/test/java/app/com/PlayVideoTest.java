package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** A video post played in PlayVideo or in another app, as the play_video_with setting says. */
public class PlayVideoTest extends AppTestCase {

    static final String VIDEO = "http://server.example/files/video/301-720.mp4";

    @Before
    public void setUp() {
        Splash.serverUrl = "http://s1.example";
        // Repeat is static and the first test turns it on, so it is reset for each test.
        SingleMusic.repeatOn = false;
    }

    static void setPlayVideoWith(String with) {
        // commit() writes at once, so the post screen opened next reads the new value.
        RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0).edit().putString("play_video_with", with).commit();
    }

    @Test
    public void playsInTheApp() {
        setPlayVideoWith("app");
        SingleMusic post = PlayTrackTest.openPost("301");
        // repeat, chosen on the post screen, makes the video loop
        post.findViewById(R.id.repeat).performClick();
        post.findViewById(R.id.playvideo).performClick();
        Intent intent = waitForStarted(PlayVideo.class);
        assertEquals(VIDEO, intent.getStringExtra("Video_Url"));

        ActivityController<PlayVideo> controller = Robolectric.buildActivity(PlayVideo.class, intent).setup();
        PlayVideo activity = controller.get();
        // The VideoView is the first child of the player container.
        ShadowVideoView shadow = shadowOf((VideoView) ((ViewGroup) activity.findViewById(R.id.player)).getChildAt(0));
        assertEquals(VIDEO, shadow.getVideoURIString());
        // the stream is ready: it plays at once, full screen
        MediaPlayer stream = new MediaPlayer();
        // Calling the listener with a new MediaPlayer makes the activity react as to a ready
        // stream, so its start and looping can be checked on that player.
        shadow.getOnPreparedListener().onPrepared(stream);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // Looping follows the repeat choice clicked on the post screen.
        assertTrue(stream.isLooping());
        int full = WindowManager.LayoutParams.FLAG_FULLSCREEN, windowed = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        // Masking both flags checks that exactly full screen is set and not the windowed flag.
        assertEquals(full, activity.getWindow().getAttributes().flags & (full | windowed));

        // the button at the corner: windowed, and full screen again
        View button = activity.findViewById(R.id.btnSubmit);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(windowed, activity.getWindow().getAttributes().flags & (full | windowed));
        button.performClick();
        assertEquals(full, activity.getWindow().getAttributes().flags & (full | windowed));

        // leaving the screen pauses the video
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
    }

    @Test
    public void handsTheVideoToAnotherApp() {
        setPlayVideoWith("share");
        SingleMusic post = PlayTrackTest.openPost("301");
        post.findViewById(R.id.playvideo).performClick();
        // With "share", no in-app screen is built; the post screen itself starts the viewer
        // intent.
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(VIDEO, intent.getDataString());
        assertEquals("video/*", intent.getType());

        // a music post has no video to play
        assertEquals(View.GONE, PlayTrackTest.openPost("101").findViewById(R.id.playvideo).getVisibility());
    }
}
