/*
 * Loads one post by POSTing its id to post.php on the server from the intent, or on
 * Splash.serverUrl. From the first object of the returned array it builds the expandable links
 * list, the related list and the comment, lyrics and video buttons. A receiver registered in
 * onCreate and removed in onDestroy takes the player's status broadcasts. It updates the row icons
 * that MusicListAdapter exposes as statics, and when the reported track belongs to this post it
 * moves the cover ring, the times and the play/pause button. Cover, play/pause and repeat act on
 * the player only through broadcasts or the static repeatOn, and playerStatus decides which of
 * them do anything.
 */
package app.com;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import info.abdolahi.CircularMusicProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityVisibility;
import unnamed.PersianNumbers;

/**
 * One music, album or video post, named by the "jid" extra: its cover, titles and counts, its
 * links (MusicListAdapter plays, downloads or opens them), the player state of its tracks on the
 * cover's ring, and its related posts. A notification ad also gives "APP_DATA_URL", the server to
 * load from, and "FromNot".
 */
public class SingleMusic extends AppCompatActivity {
    /**
     * Read by MPlayerReceiver's status loop and by PlayVideo.
     */
    public static boolean repeatOn = false;
    /**
     * The player when Main has not made one (a post opened from a notification ad).
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Without it MusicListAdapter opens every link outside the app.
     */
    public static boolean storagePermissionGranted = false;

    /**
     * Sent to post.php and passed on to Comment and Lyrics.
     */
    private String postId;
    /**
     * Taken from APP_DATA_URL or Splash.serverUrl, and passed on to related posts so they load
     * from the same server.
     */
    private String serverUrl;
    /**
     * Read only by onBackPressed.
     */
    private boolean fromNotification;
    private TextView loadingText;
    private CircularMusicProgressBar coverBar;
    private TextView passedTime, remainingTime;
    private ImageView playPause;
    private ExpandableListView linkList;
    private ListView relatedList;
    /**
     * Holds groups with their SubtitleInfo children. A new MusicListAdapter is built over this
     * same list after each successful load.
     */
    private List<PostDetails> links = new ArrayList<>();
    private List<PostDetailsItem> relatedPosts = new ArrayList<>();
    /**
     * The ids of this post's tracks: the player's status counts for this screen only with one of
     * them.
     */
    private List<String> trackIds = new ArrayList<>();
    /**
     * "play" or "pause" while a track of this post is loaded, else "".
     */
    private String playerStatus = "";
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives only while the activity
     * exists.
     */
    private BroadcastReceiver statusReceiver = new StatusReceiver();

    /**
     * Sizes the list, which sits in the ScrollView, to all its rows. MusicListAdapter calls it
     * after each expand or collapse.
     */
    public static void setExpandableListHeight(ExpandableListView listView) {
        // An ExpandableListView is a ListView whose getAdapter returns the flat list of visible
        // groups and expanded children, so the same measurement covers them.
        setListHeight(listView);
    }

    /**
     * Measures every row at up to the screen width with unbounded height, sums the heights and
     * adds one divider between each pair of rows. It then fixes the list's height to that total,
     * so the outer scroll view scrolls instead of the list. Example: three 80 px rows with a 2 px
     * divider give 240 + 2·2 = 244 px.
     */
    private static void setListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convert view makes a fresh row each time, so no recycled row's size is
            // carried over.
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Math.max keeps the divider count at zero for an empty list, so the height becomes 0
        // instead of minus one divider.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    class PostResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            try {
                // An unknown id gives [], which lands in the catch.
                JSONObject post = new JSONArray(response).getJSONObject(0);
                // Both lists are emptied before parsing, so a retry does not append to them.
                links.clear();
                trackIds.clear();
                // Groups and children follow MusicListAdapter's fields: "title" as the URL marks
                // a header row.
                JSONArray groups = post.getJSONArray("links");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject g = groups.getJSONObject(i);
                    PostDetails group = new PostDetails();
                    group.setLink(g.getString("url"));
                    group.setLabel(g.getString("label"));
                    group.setType(g.getString("type"));
                    JSONArray tracks = g.getJSONArray("tracks");
                    for (int j = 0; j < tracks.length(); j++) {
                        JSONObject t = tracks.getJSONObject(j);
                        SubtitleInfo track = new SubtitleInfo();
                        track.setFileUrl(t.getString("url"));
                        track.setLabel(t.getString("label"));
                        track.setType(t.getString("type"));
                        track.setInfo(t.getString("info"));
                        track.setTrackId(t.getString("id"));
                        track.setArtist(t.getString("artist"));
                        track.setImageUrl(t.getString("image"));
                        group.addEntry(track);
                        // Every track id is kept so the status receiver can tell whether the
                        // player's current track belongs to this post.
                        trackIds.add(t.getString("id"));
                    }
                    links.add(group);
                }
                // Related posts are rebuilt from scratch on each load, like the links.
                relatedPosts.clear();
                JSONArray related = post.getJSONArray("related");
                for (int i = 0; i < related.length(); i++) {
                    JSONObject r = related.getJSONObject(i);
                    PostDetailsItem item = new PostDetailsItem();
                    item.setTitle(r.getString("artistfa"));
                    item.setTrack(r.getString("trackfa"));
                    item.setSummary(r.getString("summary"));
                    item.setImage(r.getString("postthumbimage"));
                    item.setPostId(r.getString("postid"));
                    item.setPostType(r.getString("posttype"));
                    item.setLink(r.getString("posturl"));
                    relatedPosts.add(item);
                }

                // With 0 as both default and error image, the listener sets nothing on the cover
                // until a bitmap arrives, and nothing at all if the load fails.
                AppController.getInstance().getImageLoader().get(post.getString("postimage"), ImageLoader.getImageListener(coverBar, 0, 0));
                ((TextView) findViewById(R.id.postartist)).setText(post.getString("artistfa"));
                ((TextView) findViewById(R.id.posttrack)).setText(post.getString("trackfa"));
                ((TextView) findViewById(R.id.postviews)).setText(PersianNumbers.toPersianDigits(post.getString("postcount")) + " بازدید");
                ((TextView) findViewById(R.id.postlikes)).setText(PersianNumbers.toPersianDigits(post.getString("likecount")) + " پسند");
                ((TextView) findViewById(R.id.postcomments)).setText(PersianNumbers.toPersianDigits(post.getString("cmcount")) + " نظر");

                // Copied into finals so the click listeners below can use them after this response
                // has returned.
                final String postType = post.getString("posttype");
                final String lyricsTitle = post.getString("artistfa") + " - " + post.getString("trackfa");
                final String postUrl = post.getString("posturl");
                final String playUrl = post.getString("play_url");
                findViewById(R.id.opencomments).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SingleMusic.this, Comment.class);
                        intent.putExtra("pid", postId);
                        intent.putExtra("ptype", postType);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }
                });
                findViewById(R.id.openlyrics).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SingleMusic.this, Lyrics.class);
                        intent.putExtra("pid", postId);
                        intent.putExtra("lyricsTitle", lyricsTitle);
                        intent.putExtra("Post_Sh_URL", postUrl);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }
                });
                // Only a post of type video gets the play button shown and a listener. For other
                // types the button keeps the visibility the layout gives it.
                if (postType.equals("video")) {
                    findViewById(R.id.playvideo).setVisibility(View.VISIBLE);
                    findViewById(R.id.playvideo).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playVideo(playUrl);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Content stays hidden and the text stays visible for a tap to retry.
                loadingText.setText("مطلبی یافت نشد");
                return;
            }
            // Adapters are made only after the whole parse succeeds, and each load builds new ones
            // over the same lists.
            linkList.setAdapter(new MusicListAdapter(SingleMusic.this, links, getApplicationContext()));
            // Heights are set after setAdapter because setListHeight reads the adapter back from
            // the list.
            setExpandableListHeight(linkList);
            relatedList.setAdapter(new RelatedItemAdapter(SingleMusic.this, relatedPosts));
            setListHeight(relatedList);
            loadingText.setVisibility(View.GONE);
            findViewById(R.id.content).setVisibility(View.VISIBLE);
        }
    }

    class PostErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A tap on the message loads again.
            loadingText.setText("مشکل در ارتباط با سرور");
            Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadPost() {
        loadingText.setText("در حال بارگذاری ...");
        AppController.getInstance().addToRequestQueue(new StringRequest
                (serverUrl + "/app/android/" + ActivityVisibility.versionName + "/post.php", new PostResponseListener(), new PostErrorListener()) {
            @Override
            public int getMethod() {
                // Method here is Request.Method, inherited by the anonymous StringRequest, so the
                // request is a POST carrying getParams.
                return Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", postId);
                return params;
            }
        });
    }

    /**
     * The play_video_with setting: "app" plays in PlayVideo, anything else hands the video to
     * another app.
     */
    private void playVideo(String videoUrl) {
        // With no saved choice the default "share" applies, so the video goes to another app.
        if (getSharedPreferences("Setting", MODE_PRIVATE).getString("play_video_with", "share").equals("app")) {
            Intent intent = new Intent(this, PlayVideo.class);
            intent.putExtra("Video_Url", videoUrl);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.acthold);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videoUrl.replace(" ", "%20")), "video/*");
            startActivity(intent);
        }
    }

    /**
     * Sets the row of the track last started in MusicListAdapter to playing (pause icon) or not
     * (play icon), and ends its spinner.
     */
    private void setRowPlaying(boolean playing) {
        // Both callers check MusicListAdapter.playIcon for null before calling this.
        MusicListAdapter.playIcon.setVisibility(playing ? View.GONE : View.VISIBLE);
        MusicListAdapter.pauseIcon.setVisibility(playing ? View.VISIBLE : View.GONE);
        // The spinner is made determinate and hidden so the row stops looking busy.
        MusicListAdapter.progressBar.setIndeterminate(false);
        MusicListAdapter.progressBar.setVisibility(View.GONE);
    }

    /**
     * MPlayerReceiver's status, every 500 ms while a track plays. "change" and "nochange" come
     * while a track loads or seeks, and change nothing here.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: "play" swaps the row to its pause icon. "stop" turns the row back to play
            // only if it was showing pause, which leaves a row still loading untouched.
            String status = intent.getStringExtra("mpstatus");
            boolean playOrPause = status.equals("play") || status.equals("pause");
            if (MusicListAdapter.playIcon != null) {
                // A stop while the next track loads must leave that row's spinner; "null" (nothing
                // loaded, or the stream failed) frees the row.
                if (playOrPause)
                    setRowPlaying(status.equals("play"));
                else if (status.equals("null") || (status.equals("stop") && MusicListAdapter.pauseIcon.getVisibility() == View.VISIBLE))
                    setRowPlaying(false);
            }
            // Only play or pause for one of this post's track ids moves the cover. updateseekbars
            // arrives as text and is parsed into the ring's value.
            if (playOrPause && trackIds.contains(intent.getStringExtra("mplaypostid"))) {
                playerStatus = status;
                coverBar.setValue(Float.parseFloat(intent.getStringExtra("updateseekbars")));
                passedTime.setText(intent.getStringExtra("PassedTime"));
                remainingTime.setText(intent.getStringExtra("RemainingTime"));
                playPause.setImageResource(status.equals("play") ? R.drawable.ic_pause : R.drawable.ic_play);
                playPause.setVisibility(View.VISIBLE);
            } else if (!status.equals("change") && !status.equals("nochange")) {
                playerStatus = "";
                coverBar.setValue(0);
                passedTime.setText("");
                remainingTime.setText("");
                playPause.setVisibility(View.GONE);
            }
        }
    }

    class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // playerStatus is empty when no track of this post is loaded, so the tap does nothing
            // then.
            if (playerStatus.equals("play")) {
                // As the notification's pause: the player reports "pause" and the notification
                // stays with its play button. The screen shows the pause at once itself.
                MusicNotificationService.playState = "pause";
                sendBroadcast(new Intent("bir3da.app.pause"));
                // Set here without waiting for the next broadcast, so a second tap resumes instead
                // of pausing again.
                playerStatus = "pause";
                playPause.setImageResource(R.drawable.ic_play);
                if (MusicListAdapter.playIcon != null)
                    setRowPlaying(false);
            } else if (playerStatus.equals("pause")) {
                // "p" plays on the loaded track from where it paused; the other extras are unused.
                Intent intent = new Intent("bir3da.app.playalbum");
                // Only the type extra is put, so the playalbum handler reads "p" alone.
                intent.putExtra("postplaytype", "p");
                sendBroadcast(intent);
            }
        }
    }

    /**
     * A touch on the cover seeks the loaded track of this post: the angle from the top, clockwise,
     * is the percent (right 25, bottom 50).
     */
    class SeekTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the finger's lift seeks, and only while a track of this post is loaded.
            // Returning true keeps the whole gesture with this view so the lift is delivered.
            if (event.getAction() == MotionEvent.ACTION_UP && !playerStatus.equals("")) {
                // atan2 of the x offset from centre over the upward y offset measures clockwise
                // from the top. Example: on a 200×200 view, (200,100) gives atan2(100,0) = 90°,
                // and (0,100) gives -90°.
                double angle = Math.toDegrees(Math.atan2(event.getX() - v.getWidth() / 2f, v.getHeight() / 2f - event.getY()));
                Intent intent = new Intent("bir3da.app.updateSeek");
                // Adding 360 and taking the remainder maps -180..180 onto 0..360, and dividing by
                // 3.6 gives 0..100. Example: -90° becomes 270°, which is 75 percent.
                intent.putExtra("SeekPercent", (float) (((angle + 360) % 360) / 3.6));
                sendBroadcast(intent);
            }
            return true;
        }
    }

    class RepeatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The flag is static, so it outlives this screen, and each new SingleMusic shows its
            // current value in onCreate.
            repeatOn = !repeatOn;
            // Full opacity shows repeat on and 0.4 shows it off, the same rule as in onCreate.
            v.setAlpha(repeatOn ? 1f : 0.4f);
        }
    }

    class RelatedItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(SingleMusic.this, SingleMusic.class);
            // The id is read from the tapped row's postid text view, not from relatedPosts by
            // position.
            intent.putExtra("jid", ((TextView) view.findViewById(R.id.postid)).getText().toString());
            // The server is passed on but FromNot is not, so back from a related post just
            // finishes it.
            intent.putExtra("APP_DATA_URL", serverUrl);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification ad, the app may not be running behind this screen.
        if (fromNotification)
            startActivity(new Intent(this, Splash.class));
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_music);
        // A player is made only if none exists yet, so one already set elsewhere is kept.
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        // Checked once per onCreate, so a permission granted later is seen only by the next
        // SingleMusic created.
        storagePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        Bundle extras = getIntent().getExtras();
        postId = extras.getString("jid");
        // The second argument is used when the key is missing.
        serverUrl = extras.getString("APP_DATA_URL", Splash.serverUrl);
        fromNotification = extras.getBoolean("FromNot", false);

        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        ((TextView) findViewById(R.id.subjectp)).setTypeface(typeface);
        ((TextView) findViewById(R.id.postartist)).setTypeface(typeface);
        ((TextView) findViewById(R.id.posttrack)).setTypeface(typeface);
        loadingText = (TextView) findViewById(R.id.txtload);
        loadingText.setTypeface(typeface);
        loadingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPost();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        coverBar = (CircularMusicProgressBar) findViewById(R.id.cover);
        coverBar.setOnTouchListener(new SeekTouchListener());
        passedTime = (TextView) findViewById(R.id.passedtime);
        remainingTime = (TextView) findViewById(R.id.remainingtime);
        playPause = (ImageView) findViewById(R.id.playpause);
        playPause.setOnClickListener(new PlayPauseClickListener());
        View repeat = findViewById(R.id.repeat);
        repeat.setAlpha(repeatOn ? 1f : 0.4f);
        repeat.setOnClickListener(new RepeatClickListener());

        linkList = (ExpandableListView) findViewById(R.id.linklist);
        // Only the adapter's +/- opens and closes a group, since it also sizes the list.
        linkList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        relatedList = (ListView) findViewById(R.id.relatedlist);
        relatedList.setOnItemClickListener(new RelatedItemClickListener());

        // Registered before the updateui broadcast so the player's reply to it is not missed.
        registerReceiver(statusReceiver, new IntentFilter("bir3da.app.upseek"));
        // The player reports its state at once, so a track already loaded shows here.
        sendBroadcast(new Intent("bir3da.app.updateui"));
        loadPost();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate.
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityVisibility.activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible = true;
    }
}
