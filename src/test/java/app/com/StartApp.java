/*
 * Drives the app from its launcher activity through each activity it starts, under Robolectric
 * with native graphics, and saves a PNG of each screen and dialog reached. start() builds each
 * activity from the current intent and lets the main looper run. It saves a picture and then asks
 * next() for the following intent; next() polls for a started activity while answering and saving
 * any new dialog. The loop ends at Main, once its special tab shows posts, or when an activity
 * starts nothing. Every picture goes through save(), whose shared shots counter numbers the files
 * in the order they were reached.
 */
package app.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;

import app.com.tab.SpecialFragment;
import server.Server;

/**
 * The start of the app (stubs/start.sh), not a test: surefire's default includes leave it out.
 * It plays the host's part: starts the manifest's launcher activity in the manifest's application
 * against the local server, answers the dialogs as a user would (the help prompt through the real
 * HelpDownload screen; an update offer is cancelled where it can be), starts each activity the app
 * starts, and saves a picture of each screen under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    private static final File SCREENS = new File("target/screens");
    /**
     * Count of pictures saved so far; save() uses it as a two-digit file prefix, so the third
     * picture of a HelpDownload dialog becomes 03-HelpDownload-dialog.png and names sort in the
     * order reached.
     */
    private int shots;

    @AfterClass
    public static void stopServer() {
        Server.stop();
    }

    @Test
    public void start() throws Exception {
        // Old pictures are deleted so the folder holds only this run's numbered files.
        SCREENS.mkdirs();
        for (File old : SCREENS.listFiles())
            old.delete();
        // The launcher intent comes from the manifest of the running package; when there is none
        // it is null and the loop never runs.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> previous = null;
        while (intent != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            // The old activity is paused before the new one is set up, and stopped and destroyed
            // only after it, in the order Android uses when one activity starts another.
            if (previous != null)
                previous.pause();
            Activity activity = controller.setup().get();
            if (previous != null)
                previous.stop().destroy();
            previous = controller;
            // Main's picture would show an empty grid until the special tab has loaded posts from
            // the server.
            if (activity instanceof Main)
                waitFor("the special tab's posts", () -> specialPosts((Main) activity) > 0);
            run(3000);
            save(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
            if (activity instanceof Main)
                break;
            if (activity instanceof HelpDownload) {
                // Each of the four download choices is clicked before saving, so the second
                // picture shows the screen after all of them were chosen.
                for (int choice : new int[]{R.id.dlwithapp_music, R.id.dlwithapp_movie, R.id.dlwithapp_album, R.id.dlwithapp_PlayVideo})
                    activity.findViewById(choice).performClick();
                activity.findViewById(R.id.savesetting).performClick();
                save("HelpDownload-saved", activity.getWindow().getDecorView());
            }
            // A null here ends the loop, which happens when the activity finishes or shows a
            // dialog with no known button.
            intent = next(activity);
        }
        System.out.println("pictures of the screens: " + SCREENS.getAbsolutePath());
    }

    /** Lets the app run until it starts an activity (answering its dialogs), or null when it stops. */
    private Intent next(Activity activity) {
        // One-element arrays, because the lambda may only capture effectively final locals but
        // must remember the dialog already answered and the intent found.
        Dialog[] answered = {null};
        Intent[] started = {null};
        waitFor(activity.getClass().getSimpleName() + " to go on", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog stays the same object across polls, so comparing with answered
            // keeps one dialog from being saved and clicked again on every poll.
            if (dialog != null && dialog != answered[0] && dialog.isShowing()) {
                answered[0] = dialog;
                save(activity.getClass().getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
                // Cancelling an update offer is preferred when its button is visible; otherwise
                // the help prompt's OK is used, and with neither the wait ends with no started
                // intent.
                View answer = dialog.findViewById(R.id.update_cancel);
                if (answer == null || answer.getVisibility() != View.VISIBLE)
                    answer = dialog.findViewById(R.id.help_ok);
                if (answer == null)
                    return true;
                answer.performClick();
            }
            // getNextStartedActivity takes the intent off the queue, so each started activity is
            // seen once.
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null || activity.isFinishing();
        });
        if (started[0] == null)
            System.out.println("the app goes no further than " + activity.getClass().getSimpleName());
        return started[0];
    }

    /**
     * Gives 0 while the special fragment or its view does not exist yet; getChildCount counts the
     * grid's laid-out rows, not its adapter's items.
     */
    private static int specialPosts(Main main) {
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof SpecialFragment && fragment.getView() != null)
                return ((GridView) fragment.getView().findViewById(R.id.gridview)).getChildCount();
        return 0;
    }

    /** Lets the app run for the given time of its clock (animations play, Volley's images arrive). */
    private static void run(long millis) throws InterruptedException {
        // run(3000) makes 30 steps that advance the looper's clock by 3 s in about 0.6 s of real
        // time; each sleep gives work off the main thread, such as network answers, time to post
        // its results.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void save(String screen, View view) {
        // Pending layout work is run first so the view has its size; with a width or height of 0,
        // createBitmap throws IllegalArgumentException.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // shots is incremented before formatting, so the first picture is numbered 01.
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shots, screen));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("reached " + screen + ": " + file.getAbsolutePath());
    }
}
