/*
 * Shows a grid of video posts that is filled from a JSON answer cached in shared preferences,
 * replaced from the server by pull-to-refresh and extended page by page as the user scrolls to the
 * end. A tab-selected broadcast triggers the first display of the cache, and later view rebuilds
 * show the cache directly. A refresh POSTs to index.php, stores the returned array under
 * "contentpage" and rebuilds the grid from that store. Paging POSTs to npage.php and appends its
 * posts to the same list the adapter holds. The canLoadMore flag, pageNumber and pageItemCount
 * together decide when a further page may be asked for. Paging stops after a page shorter than ten
 * items or after the server's end-of-data reply.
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

public class VideoFragment extends Fragment {

    private View rootView;
    /**
     * Static, so shared by every instance; it is assigned only when a refresh answer is stored. It
     * is written with commit, so showCachedContent, which reads the same "ContentJson" file right
     * after, sees the new array.
     */
    private static SharedPreferences.Editor cacheEditor;
    private static SharedPreferences cachePrefs;
    /**
     * pageNumber is the last page asked for by scrolling; it is reset to 1 whenever the cached
     * first page is shown and stepped back by one when a page request fails. pageItemCount is the
     * entry count of the most recently received page.
     */
    private int pageNumber, pageItemCount;
    private GridView gridView;
    private com.android.volley.toolbox.ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * The one list the grid shows: each new PostAdapter is given this same object, so clearing or
     * adding to it and then calling notifyDataSetChanged updates the grid.
     */
    private List<PostDetailsItem> posts = new ArrayList<>();
    private PostAdapter adapter;
    private ProgressBar progressBar;
    private JSONArray contentArray = null;
    private SharedPreferences contentPrefs;
    /**
     * canLoadMore gates the scroll listener's page requests. pendingLoad stays true until the tab
     * has been shown once, which decides whether onCreateView shows the cache itself or waits for
     * the broadcast.
     */
    private boolean canLoadMore = true, pendingLoad = true;
    private WaveSwipeRefreshLayout swipeRefreshLayout;
    private Handler handler;
    private String versionName;
    private BannerAd bannerAd;
    private BroadcastReceiver tabReceiver = new TabSelectedReceiver();

    /**
     * Listens for "bir3da.tab.selected"; only an intent whose "tabname" extra equals "video"
     * schedules the reload, 500 ms later.
     */
    class TabSelectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getStringExtra("tabname").equals("video")) {
                new Handler().postDelayed(new TabReloadRunnable(), 500);
            }
        }

        class TabReloadRunnable implements Runnable {
            @Override
            public void run() {
                // load the cached content only the first time the tab is shown
                if (pendingLoad) {
                    showCachedContent();
                    pendingLoad = false;
                }
            }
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


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Registering on the activity lets tab broadcasts reach this fragment while its view
            // exists; a failure is only logged and the view is still built.
            getActivity().registerReceiver (tabReceiver, new IntentFilter("bir3da.tab.selected"));
        } catch (Exception e) {
            Log.e("registerReceiver ", e.getMessage());
        }
        rootView = inflater.inflate(R.layout.musics, container, false);
        pageNumber = 1;
        progressBar = (ProgressBar) rootView.findViewById(R.id.pgb);
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = pInfo.versionName;
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        // The scroll listener drives paging and the swipe layout drives full refreshes; the layout
        // is given the grid as its scrollable view.
        gridView.setOnScrollListener(new ScrollListener());
        swipeRefreshLayout = (WaveSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setScrollableView(gridView);
        swipeRefreshLayout.setWaveColor(getResources().getColor(R.color.White));
        handler = new Handler();
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener());
        // Once the tab has been shown, a rebuilt view fills itself from the cache at once instead
        // of waiting for another broadcast.
        if (!pendingLoad) {
            showCachedContent();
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

    private void fetchContent() {
        // Asks for the first page. The URL combines the server base from Splash with
        // ActivityVisibility.versionName, and the overridden getMethod makes Volley send a POST,
        // so the two device fields from getParams go in the body.
        AppController.getInstance().addToRequestQueue(new StringRequest(Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/index.php",
                new ContentResponseListener(), new ContentErrorListener()) {
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Device1", DeviceInfo.getDeviceName());
                params.put("Device2", DeviceInfo.getDeviceSerial(VideoFragment.this.getContext()));
                return params;
            }
        });
    }

    /**
     * Handles the refresh answer. A body that is not a JSON array stops the refresh animation and
     * shows the error toast without touching the cache; a valid array replaces the cached
     * "contentpage" and the grid is rebuilt from it.
     */
    class ContentResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            // The answer may come after the fragment has left its screen (closed or turned).
            if (!isAdded()) return;
            JSONArray responseArray;
            try {
                responseArray = new JSONArray(response);
            } catch (JSONException e) {
                Log.d("ERTAG", "Error : " + e.getMessage());
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                return;
            }
            cachePrefs = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
            cacheEditor = cachePrefs.edit();
            cacheEditor.putString("contentpage", responseArray.toString());
            cacheEditor.commit();
            showCachedContent();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A failed refresh request leaves the cache and grid as they were; it only stops the spinner
     * and shows the toast.
     */
    class ContentErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) return;
            Log.d("ERTAG", "Error : " + error.getMessage());
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the grid from the cache. Paging state goes back to page 1 and a fresh adapter is
     * bound to the shared posts list before that list is refilled; notifyDataSetChanged at the end
     * redraws it.
     */
    private void showCachedContent() {
        pageNumber = 1;
        canLoadMore = true;
        adapter = new PostAdapter(getActivity(), posts);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ItemClickListener());

        rootView.findViewById(R.id.progressBarLoad).setVisibility(View.GONE);

        contentPrefs = getContext().getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
        try {
            // With nothing cached, the default "[]" gives an empty array, so the loop below does
            // nothing and the grid stays empty.
            contentArray = new JSONArray(contentPrefs.getString("contentpage", "[]"));
        } catch (JSONException e1) {
            Log.e("JSON Parser", "Error parsing data " + e1.toString());
        }

        JSONObject json;

        // For example, a cache of [{"video":[{"MainData":[twelve posts]}]}] gives one pass that
        // fills twelve items and leaves canLoadMore true.
        for (int j = 0; j < contentArray.length(); j++) {
            try {
                json = contentArray.getJSONObject(j);

                JSONArray videoArray;

                // A missing or null "video" key becomes an empty array, so getJSONObject(0) below
                // throws and postArray ends up empty.
                if (!json.isNull("video")) {
                    videoArray = json.getJSONArray("video");
                } else {
                    videoArray = new JSONArray();
                }

                JSONArray postArray;

                // A new BannerAd is made for each element; the last one stays in the field that
                // PageResponseListener later uses for page ads.
                bannerAd = new BannerAd(getActivity(), rootView, null);

                try {
                    JSONObject postElements = videoArray.getJSONObject(0);
                    postArray = postElements.getJSONArray("MainData");

                    // An absent or null Ads_Banner calls showAd(null). A banner missing any of its
                    // seven keys throws into the catch below, which also empties postArray even
                    // though MainData was already read.
                    if (!postElements.isNull("Ads_Banner")) {
                        JSONObject adsBanner = postElements.getJSONObject("Ads_Banner");
                        AdItem item = new AdItem();
                        item.setAction(adsBanner.getString("ActionClickOnAds"));
                        item.setLink(adsBanner.getString("adLink"));
                        item.setId(adsBanner.getString("ID"));
                        item.setImageUrl(adsBanner.getString("BannerLink"));
                        item.setShowClose(adsBanner.getBoolean("CanClose"));
                        item.setType(adsBanner.getString("OpenWith"));
                        item.setDelay(adsBanner.getString("TimeShowAds"));
                        bannerAd.showAd(item);
                    } else {
                        bannerAd.showAd(null);
                    }
                } catch (JSONException e) {
                    postArray = new JSONArray();
                }

                // a short first page means there is nothing more to load
                if (postArray.length() < 10) {
                    canLoadMore = false;
                }

                // posts is cleared for each top-level element, so after the loop it holds only the
                // posts of the last element.
                posts.clear();
                for (int i = 0; i < postArray.length(); i++) {
                    PostDetailsItem item = new PostDetailsItem();

                    // Any missing field throws to the outer catch, which abandons the rest of this
                    // element and keeps the items already added.
                    JSONObject jPost = postArray.getJSONObject(i);
                    item.setTitle(jPost.getString("artistfa"));
                    item.setTime(jPost.getString("postdate"));
                    item.setImage(jPost.getString("postthumbimage"));
                    item.setLink(jPost.getString("posturl"));
                    item.setTrack(jPost.getString("trackfa"));
                    item.setPostId(jPost.getString("postid"));
                    item.setPostType(jPost.getString("posttype"));
                    item.setViews(jPost.getString("postcount"));
                    item.setLikes(jPost.getString("likecount"));
                    item.setComments(jPost.getString("cmcount"));

                    posts.add(item);
                }

            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }

        adapter.notifyDataSetChanged();
    }

    class RefreshListener implements WaveSwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // The fetch starts 500 ms after the pull; the spinner stays on until one of the
            // content listeners sets refreshing to false.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchContent();
                }
            }, 500);
        }
    }

    class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // request the next page once the end of the grid is reached
            if (totalItemCount > 0) {
                if (canLoadMore) {
                    // Fires when the visible window ends at the last item: with 20 items and 6
                    // visible, it fires at first visible index 14.
                    if (firstVisibleItem == totalItemCount - visibleItemCount) {
                        pageNumber = pageNumber + 1;
                        // Clearing the flag at once keeps the onScroll calls that follow from
                        // asking for the same page again before the answer arrives.
                        canLoadMore = false;
                        progressBar.setVisibility(View.VISIBLE);
                        fetchPage(pageNumber);
                    }
                }
            }

        }
    }

    private void fetchPage(int pageNum) {
        AppController.getInstance().addToRequestQueue(
                new StringRequest(Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/npage.php?load_type=video&page_number=" + pageNum,
                        new PageResponseListener(), new PageErrorListener()) {
                    @Override
                    public int getMethod() {
                        return Request.Method.POST;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("Device1", DeviceInfo.getDeviceName());
                        params.put("Device2", DeviceInfo.getDeviceSerial(VideoFragment.this.getContext()));
                        return params;
                    }
                });
    }

    /**
     * Handles a page answer by appending its posts to the grid and then deciding, through
     * enableLoadMore, whether scrolling may ask for the next page.
     */
    class PageResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            if (!isAdded()) return;
            JSONArray postArray, responseArray;
            JSONObject postElements;
            try {
                responseArray = new JSONArray(response);
            } catch (JSONException e) {
                // The exact text "there is no more data ." marks the end of this section:
                // canLoadMore stays false, so scrolling asks for nothing more until
                // showCachedContent resets it.
                if (response.equals("there is no more data .")) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "پایان پست های این بخش", Toast.LENGTH_LONG).show();
                } else {
                    // Any other unparsable body hides the loader and lets the next scroll to the
                    // end try the same page again.
                    progressBar.setVisibility(View.GONE);
                    pageNumber = pageNumber - 1;
                    enableLoadMore(false);
                    Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                }
                return;
            }

            try {
                // Only the first response element is read. Its banner goes to the BannerAd made by
                // showCachedContent, and its MainData posts are added after the existing ones
                // instead of replacing them.
                postElements = responseArray.getJSONObject(0);
                postArray = postElements.getJSONArray("MainData");

                if (!postElements.isNull("Ads_Banner")) {
                    JSONObject adsBanner = postElements.getJSONObject("Ads_Banner");
                    AdItem item = new AdItem();
                    item.setAction(adsBanner.getString("ActionClickOnAds"));
                    item.setLink(adsBanner.getString("adLink"));
                    item.setId(adsBanner.getString("ID"));
                    item.setImageUrl(adsBanner.getString("BannerLink"));
                    item.setShowClose(adsBanner.getBoolean("CanClose"));
                    item.setType(adsBanner.getString("OpenWith"));
                    item.setDelay(adsBanner.getString("TimeShowAds"));
                    bannerAd.showAd(item);
                } else {
                    bannerAd.showAd(null);
                }

            } catch (JSONException e) {
                postArray = new JSONArray();
            }

            JSONObject json;

            // A bad item is skipped: its error sets canLoadMore true at once, and the items after
            // it are still added.
            for (int k = 0; k < postArray.length(); k++) {
                try {
                    PostDetailsItem item = new PostDetailsItem();
                    json = postArray.getJSONObject(k);
                    item.setTitle(json.getString("artistfa"));
                    item.setTime(json.getString("postdate"));
                    item.setImage(json.getString("postthumbimage"));
                    item.setLink(json.getString("posturl"));
                    item.setTrack(json.getString("trackfa"));
                    item.setPostId(json.getString("postid"));
                    item.setPostType(json.getString("posttype"));
                    item.setViews(json.getString("postcount"));
                    item.setLikes(json.getString("likecount"));
                    item.setComments(json.getString("cmcount"));
                    posts.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                    enableLoadMore(false);
                    Toast.makeText(getContext(), "مشکل در نمایش / مجدد برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();
                }
            }

            // pageItemCount counts every entry of MainData, skipped ones included, and
            // EnableLoadMoreRunnable uses it 500 ms later: a page of 10 reopens paging, while a
            // page of 4 leaves it closed.
            pageItemCount = postArray.length();
            enableLoadMore(true);
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A failed page request undoes the page step, so the same page is asked for on the next scroll
     * to the end. For example, a failing page 3 leaves pageNumber at 2, and the retry steps it
     * back to 3.
     */
    class PageErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) return;
            Log.d("Error", "Error: " + error.getMessage());
            progressBar.setVisibility(View.GONE);
            pageNumber = pageNumber - 1;
            enableLoadMore(false);
            Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
        }
    }


    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v,
                                int position, long id) {

            // The post id is read back from the clicked row's postid view rather than from posts,
            // so it depends on that view holding the id.
            String jid = ((TextView) v.findViewById(R.id.postid)).getText().toString();
            Intent i = new Intent(getContext(), SingleMusic.class);
            i.putExtra("jid", jid);
            startActivity(i);
            // Called right after startActivity, so the fadein and acthold animations apply to this
            // transition.
            getActivity().overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }

    }

    /**
     * With delayed false, paging is re-enabled at once so the next scroll to the end retries the
     * same kind of request; with delayed true it is re-enabled only after 500 ms and only if the
     * last page held exactly ten items.
     */
    private void enableLoadMore(boolean delayed) {
        if (delayed) {
            Handler canLoadHandler = new Handler();
            canLoadHandler.postDelayed(new EnableLoadMoreRunnable(), 500);
        } else {
            canLoadMore = true;
        }
    }

    class EnableLoadMoreRunnable implements Runnable {

        @Override
        public void run() {
            // only a full page suggests that more pages follow
            if (pageItemCount == 10) {
                canLoadMore = true;
            }
        }
    }

}
