/*
 * Shows one post category as a scrollable grid, filled from a server endpoint by Volley POST
 * requests, and lets the user choose a sort field and a sort direction, which are saved per
 * category. onCreate reads the category, restores the saved sort choices and picks the music or
 * movie adapter, then calls loadFirstPage. FirstResponseListener replaces the shared item list,
 * and scrolling to the end calls loadNextPage, whose PageResponseListener appends to the list. The
 * canLoadMore, pageNumber and lastPageCount fields are shared by the scroll listener, the four
 * response listeners and two delayed runnables, and these fields keep at most one page request in
 * flight. Pull-to-refresh, the error screen's refresh icon and any change of sort choice all
 * restart from page 1.
 */
package app.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.com.ads.AdItem;
import app.com.ads.BannerAd;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityVisibility;
import unnamed.DeviceInfo;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class Category extends AppCompatActivity {
    private GridView gridView;
    private Typeface typeface;
    private TextView subjectText;
    private TextView loadingText;
    private ProgressBar progressBar;
    private PostGridAdapter musicAdapter;
    private MovieAdapter movieAdapter;
    /**
     * The adapters are built on these same list instances, so the lists are cleared and filled in
     * place and are never reassigned, and the adapter is then notified.
     */
    private List<PostDetailsItem> musicItems = new ArrayList<>();
    private List<MovieDetails> movieItems = new ArrayList<>();
    private String category;
    private String categoryTitle = "";
    private String contentType = "";
    private String appVersion;

    /**
     * This is the 1-based page last requested. It is sent only by loadNextPage, because the first
     * request carries no page number.
     */
    private int pageNumber = 1;
    /**
     * Holds the MainData entry count of the last parsed response. FullPageLoadEnabler compares it
     * with 20 to decide whether another page may exist.
     */
    private int lastPageCount = 0;
    /**
     * Gates the scroll listener. It is cleared as soon as a page request starts and is set again
     * only by loadFirstPage or by one of the delayed enablers.
     */
    private boolean canLoadMore = true;

    /**
     * Once set to true, this stops the dot animation started by showLoadingAnimation, because its
     * runnable stops rescheduling itself.
     */
    private boolean loadFinished;

    private RelativeLayout errorLayout;
    private WaveSwipeRefreshLayout refreshLayout;

    /**
     * A new instance is created for each parsed first-page response. Later page responses show
     * their banner through that same instance.
     */
    private BannerAd adManager;

    /**
     * Holds the post-width dimension converted from pixels to dp by dividing by the screen
     * density. For example, 360 px at density 2.0 gives 180.
     */
    private int postWidthDp;

    /**
     * Stays true until a first page has been parsed. While it is true, a failed load shows the
     * full error layout instead of keeping the current grid.
     */
    private boolean firstLoad;

    private Spinner sortTypeSpinner;
    private Spinner sortOrderSpinner;
    /**
     * Holds the spinner labels last saved for this category. The selection listener compares
     * against them to ignore a reselection of the current value.
     */
    private String sortTypeValue;
    private String sortOrderValue;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Built only in loadFirstPage, as field plus direction, for example "view_ASC". loadNextPage
     * reuses it, so a new sort order always starts again from page 1.
     */
    private String sortBy;

    /**
     * Cycles the loading text through one, two and three trailing dots every 600 ms, for example
     * base, " .", " ..", " ...", then base again, until a first-page listener sets loadFinished.
     */
    private void showLoadingAnimation() {
        loadingText.setText("در حال بارگذاری");
        loadFinished = false;
        // The Handler binds to the calling thread's looper. These calls all come from the UI
        // thread, so the text updates run there.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The text is read before the loadFinished check. A listener that has already
                // replaced the text and set loadFinished is therefore never overwritten, because
                // the runnable just stops.
                String text = loadingText.getText().toString();
                if (!loadFinished) {
                    handler.postDelayed(this, 600);
                    // The longest suffix is tested first, because a text ending in "..." also ends
                    // in ".." and ".". With any other order the animation would never grow past
                    // two dots.
                    if (text.endsWith("...")) {
                        loadingText.setText("در حال بارگذاری");
                    } else if (text.endsWith("..")) {
                        loadingText.setText("در حال بارگذاری ...");
                    } else if (text.endsWith(".")) {
                        loadingText.setText("در حال بارگذاری ..");
                    } else {
                        loadingText.setText("در حال بارگذاری .");
                    }
                }
            }
        }, 600);
    }

    /**
     * Re-enables paging after 500 ms. With true, paging is re-enabled only if the last response
     * held exactly 20 entries; with false, it is re-enabled unconditionally so a failed page can
     * be retried by scrolling.
     */
    private void scheduleReload(boolean onlyAfterFullPage) {
        if (onlyAfterFullPage) {
            new Handler().postDelayed(new FullPageLoadEnabler(), 500);
        } else {
            new Handler().postDelayed(new LoadEnabler(), 500);
        }
    }

    /**
     * Handles a network or HTTP failure of a first-page request. It undoes the in-flight state
     * that loadFirstPage and showLoadingAnimation set up.
     */
    class FirstErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The error layout covers the grid, so it is shown only when nothing has loaded yet. A
            // failed refresh or re-sort after a success keeps the old items visible.
            if (firstLoad) {
                errorLayout.setVisibility(View.VISIBLE);
            }
            loadingText.setText("");
            loadFinished = true;
            sortTypeSpinner.setEnabled(true);
            sortOrderSpinner.setEnabled(true);
            refreshLayout.setRefreshing(false);
            // Without this, canLoadMore would stay at the value loadFirstPage set, so the delayed
            // reset only guarantees that paging is on again.
            scheduleReload(false);
            Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses a first-page reply, which is expected as a JSON array whose element 0 holds a
     * "MainData" array of posts and an optional "Ads_Banner" object. The parsed posts replace the
     * whole list.
     */
    class FirstResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            sortTypeSpinner.setEnabled(true);
            sortOrderSpinner.setEnabled(true);
            loadFinished = true;

            JSONArray resJson;
            try {
                // A body that is not a JSON array is either the plain end-of-data reply or an
                // error. Both stop here without touching the existing list.
                resJson = new JSONArray(response);
            } catch (JSONException e) {
                if (firstLoad) {
                    errorLayout.setVisibility(View.VISIBLE);
                }
                loadingText.setText("");
                // On the end-of-data reply, paging is not re-enabled, unlike the error branch, so
                // scrolling sends no further page requests until the next first-page load.
                if (response.equals("there is no more data .")) {
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getApplicationContext(), "پایان پست های این بخش", Toast.LENGTH_LONG).show();
                } else {
                    refreshLayout.setRefreshing(false);
                    scheduleReload(false);

                    Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Here the length of the outer array is tested, not that of MainData, so an empty
            // outer array shows the "nothing found" text.
            if (resJson.length() < 1) {
                loadingText.setText("مطلبی برای این موضوع یافت نشد");
            } else {
                loadingText.setText("");
            }
            if (resJson.length() < 20) {
                canLoadMore = false;
            }

            // The list is cleared before the wrapper is parsed. If "MainData" is missing, the grid
            // is therefore left empty instead of showing the previous results.
            if (contentType.equals("music")) {
                musicItems.clear();
            }
            if (contentType.equals("movie")) {
                movieItems.clear();
            }

            // Created here because the first page is where the ad holder starts.
            // PageResponseListener relies on this object already existing.
            adManager = new BannerAd(Category.this, null);

            JSONArray mainData;
            try {
                // Any JSON error in the wrapper or the banner fields falls to an empty MainData. A
                // banner with a missing field also discards the page's posts, since mainData is
                // assigned only if the whole block succeeds.
                JSONObject res = resJson.getJSONObject(0);
                mainData = res.getJSONArray("MainData");
                if (!res.isNull("Ads_Banner")) {
                    JSONObject adObj = res.getJSONObject("Ads_Banner");
                    AdItem ad = new AdItem();
                    ad.setAction(adObj.getString("ActionClickOnAds"));
                    ad.setLink(adObj.getString("adLink"));
                    ad.setId(adObj.getString("ID"));
                    ad.setImageUrl(adObj.getString("BannerLink"));
                    ad.setShowClose(adObj.getBoolean("CanClose"));
                    ad.setType(adObj.getString("OpenWith"));
                    ad.setDelay(adObj.getString("TimeShowAds"));
                    adManager.showAd(ad);
                } else {
                    adManager.showAd(null);
                }
            } catch (JSONException e) {
                mainData = new JSONArray();
            }

            Log.e("MediaApp ", "response.length() : " + mainData.length());
            // A malformed entry is skipped with a toast and the loop goes on. For example, if
            // entry 3 of 20 lacks "cmcount", 19 posts are shown.
            for (int i = 0; i < mainData.length(); i++) {
                try {
                    if (contentType.equals("music")) {
                        PostDetailsItem music = new PostDetailsItem();
                        JSONObject object = mainData.getJSONObject(i);

                        music.setTitle(object.getString("artistfa"));
                        music.setTime(object.getString("postdate"));
                        music.setImage(object.getString("postimage"));
                        music.setLink(object.getString("posturl"));
                        music.setTrack(object.getString("trackfa"));
                        music.setPostId(object.getString("postid"));
                        music.setPostType(object.getString("posttype"));
                        music.setViews(object.getString("postcount"));
                        music.setLikes(object.getString("likecount"));
                        music.setComments(object.getString("cmcount"));

                        musicItems.add(music);
                    } else if (contentType.equals("movie")) {
                        MovieDetails item = new MovieDetails();
                        JSONObject object = mainData.getJSONObject(i);

                        item.setId(object.getString("postpid"));
                        item.setImage(object.getString("postthumbimage"));
                        item.setLink(object.getString("posturl"));
                        item.setName(object.getString("postname"));
                        item.setRating(object.getString("postrateimdb"));
                        item.setDescription(object.getString("postdescription"));
                        item.setViewCount(object.getString("postcount"));
                        item.setLikeCount(object.getString("likecount"));
                        item.setCommentCount(object.getString("cmcount"));
                        item.setDubbed(object.getString("dubbed"));
                        item.setSubtitle(object.getString("subtitle"));

                        movieItems.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // This posts an unconditional enabler alongside the full-page one scheduled
                    // after the loop. A page with a bad entry therefore re-enables paging even if
                    // it had fewer than 20 entries.
                    scheduleReload(false);

                    Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                }
            }

            // Counts all MainData entries, including skipped malformed ones, so a 20-entry page
            // with one bad entry still counts as full.
            lastPageCount = mainData.length();
            Log.e("MediaApp ", " before setTimeLoadAP , ReloadList : " + canLoadMore);
            scheduleReload(true);
            Log.e("MediaApp ", " after setTimeLoadAP , ReloadList : " + canLoadMore);

            if (contentType.equals("music")) {
                musicAdapter.notifyDataSetChanged();
            } else if (contentType.equals("movie")) {
                movieAdapter.notifyDataSetChanged();
            }
            refreshLayout.setRefreshing(false);
            // Cleared only after a successful parse, so the error layout can appear on later
            // failures only after a sort change sets firstLoad again.
            firstLoad = false;
        }
    }

    /**
     * Handles a failed page request. Rolling back pageNumber and re-enabling paging means the next
     * scroll to the end asks for the same page again.
     */
    class PageErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            sortTypeSpinner.setEnabled(true);
            sortOrderSpinner.setEnabled(true);
            refreshLayout.setRefreshing(false);
            scheduleReload(false);

            // Undoes the increment made by the scroll listener before the request. For example, a
            // failed request for page 3 leaves pageNumber at 2, so the retry asks for 3 again.
            pageNumber--;
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses a page reply of the same shape as the first page, but appends to the list instead of
     * replacing it, and keeps the existing ad holder.
     */
    class PageResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            sortTypeSpinner.setEnabled(true);
            sortOrderSpinner.setEnabled(true);
            JSONArray resJson;
            try {
                resJson = new JSONArray(response);
            } catch (JSONException e) {
                // End of data: pageNumber keeps the value of the empty page, and canLoadMore,
                // cleared by the scroll listener, is not reset. Paging stops until loadFirstPage
                // sets canLoadMore again.
                if (response.equals("there is no more data .")) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "پایان پست های این بخش", Toast.LENGTH_LONG).show();
                } else {
                    // For any other non-JSON body, the same rollback and retry path as
                    // PageErrorListener is taken.
                    refreshLayout.setRefreshing(false);
                    scheduleReload(false);

                    pageNumber--;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // If the wrapper fails to parse, MainData is empty. Nothing is appended and pageNumber
            // is not rolled back, and lastPageCount becomes 0, so paging stays off.
            JSONArray mainData;
            try {
                JSONObject res = resJson.getJSONObject(0);
                mainData = res.getJSONArray("MainData");
                if (!res.isNull("Ads_Banner")) {
                    JSONObject adObj = res.getJSONObject("Ads_Banner");
                    AdItem ad = new AdItem();
                    ad.setAction(adObj.getString("ActionClickOnAds"));
                    ad.setLink(adObj.getString("adLink"));
                    ad.setId(adObj.getString("ID"));
                    ad.setImageUrl(adObj.getString("BannerLink"));
                    ad.setShowClose(adObj.getBoolean("CanClose"));
                    ad.setType(adObj.getString("OpenWith"));
                    ad.setDelay(adObj.getString("TimeShowAds"));
                    adManager.showAd(ad);
                } else {
                    adManager.showAd(null);
                }
            } catch (JSONException e) {
                mainData = new JSONArray();
            }

            Log.e("MediaApp ", "response.length() : " + mainData.length());
            for (int i = 0; i < mainData.length(); i++) {
                // Unlike the first page, the first malformed entry ends processing here. The page
                // number is rolled back only if no entry of this page was added, so a retry adds
                // none twice.
                try {
                    if (contentType.equals("music")) {
                        PostDetailsItem music = new PostDetailsItem();
                        JSONObject object = mainData.getJSONObject(i);

                        music.setTitle(object.getString("artistfa"));
                        music.setTime(object.getString("postdate"));
                        music.setImage(object.getString("postimage"));
                        music.setLink(object.getString("posturl"));
                        music.setTrack(object.getString("trackfa"));
                        music.setPostId(object.getString("postid"));
                        music.setPostType(object.getString("posttype"));
                        music.setViews(object.getString("postcount"));
                        music.setLikes(object.getString("likecount"));
                        music.setComments(object.getString("cmcount"));

                        musicItems.add(music);
                    }
                    // This is a separate if rather than else-if. With contentType holding one
                    // value at a time, at most one branch runs.
                    if (contentType.equals("movie")) {
                        MovieDetails item = new MovieDetails();
                        JSONObject object = mainData.getJSONObject(i);

                        item.setId(object.getString("postpid"));
                        item.setImage(object.getString("postthumbimage"));
                        item.setLink(object.getString("posturl"));
                        item.setName(object.getString("postname"));
                        item.setRating(object.getString("postrateimdb"));
                        item.setDescription(object.getString("postdescription"));
                        item.setViewCount(object.getString("postcount"));
                        item.setLikeCount(object.getString("likecount"));
                        item.setCommentCount(object.getString("cmcount"));
                        item.setDubbed(object.getString("dubbed"));
                        item.setSubtitle(object.getString("subtitle"));

                        movieItems.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    scheduleReload(false);

                    if (i == 0)
                        pageNumber--;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                    break;
                }
            }

            // The progress bar is hidden on every path through this method, including the break
            // out of the loop above.
            progressBar.setVisibility(View.GONE);
            lastPageCount = mainData.length();
            scheduleReload(true);


            if (contentType.equals("music")) {
                musicAdapter.notifyDataSetChanged();
            } else if (contentType.equals("movie")) {
                movieAdapter.notifyDataSetChanged();
            }
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Posted by scheduleReload(false) so paging is allowed again whatever the last page size was.
     */
    class LoadEnabler implements Runnable {
        @Override
        public void run() {
            canLoadMore = true;
        }
    }

    /**
     * Posted by scheduleReload(true) after a parsed response. A page shorter than 20 entries is
     * taken as the last one and leaves paging off.
     */
    class FullPageLoadEnabler implements Runnable {
        @Override
        public void run() {
            if (lastPageCount == 20) {
                canLoadMore = true;
            }
        }
    }

    class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // An empty grid never pages, so an empty or failed first load must be retried by
            // refresh rather than by scrolling.
            if (totalItemCount > 0) {
                // the end of the list is visible: request the next page
                if (canLoadMore && firstVisibleItem == (totalItemCount - visibleItemCount)) {
                    // Incremented before the request. Every failure path in the page listeners
                    // that added nothing decrements it again, so the retry asks for the same page.
                    pageNumber++;
                    // onScroll fires many times while the last row stays visible. Clearing the
                    // gate at once keeps it to one request until a listener or enabler sets it
                    // back.
                    canLoadMore = false;

                    loadNextPage();
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    class RefreshListener implements WaveSwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Waits 500 ms before loadFirstPage. The refresh indicator is stopped by the
            // first-page listeners, not here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            }, 500);
        }
    }

    class CloseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
            // Uses the same exit transition as onBackPressed, so the close button and the back key
            // look alike.
            overridePendingTransition(R.anim.acthold, R.anim.fadeout);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }

    /**
     * Restores both spinners from preferences stored under the category name plus "1" for the sort
     * field and "2" for the direction. An unsaved key defaults to the first label.
     */
    private void setupSortSpinners() {
        sortOrderSpinner = (Spinner) findViewById(R.id.sortBaseSpinner2);
        final List<String> sortValues2 = new ArrayList<>();
        sortValues2.add("نزولی");
        sortValues2.add("صعودی");
        final SortAdapter sortAdaptor2 = new SortAdapter(this, R.layout.sort_base_adapter_layout, R.id.SortBaseTV, sortValues2, this);
        // category must already be set, because it forms the preference key. onCreate sets it
        // before calling this method.
        sortOrderValue = prefs.getString(category + "2", sortValues2.get(0));
        sortOrderSpinner.setAdapter(sortAdaptor2);
        sortOrderSpinner.setOnItemSelectedListener(new SpinnerSelectListener(2));
        // The selection callback that follows finds the label equal to the saved value and does
        // nothing, so restoring the spinners alone sends no extra request.
        sortOrderSpinner.setSelection(sortValues2.indexOf(sortOrderValue));

        sortTypeSpinner = (Spinner) findViewById(R.id.sortBaseSpinner1);
        final List<String> sortValues1 = new ArrayList<>();
        sortValues1.add("تاریخ");
        sortValues1.add("بازدید");
        sortValues1.add("کامنت");
        final SortAdapter sortAdaptor1 = new SortAdapter(this, R.layout.sort_base_adapter_layout, R.id.SortBaseTV, sortValues1, this);
        sortTypeValue = prefs.getString(category + "1", sortValues1.get(0));
        sortTypeSpinner.setAdapter(sortAdaptor1);
        sortTypeSpinner.setOnItemSelectedListener(new SpinnerSelectListener(1));
        sortTypeSpinner.setSelection(sortValues1.indexOf(sortTypeValue));
    }

    /**
     * Builds sortBy from the spinner positions, resets paging to page 1 and posts the first-page
     * request. The spinners stay disabled until a listener handles the reply.
     */
    private void loadFirstPage() {
        sortTypeSpinner.setEnabled(false);
        sortOrderSpinner.setEnabled(false);
        // Position 0, 1 and 2 of the field spinner map to date, views and comments, in the order
        // the labels were added in setupSortSpinners.
        if (sortTypeSpinner.getSelectedItemPosition() == 0) {
            sortBy = "date_";
        } else if (sortTypeSpinner.getSelectedItemPosition() == 1) {
            sortBy = "view_";
        } else if (sortTypeSpinner.getSelectedItemPosition() == 2) {
            sortBy = "cm_";
        }
        // Position 0 of the direction spinner is its first label, which maps to DESC; the other
        // label maps to ASC. This matches the default label chosen when nothing is saved.
        if (sortOrderSpinner.getSelectedItemPosition() == 0) {
            sortBy += "DESC";
        } else {
            sortBy += "ASC";
        }
        Log.e("MediaApp ", "sortBy : " + sortBy);
        // The page number is reset before the reply arrives, so a page request started later
        // continues from page 2.
        pageNumber = 1;
        canLoadMore = true;
        // The category and sort go in the query string, while getParams sends the device name and
        // serial as the POST body. Overriding getMethod forces POST for the request.
        AppController.getInstance().addToRequestQueue(new StringRequest
                (Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/category.php?catname=" + category + "&SortBy=" + sortBy, new FirstResponseListener(), new FirstErrorListener()) {
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Device1", DeviceInfo.getDeviceName());
                params.put("Device2", DeviceInfo.getDeviceSerial(getApplicationContext()));
                return params;
            }
        });
    }

    private void loadNextPage() {
        sortTypeSpinner.setEnabled(false);
        sortOrderSpinner.setEnabled(false);
        Log.e("MediaApp ", "pnum : " + pageNumber + "    sortBy : " + sortBy);
        // Identical to the first-page request apart from the page_number parameter, and handled by
        // the page listeners, which append rather than replace.
        AppController.getInstance().addToRequestQueue(new StringRequest
                (Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/category.php?catname=" + category + "&SortBy=" + sortBy + "&page_number=" + pageNumber, new PageResponseListener(), new PageErrorListener()) {
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Device1", DeviceInfo.getDeviceName());
                params.put("Device2", DeviceInfo.getDeviceSerial(getApplicationContext()));
                return params;
            }
        });
    }

    /**
     * sortKind 1 marks the field spinner; any other value marks the direction spinner, which
     * decides which saved value and preference key are updated.
     */
    private class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
        private int sortKind;

        SpinnerSelectListener(int i) {
            sortKind = i;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String selected = parent.getSelectedItem().toString();
            // The field labels and the direction labels share no text, so comparing the selection
            // with both saved values matches only this spinner's own current value.
            if (!(selected.equals(sortTypeValue) || selected.equals(sortOrderValue))) {
                if (sortKind == 1) {
                    sortTypeValue = selected;
                    // commit writes the preference synchronously, so the choice is stored before
                    // the reload starts.
                    prefsEditor.putString(category + "1", sortTypeValue).commit();
                } else {
                    sortOrderValue = selected;
                    prefsEditor.putString(category + "2", sortOrderValue).commit();
                }
                // The animation and reload start before firstLoad is set. This still works because
                // the reply is handled asynchronously, after this method returns.
                showLoadingAnimation();
                loadFirstPage();
                // Setting firstLoad again makes a failed re-sort show the error layout, since the
                // list is cleared just below.
                firstLoad = true;
                if (contentType.equals("music")) {
                    musicItems.clear();
                }
                if (contentType.equals("movie")) {
                    movieItems.clear();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    //region تعریف ، کانکت و کلیک ویو ها
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);

        prefs = getSharedPreferences("Setting", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // the category is part of the keys of the saved sort choices
        category = getIntent().getExtras().getString("catname");
        // Lowercasing makes the switch below and the preference keys match whatever case the
        // caller passed.
        category = category.toLowerCase();
        // This runs before loadFirstPage at the end of onCreate, which reads the spinner positions
        // and needs both spinners to exist.
        setupSortSpinners();

        firstLoad = true;
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");

        errorLayout = (RelativeLayout) findViewById(R.id.errorlayout);
        // The refresh icon on the error layout restarts the first-page load with the animation and
        // hides the error layout straight away. firstLoad is still true, so another failure shows
        // it again.
        findViewById(R.id.ic_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingAnimation();
                loadFirstPage();
                errorLayout.setVisibility(View.GONE);
            }
        });

        subjectText = (TextView) findViewById(R.id.subjectp);
        loadingText = (TextView) findViewById(R.id.txtload);
        subjectText.setTypeface(typeface);
        showLoadingAnimation();

        progressBar = (ProgressBar) findViewById(R.id.pgb);

        PackageInfo pInfo = null;
        try {
            pInfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVersion = pInfo.versionName;

        // getDimension returns pixels, so dividing by the display density gives dp. The cast
        // truncates any fraction.
        postWidthDp = (int) (getResources().getDimension(R.dimen.num_display_post_featured) / getResources().getDisplayMetrics().density);

        // Every music, album and video category uses the music layout and fields; only "movie"
        // uses the movie adapter. An unlisted category leaves contentType empty, so no adapter is
        // set and no entries are parsed.
        switch (category) {
            case "music":
                categoryTitle = "موزیک";
                contentType = "music";
                break;
            case "persianmusic":
                categoryTitle = "موزیک ایرانی";
                contentType = "music";
                break;
            case "turkishmusic":
                categoryTitle = "موزیک ترکی";
                contentType = "music";
                break;
            case "foreignmusic":
                categoryTitle = "موزیک خارجی";
                contentType = "music";
                break;
            case "album":
                categoryTitle = "آلبوم";
                contentType = "music";
                break;
            case "persianalbum":
                categoryTitle = "آلبوم ایرانی";
                contentType = "music";
                break;
            case "turkishalbum":
                categoryTitle = "آلبوم ترکی";
                contentType = "music";
                break;
            case "foreignalbum":
                categoryTitle = "آلبوم خارجی";
                contentType = "music";
                break;
            case "video":
                categoryTitle = "ویدئو";
                contentType = "music";
                break;
            case "persianvideo":
                categoryTitle = "ویدئو ایرانی";
                contentType = "music";
                break;
            case "turkishvideo":
                categoryTitle = "ویدئو ترکی";
                contentType = "music";
                break;
            case "foreignvideo":
                categoryTitle = "ویدئو خارجی";
                contentType = "music";
                break;
            case "movie":
                categoryTitle = "فیلم";
                contentType = "movie";
                break;
        }
        subjectText.setText(categoryTitle);

        gridView = (GridView) findViewById(R.id.gridview);
        // The grid gets exactly one adapter, chosen by contentType. The listeners call
        // notifyDataSetChanged only on that adapter.
        if (contentType.equals("music")) {
            musicAdapter = new PostGridAdapter(this, musicItems);
            gridView.setAdapter(musicAdapter);
        }
        if (contentType.equals("movie")) {
            movieAdapter = new MovieAdapter(this, movieItems);
            gridView.setAdapter(movieAdapter);
        }
        findViewById(R.id.close).setOnClickListener(new CloseListener());
        gridView.setOnScrollListener(new ScrollListener());
        refreshLayout = (WaveSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Lets the swipe layout tell when the grid is scrolled to its top, so a pull starts a
        // refresh only there.
        refreshLayout.setScrollableView(gridView);
        refreshLayout.setWaveColor(getResources().getColor(R.color.White));
        refreshLayout.setOnRefreshListener(new RefreshListener());
        // The first request is sent only after the spinners, grid, refresh layout and listeners
        // all exist, because the listeners use every one of them.
        loadFirstPage();
    }
    //endregion

    @Override
    protected void onPause() {
        super.onPause();
        // Writes a static flag on ActivityVisibility that records whether this screen is in the
        // foreground. onResume sets it back to true.
        ActivityVisibility.activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible = true;
    }
}
