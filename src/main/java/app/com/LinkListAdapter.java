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
 * getImage decides the row kind: "title" is a section header, "subtitle" opens SubTitle, and
 * anything else is treated as a file URL.
 */
class LinkListAdapter extends BaseAdapter {
    private final Activity activity;
    private LayoutInflater inflater;
    private List<PostDetails> items;
    private Typeface typeface;
    /**
     * This is static and shared by all instances, and getView reloads it on every bind.
     */
    private static SharedPreferences settings;
    private String myDownloadMode;
    private Context context;

    LinkListAdapter(Activity activity, List<PostDetails> items, Context contex2) {
        this.activity = activity;
        this.items = items;

        this.typeface = Typeface
                .createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
        this.context = contex2;

    }


    /**
     * Decoding also turns '+' into a space, and only spaces are re-encoded. For example, "a+b%20c"
     * becomes "a%20b%20c".
     */
    private void openUrl(String erl) {//open file for view
        erl=URLDecoder.decode(erl);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(erl.trim().replace(" ", "%20")));

        activity.startActivity(intent);
    }

    //==============================================================Download APP
    private void downloadFile(String dwnload_file_path, String name, String TYPE) {
        String DownloadUrl = dwnload_file_path;
        String fileName = name;
        // mkdir does not create missing parents, so the base folder must be made before its
        // subfolders.
        File direct = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da");


        File mmusic = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da/Music");
        File malbum = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da/Album");
        File mvideo = new File(Environment.getExternalStorageDirectory().toString(), "myBir3da/Video");
        String tttt = "";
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
        // Any TYPE other than "video" or "album" is treated as music, for both the toast and the
        // folder.
        switch (TYPE) {
            case "video":
                tttt = "شروع دانلود موزیک ویدئو ...";
                Toast.makeText(activity,
                        tttt,
                        Toast.LENGTH_LONG).show();

                break;
            case "album":
                tttt = "شروع دانلود آلبوم ...";
                Toast.makeText(activity,
                tttt,
                Toast.LENGTH_LONG).show();
                break;
            default:
                tttt = "شروع دانلود موزیک ...";
                Toast.makeText(activity,
                        tttt,
                        Toast.LENGTH_LONG).show();
                break;
        }
        String f = "";
        switch (TYPE) {

            case "video":
                f = mvideo.toString();
                break;
            case "album":
                f = malbum.toString();
                break;
            default:
                f = mmusic.toString();

        }


        // The encoded URL is both the download address and the key isNameActive is checked
        // against, so a repeat tap on an active URL starts nothing.
        DownloadUrl = DownloadUrl.trim().replace(" ", "%20");
        if (!DownloadController.isNameActive(DownloadUrl)) {
            DownloadController myDd = new DownloadController(DownloadUrl, 1, f, fileName, context, TYPE);
            myDd.startDownload();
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
        return 3;
    }

    /**
     * The three row kinds of getView, so a recycled row handed in is always of the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        String image = items.get(position).getImage();
        return image.equals("title") ? 0 : image.equals("subtitle") ? 1 : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final PostDetails m = items.get(position);


        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (m.getImage().equals("title")) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.row_link_listitem_subject, null);


        } else if (m.getImage().equals("subtitle")) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.row_link_listitem_subtitle, null);

        } else {

            if (convertView == null)
                convertView = inflater.inflate(R.layout.row_link_listitem, null);

        }
        // The mode is read on every bind, so a settings change applies without a new adapter. It
        // defaults to "share".
        settings = activity.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        myDownloadMode = settings.getString("downloadwith_movie", "share");

        RelativeLayout bg = (RelativeLayout) convertView.findViewById(R.id.lnly1);
        final TextView author = (TextView) convertView.findViewById(R.id.titleurl);

        final TextView thumb = (TextView) convertView.findViewById(R.id.fileurl);
        final TextView size = (TextView) convertView.findViewById(R.id.filesize);


        author.setText(m.getAuthor());

        author.setTypeface(typeface);
        thumb.setText(m.getImage());
        // Each space becomes a line break, e.g. "12 MB" shows on two lines.
        String newsize = m.getUrl().replace(" ", "\n");

        size.setText(newsize);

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
            if (link.getImage().equals("title")) {
                // section headers are not clickable
            } else if (link.getImage().equals("subtitle")) {
                Intent intent = new Intent(activity, SubTitle.class);
                intent.putExtra("postid", link.getName());
                intent.putExtra("eid", link.getUrl());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            } else {
                // "app" downloads and "share" opens the link externally. Any other stored value
                // does nothing.
                if (myDownloadMode.equals("app")) {
                    String decodedLink = URLDecoder.decode(link.getImage());
                    // The file name is the last path segment of the decoded link, and TYPE comes from
                    // the text after its last dot: "zip" is an album, "mp3" music, anything else a
                    // video. For example, ".../My%20Song.mp3" gives "My Song.mp3" and "music".
                    String[] filename = decodedLink.split("/");
                    String[] format = decodedLink.split("\\.");
                    String extension = format[format.length - 1].toLowerCase();

                    downloadFile(URLDecoder.decode(link.getImage()), filename[filename.length - 1], extension.equals("zip") ? "album" : extension.equals("mp3") ? "music" : "video");

                }
                if (myDownloadMode.equals("share")) {
                    openUrl(link.getImage());
                }

            }

        }
    }
}
