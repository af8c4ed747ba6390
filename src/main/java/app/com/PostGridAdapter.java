/*
 * Fills a grid with one cell per PostDetailsItem. Each cell shows a thumbnail loaded through
 * Volley's NetworkImageView and the shared ImageLoader, the title and track text, an icon for the
 * post type, and view, like and comment counts converted by PersianNumbers. Tapping a cell opens
 * SingleMusic for its post id. The "more" button opens a bottom dialog whose share row sends
 * title, track and link through the system chooser.
 */
package app.com;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import unnamed.PersianNumbers;

public class PostGridAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<PostDetailsItem> items;
    /**
     * Taken from the AppController singleton when the adapter is built; getView fetches it again
     * if it is null.
     */
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private Typeface typeface;

    public PostGridAdapter(Activity activity, List<PostDetailsItem> items) {
        this.activity = activity;
        this.items = items;
        this.typeface = Typeface
                .createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");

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
    public View getView(int position, View convertView, ViewGroup parent) {

        PostDetailsItem m = items.get(position);


        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);






                // One layout serves every cell, so a recycled convertView can be reused without
                // checking a view type.
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.row_griditem, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();
        final NetworkImageView thumbNail = (NetworkImageView) convertView
                .findViewById(R.id.thumbnail);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView track = (TextView) convertView.findViewById(R.id.track);
        TextView id = (TextView) convertView.findViewById(R.id.postid);


        TextView posttype = (TextView) convertView.findViewById(R.id.posttype);
        TextView view_cnt = (TextView) convertView.findViewById(R.id.count_view);
        TextView like_cnt = (TextView) convertView.findViewById(R.id.count_like);
        TextView com_cnt = (TextView) convertView.findViewById(R.id.count_cm);
        TextView date = (TextView) convertView.findViewById(R.id.dateTV);




        String pwriter = m.getTitle();
        String ptitle = m.getTrack();

        title.setTypeface(typeface);
        track.setTypeface(typeface);
        date.setTypeface(typeface);
        // Selected state lets the title and track scroll as marquee text when their layout enables
        // it.
        title.setSelected(true);
        track.setSelected(true);


        // New listeners on each bind carry this cell's post id and texts, replacing those of a
        // recycled cell.
        convertView.findViewById(R.id.gvp).setOnClickListener(new OpenPostListener(m.getPostId()));
        convertView.findViewById(R.id.postmoreitem).setOnClickListener(new PostMoreListener(pwriter, ptitle, m));

        //SET ICON
        final ImageView videoicon = (ImageView) convertView.findViewById(R.id.ic_video);
        final ImageView musicicon = (ImageView) convertView.findViewById(R.id.ic_music);
        final ImageView albumicon = (ImageView) convertView.findViewById(R.id.ic_album);

        // Only "mp3", "album" and "video" change the icons. Any other type leaves them as the
        // layout or a recycled cell left them.
        if (m.getPostType().equals("mp3")) {


            musicicon.setVisibility(View.VISIBLE);
            albumicon.setVisibility(View.INVISIBLE);
            videoicon.setVisibility(View.INVISIBLE);
        }

        if (m.getPostType().equals("album")) {


            musicicon.setVisibility(View.INVISIBLE);
            albumicon.setVisibility(View.VISIBLE);
            videoicon.setVisibility(View.INVISIBLE);
        }
        if (m.getPostType().equals("video")) {


            musicicon.setVisibility(View.INVISIBLE);
            albumicon.setVisibility(View.INVISIBLE);
            videoicon.setVisibility(View.VISIBLE);
        }



        thumbNail.setImageUrl(m.getImage(), imageLoader);


        title.setText(pwriter);
        // The time is shown with three leading spaces.
        date.setText("   " + m.getTime());
        track.setText(ptitle);

        id.setText(m.getPostId());

        // Views are grouped with US separators before digit conversion, so "1234567" becomes
        // "1,234,567". A value Long.valueOf cannot parse, such as null or "12k", throws, and the
        // fallback text is shown instead.
        try {
            final NumberFormat format1 = NumberFormat.getInstance(Locale.US);
            format1.setGroupingUsed(true);
            final String formatted = format1.format(Long.valueOf(m.getViews()));
            view_cnt.setText(PersianNumbers.toPersianDigits(formatted));

        } catch (Exception e) {
            view_cnt.setText("\u06f0");


        }
        try {


            // Likes are converted without grouping. Any exception from the conversion leaves the
            // same fallback text.
            like_cnt.setText(PersianNumbers.toPersianDigits(m.getLikes()));

        } catch (Exception e) {
            like_cnt.setText("\u06f0");


        }
        try {


            // Comments follow the same rule as likes: converted without grouping, with the
            // fallback text on any exception.
            com_cnt.setText(PersianNumbers.toPersianDigits(m.getComments()));

        } catch (Exception e) {
            com_cnt.setText("\u06f0");


        }

        posttype.setText(m.getPostType());
        return convertView;
    }


    //DIALOG FOR share MORE ==========


    private void showShareDialog(final String sharetext) {


        //CUSTOM MATERIALDESIGN DIALOG start xml
        LayoutInflater li = activity.getLayoutInflater();
        // The dialog uses the MaterialDialogSheet style, spans the screen width, wraps its height,
        // sits at the bottom and can be cancelled.
        View dialogView = li.inflate(R.layout.popup_more_post, null);
        final Dialog mBottomSheetDialog = new Dialog(activity, R.style.MaterialDialogSheet);
        final TextView topic = (TextView) dialogView.findViewById(R.id.popupsharefa);
        topic.setTypeface(typeface);

        mBottomSheetDialog.setContentView(dialogView);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();
        //END


        dialogView.findViewById(R.id.sharepostlayout).setOnClickListener(new ShareLinkListener(mBottomSheetDialog, sharetext));
    }

    private class ShareLinkListener implements View.OnClickListener {
        final Dialog dialog;
        final String shareText;

        ShareLinkListener(Dialog dialog, String shareText) {
            this.dialog = dialog;
            this.shareText = shareText;
        }

        @Override
        public void onClick(View v) {
            // Dismissing first removes the sheet before the chooser appears. The text goes out as
            // plain text to whichever app the user picks.
            dialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            activity.startActivity(Intent.createChooser(intent, "اشتراک گذاری با ..."));
        }
    }

    private class OpenPostListener implements View.OnClickListener {
        final String postId;

        OpenPostListener(String postId) {
            this.postId = postId;
        }

        @Override
        public void onClick(View v) {
            // The post id travels as the "jid" extra, and the fade-in animation replaces the
            // default transition.
            Intent intent = new Intent(activity, SingleMusic.class);
            intent.putExtra("jid", postId);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }
    }

    private class PostMoreListener implements View.OnClickListener {
        final String title;
        final String track;
        final PostDetailsItem post;

        PostMoreListener(String title, String track, PostDetailsItem post) {
            this.title = title;
            this.track = track;
            this.post = post;
        }

        @Override
        public void onClick(View v) {
            // The share text is a fixed first line, then "title - track" followed by a space, a
            // newline, a space and the post link.
            showShareDialog("برنامه بیرصدا\n" + title + " - " + track + " \n " + post.getLink());
        }
    }
}
