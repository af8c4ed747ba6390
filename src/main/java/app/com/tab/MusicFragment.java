/*
 * Shows music posts in a grid tab, first from a JSON array cached in shared preferences and then
 * page by page from the server. Setup waits for a "bir3da.tab.selected" broadcast whose "tabname"
 * is "music", or runs at once when the view is rebuilt later; it looks up the views and shows the
 * cache. Pull-to-refresh posts the device fields to index.php, stores the reply under
 * "contentpage" and redraws from that cache. Scrolling to the end requests npage.php for the next
 * page and appends its posts. canLoadMore gates paging: it is cleared when a page request starts
 * and set again after a failure, or half a second after a page arrives holding exactly 10 posts.
 */
package app.com.tab;

import android.app.Activity;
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
import android.support.v4.app.Fragment;
import unnamed.DeviceInfo;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MusicFragment extends Fragment {
	private GridView gridView;
	/**
	 * Last page requested, with 1 being the cached first page; the scroll listener raises it
	 * before a request and the failure paths lower it again.
	 */
	private int pageNumber;
	private WaveSwipeRefreshLayout swipeRefresh;
	private Handler handler;
	private PostAdapter adapter;
	private ImageLoader imageLoader;
	private ProgressBar progressBar;
	private View rootView;
	/**
	 * The list the adapter shows: showContent clears and refills it, and page replies append to
	 * it.
	 */
	private List<PostDetailsItem> items = new ArrayList<>();
	private static SharedPreferences sPrefs;
	private static SharedPreferences.Editor sEditor;
	private SharedPreferences prefs;
	/**
	 * Holds the last cache array parsed by showContent.
	 */
	private JSONArray contentArray = null;
	/**
	 * Post count of the latest page reply, read by EnableLoadMoreRunnable half a second later.
	 */
	private int lastPageSize;
	private boolean canLoadMore = true;
	private String versionName;
	/**
	 * Created anew in showContent for each cache entry; page replies show their banners through
	 * the last one created.
	 */
	private BannerAd adManager;

	public MusicFragment() {
		this.imageLoader = AppController.getInstance().getImageLoader();
	}

	// fetch content's
	private void loadContent() {
		AppController.getInstance().addToRequestQueue(
				new StringRequest(Splash.serverUrl + "/app/android/"
						+ ActivityVisibility.versionName + "/index.php",
						new ContentResponseListener(),
						new ContentErrorListener()) {
					@Override
					public int getMethod() {
						// POST sends the map from getParams as the form body.
						return Request.Method.POST;
					}

					@Override
					protected Map<String, String> getParams() {
						// Device1 carries the device name and Device2 its serial, in both this
						// request and the paging request.
						HashMap<String, String> params = new HashMap<>();
						params.put("Device1", DeviceInfo.getDeviceName());
						params.put("Device2",
								DeviceInfo.getDeviceSerial(MusicFragment.this.getContext()));
						return params;
					}
				});
	}

	/**
	 * Rebuilds the grid from the cache. It resets paging to page 1, attaches a new adapter over
	 * items, parses "contentpage", and for each entry reads mp3s[0].MainData and its banner.
	 * Because items is cleared per entry, only the last entry's posts remain: a cache of two
	 * entries with 10 posts each shows 10 posts, those of the second.
	 */
	private void showContent() {
		this.pageNumber = 1;
		this.canLoadMore = true;
		this.adapter = new PostAdapter(this.getActivity(), this.items);
		this.gridView.setAdapter(MusicFragment.this.adapter);
		this.gridView
				.setOnItemClickListener(new MusicFragment.ItemClickListener());
		this.rootView.findViewById(R.id.progressBarLoad).setVisibility(
				View.GONE);
		this.prefs = this.getContext().getSharedPreferences("ContentJson",
				Activity.MODE_PRIVATE);
		try {
			// With nothing cached, the default "[]" skips the loop, so items keeps its old
			// contents and paging stays open.
			this.contentArray = new JSONArray(this.prefs.getString(
					"contentpage", "[]"));
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}

		for (int n = 0; n < this.contentArray.length(); ++n) {
			try {

				JSONObject entry = this.contentArray.getJSONObject(n);
				// isNull is true for a missing key as well as a JSON null, and both give an empty
				// array, so getJSONObject(0) below throws.
				JSONArray music = entry.isNull("mp3s") ? new JSONArray()
						: entry.getJSONArray("mp3s");
				this.adManager = new BannerAd(this.getActivity(), this.rootView,
						null);
				JSONArray postArray;
				// A missing first entry or MainData yields an empty page, and so does a banner
				// missing any of its fields, because that throws after postArray was already set.
				try {
					JSONObject firstEntry = music.getJSONObject(0);
					postArray = firstEntry.getJSONArray("MainData");

					if (!firstEntry.isNull("Ads_Banner")) {
						JSONObject bannerJson = firstEntry.getJSONObject("Ads_Banner");
						AdItem adData = new AdItem();
						adData.setAction(bannerJson.getString("ActionClickOnAds"));
						adData.setLink(bannerJson.getString("adLink"));
						adData.setId(bannerJson.getString("ID"));
						adData.setImageUrl(bannerJson.getString("BannerLink"));
						adData.setShowClose(bannerJson.getBoolean("CanClose"));
						adData.setType(bannerJson.getString("OpenWith"));
						adData.setDelay(bannerJson.getString("TimeShowAds"));
						this.adManager.showAd(adData);
					} else {
						this.adManager.showAd(null);
					}
				} catch (JSONException e) {
					postArray = new JSONArray();
				}

				// Fewer than 10 posts means there is no next page: a cache of 7 posts turns paging
				// off until showContent runs again.
				if (postArray.length() < 10) {
					this.canLoadMore = false;
				}

				this.items.clear();
				// A post missing any field throws to the outer catch, so the rest of that entry is
				// dropped while the posts before it stay in items.
				for (int i = 0; i < postArray.length(); ++i) {
					PostDetailsItem item = new PostDetailsItem();
					JSONObject postJson = postArray.getJSONObject(i);
					item.setTitle(postJson.getString("artistfa"));
					item.setTime(postJson.getString("postdate"));
					item.setImage(postJson.getString("postthumbimage"));
					item.setLink(postJson.getString("posturl"));
					item.setTrack(postJson.getString("trackfa"));
					item.setPostId(postJson.getString("postid"));
					item.setPostType(postJson.getString("posttype"));
					item.setViews(postJson.getString("postcount"));
					item.setLikes(postJson.getString("likecount"));
					item.setComments(postJson.getString("cmcount"));
					this.items.add(item);
				}
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
		}

		this.adapter.notifyDataSetChanged();
	}

	/**
	 * The context argument is not used.
	 */
	public static MusicFragment newInstance(Context context) {
		return new MusicFragment();
	}

	/**
	 * page_number goes in the query string; the reply goes to PageResponseListener, and failures
	 * go to PageErrorListener.
	 */
	private void loadPage(int pageNumber) {
		AppController.getInstance().addToRequestQueue(
				new StringRequest(Splash.serverUrl + "/app/android/"
						+ ActivityVisibility.versionName
						+ "/npage.php?load_type=mp3&page_number=" + pageNumber,
						new PageResponseListener(), new PageErrorListener()) {
					@Override
					public int getMethod() {
						// With POST the device fields go in the body while load_type and
						// page_number stay in the URL.
						return Request.Method.POST;
					}

					@Override
					protected Map<String, String> getParams() {
						HashMap<String, String> params = new HashMap<>();
						params.put("Device1", DeviceInfo.getDeviceName());
						params.put("Device2",
								DeviceInfo.getDeviceSerial(MusicFragment.this.getContext()));
						return params;
					}
				});
	}

	/**
	 * Delayed, paging reopens after 500 ms only if the last page held 10 posts; immediate, it
	 * reopens whatever the page size.
	 */
	private void unlockLoadMore(boolean delayed) {
		if (delayed) {
			Handler handler = new Handler();
			handler.postDelayed(new MusicFragment.EnableLoadMoreRunnable(), 500L);
		} else {
			this.canLoadMore = true;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Registered each time a view is created; a failure is only logged.
		try {
			this.getActivity().registerReceiver(this.tabReceiver,
					new IntentFilter("bir3da.tab.selected"));
		} catch (Exception e) {
			Log.e("registerReceiver ", e.getMessage());
		}

		this.rootView = inflater
				.inflate(R.layout.musics, container, false);
		// A view rebuilt after the tab was first shown is set up at once, as the other tabs show
		// their cache in onCreateView; no tab broadcast comes for it.
		if (!this.firstLoad) {
			this.firstLoad = true;
			((TabSelectReceiver) this.tabReceiver).new SelectedTabRunnable().run();
		}
		return this.rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver registered on the activity in onCreateView goes with the view, so a rebuilt
		// view registers it again and a fragment that is gone gets no more tab broadcasts.
		try {
			this.getActivity().unregisterReceiver(this.tabReceiver);
		} catch (Exception e) {
			Log.e("unregisterReceiver ", e.getMessage());
		}
	}

	/**
	 * One receiver instance serves the fragment's whole life and is registered and unregistered
	 * together with each view.
	 */
	private BroadcastReceiver tabReceiver = new MusicFragment.TabSelectReceiver();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * A reply that is not a JSON array stops the refresh animation and leaves the stored cache as
	 * it was.
	 */
	class ContentResponseListener implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			// The answer may come after the fragment has left its screen (closed or turned).
			if (!MusicFragment.this.isAdded()) return;
			JSONArray jArr;
			try {
				jArr = new JSONArray(response);
			} catch (JSONException e) {
				Log.e("ERTAG", "Error : " + e.getMessage());
				MusicFragment.this.swipeRefresh.setRefreshing(false);
				Toast.makeText(MusicFragment.this.getContext(),
						"مشکل در ارتباط با سرور", Toast.LENGTH_LONG)
						.show();
				return;
			}

			MusicFragment.sPrefs = MusicFragment.this.getContext().getSharedPreferences(
					"ContentJson", Activity.MODE_PRIVATE);
			MusicFragment.sEditor = MusicFragment.sPrefs.edit();
			MusicFragment.sEditor.putString("contentpage", jArr.toString());
			// commit writes synchronously, so showContent on the next line reads the new array
			// back from the same preferences.
			MusicFragment.sEditor.commit();
			MusicFragment.this.showContent();
			MusicFragment.this.swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Opens SingleMusic for the tapped post, passing as "jid" the id read from the cell's postid
	 * TextView rather than from items.
	 */
	class ItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			TextView tv = (TextView) v.findViewById(R.id.postid);
			String postid = tv.getText().toString();
			Intent intent = new Intent(MusicFragment.this.getContext(),
					SingleMusic.class);
			intent.putExtra("jid", postid);
			MusicFragment.this.startActivity(intent);
			// Called after startActivity so that the fade-in animation applies to the opening
			// screen.
			MusicFragment.this.getActivity().overridePendingTransition(
					R.anim.fadein, R.anim.acthold);
		}
	}

	class PageResponseListener implements
			Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			if (!MusicFragment.this.isAdded()) return;
			JSONArray responseArray;
			try {
				responseArray = new JSONArray(response);
			} catch (JSONException e) {
				// This exact text marks the end of the data: the spinner hides and canLoadMore
				// stays false, so scrolling sends no more requests until a refresh resets paging.
				if (response.equals("there is no more data .")) {
					MusicFragment.this.progressBar.setVisibility(View.GONE);
					Toast.makeText(MusicFragment.this.getContext(),
							"پایان پست های این بخش",
							Toast.LENGTH_LONG).show();
					return;
				}

				// Any other unparsable reply hides the spinner and lets scrolling retry the same page.
				MusicFragment.this.progressBar.setVisibility(View.GONE);
				MusicFragment.this.pageNumber -= 1;
				MusicFragment.this.unlockLoadMore(false);
				Toast.makeText(MusicFragment.this.getContext(),
						"مشکل در ارتباط با سرور", Toast.LENGTH_LONG)
						.show();
				return;
			}

			JSONArray postArray;

			try {
				// Page replies use the same layout as a cache entry: an array whose first object
				// holds MainData and an optional Ads_Banner.
				JSONObject firstEntry = responseArray.getJSONObject(0);
				postArray = firstEntry.getJSONArray("MainData");

				if (!firstEntry.isNull("Ads_Banner")) {
					JSONObject bannerJson = firstEntry.getJSONObject("Ads_Banner");
					AdItem ad = new AdItem();
					ad.setAction(bannerJson.getString("ActionClickOnAds"));
					ad.setLink(bannerJson.getString("adLink"));
					ad.setId(bannerJson.getString("ID"));
					ad.setImageUrl(bannerJson.getString("BannerLink"));
					ad.setShowClose(bannerJson.getBoolean("CanClose"));
					ad.setType(bannerJson.getString("OpenWith"));
					ad.setDelay(bannerJson.getString("TimeShowAds"));
					MusicFragment.this.adManager.showAd(ad);
				} else {
					MusicFragment.this.adManager.showAd(null);
				}
			} catch (JSONException e) {
				postArray = new JSONArray();
			}

			for (int i = 0; i < postArray.length(); ++i) {
				// A bad post is skipped while the rest are still appended, and paging reopens at
				// once, so the size check in the delayed unlock no longer matters for that page.
				try {
					PostDetailsItem item = new PostDetailsItem();
					JSONObject postJson = postArray.getJSONObject(i);
					item.setTitle(postJson.getString("artistfa"));
					item.setTime(postJson.getString("postdate"));
					item.setImage(postJson.getString("postthumbimage"));
					item.setLink(postJson.getString("posturl"));
					item.setTrack(postJson.getString("trackfa"));
					item.setPostId(postJson.getString("postid"));
					item.setPostType(postJson.getString("posttype"));
					item.setViews(postJson.getString("postcount"));
					item.setLikes(postJson.getString("likecount"));
					item.setComments(postJson.getString("cmcount"));
					MusicFragment.this.items.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
					MusicFragment.this.unlockLoadMore(false);
					Toast.makeText(
							MusicFragment.this.getContext(),
							"مشکل در نمایش / مجدد برنامه را اجرا کنید",
							Toast.LENGTH_SHORT).show();
				}
			}

			// Must be set before the delayed unlock runs, because EnableLoadMoreRunnable decides
			// from this size.
			MusicFragment.this.lastPageSize = postArray.length();
			MusicFragment.this.unlockLoadMore(true);
			MusicFragment.this.progressBar.setVisibility(View.GONE);
			MusicFragment.this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Undoes the page increment so the next scroll asks for the same page again: if page 3 fails,
	 * pageNumber drops back to 2 and the next scroll requests 3.
	 */
	class PageErrorListener implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (!MusicFragment.this.isAdded()) return;
			Log.e("Error", "Error: " + error.getMessage());
			MusicFragment.this.progressBar.setVisibility(View.GONE);
			MusicFragment.this.pageNumber -= 1;
			MusicFragment.this.unlockLoadMore(false);
			Toast.makeText(MusicFragment.this.getContext(),
					"مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only a "music" tabname schedules the setup, 500 ms after the broadcast; other tabs are
	 * ignored.
	 */
	class TabSelectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String tabname = intent.getStringExtra("tabname");
			if (tabname.equals("music")) {
				Handler handler = new Handler();
				handler.postDelayed(
						new MusicFragment.TabSelectReceiver.SelectedTabRunnable(),
						500L);
			}

		}

		/**
		 * Runs the one-time setup for the current view: it finds the views, attaches the listeners
		 * and shows the cache, then clears firstLoad.
		 */
		class SelectedTabRunnable implements Runnable {
			@Override
			public void run() {
				// The setup runs once per view. Later selections of the tab leave the grid as it is.
				if (MusicFragment.this.firstLoad) {
					MusicFragment.this.pageNumber = 1;
					// Views, listeners and the progress bar are looked up only here: on the first
					// "music" tab selection, or from onCreateView for a view rebuilt after it. Until
					// then gridView, swipeRefresh and progressBar are null, and the load, refresh and
					// error paths all assume this block has run.
					MusicFragment.this.progressBar = (ProgressBar) MusicFragment.this.rootView
							.findViewById(R.id.pgb);
					PackageInfo pInfo = null;

					try {
						pInfo = MusicFragment.this
								.getActivity()
								.getPackageManager()
								.getPackageInfo(
										MusicFragment.this.getActivity()
												.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					// This stores the package version in the field, while both request URLs build
					// their path from ActivityVisibility.versionName.
					MusicFragment.this.versionName = pInfo.versionName;
					MusicFragment.this.gridView = (GridView) MusicFragment.this.rootView
							.findViewById(R.id.gridview);
					MusicFragment.this.gridView
							.setOnScrollListener(new ListScrollListener());
					MusicFragment.this.swipeRefresh = (WaveSwipeRefreshLayout) MusicFragment.this.rootView
							.findViewById(R.id.swipe_refresh_layout);
					MusicFragment.this.swipeRefresh
							.setScrollableView(MusicFragment.this.gridView);
					MusicFragment.this.swipeRefresh
							.setWaveColor(MusicFragment.this.getResources()
									.getColor(R.color.White));
					MusicFragment.this.handler = new Handler();
					MusicFragment.this.swipeRefresh
							.setOnRefreshListener(new RefreshListener());
					// The grid, swipe layout and progress bar are all found above, and showContent
					// needs the grid and the root view.
					MusicFragment.this.showContent();
					MusicFragment.this.firstLoad = false;
				}

			}

			/**
			 * Waits 500 ms before refetching; the response and error listeners stop the refresh
			 * animation.
			 */
			class RefreshListener implements
					WaveSwipeRefreshLayout.OnRefreshListener {
				@Override
				public void onRefresh() {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MusicFragment.this.loadContent();
						}
					}, 500L);
				}
			}

			/**
			 * Requests the next page when the last row of the grid is on screen.
			 */
			class ListScrollListener implements
					AbsListView.OnScrollListener {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// For 30 items with 6 visible, the condition holds when the first visible item
					// is 24. totalItemCount above 0 stops an empty grid from firing a request.
					if (totalItemCount > 0 && MusicFragment.this.canLoadMore
							&& firstVisibleItem == totalItemCount
									- visibleItemCount) {
						MusicFragment.this.pageNumber += 1;
						// Cleared before the request so that the repeated scroll callbacks while
						// the last row stays visible do not send duplicate requests.
						MusicFragment.this.canLoadMore = false;
						MusicFragment.this.progressBar
								.setVisibility(View.VISIBLE);
						MusicFragment.this.loadPage(MusicFragment.this.pageNumber);
					}

				}
			}
		}
	}

	/**
	 * True while the setup in SelectedTabRunnable has yet to run for the current view;
	 * onCreateView and the runnable flip it.
	 */
	private boolean firstLoad = true;

	/**
	 * Reopens paging only after a full page of 10 posts: a page of 4 leaves canLoadMore false.
	 */
	class EnableLoadMoreRunnable implements Runnable {
		@Override
		public void run() {
			if (MusicFragment.this.lastPageSize == 10) {
				MusicFragment.this.canLoadMore = true;
			}

		}
	}

	/**
	 * Stops the refresh animation and shows a toast, leaving the stored cache and the grid
	 * unchanged.
	 */
	class ContentErrorListener implements Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (!MusicFragment.this.isAdded()) return;
			Log.e("ERTAG", "Error : " + error.getMessage());
			MusicFragment.this.swipeRefresh.setRefreshing(false);
			Toast.makeText(MusicFragment.this.getContext(), "مشکل در ارتباط با سرور",
					Toast.LENGTH_LONG).show();
		}
	}
}
