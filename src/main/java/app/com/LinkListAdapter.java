/*
 * Backs a list of link rows, each a PostDetails whose getLink value picks one of three layouts
 * through getItemViewType and getView. getView binds the label, link and size text and attaches a
 * LinkClickListener to the row background. On click, section headers do nothing, "subtitle" rows
 * open the SubTitle screen, and file rows either start an in-app download through downloadFile and
 * DownloadController or hand the URL to another app through openUrl. Which of the two happens
 * depends on the "downloadwith_movie" setting, which getView reads.
 */
package app.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

/**
 * getLink decides the row kind: "title" is a section header, "subtitle" opens SubTitle, and
 * anything else is treated as a file URL.
 */
class LinkListAdapter extends BaseAdapter {
    private final Activity activity;
    private LayoutInflater inflater;
    private List<PostDetails> items;
    private Typeface typeface;
    /**
     * Static, so every instance shares it; getView reassigns it from the "Setting" preferences on
     * each bind.
     */
    private static SharedPreferences settings;
    /**
     * Written by each getView and read by the click listener, so a click uses the mode from the
     * most recent bind of any row, with "share" when the key is absent.
     */
    private String myDownloadMode;
    private Context context;

    LinkListAdapter(Activity activity, List<PostDetails> items, Context context) {
        this.activity = activity;
        this.items = items;

        // Loaded once here and reused for every label, rather than read from assets for each row.
        this.typeface = Typeface
                .createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
        this.context = context;

    }


    /**
     * Decoding first and then encoding only spaces makes encoded and plain links end up alike:
     * "a%20b.mp3" and "a b.mp3" both become "a%20b.mp3". Because URLDecoder also turns "+" into a
     * space, "a+b.mp3" becomes "a%20b.mp3" too.
     */
    private void openUrl(String url) {//open file for view
        url=URLDecoder.decode(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(url.trim().replace(" ", "%20")));

        activity.startActivity(intent);
    }

    //==============================================================Download APP
    private void downloadFile(String fileUrl, String fileName, String type) {
        String downloadUrl = fileUrl;
        // The four folders sit under the external storage root. The parent is handled first
        // because File.mkdir creates only one level, so the subfolders could not be made without
        // it.
        File direct = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da");


        File mmusic = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da/Music");
        File malbum = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da/Album");
        File mvideo = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da/Video");
        String message = "";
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
        // Any type other than "video" or "album" is treated as music, for both the toast and the
        // folder.
        switch (type) {
            case "video":
                message = "شروع دانلود موزیک ویدئو ...";
                Toast.makeText(activity,
                        message,
                        Toast.LENGTH_LONG).show();

                break;
            case "album":
                message = "شروع دانلود آلبوم ...";
                Toast.makeText(activity,
                message,
                Toast.LENGTH_LONG).show();
                break;
            default:
                message = "شروع دانلود موزیک ...";
                Toast.makeText(activity,
                        message,
                        Toast.LENGTH_LONG).show();
                break;
        }
        // Uses the same type rule as the toast: "video" goes to Video, "album" goes to Album, and
        // anything else, including "music", goes to Music.
        String folder = "";
        switch (type) {

            case "video":
                folder = mvideo.toString();
                break;
            case "album":
                folder = malbum.toString();
                break;
            default:
                folder = mmusic.toString();

        }


        // Spaces are re-encoded because the caller passes a decoded link. When isNameActive
        // returns true for this URL, no new DownloadController is created.
        downloadUrl = downloadUrl.trim().replace(" ", "%20");
        if (!DownloadController.isNameActive(downloadUrl)) {
            DownloadController download = new DownloadController(downloadUrl, 1, folder, fileName, context, type);
            download.startDownload();
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType returns (0, 1, 2), since the list keeps one
        // recycling pool per view type.
        return 3;
    }

    /**
     * The three row kinds of getView, so a recycled row handed in is always of the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        String image = items.get(position).getLink();
        return image.equals("title") ? 0 : image.equals("subtitle") ? 1 : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final PostDetails m = items.get(position);


        // The inflater is fetched on the first bind and then kept.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A layout is inflated only when no convertView is handed in. A recycled one is reused as
        // is, which relies on getItemViewType giving it the same layout.
        if (m.getLink().equals("title")) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.row_link_listitem_subject, null);


        } else if (m.getLink().equals("subtitle")) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.row_link_listitem_subtitle, null);

        } else {

            if (convertView == null)
                convertView = inflater.inflate(R.layout.row_link_listitem, null);

        }
        // Re-read on every bind, so a changed setting takes effect once rows are bound again.
        settings = activity.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        myDownloadMode = settings.getString("downloadwith_movie", "share");

        // All three layouts must supply lnly1, titleurl, fileurl and filesize, because these
        // lookups run for every row kind.
        RelativeLayout bg = (RelativeLayout) convertView.findViewById(R.id.lnly1);
        final TextView labelText = (TextView) convertView.findViewById(R.id.titleurl);

        final TextView linkText = (TextView) convertView.findViewById(R.id.fileurl);
        final TextView size = (TextView) convertView.findViewById(R.id.filesize);


        labelText.setText(m.getLabel());

        labelText.setTypeface(typeface);
        linkText.setText(m.getLink());
        // Each space in the getUrl text becomes a line break in the size field, so "12 MB" shows
        // as "12" above "MB".
        String newsize = m.getUrl().replace(" ", "\n");

        size.setText(newsize);

        // A fresh listener per bind ties the click to this position's item and replaces the one a
        // recycled row carried.
        bg.setOnClickListener(new LinkClickListener(m));
        return convertView;
    }

    private class LinkClickListener implements View.OnClickListener {
        final PostDetails link;

        LinkClickListener(PostDetails link) {
            this.link = link;
        }

        @Override
        public void onClick(View v) {
            if (link.getLink().equals("title")) {
                // section headers are not clickable
            } else if (link.getLink().equals("subtitle")) {
                // The post id comes from getName and the "eid" extra from getUrl. The slide
                // animations replace the default activity transition.
                Intent intent = new Intent(activity, SubTitle.class);
                intent.putExtra("postid", link.getName());
                intent.putExtra("eid", link.getUrl());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            } else {
                // Only "app" and "share" do anything; any other stored mode makes a file row do
                // nothing when clicked.
                if (myDownloadMode.equals("app")) {
                    String decodedLink = URLDecoder.decode(link.getLink());
                    // The file name is the last path segment of the decoded link, and the type comes from
                    // the text after its last dot: "zip" is an album, "mp3" music, anything else a
                    // video. For example, ".../My%20Song.mp3" gives "My Song.mp3" and "music".
                    String[] filename = decodedLink.split("/");
                    String[] format = decodedLink.split("\\.");
                    String extension = format[format.length - 1].toLowerCase();

                    // The link is decoded before it is passed, so downloadFile only has spaces to
                    // re-encode. A link with no dot yields the whole link as its extension, which
                    // is neither "zip" nor "mp3", so it is handled as "video".
                    downloadFile(URLDecoder.decode(link.getLink()), filename[filename.length - 1], extension.equals("zip") ? "album" : extension.equals("mp3") ? "music" : "video");

                }
                if (myDownloadMode.equals("share")) {
                    openUrl(link.getLink());
                }

            }

        }
    }
}
