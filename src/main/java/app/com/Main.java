/*
 * Hosts the app's main screen: a six-tab pager of content fragments, a flowing side drawer menu, a
 * search overlay backed by a server POST request, and a server message dialog. onCreate reads the
 * cached content JSON from the "ContentJson" preferences, takes the status object from its last
 * entry and may show the message dialog, then wires the drawer, menu list, search views and tabs.
 * Search text goes from the submit button or the editor action through search() to
 * SearchResponseListener, which fills searchResults, the list the grid adapter also holds. A tap
 * on a message button goes through performAction, which opens the button's target and stores the
 * message code.
 */
package app.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.com.ads.AdItem;
import app.com.ads.BannerAd;
import app.com.tab.AlbumFragment;
import app.com.tab.CustomTabLayout;
import app.com.tab.FollowedPostsFragment;
import app.com.tab.MusicFragment;
import app.com.tab.PostGridFragment;
import app.com.tab.SpecialFragment;
import app.com.tab.VideoFragment;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.mxn.soul.flowingdrawer_core.ElasticDrawer;
import com.mxn.soul.flowingdrawer_core.FlowingDrawer;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.FragmentPagerAdapter;
import unnamed.ActivityVisibility;
import unnamed.ApkUriHelper;
import unnamed.DeviceInfo;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class Main extends android.support.v7.app.AppCompatActivity {

    /**
     * Static, so one player is shared by every Main instance and outlives a recreated activity;
     * onCreate creates it only while it is still null.
     */
    public static MediaPlayer mediaPlayer;
    private static SharedPreferences.Editor prefsEditor;
    /**
     * contentPrefs and userPrefs both open the same "ContentJson" preferences file. onCreate reads
     * the content page and the saved message code through contentPrefs, and performAction writes
     * the code back through userPrefs.
     */
    private static SharedPreferences contentPrefs = null;
    private static SharedPreferences userPrefs = null;
    public static Handler handler = new Handler();
    private Typeface appTypeface;
    private RelativeLayout searchLayout, searchLoadingLayout, searchSubmitLayout, searchCloseLayout, shadowLayout;
    private InputMethodManager inputMethodManager;
    /**
     * savedUserCode is the message code stored by the last dialog button click, or "" when none is
     * stored. userCode is the code of the current status message: showUserCodeDialog sets it and
     * performAction stores it.
     */
    private String savedUserCode, userCode;
    private EditText searchInput;
    /**
     * Set by the first back press on the main screen and cleared by a timer 2000 ms later; a
     * second press while it is set closes the activity.
     */
    private boolean exitPending = false;
    /**
     * Backing list of the search grid. The same instance is handed to SearchAdapter, so changes
     * made here reach the screen only after notifyDataSetChanged.
     */
    private List<SearchItem> searchResults = new ArrayList<>();
    private SearchAdapter searchResultAdapter;
    private GridView searchGrid;
    /**
     * Replaced with a new BannerAd on every search response.
     */
    private BannerAd adsManager;
    private FlowingDrawer drawer;
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private MenuAdapter menuAdapter;
    private ListView menuListView;
    private AlertDialog userDialog;
    private NetworkImageView userImage;
    /**
     * Cached content page parsed in onCreate; its last element carries the updatestatus array.
     */
    private JSONArray contentArray;
    /**
     * First object of that updatestatus array, holding the ms_user_* fields read by
     * showUserCodeDialog.
     */
    private JSONObject statusJson;
    private CustomTabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Tab order here fixes the positions that TabPageChangeListener maps to tab names: 0
     * followeds, 1 all, 2 video, 3 album, 4 music, 5 special.
     */
    private void setupTabs(ViewPager viewPager) {
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        tabPagerAdapter.addTab(new FollowedPostsFragment(), "دنبال شده ها");
        tabPagerAdapter.addTab(new PostGridFragment(), "همه");
        tabPagerAdapter.addTab(new VideoFragment(), "ویدئو");
        tabPagerAdapter.addTab(new AlbumFragment(), "آلبوم");
        tabPagerAdapter.addTab(new MusicFragment(), "آهنگ");
        tabPagerAdapter.addTab(new SpecialFragment(), "پست ویژه");
        // The limit equals the tab count (6), so the pager keeps every fragment alive instead of
        // dropping pages more than one swipe away.
        viewPager.setOffscreenPageLimit(tabPagerAdapter.getCount());
        viewPager.setAdapter(tabPagerAdapter);
        // By default the pager opens on the last tab, index 6 - 1 = 5. When the splash flag asks
        // for followed posts, it opens on tab 0, clears the flag so a later creation falls back to
        // the default, and sets the fragment's loadOnCreate flag.
        if (!Splash.showFollowedsOnStart) {
            viewPager.setCurrentItem(tabPagerAdapter.getCount() - 1);
        } else {
            viewPager.setCurrentItem(0);
            Splash.showFollowedsOnStart = false;
            FollowedPostsFragment.loadOnCreate = true;
        }
    }

    /**
     * Runs a dialog button. target names the kind of action and action carries its value: a post
     * id for musicpost and moviepost, share text for share, a URI for telegram, web and download,
     * or a profile name for instagram. The checks are separate ifs, but the targets are distinct,
     * so at most one matches, and an unknown target starts nothing. After the branch, the current
     * userCode is stored under "msusercode" and the dialog is dismissed, so the next onCreate
     * finds an equal savedUserCode and skips the dialog.
     */
    private void performAction(String action, String target) {
        // Both post targets open a detail screen with the action value as the "jid" extra, the
        // same extra SearchResultClickListener passes.
        if (target.equals("musicpost")) {
            Intent archive = new Intent(getApplicationContext(), SingleMusic.class);
            archive.putExtra("jid", action);
            startActivity(archive);
            overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }
        if (target.equals("moviepost")) {
            Intent archive = new Intent(getApplicationContext(), SingleMovie.class);
            archive.putExtra("jid", action);
            startActivity(archive);
            overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }
        if (target.equals("share")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, action);
            startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری با ..."));
        }
        if (target.equals("telegram")) {
            Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            startActivity(telegram);
        }
        if (target.equals("instagram")) {
            // Setting the package limits the intent to the installed app. If that app is missing,
            // startActivity throws ActivityNotFoundException and the catch opens the plain profile
            // URL, which a browser can handle.
            try {
                Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/" + action));
                instagram.setPackage("com.instagram.android");
                startActivity(instagram);
            } catch (Exception e) {
                Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + action));
                startActivity(instagram);
            }
        }
        if (target.equals("web")) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            startActivity(web);
        }

        if (target.equals("download")) {
            Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            startActivity(download);
        }
        userPrefs = getApplicationContext().getSharedPreferences("ContentJson", MODE_PRIVATE);
        prefsEditor = userPrefs.edit();
        prefsEditor.putString("msusercode", userCode);
        // commit writes to disk synchronously before the dialog closes.
        prefsEditor.commit();
        userDialog.dismiss();
    }

    /**
     * Uses the one-argument URLDecoder.decode, which turns %xx escapes into characters and '+'
     * into a space; for example "a+b%20c" becomes "a b c".
     */
    private String decodeText(String text) {

        return URLDecoder.decode(text);
    }

    /**
     * Builds and shows the server message dialog, but only when the status code differs from
     * savedUserCode. The dialog cannot be cancelled, so it closes only through performAction or
     * through the catch below.
     */
    private void showUserCodeDialog() {

        // Reset first, so a missing ms_user_code leaves an empty code instead of one left over
        // from an earlier call.
        userCode = "";
        try {
            userCode = statusJson.getString("ms_user_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // savedUserCode was read in onCreate and already set to "" when nothing was stored, so
        // this call never runs on null.
        if (!savedUserCode.equals(userCode)) {
            userDialog = new AlertDialog.Builder(Main.this).create();

            View userDialogView = getLayoutInflater().inflate(R.layout.ms_user_layout, null);

            userDialog.setView(userDialogView);
            userDialog.setCancelable(false);
            userDialog.show();

            TextView msUserTitle = (TextView) userDialogView.findViewById(R.id.ms_user_title);
            TextView msUserMessage = (TextView) userDialogView.findViewById(R.id.ms_user_message);

            LinearLayout oneButtonLayout = (LinearLayout) userDialogView.findViewById(R.id.onebuttonlayout);
            // Both button rows start hidden; the ms_user_button_count check below reveals one of
            // them.
            oneButtonLayout.setVisibility(View.GONE);
            LinearLayout twoButtonLayout = (LinearLayout) userDialogView.findViewById(R.id.twobuttonlayout);
            twoButtonLayout.setVisibility(View.GONE);

            TextView button1One = (TextView) userDialogView.findViewById(R.id.ms_user_button1one);
            TextView button1 = (TextView) userDialogView.findViewById(R.id.ms_user_button1);
            TextView button2 = (TextView) userDialogView.findViewById(R.id.ms_user_button2);
            RelativeLayout button1OneLayout = (RelativeLayout) userDialogView.findViewById(R.id.lyo_ms_user_button1);
            RelativeLayout button1Layout = (RelativeLayout) userDialogView.findViewById(R.id.ly_ms_user_button1);
            RelativeLayout button2Layout = (RelativeLayout) userDialogView.findViewById(R.id.ly_ms_user_button2);

            userImage = (NetworkImageView) userDialogView.findViewById(R.id.ms_user_image);

            try {
                // A value of "-" means the field is absent, so the message or image view is hidden
                // instead of filled.
                if (statusJson.getString("ms_user_message").equals("-")) {
                    msUserMessage.setVisibility(View.GONE);
                } else {
                    msUserMessage.setText(Html.fromHtml(decodeText(statusJson.getString("ms_user_message"))));
                }

                if (statusJson.getString("ms_user_image").equals("-")) {
                    userImage.setVisibility(View.GONE);
                } else {
                    String imageUrl = statusJson.getString("ms_user_image");
                    userImage.setImageUrl(imageUrl, imageLoader);
                }

                // The hidden message is URL-decoded, rendered from HTML and reduced to plain text.
                // It becomes the action argument of whichever button is clicked, while
                // ms_user_button1 and ms_user_button2 become the targets that performAction
                // switches on.
                String msUserHiddenMessage = Html.fromHtml(decodeText(statusJson.getString("ms_user_hidden_message"))).toString();
                String msUsButton1 = decodeText(statusJson.getString("ms_user_button1"));
                String msUsButton2 = decodeText(statusJson.getString("ms_user_button2"));

                msUserTitle.setText(decodeText(statusJson.getString("ms_user_title")));
                button1.setText(decodeText(statusJson.getString("ms_user_text_button1")));
                button2.setText(decodeText(statusJson.getString("ms_user_text_button2")));

                // Count "1" shows the single-button row wired to button 1's target. Count "2"
                // shows the two-button row, with each button wired to its own target. Both buttons
                // pass the same hidden message as their action.
                if (statusJson.getString("ms_user_button_count").equals("1")) {
                    oneButtonLayout.setVisibility(View.VISIBLE);
                    button1One.setText(decodeText(statusJson.getString("ms_user_text_button1")));
                    button1OneLayout.setOnClickListener(new SingleButtonClickListener(msUserHiddenMessage, msUsButton1));
                }
                if (statusJson.getString("ms_user_button_count").equals("2")) {
                    twoButtonLayout.setVisibility(View.VISIBLE);
                    button1.setText(decodeText(statusJson.getString("ms_user_text_button1")));
                    button2.setText(decodeText(statusJson.getString("ms_user_text_button2")));
                    button1Layout.setOnClickListener(new FirstButtonClickListener(msUserHiddenMessage, msUsButton1));
                    button2Layout.setOnClickListener(new SecondButtonClickListener(msUserHiddenMessage, msUsButton2));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A message that lacks a field has no button to close its dialog: it is not shown.
                userDialog.dismiss();
            }
        }
    }

    /**
     * Sends the search text to the server as a POST request. SearchResponseListener handles the
     * reply, and a network error hides the loading view and shows an error toast.
     */
    public void search(String text) {
        Response.Listener<String> searchResponseListener = new SearchResponseListener();

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                searchLoadingLayout.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        };

        // The text travels in the query string, URL-encoded with the platform default charset; for
        // example "a b" becomes "a+b".
        String searchUrl = Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/search.php?text=" + URLEncoder.encode(text);
        StringRequest searchRequest = new StringRequest(searchUrl, searchResponseListener, errorListener) {

            // This StringRequest constructor defaults to GET; overriding getMethod makes Volley
            // send POST, so the getParams form body is included.
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                // The device name and serial go as form fields Device1 and Device2, next to the
                // text in the query string.
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("Device1", DeviceInfo.getDeviceName());
                MyData.put("Device2", DeviceInfo.getDeviceSerial(getApplicationContext()));

                return MyData;
            }
        };

        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueue(searchRequest);
    }

    /**
     * Order matters: MenuItemClickListener treats every position after index 12 as a category.
     * Entries 0 to 11 are actions matched by tag, and entry 12 is the header.
     */
    public ArrayList<MenuItem> buildMenuItems() {
        ArrayList<MenuItem> items = new ArrayList<>();

        /* Close Slidebar */
        items.add(new MenuItem(R.drawable.ic_slidebar_back, "بازگشت", "CloseSidebar", 0));

        /* Important Things */
        items.add(new MenuItem(R.drawable.ic_menu_settings, "تنظیمات", "setting", 0));
        items.add(new MenuItem(R.drawable.ic_menu_communication, "تماس با ما", "communication", 0));
        items.add(new MenuItem(R.drawable.ic_menu_about, "درباره ما", "about", 0));
        items.add(new MenuItem(R.drawable.ic_sidebar_instagram, "اینستاگرام ما", "instagram", 0));
        items.add(new MenuItem(R.drawable.ic_sidebar_telegram, "کانال تلگرام ما", "telegram", 0));
        items.add(new MenuItem(R.drawable.open_home_page, "ورود به سایت", "site", 0));
        items.add(new MenuItem(R.drawable.ic_app_share, "اشتراک گذاری لینک برنامه", "shareapplink", 0));
        items.add(new MenuItem(R.drawable.ic_app_share, "اشتراک گذاری فایل برنامه", "shareappapk", 0));
        items.add(new MenuItem(R.drawable.ic_menu_help, "راهنما", "help", 0));
        items.add(new MenuItem(R.drawable.ic_menu_subtitle, "دانلود زیرنویس", "subtitle", 0));
        items.add(new MenuItem(R.drawable.ic_menu_release, "انتشار آثار شما", "release", 0));

        /* Category */
        items.add(new MenuItem(R.drawable.ic_slidebar_categories, "دسته بندی ها", "", 2));
        // The parent entries music, album, video and movie sit at indexes 13, 17, 21 and 25, also
        // past the header, so MenuItemClickListener sends them to Category just like their
        // sub-entries.
        items.add(new MenuItem(R.drawable.ic_menu_music, "موزیک", "music", 0));
        items.add(new MenuItem(R.drawable.ic_menu_item, "موزیک ایرانی", "persianmusic", 1));
        items.add(new MenuItem(R.drawable.ic_menu_item, "موزیک ترکی", "turkishmusic", 1));
        items.add(new MenuItem(R.drawable.ic_menu_item, "موزیک خارجی", "foreignmusic", 1));
        items.add(new MenuItem(R.drawable.ic_menu_album, "آلبوم", "album", 0));
        items.add(new MenuItem(R.drawable.ic_menu_item, "آلبوم ایرانی", "persianalbum", 1));
        items.add(new MenuItem(R.drawable.ic_menu_item, "آلبوم ترکی", "turkishalbum", 1));
        items.add(new MenuItem(R.drawable.ic_menu_item, "آلبوم خارجی", "foreignalbum", 1));
        items.add(new MenuItem(R.drawable.ic_menu_video, "ویدئو", "video", 0));
        items.add(new MenuItem(R.drawable.ic_menu_item, "ویدئو ایرانی", "persianvideo", 1));
        items.add(new MenuItem(R.drawable.ic_menu_item, "ویدئو ترکی", "turkishvideo", 1));
        items.add(new MenuItem(R.drawable.ic_menu_item, "ویدئو خارجی", "foreignvideo", 1));
        items.add(new MenuItem(R.drawable.ic_menu_video, "فیلم", "movie", 0));

        return items;
    }

    /**
     * Back handles one layer at a time: first the open drawer, then the visible search overlay,
     * and only then exit, which needs two presses within 2000 ms.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isMenuVisible()) {
            drawer.closeMenu(true);

        } else if (searchLayout.getVisibility() == View.VISIBLE) {
            // The overlay fades out over 600 ms and is marked invisible at once; 400 ms later the
            // query is cleared and the keyboard is hidden.
            Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
            fadeOutAnimation.setDuration(600);

            searchLayout.startAnimation(fadeOutAnimation);
            searchLayout.setVisibility(View.INVISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchInput.setText("");
                    inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }, 400);
        } else {
            if (exitPending) {
                super.onBackPressed();
            } else {
                // The first press only sets exitPending and shows a hint toast. The delayed
                // runnable clears the flag 2000 ms later, so a second press 2.5 s after the first
                // starts the cycle over.
                exitPending = true;
                Toast.makeText(this, "برای خروج از برنامه دوباره کلیک کنید", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The asset font is applied to the search input further down.
        appTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");

        /* اگه پخش کننده ساخته نشده باشه در اینجا می سازیم */
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();

        // The content page is cached under "contentpage" in "ContentJson". A missing message code
        // becomes "", so later equals checks against it never meet null.
        contentPrefs = this.getApplicationContext().getSharedPreferences("ContentJson", MODE_PRIVATE);
        String json = contentPrefs.getString("contentpage", null);

        savedUserCode = contentPrefs.getString("msusercode", null);

        if (savedUserCode == null) {
            savedUserCode = "";
        }

        try {
            contentArray = new JSONArray(json);
        } catch (JSONException e) {
            Log.e("Main.java ", "onCreate#1 : " + e.toString());
        }

        try {
            // The status object is the first element of the updatestatus array inside the last
            // element of the content page; for a page of 4 entries that is entry index 3.
            JSONArray updateStatus = contentArray.getJSONObject((contentArray.length() - 1)).getJSONArray("updatestatus");
            statusJson = updateStatus.getJSONObject(0);

            // The dialog is considered only for a non-empty message code; showUserCodeDialog then
            // also requires the code to differ from the saved one.
            if (statusJson.getString("ms_user_code") != null && !statusJson.getString("ms_user_code").isEmpty()) {
                showUserCodeDialog();
            }
        } catch (JSONException e) {
            Log.e("Main.java ", "onCreate#1 : " + e.toString());
        }

        findViewById(R.id.ic_menu).setOnClickListener(new MenuButtonClickListener());

        drawer = (FlowingDrawer) findViewById(R.id.drawer_layout);

        drawer.setTouchMode(ElasticDrawer.TOUCH_MODE_BEZEL);
        shadowLayout = (RelativeLayout) findViewById(R.id.ShadowRL);

        drawer.setOnDrawerStateChangeListener(new ElasticDrawer.OnDrawerStateChangeListener() {
            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {
                // Slide progress is only logged.
                Log.i("MainActivity", "openRatio=" + openRatio + " ,offsetPixels=" + offsetPixels);
            }

            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                // Only real transitions repaint the shadow; a repeated state leaves it unchanged.
                if (newState != oldState) {
                    if (newState == ElasticDrawer.STATE_OPEN) {
                        // The shadow colour follows the drawer state. Any state other than open or
                        // closed gets the in-between colour.
                        shadowLayout.setBackgroundColor(getResources().getColor(R.color.openedSideBar));
                    } else if (newState == ElasticDrawer.STATE_CLOSED) {
                        shadowLayout.setBackgroundColor(getResources().getColor(R.color.Transparent));
                    } else {
                        shadowLayout.setBackgroundColor(getResources().getColor(R.color.onCloaseOpenSideBar));
                    }
                }
            }
        });

        /* گزینه های سایدبار / این مورد برای نمایش گزینه های بخش سایدبار استفاده میشود */
        menuAdapter = new MenuAdapter(this, buildMenuItems());
        menuListView = (ListView) findViewById(R.id.MenuListView);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new MenuItemClickListener());

        /* صفحات جستجو */
        searchLoadingLayout = (RelativeLayout) findViewById(R.id.search_loading);
        // Tapping search_nl opens the overlay; the overlay's close, submit and editor actions are
        // wired below.
        findViewById(R.id.search_nl).setOnClickListener(new OpenSearchClickListener());

        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        searchCloseLayout = (RelativeLayout) findViewById(R.id.search_close);
        searchSubmitLayout = (RelativeLayout) findViewById(R.id.search_submit);

        searchInput = (EditText) findViewById(R.id.search_input);
        searchInput.setTypeface(appTypeface);

        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        searchSubmitLayout.setOnClickListener(new SearchSubmitClickListener());
        searchInput.setOnEditorActionListener(new SearchEditorActionListener());
        searchCloseLayout.setOnClickListener(new CloseSearchClickListener());

        // The adapter holds the same searchResults list that SearchResponseListener clears and
        // refills.
        searchResultAdapter = new SearchAdapter(this, searchResults);
        searchGrid = (GridView) findViewById(R.id.gridviewsearch);
        searchGrid.setAdapter(searchResultAdapter);

        searchGrid.setOnItemClickListener(new SearchResultClickListener());

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupTabs(viewPager);

        // Each page change is sent out as a tab-selected broadcast by TabPageChangeListener.
        viewPager.addOnPageChangeListener(new TabPageChangeListener());

        tabLayout = (CustomTabLayout) findViewById(R.id.tabs);
        tabLayout.setViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The hardware menu key toggles the drawer and is always reported as handled; every other key
     * goes to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawer.isMenuVisible()) {
                drawer.closeMenu(true);
            } else {
                drawer.openMenu(true);
            }
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The shared visibility flag is false while this screen is paused and true again after
        // onResume.
        ActivityVisibility.activityVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible = true;

        // Each resume sets the top bar background back to full opacity, alpha 255 on the 0 to 255
        // scale.
        findViewById(R.id.top_ic_pos).getBackground().setAlpha(255);
    }

    /**
     * Keeps fragments and titles in two parallel lists filled by addTab, so a tab's index is its
     * insertion order and getItem and getPageTitle read the same position.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        void addTab(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Turns a search response into grid items. A body that is not a JSON array counts as an error,
     * except the literal "there is no more data .", which shows an end-of-results toast. For an
     * array, the first element holds the MainData result list and an optional Ads_Banner object.
     */
    class SearchResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            JSONArray arrayTemp;
            try {
                arrayTemp = new JSONArray(response);
            } catch (JSONException e) {
                searchLoadingLayout.setVisibility(View.INVISIBLE);
                if (response.equals("there is no more data .")) {
                    Toast.makeText(getApplicationContext(), "پایان نتایج جستجو", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                // Earlier results are cleared before parsing, so each response replaces the grid
                // contents instead of adding to them.
                searchResults.clear();
                searchLoadingLayout.setVisibility(View.INVISIBLE);

                // An empty array shows the not-found text and line and hides the keyboard after
                // 200 ms; any results hide that text and line again.
                if (arrayTemp.length() < 1) {
                    findViewById(R.id.nfsearchtxt).setVisibility(View.VISIBLE);
                    findViewById(R.id.idlinesearch).setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new HideKeyboardAfterEmptyRunnable(), 200);
                } else {
                    findViewById(R.id.idlinesearch).setVisibility(View.GONE);
                    findViewById(R.id.nfsearchtxt).setVisibility(View.INVISIBLE);
                }

                // A new BannerAd is made for each response and is given an ad item when Ads_Banner
                // is present, or null when it is not.
                adsManager = new BannerAd(Main.this, searchLayout, null);

                JSONArray searchResultsJson;
                // If the first element or its MainData array is missing, including the case of an
                // empty response array, the results become an empty array and the banner is never
                // called. Because the banner is parsed in the same try, a malformed Ads_Banner
                // also drops the MainData results.
                try {
                    JSONObject ListJSONObj = arrayTemp.getJSONObject(0);
                    searchResultsJson = ListJSONObj.getJSONArray("MainData");

                    if(!ListJSONObj.isNull("Ads_Banner")){
                        JSONObject adJsonObject = ListJSONObj.getJSONObject("Ads_Banner");

                        /* تبلیغات */
                        AdItem item = new AdItem();

                        item.setAction(adJsonObject.getString("ActionClickOnAds"));
                        item.setLink(adJsonObject.getString("adLink"));
                        item.setId(adJsonObject.getString("ID"));
                        item.setImageUrl(adJsonObject.getString("BannerLink"));
                        item.setShowClose(adJsonObject.getBoolean("CanClose"));
                        item.setType(adJsonObject.getString("OpenWith"));
                        item.setDelay(adJsonObject.getString("TimeShowAds"));

                        /* نمایش بنر تبلیغاتی */
                        adsManager.showAd(item);
                    }else{
                        adsManager.showAd(null);
                    }
                } catch (JSONException e) {
                    searchResultsJson = new JSONArray();
                }

                for (int i = 0; i < searchResultsJson.length(); i++) {
                    JSONObject object = searchResultsJson.getJSONObject(i);

                    SearchItem searchItem = new SearchItem();

                    // mp3, video and album posts all become "music" items with artist and track.
                    // "movie" takes its id from postpid instead of postid, and "subject" carries
                    // only a title. Any other post type still adds an item with no fields set.
                    String postType = object.getString("posttype");
                    if (postType.equals("mp3") || postType.equals("video") || postType.equals("album")) {

                        searchItem.setType("music");
                        searchItem.setTitle(object.getString("artistfa"));
                        searchItem.setTime(object.getString("postdate"));
                        searchItem.setThumbnailUrl(object.getString("postthumbimage"));
                        searchItem.setShareText(object.getString("posturl"));
                        searchItem.setTrack(object.getString("trackfa"));
                        searchItem.setPostId(object.getString("postid"));
                        searchItem.setPostType(object.getString("posttype"));
                        searchItem.setViewCount(object.getString("postcount"));
                        searchItem.setLikeCount(object.getString("likecount"));
                        searchItem.setCommentCount(object.getString("cmcount"));
                    } else if (postType.equals("movie")) {
                        searchItem.setType("movie");
                        searchItem.setPostId(object.getString("postpid"));
                        searchItem.setThumbnailUrl(object.getString("postthumbimage"));
                        searchItem.setShareText(object.getString("posturl"));
                        searchItem.setTitle(object.getString("postname"));
                        searchItem.setRating(object.getString("postrateimdb"));
                        searchItem.setDescription(object.getString("postdescription"));
                        searchItem.setViewCount(object.getString("postcount"));
                        searchItem.setLikeCount(object.getString("likecount"));
                        searchItem.setCommentCount(object.getString("cmcount"));
                    } else if (postType.equals("subject")) {
                        searchItem.setType("subject");
                        searchItem.setTitle(object.getString("title"));
                    }
                    searchResults.add(searchItem);
                    // A keyboard-hide runnable is posted once for each result, each running 200 ms
                    // after it is queued.
                    new Handler().postDelayed(new HideKeyboardAfterItemRunnable(), 200);
                }
                searchResultAdapter.notifyDataSetChanged();
            } catch (JSONException ignore) {
                searchLoadingLayout.setVisibility(View.INVISIBLE);
            }
        }

        class HideKeyboardAfterEmptyRunnable implements Runnable {
            @Override
            public void run() {
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        }

        class HideKeyboardAfterItemRunnable implements Runnable {
            @Override
            public void run() {
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        }
    }

    class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Broadcasts the tab selection with a tabname extra that follows the order in setupTabs; a
         * position outside 0 to 5 sends the intent with no extra. Selecting the music tab,
         * position 4, also calls MusicFragment.newInstance with this activity.
         */
        @Override
        public void onPageSelected(int position) {
            Intent intent = new Intent("bir3da.tab.selected");
            if (position == 5) intent.putExtra("tabname", "special");
            else if (position == 4) {
                intent.putExtra("tabname", "music");
                MusicFragment.newInstance(Main.this);
            } else if (position == 3) intent.putExtra("tabname", "album");
            else if (position == 2) intent.putExtra("tabname", "video");
            else if (position == 1) intent.putExtra("tabname", "all");
            else if (position == 0) intent.putExtra("tabname", "followeds");
            sendBroadcast(intent);
        }
    }

    /**
     * Reads the post type and id back from the tapped row's posttype and postid views instead of
     * from searchResults. Only "music" and "movie" rows open a detail screen, so "subject" rows do
     * nothing.
     */
    class SearchResultClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView postTypeTV = (TextView) view.findViewById(R.id.posttype);
            TextView postIdTV = (TextView) view.findViewById(R.id.postid);
            String postId = postIdTV.getText().toString();
            String postType = postTypeTV.getText().toString();
            if (postType.equals("music")) {
                Intent archive = new Intent(getApplicationContext(), SingleMusic.class);
                archive.putExtra("jid", postId);
                startActivity(archive);
                overridePendingTransition(R.anim.fadein, R.anim.acthold);
            }
            if (postType.equals("movie")) {
                Intent archive = new Intent(getApplicationContext(), SingleMovie.class);
                archive.putExtra("jid", postId);
                startActivity(archive);
                overridePendingTransition(R.anim.fadein, R.anim.acthold);
            }
        }
    }

    /**
     * Fades the overlay out over 600 ms and hides it at once, then hides the keyboard 400 ms
     * later. The query text and results stay in place until OpenSearchClickListener resets them.
     */
    class CloseSearchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            searchLoadingLayout.setVisibility(View.INVISIBLE);

            Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
            fadeOutAnimation.setDuration(600);

            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeOutAnimation);

            searchLayout.setAnimation(fadeOutAnimation);
            searchLayout.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new HideKeyboardRunnable(), 400);
        }

        class HideKeyboardRunnable implements Runnable {
            @Override
            public void run() {
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        }
    }

    /**
     * Resets the overlay before showing it: clears the text and results, notifies the grid, and
     * hides the not-found line and text, so a reopened overlay never shows an old search.
     */
    class OpenSearchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            searchInput.setText("");
            searchResults.clear();
            searchResultAdapter.notifyDataSetChanged();

            findViewById(R.id.idlinesearch).setVisibility(View.GONE);
            findViewById(R.id.nfsearchtxt).setVisibility(View.INVISIBLE);

            Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
            fadeInAnimation.setDuration(600);

            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeInAnimation);

            searchLayout.setAnimation(fadeInAnimation);
            searchLayout.setVisibility(View.VISIBLE);

            // The keyboard is requested 400 ms later, while the 600 ms fade-in is still running.
            new Handler().postDelayed(new ShowKeyboardRunnable(), 400);
        }

        class ShowKeyboardRunnable implements Runnable {
            @Override
            public void run() {
                // Focus comes first because showSoftInput acts on the focused view.
                searchInput.requestFocus();
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Keeps the same rule as SearchSubmitClickListener: at least 3 characters, counted without
     * trimming, so "ab" gets the too-short toast and "" gets the what-to-search toast. It returns
     * true for every editor action, so the keyboard's own action never runs.
     */
    class SearchEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (searchInput.getText().toString().length() >= 3) {
                searchLoadingLayout.setVisibility(View.VISIBLE);
                search(searchInput.getText().toString());
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            } else {
                if (searchInput.getText().toString().length() == 0) {
                    Toast.makeText(Main.this, "چه عبارتی را جستجو می کنید؟", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Main.this, "تعداد حروف باید بیش از ۲ حروف باشد", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
    }

    /**
     * Button version of SearchEditorActionListener with the same 3-character rule; a valid query
     * shows the loading view, starts search and hides the keyboard.
     */
    class SearchSubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (searchInput.getText().toString().length() >= 3) {
                searchLoadingLayout.setVisibility(View.VISIBLE);
                search(searchInput.getText().toString());
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            } else {
                if (searchInput.getText().toString().length() == 0) {
                    Toast.makeText(Main.this, "چه عبارتی را جستجو می کنید؟", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Main.this, "تعداد حروف باید بیش از ۲ حروف باشد", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Dispatches drawer taps by the tag shown in the row's item_description view; actions match by
     * tag, and categories are chosen by position further down.
     */
    class MenuItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView itemDescription = (TextView) view.findViewById(R.id.item_description);
            String itemTag = itemDescription.getText().toString();

            if (itemTag.equals("CloseSidebar")) {
                drawer.closeMenu(true);
            } else if (itemTag.equals("site")) {
                // The site, telegram and instagram entries take their URLs from static fields of
                // Splash.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Splash.siteUrl)));
            } else if (itemTag.equals("setting")) {
                startActivity(new Intent(Main.this, Setting.class));
            } else if (itemTag.equals("shareapplink")) {
                Intent Shareintent = new Intent(Intent.ACTION_SEND);
                Shareintent.setType("text/plain");
                Shareintent.putExtra(Intent.EXTRA_TEXT, Splash.shareAppUrl);
                startActivity(Intent.createChooser(Shareintent, "Shared Songbox Download Link To"));
            } else if (itemTag.equals("shareappapk")) {
                try {
                    // publicSourceDir is the path of the installed APK, which is the file shared
                    // here. A content URI from ApkUriHelper is tried first; if that call throws
                    // IllegalArgumentException, a plain file URI is used instead. Any other
                    // failure is only logged.
                    File srcFile = new File(getPackageManager().getApplicationInfo(getPackageName(), 0).publicSourceDir);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("application/vnd.android.package-archive");
                    final Uri uri;
                    try {
                        uri = ApkUriHelper.getUriForFile(Main.this, srcFile);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        ApkUriHelper.grantUriPermissions(uri, intent);
                    } catch (IllegalArgumentException ex) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(srcFile));
                    }
                    startActivity(Intent.createChooser(intent, "Share Songbox APK File To"));
                } catch (Exception e) {
                    Log.e("Main.java ", "onItemClick : " + e.toString());
                    e.printStackTrace();
                }
            } else if (itemTag.equals("subtitle")) {
                startActivity(new Intent(Main.this, DownloadSubtitle.class));
            } else if (itemTag.equals("telegram")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Splash.telegramUrl)));
            } else if (itemTag.equals("instagram")) {
                try {
                    // Same pattern as the instagram branch of performAction: try the installed app
                    // first, then fall back to the web profile URL.
                    Intent instaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/" + Splash.instagramUrl));
                    instaIntent.setPackage("com.instagram.android");
                    startActivity(instaIntent);
                } catch (Exception e) {
                    Intent instaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + Splash.instagramUrl));
                    startActivity(instaIntent);
                }
            } else if (itemTag.equals("communication")) {
                startActivity(new Intent(Main.this, Communication.class));
            } else if (itemTag.equals("about")) {
                startActivity(new Intent(Main.this, About.class));
            } else if (itemTag.equals("help")) {
                startActivity(new Intent(Main.this, Help.class));
            } else if (itemTag.equals("release")) {
                startActivity(new Intent(Main.this, Release.class));
            }

            // Positions follow the order of buildMenuItems. Index 12 is the category header with an
            // empty tag, so only the entries from index 13 on open Category with their tag as
            // "catname". Adding or removing an entry above the header shifts this threshold.
            if (position > 12) {
                Intent archive = new Intent(Main.this, Category.class);
                archive.putExtra("catname", itemTag);
                startActivity(archive);
            }

            // The transition runs after every tap, including taps that start nothing, such as
            // CloseSidebar or the category header.
            overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }
    }

    /**
     * The toolbar menu icon only opens the drawer and never toggles it.
     */
    class MenuButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            drawer.openMenu(true);
        }
    }

    /**
     * Stores the hidden message as action and button 2's target, and hands both to performAction
     * on click.
     */
    class SecondButtonClickListener implements View.OnClickListener {
        final String action, target;

        SecondButtonClickListener(String msUserActionClick2, String msUserTypeClick2) {
            this.action = msUserActionClick2;
            this.target = msUserTypeClick2;
        }

        @Override
        public void onClick(View v) {
            performAction(action, target);
        }
    }

    /**
     * Stores the hidden message as action and button 1's target for the two-button row, and hands
     * both to performAction on click.
     */
    class FirstButtonClickListener implements View.OnClickListener {

        final String action, target;

        FirstButtonClickListener(String msUserActionClick, String msUserTypeClick) {
            this.action = msUserActionClick;
            this.target = msUserTypeClick;
        }

        @Override
        public void onClick(View v) {
            performAction(action, target);
        }
    }

    /**
     * Used by the single-button row; apart from that it behaves like FirstButtonClickListener and
     * passes the hidden message and button 1's target to performAction.
     */
    class SingleButtonClickListener implements View.OnClickListener {

        final String action, target;

        SingleButtonClickListener(String msUserHiddenMessage, String msUsButton1) {
            this.action = msUserHiddenMessage;
            this.target = msUsButton1;
        }

        @Override
        public void onClick(View v) {
            performAction(action, target);
        }
    }
}
