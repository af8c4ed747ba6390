/*
 * Plays the online track of post 101 from the SingleMusic screen and checks the row's play, pause
 * and spinner icons, the player notification kept by MusicNotificationService, the progress texts,
 * a seek by touch on the cover, and repeat. The static player state lives in the process and
 * outlives activities, so it is reset before and after each test. Starting services is done by
 * hand in runServices. Wait loops call it so that intents the app sends to the service are handled
 * while the test waits. The static helpers are also used by other tests to open posts.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** A track of a post played, its notification, progress, seek and repeat. */
public class PlayTrackTest extends AppTestCase {

    /**
     * The player shadow only knows this data source, so it must equal the address the app builds
     * for the track.
     */
    static final String TRACK = "http://server.example/files/music/101-128.mp3";

    /**
     * Created on the first started service and reused, so later intents reach the same service
     * instance.
     */
    private ServiceController<MusicNotificationService> service;

    @Before
    public void setUp() {
        // what Splash sets at start, and a process that has played nothing yet
        Splash.serverUrl = "http://s1.example";
        // Also runs after each test, so a test never sees a player left by the previous one.
        nothingPlayed();
        // The track is 200000 ms long and gets ready 100 ms after preparing starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(200000, 100));
    }

    @After
    public void nothingPlayed() {
        Main.mediaPlayer = null;
        SingleMusic.mediaPlayer = null;
        SingleMusic.repeatOn = false;
        // playState starts as the string "null", not a null reference.
        MusicNotificationService.playState = "null";
        MusicNotificationService.postId = "0";
        MusicNotificationService.activityState = "";
        MusicListAdapter.playIcon = null;
    }

    static SingleMusic openPost(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleMusic.class).putExtra("jid", id);
        // setup() runs the activity through create, start and resume; the content view only turns
        // visible once the post has loaded.
        SingleMusic activity = Robolectric.buildActivity(SingleMusic.class, intent).setup().get();
        waitFor("the post", () -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The first view under root whose text is text. */
    static View withText(View root, String text) {
        // contentEquals compares with any CharSequence, so styled text matches as well as plain
        // text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        // Depth first in child order; the first match wins, and null comes back when no view under
        // root has that text.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The system's part: runs the services that the app started (the player notification's). */
    void runServices() {
        Intent next;
        // Drains every queued start, including any that a command queues while it runs.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(MusicNotificationService.class, next).create();
            // Flags 0 and start id 1 are passed for every command.
            service.withIntent(next).startCommand(0, 1);
        }
    }

    static Notification playerNotification() {
        // 123456 is the id under which the service posts the player notification.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123456);
    }

    /** The player notification as the status bar shows it. */
    static View notificationView() {
        Context app = RuntimeEnvironment.getApplication();
        // The RemoteViews are inflated afresh on each call with a FrameLayout parent, so clicks
        // fire the notification's own pending intents.
        return playerNotification().contentView.apply(app, new FrameLayout(app));
    }

    void tapNotification(int id) {
        notificationView().findViewById(id).performClick();
        // The button sends its intent to the service, which only acts on it once runServices
        // handles it.
        runServices();
    }

    /** The row of the post's online track, as the list shows it now (its rows are made anew on each layout). */
    static View trackRow(SingleMusic activity) {
        // The row is the parent of the view that holds the track's title.
        return (View) withText(activity.findViewById(R.id.linklist), "باران پاییزی").getParent();
    }

    /** Whether the track row shows its play icon (0), pause icon (1) or spinner (2). */
    static boolean rowShows(SingleMusic activity, int child) {
        return ((ViewGroup) trackRow(activity).findViewById(R.id.play_music_item)).getChildAt(child).getVisibility() == View.VISIBLE;
    }

    /** Opens post 101, expands its online group and taps the play icon of its track. */
    SingleMusic tapPlay() {
        SingleMusic activity = openPost("101");
        // The online group is collapsed at first; its "+" expands it so the track row exists.
        withText(activity.findViewById(R.id.linklist), "+").performClick();
        waitFor("the track row", () -> withText(activity.findViewById(R.id.linklist), "باران پاییزی") != null);
        trackRow(activity).findViewById(R.id.play_music_item).performClick();
        // Right after the tap, before the player is ready, the row shows its spinner.
        assertTrue("a spinner while the track loads", rowShows(activity, 2));
        return activity;
    }

    SingleMusic playTrack() {
        SingleMusic activity = tapPlay();
        waitFor("the track to play", () -> {
            // The service is started during playback, so it must be run inside the wait for the
            // notification to appear.
            runServices();
            return SingleMusic.mediaPlayer.isPlaying() && rowShows(activity, 1) && playerNotification() != null;
        });
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTrackWithNotificationButtons() {
        SingleMusic activity = playTrack();
        MediaPlayer player = SingleMusic.mediaPlayer;
        assertEquals(DataSource.toDataSource(TRACK), shadowOf(player).getDataSource());
        View shown = notificationView();
        assertEquals("باران پاییزی", text(shown, R.id.status_bar_track_name));
        assertEquals("آرش نیکنام", text(shown, R.id.status_bar_artist_name));
        // While playing, the notification offers pause and hides play.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.status_bar_pause).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.status_bar_play).getVisibility());

        tapNotification(R.id.status_bar_pause);
        waitFor("the pause", () -> !player.isPlaying() && rowShows(activity, 0)
                && notificationView().findViewById(R.id.status_bar_play).getVisibility() == View.VISIBLE);
        int at = player.getCurrentPosition();
        // The main looper's clock moves on two seconds; a paused player must not advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("paused stays", at, player.getCurrentPosition());

        tapNotification(R.id.status_bar_play);
        // A position past the paused one shows that playback went on from the pause.
        waitFor("playing on", () -> player.isPlaying() && rowShows(activity, 1) && player.getCurrentPosition() > at);

        // the row's own pause, and its play goes on from there
        trackRow(activity).findViewById(R.id.play_music_item).performClick();
        waitFor("the row's pause", () -> !player.isPlaying() && rowShows(activity, 0));
        int paused = player.getCurrentPosition();
        trackRow(activity).findViewById(R.id.play_music_item).performClick();
        waitFor("the row's play", () -> player.isPlaying() && rowShows(activity, 1) && player.getCurrentPosition() > paused);

        // Collapse stops the player, removes the notification and hides the post screen's play and
        // pause button.
        tapNotification(R.id.status_bar_collapse);
        waitFor("the stop", () -> !player.isPlaying() && playerNotification() == null && rowShows(activity, 0)
                && activity.findViewById(R.id.playpause).getVisibility() == View.GONE);
    }

    @Test
    public void postScreenShowsProgressSeeksAndRepeats() {
        SingleMusic activity = playTrack();
        MediaPlayer player = SingleMusic.mediaPlayer;
        TextView passed = activity.findViewById(R.id.passedtime), remaining = activity.findViewById(R.id.remainingtime);
        // Five seconds of playback pass on the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 200 s long: about 5 s played, the rest to go, in Persian digits
        assertTrue(passed.getText().toString(), passed.getText().toString().matches("۰:۰[۴۵]"));
        assertTrue(remaining.getText().toString(), remaining.getText().toString().matches("۳:۱[۴۵]"));

        // the pause button of the post screen: the notification stays, offering play; and on again
        ImageView playPause = activity.findViewById(R.id.playpause);
        playPause.performClick();
        waitFor("the pause", () -> !player.isPlaying() && rowShows(activity, 0) && playerNotification() != null
                && notificationView().findViewById(R.id.status_bar_play).getVisibility() == View.VISIBLE);
        playPause.performClick();
        waitFor("playing on", () -> player.isPlaying() && rowShows(activity, 1));

        // a touch at the bottom of the cover: half way
        View cover = activity.findViewById(R.id.cover);
        // The touch is an up event at the horizontal middle and the bottom edge; half of 200 s is
        // 100000 ms, so the passed time reads 1:4x and the position lies in 100000 to 103000.
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cover.getWidth() / 2f, cover.getHeight(), 0));
        waitFor("the seek", () -> passed.getText().toString().startsWith("۱:۴"));
        assertTrue(player.getCurrentPosition() >= 100000 && player.getCurrentPosition() < 103000);

        // repeat on: past the end the track starts again
        View repeat = activity.findViewById(R.id.repeat);
        repeat.performClick();
        // Repeat shows it is on by a full alpha.
        assertEquals(1f, repeat.getAlpha(), 0);
        // This touch, as the wait shows, runs the track past its end; with repeat on it starts
        // again within the first 5 s and the player is set to loop.
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cover.getWidth() / 2f - 1, 0, 0));
        waitFor("the track to start again", () -> player.isPlaying() && player.getCurrentPosition() < 5000);
        assertTrue(player.isLooping());

        // repeat off: at the end it stops at the start, paused
        repeat.performClick();
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cover.getWidth() / 2f - 1, 0, 0));
        // With repeat off, the passed time is reset at the end to a two-digit minute form, unlike
        // the 0:04 form used while playing.
        waitFor("the end", () -> !player.isPlaying() && passed.getText().toString().equals("۰۰:۰۰") && rowShows(activity, 0));
    }

    @Test
    public void failedStreamFreesTheRow() {
        // the stream never gets ready: the player reports an I/O error instead
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(200000, -1));
        SingleMusic activity = tapPlay();
        waitFor("the stream to load", () -> {
            runServices();
            // The error is raised only once the player is preparing, so it arrives mid-load as a
            // real stream failure would.
            return shadowOf(SingleMusic.mediaPlayer).getState() == ShadowMediaPlayer.State.PREPARING;
        });
        // The error's what value is unknown and its extra is an I/O error.
        shadowOf(SingleMusic.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        waitFor("the row to offer play again", () -> {
            runServices();
            return rowShows(activity, 0) && !rowShows(activity, 2);
        });
        // A track that never played leaves no player notification.
        assertEquals(null, playerNotification());
    }

    @Test
    public void unopenableTrackFreesTheRow() {
        // the track's address cannot be opened: setting it as the player's source fails
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK), new IOException("unreachable"));
        SingleMusic activity = tapPlay();
        waitFor("the row to offer play again", () -> {
            runServices();
            return rowShows(activity, 0) && !rowShows(activity, 2);
        });
        assertEquals(null, playerNotification());
    }
}
