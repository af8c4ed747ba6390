package app.com;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.Server;

/**
 * Base of the app's tests: the app runs in the application that the manifest names, under
 * Robolectric, against the local server of stubs/ (reached through stubs/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The device's Android ID (every device has one; the app sends it as Device2). */
    static final String ANDROID_ID = "5b1f3c2a9e7d4086";

    @BeforeClass
    public static void startServer() {
        Server.start();
    }

    @Before
    public void resetServer() throws ReflectiveOperationException {
        Server.reset();
        // Each test is a fresh device with its own storage folders: forget the FileProvider roots
        // that an earlier test's process resolved.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** The live threads named looper, and those of every request queue. */
    private static long threads(String looper) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && (t.getName().equals(looper)
                || t instanceof NetworkDispatcher || t instanceof CacheDispatcher)).count();
    }

    /**
     * Runs the service as its alarm does, until it stops itself and is destroyed, leaving no
     * thread of its own (its looper's name given) and no request queue.
     */
    static void runService(Class<? extends Service> service, String looper) {
        long threads = threads(looper);
        ServiceController<? extends Service> check = Robolectric.buildService(service,
                new Intent(RuntimeEnvironment.getApplication(), service)).create().startCommand(0, 1);
        waitFor("the check to stop", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        check.destroy();
        waitFor("the check's threads to end", () -> threads(looper) == threads);
    }

    /**
     * Lets the app run until the condition holds: the main looper runs what Volley delivers and
     * its clock moves on 100 ms a round, so delayed posts fall due. Fails after 15 s of real time.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the given class, and returns its intent. */
    public static Intent waitForStarted(Class<? extends Activity> activity) {
        Intent[] started = new Intent[1];
        waitFor(activity.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }
}
