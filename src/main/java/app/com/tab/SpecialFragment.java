/*
 * Shows a grid of posts built from a JSON page cached in SharedPreferences under
 * "ContentJson"/"contentpage". On screen creation the grid is filled only from that cache; a pull
 * to refresh POSTs for the first page, saves the raw reply to the cache and rebuilds the grid from
 * it, so screen and cache hold the same data. Scrolling to the last row requests the next page and
 * appends its posts to the same items list the adapter reads. The canLoadMore flag lets only one
 * page request be in flight at a time. Every network callback returns early once the fragment is
 * no longer added.
 */
package app.com.tab;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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

import com.android.volley.toolbox.ImageLoader;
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

public class SpecialFragment extends Fragment {


    /**
     * Parsed copy of the cached page; element 0 is read as an object holding the "featured" array.
     */
    private JSONArray contentArray = null;
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Gate for paging: set false as soon as a next-page request is sent, and set true again only
     * through scheduleLoadUnlock or showCachedContent.
     */
    private boolean canLoadMore = true;
    /**
     * Shared with the adapter: showCachedContent clears and refills it, LoadMoreResponseListener
     * appends to it, and each path then calls notifyDataSetChanged.
     */
    private List<PostDetailsItem> items = new ArrayList<>();
    private View rootView;

    private PostGridAdapter adapter;
    private BannerAd adBanner;
    /**
     * Number of the last page requested. It is 1 after the first page, raised before each
     * next-page request and lowered again when that request fails.
     */
    private int pageNumber;
    private ProgressBar progressBar;
    /**
     * Static, so every instance of this fragment shares this cache handle and editor.
     */
    private static SharedPreferences contentPrefs;
    private static SharedPreferences.Editor contentEditor;
    private SharedPreferences prefs;
    private WaveSwipeRefreshLayout mWaveSwipeRefreshLayout;
    private GridView myGridView;
    private android.os.Handler handler;
    private String versionName;
    /**
     * Column count sent to the server as fnum; it also picks the full-page size used to decide
     * whether more pages exist.
     */
    private int columnCount;
    /**
     * Number of entries in the last next-page MainData array, read by ReenableLoadRunnable.
     */
    private int lastLoadCount;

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

        rootView = inflater.inflate(R.layout.special, container, false);
        pageNumber = 1;
        progressBar = (ProgressBar) rootView.findViewById(R.id.pgb);

        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        imageLoader = AppController.getInstance().getImageLoader();

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();
        versionName = pInfo.versionName;


        Resources res = getResources();
        // getDimension returns pixels, so dividing by density gives back the dp number written in
        // the resource. For example, 3dp at density 2.0 gives px 6.0, and 6.0 / 2.0 = 3; the cast
        // then drops any fraction.
        float px = res.getDimension(R.dimen.num_display_post_featured);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        columnCount = (int)(px / density);

        myGridView = (GridView) rootView.findViewById(R.id.gridview);
        // Reaching the last row of this grid is what triggers paging.
        myGridView.setOnScrollListener(new ScrollListener());

        mWaveSwipeRefreshLayout = (WaveSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Ties the wave refresh gesture to this grid's scroll position.
        mWaveSwipeRefreshLayout.setScrollableView(myGridView);
        mWaveSwipeRefreshLayout.setWaveColor(getResources().getColor(R.color.White));

        // Created during onCreateView on the main thread, so the refresh runnable posted to it
        // runs there.
        handler = new android.os.Handler();

        mWaveSwipeRefreshLayout.setOnRefreshListener(new RefreshListener());

        // Only cached content is shown at start; a network load happens only on pull to refresh,
        // so with an empty cache the grid starts empty.
        showCachedContent();


        return rootView;

    }



    /**
     * Resets paging, binds a new adapter to the shared items list, then rebuilds items from the
     * cache. It is called at view creation and after each saved first-page reply.
     */
    private void showCachedContent(){
        pageNumber = 1;
        canLoadMore = true;

        adapter = new PostGridAdapter(getActivity(), items);
        myGridView.setAdapter(adapter);
        rootView.findViewById(R.id.progressBarLoad).setVisibility(View.GONE);

        prefs = getContext().getSharedPreferences("ContentJson",Context.MODE_PRIVATE);

        //region Get ContentJson from cache...
        try {
            // When nothing is cached the default "[]" parses to an empty array, and
            // getJSONObject(0) below throws into the outer catch, so items is left as it was.
            contentArray = new JSONArray(prefs.getString("contentpage", "[]"));
        } catch (JSONException e) {
            Log.e("JSON Parser#1", "Special.java => Error parsing data "+ e.toString());
        }
         //endregion

        try {
            JSONObject specialObject = contentArray.getJSONObject(0);
            // A null "featured" gives an empty array, which makes getJSONObject(0) below throw
            // into the inner catch and yields no posts and no banner call.
            JSONArray postObjects = specialObject.isNull("featured") ? new JSONArray(): specialObject.getJSONArray("featured");

            // A new banner is made on each rebuild; LoadMoreResponseListener later uses the same
            // field for next-page banners.
            adBanner = new BannerAd(getActivity(), rootView, null);

            JSONArray mainDataArray;
            try {
                // Only the first "featured" entry is used, for both its posts and its banner.
                JSONObject firstobject = postObjects.getJSONObject(0);

                mainDataArray = firstobject.getJSONArray("MainData");

                if(firstobject.isNull("Ads_Banner")) {
                    adBanner.showAd(null);
                }
                else
                {
                    // A missing banner key throws into the catch below, which replaces the
                    // MainData array read above with an empty one, so that page shows no posts.
                    JSONObject BannerAdsObject = firstobject.getJSONObject("Ads_Banner");

                    //region Set Banner Ads...
                    AdItem adBaneritem = new AdItem();
                    adBaneritem.setAction(BannerAdsObject.getString("ActionClickOnAds"));
                    adBaneritem.setLink(BannerAdsObject.getString("adLink"));
                    adBaneritem.setId(BannerAdsObject.getString("ID"));
                    adBaneritem.setImageUrl(BannerAdsObject.getString("BannerLink"));
                    adBaneritem.setShowClose(BannerAdsObject.getBoolean("CanClose"));
                    adBaneritem.setType(BannerAdsObject.getString("OpenWith"));
                    adBaneritem.setDelay(BannerAdsObject.getString("TimeShowAds"));
                    adBanner.showAd(adBaneritem);
                    //endregion
                }


            } catch (JSONException e) {
                //featured, ads content is empty
                mainDataArray = new JSONArray();
            }

            // The same full-page counts as ReenableLoadRunnable. A cached first page shorter than
            // a full page turns paging off. For other columnCount values canLoadMore stays true.
            if(columnCount == 3 && mainDataArray.length() < 12)
                    canLoadMore = false;
            if(columnCount == 4 && mainDataArray.length() < 20)
                canLoadMore = false;
            if(columnCount == 5 && mainDataArray.length() < 30)
                canLoadMore = false;
            if(columnCount == 2 && mainDataArray.length() < 10)
                canLoadMore = false;

            // Cleared only after the cache parsed this far, so a failure earlier keeps the old
            // list on screen.
            items.clear();

            // A post missing any of these keys throws straight to the outer catch, so items keeps
            // only the posts before it; the adapter is still notified below.
            for (int i = 0; i < mainDataArray.length(); i++) {
                PostDetailsItem postItem = new PostDetailsItem();

                JSONObject MainDataobject = mainDataArray.getJSONObject(i);

                postItem.setTitle(MainDataobject.getString("artistfa"));
                postItem.setTime(MainDataobject.getString("postdate"));
                postItem.setImage(MainDataobject.getString("postimage"));
                postItem.setLink(MainDataobject.getString("posturl"));
                postItem.setTrack(MainDataobject.getString("trackfa"));
                postItem.setPostId(MainDataobject.getString("postid"));
                postItem.setPostType(MainDataobject.getString("posttype"));
                postItem.setViews(MainDataobject.getString("postcount"));
                postItem.setLikes(MainDataobject.getString("likecount"));
                postItem.setComments(MainDataobject.getString("cmcount"));

                items.add(postItem);
            }


        } catch (JSONException e) {
            Log.e("JSON Parser #2", "Special.java => Error parsing data "+ e.toString());
        }

        // Runs on every path, including parse failures, so the grid always redraws from items.
        adapter.notifyDataSetChanged();

    }


    /**
     * Requests the first page. Its listener saves the reply and calls showCachedContent, which
     * also resets pageNumber and canLoadMore.
     */
    private void loadContent(){

        // fnum sends columnCount, which decides the full-page count checked later.
        String MyRequest_url = Splash.serverUrl+"/app/android/" + ActivityVisibility.versionName + "/index.php?fnum="+columnCount;
        // With this constructor Volley uses GET, so getMethod is overridden to POST; Volley then
        // sends the getParams map as the form body.
        StringRequest CustomRequest = new StringRequest(MyRequest_url,
                new FirstPageResponseListener(), new FirstPageErrorListener()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The same two device fields are posted with both first-page and next-page
                // requests.
                params.put("Device1",  DeviceInfo.getDeviceName());
                params.put("Device2",  DeviceInfo.getDeviceSerial(SpecialFragment.this.getContext()));
                return params;
            }

            @Override
            public int getMethod() {
                return Request.Method.POST;
            }
        };

        // Volley runs the request on its own threads and delivers the listener calls on the main
        // thread.
        AppController.getInstance().addToRequestQueue(CustomRequest);
    }

    /**
     * The pageNumber parameter hides the field. For page 2 with columnCount 3 the query ends in
     * "page_number=2&fnum=3".
     */
    private void loadNextPage(int pageNumber){
        String MyRequest_url = Splash.serverUrl+"/app/android/"  + ActivityVisibility.versionName  + "/npage.php?load_type=special&page_number="+ pageNumber + "&fnum="+columnCount;

        StringRequest CustomRequest = new StringRequest(MyRequest_url,
                new LoadMoreResponseListener(), new LoadMoreErrorListener()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Device1",  DeviceInfo.getDeviceName());
                params.put("Device2",  DeviceInfo.getDeviceSerial(SpecialFragment.this.getContext()));
                return params;
            }

            @Override
            public int getMethod() {
                return Request.Method.POST;
            }
        };

        AppController.getInstance().addToRequestQueue(CustomRequest);

    }

    /**
     * After a successful page (true), ReenableLoadRunnable runs 500 ms later and reopens paging
     * only if lastLoadCount was a full page. After a failure (false), paging reopens at once so
     * the same page, whose number the caller has rolled back, can be asked for again.
     */
    private void scheduleLoadUnlock(boolean loaded){
        if(loaded){
            // A local Handler made on the main thread, where Volley delivers these callbacks; it
            // hides the field of the same name.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new ReenableLoadRunnable(), 500);
        }else{
            canLoadMore = true;
        }
    }





    class FirstPageResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            // The answer may come after the fragment has left its screen (closed or turned).
            if (!isAdded()) return;

            JSONArray x;

            try {
                // A reply that is not a JSON array stops the refresh spinner and shows a toast;
                // the cache and grid stay unchanged.
                x = new JSONArray(response);
            } catch (JSONException e) {
                Log.d("ERTAG", "Error : " + e.getMessage());

                mWaveSwipeRefreshLayout.setRefreshing(false);

                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();

                return;
            }
            //region Save ContentJson to cache...
            contentPrefs = getContext().
                    getSharedPreferences("ContentJson", Context.MODE_PRIVATE);
            // commit writes synchronously, so showCachedContent below reads the newly saved array.
            contentEditor = contentPrefs.edit();
            contentEditor.putString("contentpage", x.toString());
            contentEditor.commit();
            //endregion


            showCachedContent();
            // Stops the refresh spinner that was started by the pull gesture.
            mWaveSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs 500 ms after a next page was appended. For example, with columnCount 3, a 12-post page
     * reopens paging, but a 7-post page leaves canLoadMore false until a refresh resets it.
     */
    class ReenableLoadRunnable implements Runnable{
        @Override
        public void run() {

            // A page is full only at these counts: 3→12, 4→20, 5→30, 2→10. A shorter page means
            // the end, so canLoadMore stays false. For any other columnCount this never
            // re-enables loading.
            if(columnCount == 3 && lastLoadCount == 12)
                canLoadMore = true;
            if(columnCount == 4 && lastLoadCount == 20)
                canLoadMore = true;
            if(columnCount == 5 && lastLoadCount == 30)
                canLoadMore = true;
            if(columnCount == 2 && lastLoadCount == 10)
                canLoadMore = true;




        }
    }

    class ScrollListener implements AbsListView.OnScrollListener{

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // True when the last row is in view. For example, with 24 items, 9 visible and the
            // first visible at index 15, 15 == 24 - 9 fires. Setting canLoadMore false at once
            // stops the many onScroll calls from sending the same request twice, and an empty grid
            // never pages.
            if(totalItemCount > 0 && canLoadMore && firstVisibleItem == (totalItemCount - visibleItemCount)){
                pageNumber+=1;
                canLoadMore = false;
                progressBar.setVisibility(View.VISIBLE);
                loadNextPage(pageNumber);
            }
        }
    }

    /**
     * On a network failure for the first page, the spinner stops and a toast shows; the cache and
     * grid keep their old content.
     */
    class FirstPageErrorListener implements Response.ErrorListener {


        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) return;
            Log.d("ERTAG", "Error : " + error.getMessage());


            mWaveSwipeRefreshLayout.setRefreshing(false);

            Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
        }

    }

    class LoadMoreResponseListener implements Response.Listener<String>{

        @Override
        public void onResponse(String response) {
            if (!isAdded()) return;

            JSONArray x;

            try {
                x = new JSONArray(response);
            } catch (JSONException e) {
                // This exact text marks the end of the list. canLoadMore stays false and
                // pageNumber is not rolled back, so paging stops until a refresh resets both.
                if(response.equals("there is no more data .") ) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "پایان پست های این بخش", Toast.LENGTH_LONG).show();
                    return;
                }

                // Any other unreadable reply rolls back the page number and reopens paging so the
                // same page is retried on the next scroll.
                progressBar.setVisibility(View.GONE);
                scheduleLoadUnlock(false);
                pageNumber-=1;
                Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();

                return;
            }


            JSONArray mainDataArray;

            try {
                // Unlike the first-page reply, element 0 here holds MainData directly, with no
                // "featured" wrapper.
                JSONObject loadMoreObject = x.getJSONObject(0);

                mainDataArray = loadMoreObject.getJSONArray("MainData");

                if(loadMoreObject.isNull("Ads_Banner")) {
                    adBanner.showAd(null);
                }
                else
                {
                    JSONObject BannerAdsObject = loadMoreObject.getJSONObject("Ads_Banner");

                    //region Set Banner Ads...
                    AdItem adBaneritem = new AdItem();
                    adBaneritem.setAction(BannerAdsObject.getString("ActionClickOnAds"));
                    adBaneritem.setLink(BannerAdsObject.getString("adLink"));
                    adBaneritem.setId(BannerAdsObject.getString("ID"));
                    adBaneritem.setImageUrl(BannerAdsObject.getString("BannerLink"));
                    adBaneritem.setShowClose(BannerAdsObject.getBoolean("CanClose"));
                    adBaneritem.setType(BannerAdsObject.getString("OpenWith"));
                    adBaneritem.setDelay(BannerAdsObject.getString("TimeShowAds"));
                    adBanner.showAd(adBaneritem);
                    //endregion
                }


            } catch (JSONException e) {
                //main data missing or malformed
                mainDataArray = new JSONArray();
            }

            // Each post is parsed on its own. A bad post runs the catch, which reopens paging and
            // lowers pageNumber by one for each such post, while the posts after it are still
            // added.
            for (int i = 0; i < mainDataArray.length(); i++) {
                try{
                    PostDetailsItem postDetailsItem = new PostDetailsItem();

                    JSONObject postObject = mainDataArray.getJSONObject(i);

                    postDetailsItem.setTitle(postObject.getString("artistfa"));
                    postDetailsItem.setTime(postObject.getString("postdate"));
                    postDetailsItem.setImage(postObject.getString("postimage"));
                    postDetailsItem.setLink(postObject.getString("posturl"));
                    postDetailsItem.setTrack(postObject.getString("trackfa"));
                    postDetailsItem.setPostId(postObject.getString("postid"));
                    postDetailsItem.setPostType(postObject.getString("posttype"));
                    postDetailsItem.setViews(postObject.getString("postcount"));
                    postDetailsItem.setLikes(postObject.getString("likecount"));
                    postDetailsItem.setComments(postObject.getString("cmcount"));

                    items.add(postDetailsItem);
                }
                catch (JSONException e)
                {

                    scheduleLoadUnlock(false);
                    e.printStackTrace();
                    pageNumber-=1;
                    Toast.makeText(getContext(), "مشکل در نمایش ، مجدد برنامه را اجرا کنید", Toast.LENGTH_SHORT).show();

                }
            }
            // Counts every array entry, including any that failed to parse. A missing MainData
            // gives 0, so paging stays closed.
            lastLoadCount = mainDataArray.length();

            // Runs even when some posts failed above, scheduling the full-page check after that
            // earlier unlock.
            scheduleLoadUnlock(true);
            progressBar.setVisibility(View.GONE);

            adapter.notifyDataSetChanged();
        }

    }

    class LoadMoreErrorListener implements Response.ErrorListener{
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);

            // Reopens paging at once and steps pageNumber back, so the next scroll to the bottom
            // asks for the same page again.
            scheduleLoadUnlock(false);
            pageNumber-=1;
            Toast.makeText(getContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();


        }
    }

    class RefreshListener implements WaveSwipeRefreshLayout.OnRefreshListener{

        @Override
        public void onRefresh() {
            // Waits 500 ms before loadContent; the wave spinner keeps going until a first-page
            // listener calls setRefreshing(false).
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadContent();
                }
            }, 500);
        }
    }


}
