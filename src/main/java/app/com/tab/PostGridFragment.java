/*
 * Shows a grid of posts that is filled from a JSON feed kept in SharedPreferences and extended
 * page by page from the server as the user scrolls. A pull to refresh sends a request whose reply
 * is written to the cache and then read back by loadCachedContent, so after each refresh the first
 * page is shown from the cache. Scrolling to the end requests the next page and appends it to the
 * same posts list the adapter wraps. The scroll listener and the page callbacks share canLoadMore
 * and pageNumber: paging is locked while a request is out, then unlocked, or the page number is
 * rolled back, when the request ends. The first load waits for a tab-selection broadcast naming
 * the "all" tab.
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
import android.widget.Toast;

import app.com.AppController;
import app.com.PostDetailsItem;
import app.com.PostGridAdapter;
import app.com.R;
import app.com.Splash;
import app.com.ads.AdItem;
import app.com.ads.BannerAd;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.ImageLoader;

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

public class PostGridFragment extends Fragment {

    /**
     * The one list every adapter here wraps; loadCachedContent clears it and refills the first
     * page, and PageResponseListener appends later pages to it.
     */
    private List<PostDetailsItem> posts = new ArrayList<PostDetailsItem>();
    private PostGridAdapter adapter;
    private GridView gridView;
    private ProgressBar progressBar;
    /**
     * Post count of the last page parsed by PageResponseListener; UnlockRunnable reads it to
     * decide whether another page may exist.
     */
    private int totalItems;
    private Handler handler;
    private SharedPreferences contentPrefs;
    /**
     * Static, so shared by every instance of this fragment; only FeedResponseListener assigns
     * them.
     */
    private static SharedPreferences cachePrefs;
    private static SharedPreferences.Editor cacheEditor;
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private JSONArray cachedContent = null;
    private BannerAd adsManager;
    private String versionName;
    /**
     * One-based page counter, raised by ScrollListener before each page request and lowered again
     * by the failure paths, so the same page is asked for on the next scroll.
     */
    private int pageNumber;
    private int columnCount;
    /**
     * Paging gate: false while a page request is out or once the feed has no further page, true
     * when scrolling to the end may fetch another page.
     */
    private boolean canLoadMore = true;
    /**
     * True until the first "all" tab broadcast has loaded the cache; while true, onCreateView
     * skips loading.
     */
    private boolean initialLoadPending = true;
    private View rootView;
    private WaveSwipeRefreshLayout swipeRefresh;
    private BroadcastReceiver tabReceiver = new TabSelectReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Registered on the activity rather than the fragment, so it stays active until the
            // matching unregister in onDestroyView.
            getActivity().
                    registerReceiver(tabReceiver, new IntentFilter("bir3da.tab.selected"));
        } catch (Exception e) {
            Log.e("registerReceiver ", e.getMessage());
        }
        rootView = inflater.inflate(R.layout.special, container, false);
        pageNumber = 1;
        progressBar = (ProgressBar) rootView.findViewById(R.id.pgb);
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = pInfo.versionName;

        // getDimension returns pixels, so dividing by density gives back the dp number of the
        // resource, e.g. a 3dp value on a density-2.0 screen is 6.0 px / 2.0 = 3, the same on
        // every screen. The count is sent as fnum in both request URLs.
        columnCount = (int) (getResources().getDimension(R.dimen.num_display_post_featured) / getResources().getDisplayMetrics().density);
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        gridView.setOnScrollListener(new ScrollListener());
        swipeRefresh = (WaveSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setScrollableView(gridView);
        swipeRefresh.setWaveColor(getResources().getColor(R.color.White));
        handler = new Handler();
        swipeRefresh.setOnRefreshListener(new RefreshListener());
        // delay loading if tab open in first when the app started
        if (!initialLoadPending) {
            // When the view is rebuilt after the first load has already happened, the cached page
            // is shown at once instead of waiting for another broadcast.
            loadCachedContent();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Resets pageNumber and canLoadMore first, so paging restarts from page 1 after each refresh.
     * Each element of the cached array is expected to hold an "all" array whose first object
     * carries the "MainData" posts and an optional "Ads_Banner"; an empty cache defaults to "[]"
     * and shows an empty grid.
     */
    private void loadCachedContent() {
        pageNumber = 1;
        canLoadMore = true;
        // A new adapter on each call, wrapping the same posts list.
        adapter = new PostGridAdapter(getActivity(), posts);
        gridView.setAdapter(adapter);
        rootView.findViewById(R.id.progressBarLoad).setVisibility(View.GONE);
        contentPrefs = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
        try {
            cachedContent = new JSONArray(contentPrefs.getString("contentpage", "[]"));
        } catch (JSONException e) {
            Log.e("JSON Parser#1", "Error parsing data " + e.toString());
        }
        int n;
        for (n = 0; n < cachedContent.length(); n++) {
            JSONObject feed;
            try {
                feed = cachedContent.getJSONObject(n);
                // A missing "all" gives an empty array; getJSONObject(0) on it then throws, and
                // the inner catch turns that into an empty post list.
                JSONArray feedArray = (!feed.isNull("all")) ? feed.getJSONArray("all") : new JSONArray();
                // PageResponseListener shows page banners through this same manager, so it has to
                // be created here before any page reply arrives.
                adsManager = new BannerAd(getActivity(), rootView, null);
                JSONArray jsonArray;
                try {
                    JSONObject feedObj = feedArray.getJSONObject(0);
                    jsonArray = feedObj.getJSONArray("MainData");

                    if (!feedObj.isNull("Ads_Banner")) {

                        JSONObject BandObj = feedObj.getJSONObject("Ads_Banner");
                        AdItem ad = new AdItem();
                        // Every banner field is read with getString or getBoolean, so a banner
                        // missing any key throws into the inner catch, which also empties this
                        // element's post list.
                        ad.setAction(BandObj.getString("ActionClickOnAds"));
                        ad.setLink(BandObj.getString("adLink"));
                        ad.setId(BandObj.getString("ID"));
                        ad.setImageUrl(BandObj.getString("BannerLink"));
                        ad.setShowClose(BandObj.getBoolean("CanClose"));
                        ad.setType(BandObj.getString("OpenWith"));
                        ad.setDelay(BandObj.getString("TimeShowAds"));
                        adsManager.showAd(ad);
                    } else {

                        adsManager.showAd(null);
                    }
                } catch (JSONException e1) {
                    jsonArray = new JSONArray();
                }

                // Fewer than 10 posts means the feed has no further page; e.g. 7 cached posts
                // leave canLoadMore false, and scrolling requests nothing until the next refresh.
                if (jsonArray.length() < 10) {
                    canLoadMore = false;
                }
                // Cleared once per cache element, so if the cache holds several elements only the
                // posts of the last one remain.
                posts.clear();
                int j;
                for (j = 0; j < jsonArray.length(); j++) {
                    PostDetailsItem item = new PostDetailsItem();
                    // A post missing any of the ten keys throws to the outer catch, which keeps
                    // the posts added before it and skips the rest of that element.
                    JSONObject feedObj = jsonArray.getJSONObject(j);

                    item.setTitle(feedObj.getString("artistfa"));
                    item.setTime(feedObj.getString("postdate"));
                    item.setImage(feedObj.getString("postimage"));
                    item.setLink(feedObj.getString("posturl"));
                    item.setTrack(feedObj.getString("trackfa"));
                    item.setPostId(feedObj.getString("postid"));
                    item.setPostType(feedObj.getString("posttype"));
                    item.setViews(feedObj.getString("postcount"));
                    item.setLikes(feedObj.getString("likecount"));
                    item.setComments(feedObj.getString("cmcount"));

                    posts.add(item);
                }

            } catch (JSONException e) {

                Log.e("JSON Parser#2", "Error parsing data " + e.toString());
            }

        }
        // Called once, after all elements are parsed.
        adapter.notifyDataSetChanged();
    }

    class RefreshListener implements WaveSwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // The fetch starts 500 ms after the pull; the refresh indicator keeps spinning until
            // one of the feed callbacks stops it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchFeatured();
                }
            }, 500);

        }

    }

    /**
     * Requests the first page, posting the device name as Device1 and the device serial as
     * Device2; the reply goes to FeedResponseListener or FeedErrorListener.
     */
    private void fetchFeatured() {
        StringRequest feedReq = new StringRequest(Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/index.php?fnum=" + columnCount,
                new FeedResponseListener(), new FeedErrorListener()) {
            @Override
            public int getMethod() {
                // The constructor used here defaults to GET, and Volley sends getParams as a form
                // body only for methods such as POST, hence the override.
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String deviceName = DeviceInfo.getDeviceName();
                String deviceSerial = DeviceInfo.getDeviceSerial(PostGridFragment.this.getContext());
                params.put("Device1", deviceName);
                params.put("Device2", deviceSerial);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(feedReq);

    }

    class FeedResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            // The answer may come after the fragment has left its screen (closed or turned).
            if (!isAdded()) return;
            JSONArray json = null;
            try {
                json = new JSONArray(response);
            } catch (JSONException e) {
                Log.d("ERTAG", "Error : " + e.getMessage());
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                return;
            }
            // The reply is stored before it is shown: loadCachedContent reads it back from the
            // same preferences, so the cache and the grid hold the same page. commit writes
            // synchronously, so the read that follows sees the new value.
            cachePrefs = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
            cacheEditor = cachePrefs.edit();
            cacheEditor.putString("contentpage", json.toString());
            cacheEditor.commit();
            loadCachedContent();
            swipeRefresh.setRefreshing(false);
        }
    }

    class FeedErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) return;
            Log.d("ERTAG", "Error : " + error.getMessage());
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests the page given by the parameter, which shadows the field. Its callbacks must
     * release the canLoadMore lock that ScrollListener set before calling here.
     */
    private void loadPage(int pageNumber) {
        StringRequest feedReq = new StringRequest(Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/npage.php?load_type=all&page_number=" + pageNumber +
                "&fnum=" + columnCount, new PageResponseListener(), new PageErrorListener()) {
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String deviceName = DeviceInfo.getDeviceName();
                String deviceSerial = DeviceInfo.getDeviceSerial(PostGridFragment.this.getContext());
                params.put("Device1", deviceName);
                params.put("Device2", deviceSerial);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(feedReq);

    }

    class PageResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            if (!isAdded()) return;
            JSONArray json = null;
            try {
                json = new JSONArray(response);
            } catch (JSONException e1) {
                // That exact reply marks the end of the feed: canLoadMore stays false and
                // pageNumber keeps its value, so no page is requested again until a refresh resets
                // both.
                if (response.equals("there is no more data .")) {

                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "پایان پست های این بخش", Toast.LENGTH_LONG).show();
                    return;

                }
                progressBar.setVisibility(View.GONE);
                // Any other non-JSON reply unlocks paging at once and lowers pageNumber, so the
                // next scroll to the end retries the same page.
                scheduleLoadUnlock(false);
                pageNumber--;
                // Error occurred, show toast
                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                return;
            }
            JSONArray jsonArray;
            try {
                JSONObject feedObj = json.getJSONObject(0);
                jsonArray = feedObj.getJSONArray("MainData");

                if (!feedObj.isNull("Ads_Banner")) {

                    JSONObject BandObj = feedObj.getJSONObject("Ads_Banner");
                    AdItem ad = new AdItem();
                    ad.setAction(BandObj.getString("ActionClickOnAds"));
                    ad.setLink(BandObj.getString("adLink"));
                    ad.setId(BandObj.getString("ID"));
                    ad.setImageUrl(BandObj.getString("BannerLink"));
                    ad.setShowClose(BandObj.getBoolean("CanClose"));
                    ad.setType(BandObj.getString("OpenWith"));
                    ad.setDelay(BandObj.getString("TimeShowAds"));
                    // adsManager is assigned only in loadCachedContent.
                    adsManager.showAd(ad);
                } else {

                    adsManager.showAd(null);
                }
            } catch (JSONException e1) {
                // A missing "MainData" or a malformed banner gives an empty page: no post is
                // added, no unlock is scheduled, and canLoadMore stays false.
                jsonArray = new JSONArray();
            }
            int i;
            for (i = 0; i < jsonArray.length(); i++) {

                try {
                    PostDetailsItem item = new PostDetailsItem();
                    JSONObject feedObj = jsonArray.getJSONObject(i);
                    item.setTitle(feedObj.getString("artistfa"));
                    item.setTime(feedObj.getString("postdate"));
                    item.setImage(feedObj.getString("postimage"));
                    item.setLink(feedObj.getString("posturl"));
                    item.setTrack(feedObj.getString("trackfa"));
                    item.setPostId(feedObj.getString("postid"));
                    item.setPostType(feedObj.getString("posttype"));
                    item.setViews(feedObj.getString("postcount"));
                    item.setLikes(feedObj.getString("likecount"));
                    item.setComments(feedObj.getString("cmcount"));
                    posts.add(item);
                    totalItems = jsonArray.length();
                    // Posted once per added post. Each delayed run checks totalItems, so a page of
                    // 10 unlocks paging 1.5 s later, while a shorter page, e.g. 6 posts, keeps it
                    // locked as the end of the feed.
                    scheduleLoadUnlock(true);
                } catch (JSONException e) {
                    scheduleLoadUnlock(false);
                    e.printStackTrace();
                    // A malformed post ends the page here. pageNumber is rolled back only if no post
                    // of the page was added, so the next scroll asks for this page again, and none
                    // is added twice.
                    if (i == 0)
                        pageNumber--;
                    Toast.makeText(getContext(), "مشکل در نمایش ، مجدد برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
                    break;
                }

            }
            progressBar.setVisibility(View.GONE);
            // The adapter wraps the same list, so the appended posts appear below the ones already
            // shown.
            adapter.notifyDataSetChanged();
        }
    }

    class PageErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            scheduleLoadUnlock(false);
            // Network failures recover like a non-JSON reply: paging unlocks at once and the same
            // page is retried on the next scroll.
            pageNumber--;
            Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
        }
    }

    // handle scroll, load paging if it reached at end of list
    class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount > 0) {
                // The equality holds when the last item is in view, e.g. 20 items with 8 visible
                // starting at index 12. onScroll fires many times for one position, so canLoadMore
                // is cleared before the request to send only one.
                if (canLoadMore && firstVisibleItem == totalItemCount - visibleItemCount) {
                    pageNumber++;
                    canLoadMore = false;
                    progressBar.setVisibility(View.VISIBLE);
                    loadPage(pageNumber);

                }
            }
        }
    }

    // helper function: to postpone new paging request
    private void scheduleLoadUnlock(boolean delayed) {
        // true waits 1.5 s and then unlocks only if the last page was full; false unlocks at once,
        // which the failure paths use so a retry can follow immediately.
        if (delayed) {
            new Handler().postDelayed(new UnlockRunnable(), 1500);

        } else {
            canLoadMore = true;
        }
    }

    // helper class: to postpone new paging request
    class UnlockRunnable implements Runnable {
        public void run() {
            // 10 is the count this code treats as a full page, the same threshold
            // loadCachedContent uses.
            if (totalItems == 10) {
                canLoadMore = true;
            }
        }
    }

    // once clicked on tabs for the first time it will predict that it's the first time, and load cached content
    class TabSelectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tabName = intent.getStringExtra("tabname");
            // Only the "all" tab triggers the load, 500 ms after the broadcast arrives.
            if (tabName.equals("all")) {
                new Handler().postDelayed(new InitialLoadRunnable(), 500);
            }
        }

        class InitialLoadRunnable implements Runnable {
            public void run() {
                // Checked and cleared here, so only the first broadcast loads the cache; later
                // ones do nothing, and reloads go through RefreshListener.
                if (initialLoadPending) {
                    loadCachedContent();
                    initialLoadPending = false;
                }
            }
        }
    }


}
