/*
 * Exercises downloads started from a post's link rows on SingleMusic, checking notifications,
 * files saved to external storage, intents handed out and the requests the test Server recorded. A
 * JDK HttpServer on port 8080 of server.example serves the same paths as the local server. For the
 * file named by held it writes half the body and then waits on gate, so a test can see and tap a
 * notification while the transfer is still open. The Setting preferences and the storage
 * permission decide whether a link is downloaded in the app or handed out as a VIEW intent. Before
 * each test the files setting is pointed at the gated port and FileProvider's root cache is
 * cleared.
 */
package app.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import server.Server;

/** Downloads from a post's links, in the app or handed out, as the download settings say. */
public class DownloadTest extends AppTestCase {

    /** The file whose download is held halfway until the gate opens. */
    private static volatile String held = "";
    /**
     * A latch with count zero lets await return at once. A test that holds a file replaces it with
     * a count of one and counts it down to release the second half.
     */
    private static volatile CountDownLatch gate = new CountDownLatch(0);

    /**
     * The content server's files on port 8080, through a gate: a download must be seen while it
     * runs, and the local server sends its small files at once.
     */
    @BeforeClass
    public static void startGatedFiles() throws Exception {
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getByName("server.example"), 8080), 0);
        files.createContext("/", ex -> {
            byte[] body;
            // Each request is first fetched whole from the local server on the same path, so the
            // gated copy serves the same bytes that served() reads later.
            try (InputStream in = new URL("http://server.example" + ex.getRequestURI()).openStream()) {
                body = in.readAllBytes();
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // A 1000-byte body on the held path gets 500 bytes written and flushed before the
                // wait. endsWith("") is true, so when held is empty every file is split the same
                // way.
                int half = ex.getRequestURI().getPath().endsWith(held) ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                // If the gate stays shut for 20 seconds the rest is never written. The response
                // then ends short of the full length already declared in the headers.
                if (half < body.length && gate.await(20, TimeUnit.SECONDS))
                    out.write(body, half, body.length - half);
            } catch (Exception ignored) {
                // a paused or stopped download
            }
        });
        // A cached pool lets a held transfer and a new one run at the same time. Daemon threads
        // keep the pool from holding the JVM open after the tests.
        files.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gated files");
            t.setDaemon(true);
            return t;
        }));
        files.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void filesThroughTheGate() throws Exception {
        // The links these tests tap and check, such as the album and music URLs below, are built
        // on this value, so they point at the gated port.
        Server.settings().put("files", "http://server.example:8080/files/");
        // FileProvider keeps the external folder of the test that used it first; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it can only be reached by reflection with
        // setAccessible.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** What the user chose in Setting or HelpDownload, and the storage permission granted. */
    private void settings(String music, String album, boolean permission) {
        // commit() writes synchronously, so the choice is stored before a screen is opened and a
        // link tapped.
        app.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                .putString("downloadwith_music", music).putString("downloadwith_album", album).commit();
        if (permission)
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void tapLink(SingleMusic screen, String label) {
        // Finds the row whose titleurl shows the label, through SingleMusicTest.row, and clicks
        // its icld icon.
        SingleMusicTest.row(screen.findViewById(R.id.linklist), R.id.titleurl, label).findViewById(R.id.icld).performClick();
    }

    /** The notification whose (collapsed or expanded) view shows the file's name, or null. */
    private Notification notification(String fileName) {
        // A running download is matched by the title in its custom contentView. A finished one has
        // no contentView and is matched by EXTRA_TEXT, so this finds the notification in either
        // state.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if ((n.contentView != null && fileName.equals(text(n.contentView, R.id.dlnotTitle)))
                    || fileName.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return n;
        return null;
    }

    private String text(RemoteViews views, int id) {
        // The RemoteViews are inflated against a throwaway FrameLayout parent just to read the
        // text. A view that is not there gives null rather than an exception.
        TextView view = views.apply(app, new FrameLayout(app)).findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The user taps a button of the notification. */
    private void tap(Notification n, int button) {
        // Works because the view inflated from contentView carries the click PendingIntent the app
        // set on that button.
        n.contentView.apply(app, new FrameLayout(app)).findViewById(button).performClick();
    }

    private static void later(long ms) {
        // Advances the main looper's clock by ms and runs what was posted up to then, with no real
        // waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static long asked(String path) {
        // Counts the recorded requests whose url ends with the path. For the held file, one pause
        // and one resume give 2.
        return Server.recorded("requests").stream().filter(r -> r.optString("url").endsWith(path)).count();
    }

    private static byte[] served(String name) throws Exception {
        // Reads straight from the local server, past the gate, to get the expected bytes.
        try (InputStream in = new URL("http://server.example/files/music/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    private static File saved(String folder, String name) {
        // In-app downloads are expected under myBir3da/<folder>/<name> on external storage.
        return new File(Environment.getExternalStorageDirectory(), "myBir3da/" + folder + "/" + name);
    }

    @Test
    public void downloadsWithItsNotificationPausedAndGoneOn() throws Exception {
        settings("app", "app", true);
        // The 320 file is split and held, so its notification can be inspected mid-transfer.
        held = "101-320.mp3";
        gate = new CountDownLatch(1);
        SingleMusic screen = SingleMusicTest.open("101");
        tapLink(screen, "دانلود با کیفیت 320");
        assertEquals("شروع دانلود موزیک ...", ShadowToast.getTextOfLatestToast());

        // Waiting for a KB count makes sure some of the first half has been read before the pause
        // is tapped.
        waitFor("the progress", () -> notification(held) != null && text(notification(held).contentView, R.id.dlnotDownloadedBytes).endsWith(" KB"));
        Notification running = notification(held);
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Only part of the file has arrived, so the percent must be a one- or two-digit value from
        // 1 to 99.
        assertTrue(text(running.contentView, R.id.dlnotPercent).matches("[1-9][0-9]?%"));
        assertEquals("0.0 MB", text(running.contentView, R.id.dlnotFileSize));
        assertEquals("توقف", text(running.bigContentView, R.id.dlnotPTV));

        // pause, then go on
        tap(running, R.id.dlnotP);
        // The pause counts as taken once the expanded view's button shows the go-on label. The
        // gate is opened before going on so that the new request, also split at half, passes its
        // await at once.
        waitFor("the pause", () -> "ادامه".equals(text(notification(held).bigContentView, R.id.dlnotPTV)));
        gate.countDown();
        tap(notification(held), R.id.dlnotP);

        // A finished download's notification no longer has the custom view, which is what the test
        // waits for.
        waitFor("the end", () -> notification(held) != null && notification(held).contentView == null);
        Notification done = notification(held);
        assertEquals("دانلود تکمیل شد .", done.extras.getCharSequence(Notification.EXTRA_TITLE));
        // the paused transfer was left, and a new one went on
        assertEquals(2, asked("/files/music/101-320.mp3"));
        assertArrayEquals(served(held), Files.readAllBytes(saved("Music", held).toPath()));
        // Sending the content intent starts a VIEW of the saved file through a FileProvider
        // content URI, with read permission granted on it.
        done.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());
        assertEquals("content://app.com.fileprovider/external/myBir3da/Music/101-320.mp3", open.getData().toString());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aSecondDownloadWaitsForTheFirstToStop() throws Exception {
        settings("app", "app", true);
        held = "101-320.mp3";
        gate = new CountDownLatch(1);
        SingleMusic screen = SingleMusicTest.open("101");
        tapLink(screen, "دانلود با کیفیت 320");
        waitFor("the first download", () -> notification(held) != null);
        // While the held download runs, a second link is queued. A toast says so, and no
        // notification for it appears even after a simulated second.
        tapLink(screen, "دانلود با کیفیت 128");
        assertEquals("دانلود شما به صف دانلود اضافه شد و به زودی دانلود می شود .", ShadowToast.getTextOfLatestToast());
        later(1000);
        assertNull(notification("101-128.mp3"));

        // Stopping the first download removes its notification and its partial file. The queued
        // 128 file, which is not held, then starts and completes in full.
        tap(notification(held), R.id.dlnotStop);
        waitFor("the second download", () -> notification("101-128.mp3") != null && notification("101-128.mp3").contentView == null);
        assertEquals("آغاز دانلود ...", ShadowToast.getTextOfLatestToast());
        assertNull(notification(held));
        assertFalse(saved("Music", held).exists());
        assertArrayEquals(served("101-128.mp3"), Files.readAllBytes(saved("Music", "101-128.mp3").toPath()));
        // Releases the handler thread of the stopped transfer so it does not sit out the 20-second
        // timeout.
        gate.countDown();
    }

    @Test
    public void theSettingsHandTheLinkOut() throws Exception {
        // albums go out, music is downloaded in the app
        settings("app", "share", true);
        // Album 201's full-album link goes out as a VIEW intent on its gated URL, because the
        // album setting is share while music stays in the app.
        SingleMusic album = SingleMusicTest.open("201");
        tapLink(album, "دانلود آلبوم کامل");
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://server.example:8080/files/album/201.zip", out.getDataString());

        // without the storage permission every link goes out
        settings("app", "app", false);
        SingleMusic music = SingleMusicTest.open("102");
        tapLink(music, "دانلود با کیفیت 128");
        assertEquals("http://server.example:8080/files/music/102-128.mp3", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(saved("Music", "102-128.mp3").exists());
    }

    @Test
    public void aStartThatFailsIsTriedAgain() throws Exception {
        settings("app", "app", true);
        // An empty held splits every file at half. Each test that closes the gate counts it down
        // again, so the await returns at once.
        held = "";
        SingleMusic screen = SingleMusicTest.open("102");
        // a folder stands for a moment where the file goes, so the first start fails
        File taken = saved("Music", "102-128.mp3");
        // mkdirs puts a directory at the file's own path, so the first start cannot write the file
        // and the download is queued instead.
        taken.mkdirs();
        tapLink(screen, "دانلود با کیفیت 128");
        assertEquals("دانلود شما به صف دانلود اضافه شد و به زودی دانلود می شود .", ShadowToast.getTextOfLatestToast());
        // The folder is removed before the retry, so the next start can write the file.
        taken.delete();

        waitFor("the end", () -> notification("102-128.mp3") != null && notification("102-128.mp3").contentView == null);
        assertArrayEquals(served("102-128.mp3"), Files.readAllBytes(saved("Music", "102-128.mp3").toPath()));
    }

    @Test
    public void aLostConnectionIsRetried() throws Exception {
        settings("app", "app", true);
        SingleMusic screen = SingleMusicTest.open("103");
        // With the server failing, the download starts but pauses, and its notification shows the
        // go-on label.
        Server.setFailing(true);
        tapLink(screen, "دانلود با کیفیت 128");
        waitFor("the paused download", () -> notification("103-128.mp3") != null
                && "ادامه".equals(text(notification("103-128.mp3").bigContentView, R.id.dlnotPTV)));
        // the app asks the server every second until it answers, then goes on
        Server.setFailing(false);
        waitFor("the end", () -> notification("103-128.mp3").contentView == null);
        assertEquals("دانلود تکمیل شد .", notification("103-128.mp3").extras.getCharSequence(Notification.EXTRA_TITLE));
        assertArrayEquals(served("103-128.mp3"), Files.readAllBytes(saved("Music", "103-128.mp3").toPath()));
        // Shows the connection-check endpoint was called at least once during the pause.
        assertTrue(asked("/CheckDownloadManagerConnection.php") > 0);
    }
}
