/*
 * Shows album posts in a paged grid, with a banner ad read from each server reply. The first page
 * comes from a JSON array stored in shared preferences under "contentpage". Pull-to-refresh posts
 * two device fields to the server, stores the reply there and redraws the grid from the store.
 * Scrolling to the last row requests the next page and appends its posts. The stored page is first
 * shown when a broadcast names the "album" tab, and is shown again straight away whenever the view
 * is rebuilt after that. Only one page request runs at a time, because canLoadMore is cleared when
 * a request starts and set again by its reply or error.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.com.AppController;
import app.com.PostAdapter;
import app.com.PostDetailsItem;
import app.com.R;
import app.com.SingleMusic;
import app.com.Splash;
import app.com.ads.AdItem;
import app.com.ads.BannerAd;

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

public class AlbumFragment extends Fragment {
    private WaveSwipeRefreshLayout swipeRefreshLayout;
    private GridView gridView;
    private ProgressBar progressBar;
    /**
     * Page last asked for by scrolling. Showing the stored content resets it to 1, each page
     * request increments it first, and a failed request decrements it so the next scroll asks for
     * the same number again.
     */
    private int pageNumber;
    private View rootView;
    private String versionName;
    /**
     * Number of entries in the latest page reply. EnableLoadMoreRunnable turns paging back on only
     * when this is exactly 10, the size this code treats as a full page.
     */
    private int lastPageSize;
    /**
     * Rebuilt for every stored page object in displayCachedContent, then reused by
     * AlbumResponseListener to show the banner of each later page.
     */
    private BannerAd bannerAdController;
    private PostAdapter adapter;
    private com.android.volley.toolbox.ImageLoader imageLoader = AppController
            .getInstance().getImageLoader();
    /**
     * Backing list shared with the adapter. displayCachedContent clears and refills it, page
     * replies append to it, and notifyDataSetChanged redraws the grid after either.
     */
    private List<PostDetailsItem> items = new ArrayList<>();
    private JSONArray contentArray = null;
    /**
     * While true, the scroll listener may start one page request. It is cleared as that request
     * starts, and also when a stored page holds fewer than 10 posts.
     */
    private boolean canLoadMore = true;
    /**
     * Stays true until the first "album" tab broadcast shows the stored content. After that,
     * onCreateView shows the content itself when the view is recreated.
     */
    private boolean needsInitialLoad = true;
    private BroadcastReceiver tabReceiver = new TabSelectedReceiver();
    private Handler handler;
    private SharedPreferences prefs;
    /**
     * Written only by ContentResponseListener, which replaces the whole stored array on each good
     * refresh.
     */
    private static SharedPreferences contentPrefs;
    private static SharedPreferences.Editor contentEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        try {
            // Registered on the activity each time the view is created; a failure is logged rather
            // than thrown, so the view is still built.
            getActivity().registerReceiver(tabReceiver,
                    new IntentFilter("bir3da.tab.selected"));
        } catch (Exception e) {
            Log.e("registerReceiver ", e.getMessage());
        }
        rootView = inflater.inflate(R.layout.musics, container, false);
        pageNumber = 1;
        progressBar = rootView.findViewById(R.id.pgb);
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only kept here; the request URLs below use ActivityVisibility.versionName instead.
        versionName = pInfo.versionName;
        gridView = rootView.findViewById(R.id.gridview);
        gridView.setOnScrollListener(new LoadMoreScrollListener());
        swipeRefreshLayout = rootView
                .findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setScrollableView(gridView);
        swipeRefreshLayout.setWaveColor(getResources().getColor(R.color.White));
        handler = new Handler();
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener());
        // After the first tab selection has loaded content, a recreated view redraws from the
        // store at once instead of waiting for another broadcast.
        if (!needsInitialLoad) {
            displayCachedContent();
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

    /**
     * Sends the refresh request to index.php under the server URL and version.
     * ContentResponseListener stores the reply and redraws the grid; ContentErrorListener only
     * stops the refresh indicator. Only RefreshListener calls this.
     */
    private void loadContent() {
        AppController.getInstance().addToRequestQueue(
                new StringRequest(
                        Splash.serverUrl
                                + "/app/android/" + ActivityVisibility.versionName + "/index.php",
                        new ContentResponseListener(), new ContentErrorListener()) {
                    // POST makes Volley send the map from getParams as the form body of the
                    // request.
                    @Override
                    public int getMethod() {
                        return Request.Method.POST;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> params = new HashMap<>();
                        // Both requests send the same two device fields.
                        params.put("Device1",
                                DeviceInfo.getDeviceName());
                        params.put(
                                "Device2",
                                DeviceInfo.getDeviceSerial(AlbumFragment.this.getContext()));
                        return params;
                    }
                });
    }

    /**
     * Resets paging, puts a fresh adapter over items and rebuilds the grid from the stored array.
     * Every page object clears items before adding its posts, so only the last object's posts
     * stay. Example: a stored array of two objects with 10 posts each leaves the 10 posts of the
     * second.
     */
    private void displayCachedContent() {
        pageNumber = 1;
        canLoadMore = true;
        adapter = new PostAdapter(getActivity(), items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ItemClickListener());
        // Hides the load spinner once the first content is shown; later page requests use
        // progressBar instead.
        rootView.findViewById(R.id.progressBarLoad).setVisibility(View.GONE);
        prefs = getContext().getSharedPreferences("ContentJson",
                Context.MODE_PRIVATE);
        try {
            // With nothing stored, the default "[]" gives an empty grid and no ad calls.
            contentArray = new JSONArray(prefs.getString("contentpage", "[]"));
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        for (int y = 0; y < contentArray.length(); y++) {
            try {
                JSONObject page = contentArray.getJSONObject(y);
                // A missing or null "albums" becomes an empty array. getJSONObject(0) then throws,
                // and the catch below leaves this page with no posts.
                JSONArray albums = !page.isNull("albums") ? page.getJSONArray("albums") : new JSONArray();
                bannerAdController = new BannerAd(getActivity(), rootView, null);
                JSONArray postArray;
                try {
                    // Only the first element of "albums" is read; it carries both the post list
                    // and the optional banner.
                    JSONObject firstEntry = albums.getJSONObject(0);
                    postArray = firstEntry.getJSONArray("MainData");
                    // isNull is true for an absent key as well as for a JSON null, and in both
                    // cases showAd receives null.
                    if (!firstEntry.isNull("Ads_Banner")) {
                        JSONObject ads = firstEntry.getJSONObject("Ads_Banner");
                        AdItem item = new AdItem();
                        item.setAction(ads.getString("ActionClickOnAds"));
                        item.setLink(ads.getString("adLink"));
                        item.setId(ads.getString("ID"));
                        item.setImageUrl(ads.getString("BannerLink"));
                        item.setShowClose(ads.getBoolean("CanClose"));
                        item.setType(ads.getString("OpenWith"));
                        item.setDelay(ads.getString("TimeShowAds"));
                        bannerAdController.showAd(item);
                    } else {
                        bannerAdController.showAd(null);
                    }
                } catch (JSONException e) {
                    postArray = new JSONArray();
                }
                // Example: 7 posts turns paging off, while 10 keeps the true value set above.
                if (postArray.length() < 10)
                    canLoadMore = false;
                items.clear();
                // Each post needs all ten string fields. A missing field jumps to the outer catch
                // and skips the rest of this page, but posts already added stay in items.
                for (int i = 0; i < postArray.length(); i++) {
                    PostDetailsItem item = new PostDetailsItem();
                    JSONObject post = postArray.getJSONObject(i);
                    item.setTitle(post.getString("artistfa"));
                    item.setTime(post.getString("postdate"));
                    item.setImage(post.getString("postthumbimage"));
                    item.setLink(post.getString("posturl"));
                    item.setTrack(post.getString("trackfa"));
                    item.setPostId(post.getString("postid"));
                    item.setPostType(post.getString("posttype"));
                    item.setViews(post.getString("postcount"));
                    item.setLikes(post.getString("likecount"));
                    item.setComments(post.getString("cmcount"));
                    items.add(item);
                }
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The page number travels in the query string with load_type=album, and the same two device
     * fields go in the body.
     */
    private void loadAlbumPage(int pageNumber) {
        AppController
                .getInstance()
                .addToRequestQueue(
                        new StringRequest(
                                Splash.serverUrl + "/app/android/"
                                        + ActivityVisibility.versionName + "/npage.php?load_type=album&page_number="
                                        + pageNumber, new AlbumResponseListener(),
                                new AlbumErrorListener()) {
                            @Override
                            public int getMethod() {
                                return Request.Method.POST;
                            }

                            @Override
                            protected Map<String, String> getParams() {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("Device1", DeviceInfo.getDeviceName());
                                params.put("Device2", DeviceInfo.getDeviceSerial(AlbumFragment.this.getContext()));
                                return params;
                            }
                        });
    }

    /**
     * The immediate path turns paging on in every case. The delayed path waits 500 ms and then
     * leaves the choice to EnableLoadMoreRunnable, which checks lastPageSize.
     */
    private void enableLoadMore(boolean delayed) {
        if (delayed) {
            new Handler().postDelayed(new EnableLoadMoreRunnable(), 500);
        } else {
            canLoadMore = true;
        }
    }

    class RefreshListener implements WaveSwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // The server request starts 500 ms after the pull; the indicator keeps spinning until
            // a listener stops it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadContent();
                }
            }, 500);
        }
    }

    class LoadMoreScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // An empty grid never triggers a request, because the check below would hold trivially
            // when both counts are 0.
            if (totalItemCount > 0) {
                if (canLoadMore) {
                    // last row reached: request the next page
                    if (firstVisibleItem == totalItemCount - visibleItemCount) {
                        // Example: 20 items, 6 visible and first visible 14 gives 14 == 20 - 6, so
                        // page 2 is requested.
                        pageNumber++;
                        // Cleared before the request so that the many onScroll calls that follow
                        // cannot send the same page twice.
                        canLoadMore = false;
                        progressBar.setVisibility(View.VISIBLE);
                        loadAlbumPage(pageNumber);
                    }
                }
            }
        }
    }

    class EnableLoadMoreRunnable implements Runnable {
        @Override
        public void run() {
            // Example: a 7-entry reply leaves paging off for good, until a refresh or tab load
            // resets it.
            if (lastPageSize == 10)
                canLoadMore = true;
        }
    }

    class AlbumResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            // The answer may come after the fragment has left its screen (closed or turned).
            if (!isAdded()) return;
            JSONArray postArray;
            try {
                postArray = new JSONArray(response);
            } catch (JSONException e) {
                // This exact plain-text reply marks the end of the list. Paging stays off and
                // pageNumber stays where it is, so no further request is sent.
                if (response.equals("there is no more data .")) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "پایان پست های این بخش",
                            Toast.LENGTH_LONG).show();
                } else {
                    progressBar.setVisibility(View.GONE);
                    // Any other non-JSON reply turns paging back on at once and steps pageNumber
                    // back, so scrolling again asks for the same page.
                    pageNumber--;
                    enableLoadMore(false);
                    Toast.makeText(getContext(),
                            "مشکل در ارتباط با سرور", Toast.LENGTH_LONG)
                            .show();
                }
                return;
            }

            try {
                // Same shape as a stored page: the first element holds "MainData" and
                // "Ads_Banner". An empty reply array throws here and yields no posts.
                JSONObject firstEntry = postArray.getJSONObject(0);
                postArray = firstEntry.getJSONArray("MainData");
                if (!firstEntry.isNull("Ads_Banner")) {
                    JSONObject ads = firstEntry.getJSONObject("Ads_Banner");
                    AdItem item = new AdItem();
                    item.setAction(ads.getString("ActionClickOnAds"));
                    item.setLink(ads.getString("adLink"));
                    item.setId(ads.getString("ID"));
                    item.setImageUrl(ads.getString("BannerLink"));
                    item.setShowClose(ads.getBoolean("CanClose"));
                    item.setType(ads.getString("OpenWith"));
                    item.setDelay(ads.getString("TimeShowAds"));
                    bannerAdController.showAd(item);
                } else {
                    bannerAdController.showAd(null);
                }
            } catch (JSONException e) {
                postArray = new JSONArray();
            }
            for (int i = 0; i < postArray.length(); i++) {
                // Each post is parsed on its own. A bad post is skipped with a toast and turns
                // paging on at once, and the loop goes on with the next post.
                try {
                    PostDetailsItem item = new PostDetailsItem();
                    JSONObject post = postArray.getJSONObject(i);
                    item.setTitle(post.getString("artistfa"));
                    item.setTime(post.getString("postdate"));
                    item.setImage(post.getString("postthumbimage"));
                    item.setLink(post.getString("posturl"));
                    item.setTrack(post.getString("trackfa"));
                    item.setPostId(post.getString("postid"));
                    item.setPostType(post.getString("posttype"));
                    item.setViews(post.getString("postcount"));
                    item.setLikes(post.getString("likecount"));
                    item.setComments(post.getString("cmcount"));
                    items.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                    enableLoadMore(false);
                    Toast.makeText(getContext(),
                            "مشکل در نمایش / مجدد برنامه را اجرا کنید",
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Counts entries in MainData, not posts added. Example: 10 entries with one bad gives
            // 9 new items but lastPageSize 10, so paging resumes.
            lastPageSize = postArray.length();
            // The 500 ms delay lets the grid take the new rows before the scroll check can fire
            // again.
            enableLoadMore(true);
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Undoes the page increment from the scroll listener and turns paging on at once, so scrolling
     * retries the same page.
     */
    class AlbumErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) return;
            Log.d("Error", "Error: " + error.getMessage());
            progressBar.setVisibility(View.GONE);
            pageNumber--;
            enableLoadMore(false);
            Toast.makeText(getContext(), "مشکل در ارتباط با سرور",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A reply that is not a JSON array leaves the stored content and the grid as they were.
     */
    class ContentResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            if (!isAdded()) return;
            JSONArray newArray;
            try {
                newArray = new JSONArray(response);
            } catch (JSONException e) {
                Log.d("ERTAG", "Error : " + e.getMessage());
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getContext(),
                        "مشکل در ارتباط با سرور", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            contentPrefs = getContext().getSharedPreferences("ContentJson",
                    Context.MODE_PRIVATE);
            // commit writes synchronously, so the new string is stored before displayCachedContent
            // reads it back just below.
            contentEditor = contentPrefs.edit();
            contentEditor.putString("contentpage", newArray.toString());
            contentEditor.commit();
            displayCachedContent();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The grid keeps its current content; only the indicator stops and a toast is shown.
     */
    class ContentErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) return;
            Log.d("ERTAG", "Error : " + error.getMessage());
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getContext(),
                    "مشکل در ارتباط با سرور", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only a "tabname" extra equal to "album" acts, and it shows the stored content 500 ms later.
     */
    class TabSelectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tabName = intent.getStringExtra("tabname");
            if (tabName.equals("album")) {
                new Handler().postDelayed(new LoadFirstPageRunnable(), 500);
            }
        }

        class LoadFirstPageRunnable implements Runnable {
            @Override
            public void run() {
                // Shows the stored content once per fragment instance; later selections of the tab
                // do not reload it.
                if (needsInitialLoad) {
                    displayCachedContent();
                    needsInitialLoad = false;
                }
            }
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // The post id is read from the row's hidden postid text rather than from items by
            // position.
            TextView postIdText = view.findViewById(R.id.postid);
            String postId = postIdText.getText().toString();

            // Opens SingleMusic with the post id in the "jid" extra.
            Intent detail = new Intent(getContext(),
                    SingleMusic.class);
            detail.putExtra("jid", postId);
            startActivity(detail);

            // Called right after startActivity, so the fade-in animation applies to the transition
            // just started.
            getActivity().overridePendingTransition(R.anim.fadein,
                    R.anim.acthold);
        }
    }
}
