/*
 * Shows the user's followed posts in a grid, filled from a JSON page cached in the "ContentJson"
 * preferences and extended page by page from the server. A swipe refresh sends the first-page
 * request; its response overwrites the cache, and showCachedPosts rebuilds the list and the banner
 * ad from that cache. Scrolling to the bottom requests the next page, and its posts are appended
 * to the same list the adapter shows. The canLoadMore flag gates paging: it is cleared while a
 * page request is out and set again after a failure, or after a delayed check that the last page
 * held ten posts. The first cached display runs once, triggered either by a "followeds" tab
 * broadcast or by loadOnCreate, and initialLoadPending keeps it from running twice.
 */
package app.com.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.com.AppController;
import app.com.PostDetailsItem;
import app.com.PostGridAdapter;
import app.com.R;
import app.com.Splash;
import app.com.ads.AdItem;
import app.com.ads.BannerAd;
import bir3da.com.view.MyTextView;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityVisibility;
import unnamed.DeviceInfo;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.support.v4.app.Fragment;

public class FollowedPostsFragment extends Fragment {

    /**
     * When true, onCreateView clears it and schedules the first cached display 500 ms later, so
     * each setting acts once.
     */
    public static boolean loadOnCreate;
    private SharedPreferences contentPrefs;
    /**
     * Static, and written only by FirstPageResponseListener when it stores a fresh first page.
     */
    private static SharedPreferences cachePrefs;
    private static SharedPreferences.Editor cacheEditor;
    private View rootView;
    private int columnCount;
    /**
     * Post count of the last page response; DelayedEnableRunnable re-enables paging only when this
     * is 10, the same page size that showCachedPosts checks.
     */
    private int lastPageCount;
    private com.android.volley.RequestQueue requestQueue = AppController.getInstance().getRequestQueue();
    private GridView gridView;
    private PostGridAdapter adapter;
    /**
     * The one list every adapter built in showCachedPosts wraps: refilled from the cache there and
     * appended to by page responses, so notifyDataSetChanged is enough to redraw.
     */
    private List<PostDetailsItem> posts = new ArrayList<PostDetailsItem>();
    private Handler handler;
    private ProgressBar progressBar;
    private WaveSwipeRefreshLayout swipeRefresh;
    private JSONArray cachedContent = null;
    /**
     * Gates onScroll: cleared before each page request so repeated scroll callbacks at the bottom
     * send no duplicate requests.
     */
    private boolean canLoadMore = true;
    /**
     * Last page asked for, 1 being the cached first page; it is raised before a page request and
     * lowered again on failure, so the next scroll asks for the same page.
     */
    private int pageNumber;
    /**
     * Both delayed runnables check and clear this, so the first display runs once even if the
     * broadcast and loadOnCreate both fire.
     */
    private boolean initialLoadPending = true;
    private MyTextView errorText;
    private RelativeLayout errorLayout;
    private String appVersion;
    private BannerAd adsManager;
    private BroadcastReceiver tabReceiver = new SelectedTabReceiver();

    /**
     * Registered on the activity for the "bir3da.tab.selected" action and used to trigger the
     * first display when this tab is chosen.
     */
    class SelectedTabReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String str = intent.getStringExtra("tabname");
            // Only the "followeds" tab name starts the load; it runs 500 ms later, on the thread
            // that received the broadcast.
            if (str.equals("followeds")) {
                Log.e("Tunebox ", "BroadCastReceived .");
                new Handler().postDelayed(new ReloadRunnable(), 500);
            }
        }

        class ReloadRunnable implements Runnable {
            @Override
            public void run() {
                // If the first display already happened, a later tab switch does nothing here; new
                // data then comes only from a swipe refresh.
                if (initialLoadPending) {
                    showCachedPosts();
                    initialLoadPending = false;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // A failed registration is only logged, and the view is still built.
            getActivity().registerReceiver(tabReceiver, new IntentFilter("bir3da.tab.selected"));
        } catch (Exception e) {
            Log.e("registerReceiver ", e.getMessage());
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.special, container, false);

        // Paging restarts at page 1 with every new view.
        pageNumber = 1;
        progressBar = (ProgressBar) rootView.findViewById(R.id.pgb);

        // get app version
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        errorText = (MyTextView) rootView.findViewById(R.id.errorTV);
        // The message stays hidden until showCachedPosts finds a cached element without
        // FollowedPosts and makes errorLayout visible.
        errorText.setText("شما هنوز کسی را دنبال نکرده اید .");

        errorLayout = (RelativeLayout) rootView.findViewById(R.id.errorRL);

        appVersion = pInfo.versionName;

        // Dividing by density turns the pixel dimension back into its dp number, the posts per
        // row sent as fnum, e.g. 4 px at density 2.0 gives a column count of 2.
        columnCount = (int) (getResources().getDimension(R.dimen.num_display_post_featured) / getResources().getDisplayMetrics().density);

        gridView = (GridView) rootView.findViewById(R.id.gridview);

        // ScrollListener drives paging through fetchPage.
        gridView.setOnScrollListener(new ScrollListener());

        swipeRefresh = (WaveSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);


        swipeRefresh.setScrollableView(gridView);

        //custom wavecolor
        swipeRefresh.setWaveColor(getResources().getColor(R.color.White));
        handler = new Handler();

        // RefreshListener ends in fetchFirstPage, whose listeners stop the refresh spinner.
        swipeRefresh.setOnRefreshListener(new RefreshListener());

        // On a rebuilt view after the first display, the grid is filled from the cache right away
        // instead of waiting for a broadcast.
        if (!initialLoadPending)
            showCachedPosts();
        // load the cached posts shortly after creation when requested
        if (loadOnCreate) {
            loadOnCreate = false;
            // Same once-only first display as ReloadRunnable, here started by loadOnCreate instead
            // of a broadcast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (initialLoadPending) {
                        showCachedPosts();

                        initialLoadPending = false;
                    }

                }
            }, 500);
        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver registered on the activity in onCreateView goes with the view, so a rebuilt
        // view registers it again and a fragment that is gone gets no more tab broadcasts.
        try {
            getActivity().unregisterReceiver(tabReceiver);
        } catch (Exception e) {
            Log.e("unregisterReceiver ", e.getMessage());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Hides the empty message and queues a POST to index.php with fnum set to the column count and
     * the device name and serial in the body; FirstPageResponseListener caches the answer.
     */
    private void fetchFirstPage() {
        errorLayout.setVisibility(View.GONE);
        StringRequest request = new StringRequest(
                Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/index.php?fnum=" + String.valueOf(columnCount),
                new FirstPageResponseListener(), new FirstPageErrorListener()) {

            @Override
            public int getMethod() {
                // Forcing POST is what makes Volley send the getParams map as the request body.
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Device1", DeviceInfo.getDeviceName());
                params.put("Device2", DeviceInfo.getDeviceSerial(FollowedPostsFragment.this.getContext()));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Resets paging to page 1, wraps posts in a new adapter and rebuilds the list from the cached
     * first-page JSON, so a refresh shows only the first page again.
     */
    private void showCachedPosts() {
        pageNumber = 1;
        canLoadMore = true;
        adapter = new PostGridAdapter(getActivity(), posts);

        gridView.setAdapter(adapter);

        rootView.findViewById(R.id.progressBarLoad).setVisibility(View.GONE);

        contentPrefs = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
        try {
            // With nothing cached the default "[]" is an empty array, so the loop is skipped and
            // the grid shows the posts list as it already stands.
            cachedContent = new JSONArray(contentPrefs.getString("contentpage", "[]"));
        } catch (JSONException e) {
            Log.e("JSON Parser#1", "Error parsing data " + e.toString());
        }

        for (int i = 0; i < cachedContent.length(); i++) {

            try {
                JSONObject c = cachedContent.getJSONObject(i);

                // An element without FollowedPosts shows the empty message, clears the grid and
                // returns at once, so later elements are not read.
                if (c.isNull("FollowedPosts") == false) {
                    JSONArray followedPostsArray = c.getJSONArray("FollowedPosts");


                    adsManager = new BannerAd(getActivity(), rootView, null);
                    JSONArray jsonArray;
                    try {
                        // Only the first entry of FollowedPosts is read: its MainData holds the
                        // posts and its optional Ads_Banner holds the banner.
                        JSONObject firstEntry = followedPostsArray.getJSONObject(0);
                        jsonArray = firstEntry.getJSONArray("MainData");

                        if (firstEntry.isNull("Ads_Banner") == false) {
                            JSONObject objAds = firstEntry.getJSONObject("Ads_Banner");
                            AdItem banner = new AdItem();
                            banner.setAction(objAds.getString("ActionClickOnAds"));
                            banner.setLink(objAds.getString("adLink"));
                            banner.setId(objAds.getString("ID"));
                            banner.setImageUrl(objAds.getString("BannerLink"));
                            banner.setShowClose(objAds.getBoolean("CanClose"));
                            banner.setType(objAds.getString("OpenWith"));
                            banner.setDelay(objAds.getString("TimeShowAds"));

                            adsManager.showAd(banner);
                        } else {
                            adsManager.showAd(null);
                        }
                    } catch (JSONException e) {
                        // Any JSON error in MainData or the banner fields, even after MainData was
                        // read, leaves no posts; the list is then cleared and paging stops.
                        jsonArray = new JSONArray();
                    }

                    // A short page means there is no next one, e.g. 7 posts turn paging off while
                    // 10 keep it on.
                    if (jsonArray.length() < 10) {
                        canLoadMore = false;
                    }

                    // Clearing before refilling makes a refresh replace the list instead of
                    // growing it.
                    posts.clear();

                    // A post missing a field throws out to the outer catch, ending this element
                    // with the earlier posts kept.
                    for (int j = 0; j < jsonArray.length(); j++) {
                        PostDetailsItem item = new PostDetailsItem();
                        JSONObject jsonPost = jsonArray.getJSONObject(j);

                        item.setTitle(jsonPost.getString("artistfa"));
                        item.setTime(jsonPost.getString("postdate"));
                        item.setImage(jsonPost.getString("postimage"));
                        item.setLink(jsonPost.getString("posturl"));
                        item.setTrack(jsonPost.getString("trackfa"));
                        item.setPostId(jsonPost.getString("postid"));
                        item.setPostType(jsonPost.getString("posttype"));
                        item.setViews(jsonPost.getString("postcount"));
                        item.setLikes(jsonPost.getString("likecount"));
                        item.setComments(jsonPost.getString("cmcount"));

                        posts.add(item);
                    }
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    posts.clear();
                    adapter.notifyDataSetChanged();
                    return;
                }
            } catch (JSONException e) {
                Log.e("JSON Parser#2", "Error parsing data " + e.toString());
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Same POST as fetchFirstPage but to npage.php with load_type FollowedPosts and the page
     * number; PageResponseListener appends the result.
     */
    private void fetchPage(int page) {
        StringRequest request = new StringRequest(
                Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/npage.php?load_type=FollowedPosts&page_number=" + String.valueOf(page) + "&fnum=" + String.valueOf(columnCount),
                new PageResponseListener(), new PageErrorListener()) {

            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Device1", DeviceInfo.getDeviceName());
                params.put("Device2", DeviceInfo.getDeviceSerial(FollowedPostsFragment.this.getContext()));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (totalItemCount > 0 && canLoadMore) {
                // True when the last row is on screen, e.g. 20 items with 8 visible starting at
                // 12.
                if (firstVisibleItem == totalItemCount - visibleItemCount) {
                    pageNumber += 1;
                    // Cleared before the request so the next onScroll at the bottom does not ask
                    // again; the response listeners set it back.
                    canLoadMore = false;
                    progressBar.setVisibility(View.VISIBLE);
                    fetchPage(pageNumber);
                }
            }
        }
    }

    /**
     * false re-enables paging at once (used after failures); true defers the decision 1500 ms to
     * DelayedEnableRunnable.
     */
    private void enableLoadMore(boolean delayed) {
        if (delayed)
            new Handler().postDelayed(new DelayedEnableRunnable(), 1500);
        else
            canLoadMore = true;
    }

    class DelayedEnableRunnable implements Runnable {
        @Override
        public void run() {
            // A page of fewer than 10, e.g. 6, leaves paging off until showCachedPosts resets it.
            if (lastPageCount == 10)
                canLoadMore = true;
        }
    }

    class RefreshListener implements WaveSwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // The first-page request is sent 500 ms after the pull.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    fetchFirstPage();
                }
            }, 500);
        }
    }

    class PageResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            // The answer may come after the fragment has left its screen (closed or turned).
            if (!isAdded()) return;
            JSONArray jsonArray;
            try {
                // A body that is not a JSON array is either the server's end marker or a failure.
                jsonArray = new JSONArray(response);
            } catch (JSONException e) {
                // At the end marker paging stays off and pageNumber is kept, so no more pages are
                // asked for.
                if (response.equals("there is no more data .")) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "پایان پست های این بخش", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    progressBar.setVisibility(View.GONE);
                    enableLoadMore(false);
                    // Undoes the increment made in onScroll so a retry asks for the same page.
                    pageNumber -= 1;
                    Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            try {
                // Same MainData and Ads_Banner layout as the cached page; the banner goes to the
                // BannerAd made by the last showCachedPosts.
                JSONObject obj = jsonArray.getJSONObject(0);
                jsonArray = obj.getJSONArray("MainData");

                if (obj.isNull("Ads_Banner") == false) {

                    JSONObject objAds = obj.getJSONObject("Ads_Banner");

                    AdItem banner = new AdItem();
                    banner.setAction(objAds.getString("ActionClickOnAds"));
                    banner.setLink(objAds.getString("adLink"));
                    banner.setId(objAds.getString("ID"));
                    banner.setImageUrl(objAds.getString("BannerLink"));
                    banner.setShowClose(objAds.getBoolean("CanClose"));
                    banner.setType(objAds.getString("OpenWith"));
                    banner.setDelay(objAds.getString("TimeShowAds"));

                    adsManager.showAd(banner);
                } else {
                    adsManager.showAd(null);
                }

            } catch (JSONException e2) {
                // A malformed page adds no posts and leaves lastPageCount at 0, so paging stays
                // off.
                jsonArray = new JSONArray();
            }
            for (int j = 0; j < jsonArray.length(); j++) {
                // Each post is parsed on its own, so one bad post is skipped while the rest are
                // still appended.
                try {
                    PostDetailsItem item = new PostDetailsItem();
                    JSONObject jsonPost = jsonArray.getJSONObject(j);

                    item.setTitle(jsonPost.getString("artistfa"));
                    item.setTime(jsonPost.getString("postdate"));
                    item.setImage(jsonPost.getString("postimage"));
                    item.setLink(jsonPost.getString("posturl"));
                    item.setTrack(jsonPost.getString("trackfa"));
                    item.setPostId(jsonPost.getString("postid"));
                    item.setPostType(jsonPost.getString("posttype"));
                    item.setViews(jsonPost.getString("postcount"));
                    item.setLikes(jsonPost.getString("likecount"));
                    item.setComments(jsonPost.getString("cmcount"));

                    posts.add(item);

                } catch (JSONException e) {
                    // Each bad post re-enables paging and steps pageNumber back once.
                    enableLoadMore(false);
                    e.printStackTrace();
                    pageNumber -= 1;

                    Toast.makeText(getContext(),
                            "مشکل در نمایش ، مجدد برنامه را اجرا کنید",
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Read by DelayedEnableRunnable 1500 ms later to decide whether another page may
            // exist.
            lastPageCount = jsonArray.length();

            enableLoadMore(true);

            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    class PageErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Same detached-fragment guard as the success path; without it getContext and the
            // views would be used after the screen is gone.
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            enableLoadMore(false);
            // Steps back the page raised in onScroll so scrolling again asks for it anew.
            pageNumber -= 1;
            Toast.makeText(getContext(),
                    "مشکل در ارتباط با سرور",
                    Toast.LENGTH_LONG).show();
        }
    }

    class FirstPageResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            if (!isAdded()) return;
            JSONArray jsonArray;
            try {
                // The whole body must parse as a JSON array, or the cache is left as it was.
                jsonArray = new JSONArray(response);
            } catch (JSONException e1) {
                Log.d("ERTAG", "Error : " + e1.getMessage());
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                return;
            }
            cachePrefs = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
            cacheEditor = cachePrefs.edit();

            cacheEditor.putString("contentpage", jsonArray.toString());
            // commit writes synchronously, so the read in showCachedPosts just below already sees
            // the new page.
            cacheEditor.commit();

            showCachedPosts();
            // The spinner stops only after the grid has been rebuilt.
            swipeRefresh.setRefreshing(false);
        }
    }

    class FirstPageErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // On a network error the cache and grid stay as they were; only the spinner stops and
            // a toast is shown.
            if (!isAdded()) return;
            Log.d("ERTAG", "Error : " + error.getMessage());
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
        }
    }
}
