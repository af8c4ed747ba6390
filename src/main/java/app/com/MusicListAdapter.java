/*
 * Backs an expandable music list in which each group is a PostDetails and its children are the
 * SubtitleInfo entries from getEntries. Group rows and child rows both get download listeners, and
 * each listener's action comes from one of three download-mode settings chosen by getType. Child
 * rows also get a play control. playTrack starts a track through broadcasts and
 * MusicNotificationService. Static fields hold the views and details of the current track, so that
 * MusicItemClickListener and later getChildView calls can switch the play, pause and progress
 * state of the playing row.
 */
package app.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.abdolahi.CircularMusicProgressBar;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

class MusicListAdapter extends BaseExpandableListAdapter {
    /**
     * The three modes are read once in the constructor, so a settings change reaches this adapter
     * only when a new one is built. Each mode is "share" when its key is absent.
     */
    private final String movieDownloadMode;
    private final String albumDownloadMode;
    private final String musicDownloadMode;
    /**
     * Static views of the playing row: child 0 is the play icon, child 1 the pause icon and child
     * 2 the progress bar of a play_music_item layout. They stay null until getChildView finds the
     * playing track or a play click succeeds, and every instance shares them.
     */
    static ProgressBar progressBar = null;
    static ImageView playIcon = null;
    static ImageView pauseIcon = null;
    private static SharedPreferences settingsPrefs;
    private static SharedPreferences postReceiverPrefs;
    private static SharedPreferences.Editor editor;
    private final Activity activity;
    private LayoutInflater inflater;
    private List<PostDetails> items;
    private Typeface typeface;
    private Context context;
    /**
     * Details of the last track handed to playTrack. They are written inside its delayed Runnable,
     * so they change only after that delay.
     */
    static String currentFileUrl;
    static String currentPostId;
    static String currentArtist;
    static String currentTrack;

    MusicListAdapter(Activity activity, List<PostDetails> items, Context context) {
        this.activity = activity;
        this.items = items;

        this.typeface = Typeface
                .createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
        this.context = context;
        postReceiverPrefs = this.activity.getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);
        settingsPrefs = this.activity.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        // load download mode ar setting
        this.movieDownloadMode = settingsPrefs.getString("downloadwith_movie", "share");
        this.albumDownloadMode = settingsPrefs.getString("downloadwith_album", "share");
        this.musicDownloadMode = settingsPrefs.getString("downloadwith_music", "share");


    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public Object getChild(int p1, int p2) {
        // Children come from the group's entry list, so p1 indexes the groups and p2 indexes that
        // group's entries.
        return items.get(p1).getEntries().get(p2);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The cast requires every entry of a group to be a SubtitleInfo. A fresh view is inflated
        // on every call and any convertView is ignored, so listeners and icon state never carry
        // over from another child.
        final SubtitleInfo m = (SubtitleInfo) items.get(groupPosition).getEntries().get(childPosition);
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (m.getFileUrl().equals("title")) {
            convertView = inflater.inflate(R.layout.row_link_music_subject, null);
        } else {
            convertView = inflater.inflate(R.layout.row_link_music_listitem_archive_songs, null);
        }
        postReceiverPrefs = activity.getSharedPreferences("postreceivercnt", Context.MODE_PRIVATE);
        String myDownloadMode;
        // "video" picks the movie mode, "zip" picks the album mode, and any other type picks the
        // music mode.
        switch (m.getType()) {

            case "video":
                myDownloadMode = movieDownloadMode;
                break;
            case "zip":
                myDownloadMode = albumDownloadMode;
                break;
            default:
                myDownloadMode = musicDownloadMode;
                break;
        }

        final TextView author = convertView.findViewById(R.id.titleurl);
        final TextView fileUrlView = convertView.findViewById(R.id.fileurl);
        RelativeLayout play_item = convertView.findViewById(R.id.play_music_item);
        author.setText(m.getLabel());
        author.setTypeface(typeface);
        fileUrlView.setText(m.getFileUrl());
        // The label and the icld icon get the same download behaviour through two separate
        // listener objects.
        author.setOnClickListener(new ChildDownloadListener(m, myDownloadMode));
        convertView.findViewById(R.id.icld).setOnClickListener(new ChildDownloadListener(m, myDownloadMode));
        play_item.setOnClickListener(new MusicItemClickListener(m));
        // Only the child whose track id matches the service's postId takes over the static views.
        // Its icons then follow playState: "play" or "nochange" shows pause, "pause" shows play,
        // and "change" hides both behind a white spinning progress bar. Any other state leaves the
        // layout defaults.
        if (MusicNotificationService.postId.equals(m.getTrackId())) {
            Log.e("StatusBtn ", "right here . #1");
            Log.e("StatusBtn ", "right here . #2");
            playIcon = (ImageView) play_item.getChildAt(0);
            pauseIcon = (ImageView) play_item.getChildAt(1);
            progressBar = (ProgressBar) play_item.getChildAt(2);
            if (MusicNotificationService.playState.equals("play") || MusicNotificationService.playState.equals("nochange")) {
                playIcon.setVisibility(View.GONE);
                pauseIcon.setVisibility(View.VISIBLE);
            } else if (MusicNotificationService.playState.equals("pause")) {
                playIcon.setVisibility(View.VISIBLE);
                pauseIcon.setVisibility(View.GONE);
            } else if (MusicNotificationService.playState.equals("change")) {
                playIcon.setVisibility(View.GONE);
                pauseIcon.setVisibility(View.GONE);
                progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return items.get(groupPosition).getEntries().size();
    }

    /**
     * Returns false and shows a toast when fileUrl is empty. Otherwise it stores "cntplaystatus"
     * as "play", schedules the start and returns true at once, before the track actually starts.
     * When stopIt is set, a stop broadcast goes out first and the start waits 1000 ms instead of
     * 100 ms, so the stop is sent well ahead of the play broadcast.
     */
    private boolean playTrack(final String fileUrl, final String info, final String postId, final String defaultArtist, final String imageUrl, boolean stopIt) {
        boolean result = false;
        if (!fileUrl.equals("")) {
            editor = postReceiverPrefs.edit();
            editor.putString("cntplaystatus", "play");
            editor.commit();
            long timerDelay = 100;
            if (stopIt) {
                Intent intent = new Intent("bir3da.app.stop");
                activity.sendBroadcast(intent);
                timerDelay = 1000;
            }
            // new Handler() binds to the looper of the calling thread, which for a click is the UI
            // thread.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                public void run() {
                    // Info is split on " - ". "Artist - Song" gives artist "Artist" and track
                    // "Song", while "Song" alone gives the default artist and track "Song". For "A
                    // - B - C" only "A" and "B" are used.
                    String[] pptitle = info.split(" - ");
                    currentFileUrl = fileUrl;
                    currentPostId = postId;
                    if (pptitle.length > 1) {
                        currentArtist = pptitle[0].trim();
                        currentTrack = pptitle[1].trim();
                    } else {
                        currentArtist = defaultArtist;
                        currentTrack = pptitle[0].trim();
                    }
                    // The notification service is started before the play broadcast. playState is
                    // set to "nochange" just before sending, and getChildView shows that state as
                    // the pause icon.
                    showForegroundNotification(currentArtist, currentTrack, imageUrl);
                    Intent intent = new Intent("bir3da.app.play");
                    intent.putExtra("fileurl", currentFileUrl);
                    intent.putExtra("postid", currentPostId);
                    intent.putExtra("postplaytype", "d");
                    intent.putExtra("postpptitle", currentArtist + " - " + currentTrack);
                    MusicNotificationService.playState = "nochange";
                    activity.sendBroadcast(intent);

                }
            }, timerDelay);


            result = true;
        } else {
            Toast.makeText(activity,
                    "آدرس موزیک مورد نظر یافت نشد .",
                    Toast.LENGTH_LONG).show();
            result = false;
        }


        return result;
    }

    private void showForegroundNotification(final String artist, final String track, String image) {
        Intent mIntent = new Intent(activity, MusicNotificationService.class);

        mIntent.putExtra("send_artist", artist);
        mIntent.putExtra("send_track", track);
        mIntent.putExtra("send_image", image);

        // The album art handed to the service is whatever bitmap
        // CircularMusicProgressBar.lastBitmap holds at this moment; the image URL goes along
        // separately as the "send_image" extra.
        MusicNotificationService.setAlbumArt(CircularMusicProgressBar.lastBitmap);
        mIntent.setAction("bir3da.notify.action.startforeground");
        activity.startService(mIntent);
    }

    @Override
    public long getCombinedChildId(long p1, long p2) {
        return 0L;
    }

    @Override
    public long getCombinedGroupId(long p1) {
        return 0L;
    }

    @Override
    public Object getGroup(int p1) {
        return items.get(p1);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int p1) {
        return p1;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        final PostDetails m = items.get(groupPosition);
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // As in getChildView, a fresh row is inflated on every call. Both layouts must supply
        // titleurl, fileurl, icld and CollapseGroup, because these lookups run for title groups
        // too.
        if (m.getLink().equals("title")) {
            convertView = inflater.inflate(R.layout.row_link_music_subject, null);
        } else {
            convertView = inflater.inflate(R.layout.row_link_music_listitem, null);

        }
        String selectedDownloadMode;
        // Groups pick their mode from getType, using the same mapping as children.
        switch (m.getType()) {

            case "video":
                selectedDownloadMode = movieDownloadMode;
                break;
            case "zip":
                selectedDownloadMode = albumDownloadMode;
                break;
            default:
                selectedDownloadMode = musicDownloadMode;
                break;
        }


        final TextView author = convertView.findViewById(R.id.titleurl);
        final TextView fileUrlView = convertView.findViewById(R.id.fileurl);
        author.setText(m.getLabel());
        author.setTypeface(typeface);
        fileUrlView.setText(m.getLink());

        author.setOnClickListener(new GroupDownloadListener(m, selectedDownloadMode));
        convertView.findViewById(R.id.icld).setOnClickListener(new GroupDownloadListener(m, selectedDownloadMode));

        TextView collapseToggle = convertView.findViewById(R.id.CollapseGroup);

        // The toggle shows only for groups that have entries. The click uses the isExpanded value
        // passed to this bind, and after collapseGroup or expandGroup the list binds the group
        // again, so the next click sees the new state. The parent must be an ExpandableListView
        // for the casts to hold.
        if (m.getEntries().size() > 0) {
            if (isExpanded)
                collapseToggle.setText("-");
            else
                collapseToggle.setText("+");
            collapseToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    if (isExpanded) {
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                        collapseToggle.setText("+");
                        SingleMusic.setExpandableListHeight((ExpandableListView) parent);
                    } else {
                        ((ExpandableListView) parent).expandGroup(groupPosition, true);
                        collapseToggle.setText("-");
                        SingleMusic.setExpandableListHeight((ExpandableListView) parent);
                    }
                }
            });
        } else
            collapseToggle.setVisibility(View.GONE);


        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int p1, int p2) {
        return true;
    }

    /**
     * Reports false even when there are no groups.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onGroupCollapsed(int p1) {
    }

    @Override
    public void onGroupExpanded(int p1) {
    }

    /**
     * Title rows ignore the click. Without SingleMusic's storage permission flag, the URL is
     * opened in another app whatever the mode. With the flag, "app" downloads and "share" opens,
     * and any other mode does nothing.
     */
    private class GroupDownloadListener implements View.OnClickListener {
        final PostDetails link;
        final String downloadMode;

        GroupDownloadListener(PostDetails link, String downloadMode) {
            this.link = link;
            this.downloadMode = downloadMode;
        }

        @Override
        public void onClick(View v) {
            if (!link.getLink().equals("title")) {

                if (!SingleMusic.storagePermissionGranted) {
                    openUrl(link.getLink());
                } else {
                    if (downloadMode.equals("app")) {

                        String decodedLink = URLDecoder.decode(link.getLink());
                        String[] splitedUrlLink = decodedLink.split("/");
                        // The raw URL is passed while the file name comes from the decoded link.
                        downloadFile(link.getLink(), splitedUrlLink[splitedUrlLink.length - 1], link.getType());
                    }
                    if (downloadMode.equals("share"))
                        openUrl(link.getLink());
                }
            }
        }
    }

    /**
     * Decodes and trims the link, then re-encodes spaces as %20, so "a%20b" and "a+b" both become
     * "a%20b" before another app is asked to view it.
     */
    private void openUrl(String url) {//open file for view
        url = URLDecoder.decode(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(url.trim().replace(" ", "%20")));

        activity.startActivity(intent);
    }

    //==============================================================Download APP
    private void downloadFile(String url, String fileName, String type) {
        String toastText = "";

        // The parent folder is handled before its three subfolders because File.mkdir creates only
        // one level.
        File direct = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da");
        File mmusic = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da/Music");
        File malbum = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da/Album");
        File mvideo = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da/Video");

        if (!direct.exists()) {

            direct.mkdir();
        }
        if (!mmusic.exists()) {

            mmusic.mkdir();
        }
        if (!malbum.exists()) {

            malbum.mkdir();
        }
        if (!mvideo.exists()) {

            mvideo.mkdir();
        }


        // The types here are getType values: "zip" picks the album toast and folder, "video" picks
        // the video ones, and anything else picks the music ones.
        switch (type) {

            case "video":
                toastText = "شروع دانلود موزیک ویدئو ...";
                Toast.makeText(activity,
                        toastText,
                        Toast.LENGTH_LONG).show();


                break;
            case "zip":
                toastText = "شروع دانلود آلبوم ...";
                Toast.makeText(activity,
                        toastText,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                toastText = "شروع دانلود موزیک ...";
                Toast.makeText(activity,
                        toastText,
                        Toast.LENGTH_LONG).show();
                break;

        }


        String targetDir = "";
        switch (type) {

            case "video":
                targetDir = mvideo.toString();
                break;
            case "zip":
                targetDir = malbum.toString();
                break;
            default:
                targetDir = mmusic.toString();

        }

        // Callers pass the raw link, so only spaces are replaced and an existing "%20" stays as
        // is. A new DownloadController starts only when isNameActive returns false for this exact
        // URL string.
        url = url.trim().replace(" ", "%20");

        if (!DownloadController.isNameActive(url)) {
            DownloadController downloadController = new DownloadController(url, 1, targetDir, fileName, context, type);
            downloadController.startDownload();
        }

    }

    private class ChildDownloadListener implements View.OnClickListener {
        final SubtitleInfo m;
        final String downloadMode;

        ChildDownloadListener(SubtitleInfo m, String downloadMode) {
            this.m = m;
            this.downloadMode = downloadMode;
        }

        /**
         * Follows the same rules as GroupDownloadListener, applied to the child's getFileUrl and
         * getType.
         */
        @Override
        public void onClick(View v) {
            if (!m.getFileUrl().equals("title")) {
                if (!SingleMusic.storagePermissionGranted) {
                    openUrl(m.getFileUrl());
                } else {
                    if (downloadMode.equals("app")) {

                        String decodedLink = URLDecoder.decode(m.getFileUrl());
                        String[] splitedUrlLink = decodedLink.split("/");
                        downloadFile(m.getFileUrl(), splitedUrlLink[splitedUrlLink.length - 1], m.getType());
                    }
                    if (downloadMode.equals("share"))
                        openUrl(m.getFileUrl());
                }
            }
        }
    }

    private class MusicItemClickListener implements View.OnClickListener {
        final SubtitleInfo m;

        MusicItemClickListener(SubtitleInfo m) {
            this.m = m;
        }

        /**
         * The clicked view is the play_music_item layout, so its children 0, 1 and 2 are the play
         * icon, pause icon and progress bar. A visible play icon means start, and stopIt is true
         * when another track is current in the service, so that track is stopped first.
         */
        @Override
        public void onClick(View v) {
            RelativeLayout inner = (RelativeLayout) v;
            if (inner.getChildAt(0).getVisibility() == View.VISIBLE) {
                boolean stopIt = !m.getTrackId().equals(MusicNotificationService.postId);
                if (playTrack(m.getFileUrl(), m.getInfo(), m.getTrackId(), m.getArtist(), m.getImageUrl(), stopIt)) {
                    // Before this row takes over, the previously playing row, if any, is reset to
                    // its play icon with the spinner hidden. The statics then point at this row,
                    // which shows a spinner in place of its play icon.
                    if (playIcon != null) {
                        playIcon.setVisibility(View.VISIBLE);
                        pauseIcon.setVisibility(View.GONE);
                        progressBar.setIndeterminate(false);
                        progressBar.setVisibility(View.GONE);
                    }
                    playIcon = (ImageView) inner.getChildAt(0);
                    pauseIcon = (ImageView) inner.getChildAt(1);
                    progressBar = (ProgressBar) inner.getChildAt(2);

                    playIcon.setVisibility(View.GONE);
                    progressBar.setIndeterminate(true);
                    progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else if (inner.getChildAt(1).getVisibility() == View.VISIBLE) {
                MusicNotificationService.playState = "pause";
                pauseIcon.setVisibility(View.GONE);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
