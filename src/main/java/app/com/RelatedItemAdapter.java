/*
 * Backs a list of related posts: each row shows a network thumbnail, the decoded title, track and
 * summary in a custom font, and the post's id and type. A row's "more" view opens a bottom dialog
 * whose share entry sends "title - track" and the post link as plain text through the system
 * chooser.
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
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.net.URLDecoder;
import java.util.List;

public class RelatedItemAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<PostDetailsItem> posts;
    /**
     * Created from the app-wide AppController; getView fetches it again if it is ever null.
     */
    com.android.volley.toolbox.ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private Typeface typeface;

    public RelatedItemAdapter(Activity activity, List<PostDetailsItem> posts) {
        this.activity = activity;
        this.posts = posts;
        // Loaded from assets once per adapter and reused for every row and the share dialog.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int location) {
        return posts.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PostDetailsItem m = posts.get(position);
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_relateditem, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        NetworkImageView thumbNail = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView track = (TextView) convertView.findViewById(R.id.track);
        TextView summary = (TextView) convertView.findViewById(R.id.cntinfo);
        TextView postid = (TextView) convertView.findViewById(R.id.postid);
        TextView posttype = (TextView) convertView.findViewById(R.id.posttype);

        String titleString , trackString , summaryString ;

        // The stored text is decoded twice, so a value encoded twice comes back plain: "%2520"
        // becomes "%20" and then a space.
        titleString = URLDecoder.decode(URLDecoder.decode(m.getTitle()));

        trackString = URLDecoder.decode(URLDecoder.decode(m.getTrack()));

        summaryString = URLDecoder.decode(URLDecoder.decode(m.getSummary()));


        convertView.findViewById(R.id.postmoreitem).setOnClickListener(new MoreClickListener(titleString,trackString,m));

        title.setTypeface(typeface);
        track.setTypeface(typeface);
        summary.setTypeface(typeface);
        // Selection lets these TextViews scroll long text when their layout uses marquee
        // ellipsizing.
        title.setSelected(true);
        track.setSelected(true);
        summary.setSelected(true);


        thumbNail.setImageUrl(m.getImage(), imageLoader);
        title.setText(titleString);
        track.setText(trackString);
        summary.setText(summaryString);
        // Id and type are shown as stored, without decoding.
        postid.setText(m.getPostId());
        posttype.setText(m.getPostType());


        return convertView;
    }

    /**
     * Captures the already decoded title and track, plus the post for its link, at bind time.
     */
    class MoreClickListener implements View.OnClickListener {
        final String title;
        final String track;
        final PostDetailsItem post;

        MoreClickListener(String title, String track, PostDetailsItem post) {
            this.title = title;
            this.track = track;
            this.post = post;
        }

        @Override
        public void onClick(View v) {
            // The share text is a fixed header line, then "title - track", then the post link.
            showShareDialog("برنامه نمونه" + "\n" + title + " - " + track +" \n "+ post.getLink());
        }
    }

    /**
     * Builds a new full-width, cancelable dialog pinned to the bottom on every tap; its share
     * entry is wired after the dialog is shown.
     */
    public void showShareDialog(String shareText) {

        View view = activity.getLayoutInflater().inflate(R.layout.popup_more_post, null);

        Dialog mBottomSheetDialog = new Dialog(activity, R.style.MaterialDialogSheet);

        TextView popupshareFa = (TextView) view.findViewById(R.id.popupsharefa);

        popupshareFa.setTypeface(typeface);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();

        View sharepost = view.findViewById(R.id.sharepostlayout);
        sharepost.setOnClickListener(new ShareClickListener(mBottomSheetDialog, shareText));
    }

    class ShareClickListener implements View.OnClickListener {
        final Dialog dialog;
        final String shareText;

        ShareClickListener(Dialog dialog, String shareText) {
            this.dialog = dialog;
            this.shareText = shareText;
        }

        @Override
        public void onClick(View v) {
            // The dialog is dismissed before the chooser opens, so it is gone when the user
            // returns.
            dialog.dismiss();
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            activity.startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری با ..."));
        }
    }
}
