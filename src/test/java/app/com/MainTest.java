/*
 * Exercises Main, the screen Splash opens, against the test server. startMain repeats Splash's
 * hand-off: it posts the device fields to index.php, stores the raw answer in shared preferences
 * and copies the update-status links into Splash's statics before building Main. waitDrawn wraps
 * waitFor with a draw on every round. The tests cover the management message dialog, which depends
 * on the message code, and search, counting requests through the server's request log. They also
 * cover the drawer entries and the order in which back closes the drawer, then the search, and
 * then the screen.
 */
package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mxn.soul.flowingdrawer_core.FlowingDrawer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.Server;
import unnamed.ActivityVisibility;
import unnamed.DeviceInfo;

/** Main: the server message, search, the drawer menu and back. */
public class MainTest extends AppTestCase {

    /**
     * Starts Main as Splash leaves it: index.php's answer (asked with Splash's form fields) in
     * "ContentJson"/"contentpage", and the links of its updatestatus in Splash's statics.
     */
    static Main startMain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The path is serverUrl, then /app/android/, then the app's versionName, then index.php
        // with SplashPage=true.
        HttpURLConnection index = (HttpURLConnection) new URL(Splash.serverUrl + "/app/android/"
                + ActivityVisibility.versionName + "/index.php?SplashPage=true").openConnection();
        // setDoOutput(true) turns the connection into a POST whose body is the form written below.
        index.setDoOutput(true);
        try (OutputStream out = index.getOutputStream()) {
            // A URL-encoded form body with the device name in Device1 and the device serial in
            // Device2.
            out.write(("Device1=" + URLEncoder.encode(DeviceInfo.getDeviceName(), "UTF-8")
                    + "&Device2=" + URLEncoder.encode(DeviceInfo.getDeviceSerial(app), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String content;
        try (InputStream in = index.getInputStream()) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // commit() writes synchronously, so Main finds contentpage when it is created a few lines
        // later.
        app.getSharedPreferences("ContentJson", 0).edit().putString("contentpage", content).commit();
        // The answer is a JSON array; the links come from the first object of updatestatus inside
        // its first element.
        JSONObject status = new JSONArray(content).getJSONObject(0).getJSONArray("updatestatus").getJSONObject(0);
        Splash.siteUrl = status.getString("site_url");
        Splash.shareAppUrl = status.getString("shareapp_url");
        Splash.telegramUrl = status.getString("telegram_url");
        Splash.instagramUrl = status.getString("instagram_url");
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * waitFor, drawing the view each round as the display would: the drawer's slide (in its
     * parent's drawing) and the pull-to-refresh spinner move only when drawn.
     */
    static void waitDrawn(View view, String what, BooleanSupplier condition) {
        // The bitmap takes the view's own size; a view not yet laid out has zero width or height,
        // which Bitmap.createBitmap rejects with IllegalArgumentException.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(what, () -> {
            // a frame's time, as ViewRootImpl gives it before drawing
            ReflectionHelpers.setField(ReflectionHelpers.getField(view, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            // Each draw advances any running animation on the view by the frame time set just
            // above.
            view.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Intent nextStarted() {
        // Reads from the application's shadow, so it sees starts made from any activity or dialog;
        // each call removes the intent it returns and gives null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // ---------------------------------------------------------------- the server message

    @Test
    public void theServerMessageShowsOncePerCodeAndItsButtonOpensThePost() throws Exception {
        // A non-empty code makes startMain's answer carry a message.
        Server.setMessageCode("7");
        startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("پیام مدیریت", text(dialog.getWindow().getDecorView(), R.id.ms_user_title));
        assertEquals("نسخه جدید بخش دنبال شده ها آماده شد. آهنگ تازه را بشنوید.", text(dialog.getWindow().getDecorView(), R.id.ms_user_message));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.onebuttonlayout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.twobuttonlayout).getVisibility());
        assertEquals("شنیدن آهنگ", text(dialog.getWindow().getDecorView(), R.id.ms_user_button1one));
        dialog.findViewById(R.id.lyo_ms_user_button1).performClick();
        assertEquals("101", waitForStarted(SingleMusic.class).getStringExtra("jid"));
        // The button both opens post 101 and dismisses the dialog.
        assertFalse(dialog.isShowing());

        startMain();
        // A second start with the same code makes no new dialog: the latest alert dialog is still
        // the first one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewCodeShowsItsMessageAgainWithTwoButtons() throws Exception {
        startMain();
        assertNull("no code, no message", ShadowAlertDialog.getLatestAlertDialog());

        // A "-" in the message and image fields hides those views, as the asserts inside the loop
        // expect.
        Server.settings().put("ms_user_button_count", "2").put("ms_user_button1", "web").put("ms_user_button2", "share")
                .put("ms_user_text_button1", "خبر").put("ms_user_text_button2", "ارسال")
                .put("ms_user_hidden_message", "http://server.example/news").put("ms_user_message", "-").put("ms_user_image", "-");
        // Each of the two codes is new, so each shows the dialog again.
        for (String code : new String[]{"8", "9"}) {
            Server.setMessageCode(code);
            startMain();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(View.GONE, dialog.findViewById(R.id.ms_user_message).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.ms_user_image).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.onebuttonlayout).getVisibility());
            assertEquals("خبر", text(dialog.getWindow().getDecorView(), R.id.ms_user_button1));
            assertEquals("ارسال", text(dialog.getWindow().getDecorView(), R.id.ms_user_button2));
            // Code 8 presses the first button, which is set to web, and code 9 presses the second,
            // which is set to share.
            dialog.findViewById(code.equals("8") ? R.id.ly_ms_user_button1 : R.id.ly_ms_user_button2).performClick();
            Intent started = nextStarted();
            if (code.equals("8")) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("http://server.example/news", started.getDataString());
            } else {
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                assertEquals("http://server.example/news", started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
            }
        }
    }

    @Test
    public void aMessageLackingAFieldShowsNoDialog() throws Exception {
        Server.setMessageCode("7");
        Server.settings().remove("ms_user_button1");
        startMain();
        // A dialog is still created, since getLatestAlertDialog is not null here, but it is not
        // showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // ---------------------------------------------------------------- search

    static GridView search(Main main, String text, boolean byKeyboard) {
        EditText input = main.findViewById(R.id.search_input);
        input.setText(text);
        if (byKeyboard)
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        else
            main.findViewById(R.id.search_submit).performClick();
        // The same grid is returned on every call, so a test can keep one reference across several
        // searches.
        return main.findViewById(R.id.gridviewsearch);
    }

    static int searchRequests() {
        // Counts "search.php" in the request log's string form: n occurrences split it into n+1
        // pieces. The list's string ends with "]", so no trailing empty piece is dropped.
        return Server.recorded("requests").toString().split("search.php").length - 1;
    }

    @Test
    public void searchShowsMusicAndMovieRowsThatOpenTheirPosts() throws Exception {
        Main main = startMain();
        main.findViewById(R.id.search_nl).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_layout).getVisibility());
        GridView grid = search(main, "سفر", false);
        // The loading view shows as soon as the search is sent, before results arrive.
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_loading).getVisibility());
        waitFor("the search results", () -> grid.getAdapter().getCount() == 4);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.search_loading).getVisibility());

        View[] rows = new View[4];
        for (int i = 0; i < 4; i++)
            rows[i] = grid.getAdapter().getView(i, null, grid);
        // Positions 0 and 2 are section headers, for music and video and then for film, and
        // positions 1 and 3 are results under them.
        assertEquals("آهنگ و ویدئو", text(rows[0], R.id.titlesearch));
        assertEquals("دیوید لین", text(rows[1], R.id.title));
        assertEquals("همسفر", text(rows[1], R.id.track));
        assertEquals("فیلم", text(rows[2], R.id.titlesearch));
        assertEquals("آخرین سفر", text(rows[3], R.id.title));
        assertEquals("امتیاز : 7.4", text(rows[3], R.id.track));
        assertEquals("مردی پس از سال ها به زادگاهش برمی گردد تا راز خانواده اش را پیدا کند.", text(rows[3], R.id.timeTV));

        grid.performItemClick(rows[0], 0, 0);
        // A header row starts no activity.
        assertNull("a subject row opens nothing", nextStarted());
        grid.performItemClick(rows[1], 1, 1);
        assertEquals("212", waitForStarted(SingleMusic.class).getStringExtra("jid"));
        grid.performItemClick(rows[3], 3, 3);
        assertEquals("401", waitForStarted(SingleMovie.class).getStringExtra("jid"));

        // opened again, the search shows no results
        main.findViewById(R.id.search_close).performClick();
        main.findViewById(R.id.search_nl).performClick();
        // Closing and reopening the search empties the result grid.
        assertEquals(0, grid.getCount());
    }

    @Test
    public void searchRefusesShortTextsAndTellsNoResultTheEndAndFailure() throws Exception {
        Main main = startMain();
        main.findViewById(R.id.search_nl).performClick();
        search(main, "", false);
        assertEquals("چه عبارتی را جستجو می کنید؟", ShadowToast.getTextOfLatestToast());
        search(main, "ab", true);
        assertEquals("تعداد حروف باید بیش از ۲ حروف باشد", ShadowToast.getTextOfLatestToast());
        // Any delayed work runs during this idle, and the request count still stays at zero, so
        // neither refused text was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, searchRequests());

        GridView grid = search(main, "zzzz", true);
        waitFor("the not-found line", () -> main.findViewById(R.id.nfsearchtxt).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.idlinesearch).getVisibility());
        assertEquals(0, grid.getAdapter().getCount());

        // three spaces pass the length check, and the server has nothing to search by
        search(main, "   ", false);
        waitFor("the end of the results", () -> main.findViewById(R.id.search_loading).getVisibility() != View.VISIBLE);
        assertEquals("پایان نتایج جستجو", ShadowToast.getTextOfLatestToast());

        Server.setFailing(true);
        search(main, "باران", false);
        waitFor("the failed search", () -> main.findViewById(R.id.search_loading).getVisibility() != View.VISIBLE);
        assertEquals("مشکل در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        // Exactly three searches reached the server: zzzz, the three spaces and the failed one.
        // The empty and two-letter texts are not among them.
        assertEquals(3, searchRequests());

        main.findViewById(R.id.search_close).performClick();
        // Close leaves the search layout INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.search_layout).getVisibility());
    }

    // ---------------------------------------------------------------- the drawer menu

    static FlowingDrawer openDrawer(Main main) {
        FlowingDrawer drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.ic_menu).performClick();
        // The drawer's slide is drawn by its parent, so the parent is the view drawn each round.
        waitDrawn((View) drawer.getParent(), "the drawer to open", drawer::isMenuVisible);
        return drawer;
    }

    @Test
    public void drawerEntriesOpenTheirScreensLinksAndCategories() throws Exception {
        Main main = startMain();
        FlowingDrawer drawer = openDrawer(main);
        ListView menu = main.findViewById(R.id.MenuListView);
        // Indexed by menu position; null marks positions whose intents are checked one by one
        // below.
        Class<?>[] screens = {null, Setting.class, Communication.class, About.class, null, null, null, null, null,
                Help.class, DownloadSubtitle.class, Release.class};
        String[] categories = {"music", "persianmusic", "turkishmusic", "foreignmusic", "album", "persianalbum",
                "turkishalbum", "foreignalbum", "video", "persianvideo", "turkishvideo", "foreignvideo", "movie"};
        // 13 fixed entries plus the 13 categories, 26 rows in all.
        assertEquals(13 + categories.length, menu.getAdapter().getCount());
        Intent[] started = new Intent[menu.getAdapter().getCount()];
        // Starts at 1, because row 0 closes the drawer and is pressed last.
        for (int i = 1; i < started.length; i++) {
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            started[i] = nextStarted();
        }
        for (int i = 1; i < screens.length; i++)
            if (screens[i] != null)
                assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
        assertEquals("https://instagram.com/_u/example.page", started[4].getDataString());
        // The Instagram intent is pinned to the Instagram app's package.
        assertEquals("com.instagram.android", started[4].getPackage());
        assertEquals("https://t.me/example_channel", started[5].getDataString());
        assertEquals("http://server.example/", started[6].getDataString());
        // Rows 7 and 8 each start a chooser; the share text and the APK stream sit in the wrapped
        // intent.
        Intent link = started[7].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://server.example/app", link.getStringExtra(Intent.EXTRA_TEXT));
        Intent apk = started[8].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", apk.getType());
        // the installed APK (under Robolectric it lies outside the provider's data/app: a file Uri)
        assertEquals(new File(main.getApplicationInfo().publicSourceDir).getName(), apk.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getLastPathSegment());
        // Row 12 is the category header and starts nothing.
        assertNull("the category header opens nothing", started[12]);
        for (int i = 0; i < categories.length; i++) {
            // Each category row opens Category with its name in catname, following the order of
            // the array.
            assertEquals(Category.class.getName(), started[13 + i].getComponent().getClassName());
            assertEquals(categories[i], started[13 + i].getStringExtra("catname"));
        }

        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        waitDrawn((View) drawer.getParent(), "the drawer to close", () -> !drawer.isMenuVisible());
    }

    // ---------------------------------------------------------------- back

    @Test
    public void backClosesTheDrawerThenTheSearchThenAsksBeforeLeaving() throws Exception {
        Main main = startMain();
        FlowingDrawer drawer = openDrawer(main);
        main.onBackPressed();
        // Back with the drawer open closes only the drawer.
        waitDrawn((View) drawer.getParent(), "the drawer to close", () -> !drawer.isMenuVisible());

        main.findViewById(R.id.search_nl).performClick();
        EditText input = main.findViewById(R.id.search_input);
        input.setText("باران");
        main.onBackPressed();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.search_layout).getVisibility());
        // The input is cleared only after a delay, so the idle comes before its check; no exit
        // toast appears for this press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", input.getText().toString());
        assertNull(ShadowToast.getLatestToast());

        main.onBackPressed();
        // With nothing left to close, the first back only warns.
        assertEquals("برای خروج از برنامه دوباره کلیک کنید", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // after 2 s the first press is forgotten
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        // After the gap, the press counts as a first one again: a second toast shows and the
        // screen stays.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // Pressed again within the window, back now finishes Main.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
