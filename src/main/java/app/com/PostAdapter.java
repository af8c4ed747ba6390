/*
 * Binds a list of PostDetailsItem to row views and wires up each row's more button. getView fills
 * a row, reusing convertView when one is given, with the title, track, time, id, type and a
 * network thumbnail. It shows likes, comments and views through PersianNumbers.toPersianDigits and
 * falls back to a fixed zero text when that fails. The more button opens a bottom-sheet dialog
 * whose share button dismisses it and starts a plain-text share chooser with the post's title,
 * track and link.
 */
package app.com;

import android.app.ActionBar;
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

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import unnamed.PersianNumbers;

public class PostAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<PostDetailsItem> posts;
    /**
     * Taken from AppController when the adapter is created, and fetched again in getView if it is
     * null.
     */
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private Typeface typeface;

    public PostAdapter(Activity activity, List<PostDetailsItem> posts) {
        this.activity = activity;
        this.posts = posts;
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
    }

    /**
     * A new sheet is built on each tap; ShareListener gets the dialog so it can dismiss it before
     * the chooser starts.
     */
    private void showShareDialog(String text) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View sheetView = layoutInflater.inflate(R.layout.popup_more_post, null);
        final Dialog mBottomSheetDialog = new Dialog(activity, R.style.MaterialDialogSheet);
        TextView tv = (TextView) sheetView.findViewById(R.id.popupsharefa);
        tv.setTypeface(typeface);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();
        sheetView.findViewById(R.id.sharepostlayout).setOnClickListener(new PostAdapter.ShareListener(mBottomSheetDialog, text));
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int i) {
        return posts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PostDetailsItem post = posts.get(position);

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // On a recycled convertView every field below is overwritten and a new share listener is
        // set, so no text from the earlier post remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_listitem, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();
        NetworkImageView thumbNail = convertView
                .findViewById(R.id.thumbnail);
        TextView title = convertView.findViewById(R.id.title);
        TextView sub = convertView.findViewById(R.id.track);
        TextView postid = convertView.findViewById(R.id.postid);
        TextView posttype = convertView.findViewById(R.id.posttype);
        TextView viewCountText = convertView.findViewById(R.id.count_view);
        TextView like = convertView.findViewById(R.id.count_like);
        TextView comment = convertView.findViewById(R.id.count_cm);
        TextView time = convertView.findViewById(R.id.timeTV);

        String titlestr = post.getTitle();
        String substr = post.getTrack();

        convertView.findViewById(R.id.postmoreitem).setOnClickListener(new PostAdapter.PostSharePopupListener(titlestr, substr, post));

        title.setTypeface(typeface);
        time.setTypeface(typeface);
        sub.setTypeface(typeface);
        // A view must be selected for a marquee ellipsize setting, if the layout has one, to
        // scroll long title and track text.
        title.setSelected(true);
        sub.setSelected(true);

        thumbNail.setImageUrl(post.getImage(), imageLoader);

        title.setText(titlestr);
        time.setText(post.getTime());
        sub.setText(substr);

        // The post id and type are set as stored, without digit conversion.
        postid.setText(post.getPostId());

        posttype.setText(post.getPostType());
        // Any exception thrown while converting falls back to the zero text, and the rest of the
        // row still gets bound.
        try {
            like.setText(PersianNumbers.toPersianDigits(post.getLikes()));
        } catch (Exception e) {
            like.setText("۰");
        }
        try {
            comment.setText(PersianNumbers.toPersianDigits(post.getComments()));
        } catch (Exception e) {
            comment.setText("۰");
        }
        // Views are parsed as a long and grouped with US commas before digit conversion, e.g.
        // "1234567" becomes "1,234,567". Null, empty or non-numeric values make Long.valueOf
        // throw, and the row then shows the zero text.
        try {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setGroupingUsed(true);
            String formated = nf.format(Long.valueOf(post.getViews()));
            viewCountText.setText(PersianNumbers.toPersianDigits(formated));
        } catch (Exception e) {
            viewCountText.setText("۰");
        }
        return convertView;

    }

    /**
     * Captures the title and track when the row is bound, but reads the link from the post when
     * tapped.
     */
    private class PostSharePopupListener implements View.OnClickListener {

        final String title;
        final String track;
        final PostDetailsItem post;

        PostSharePopupListener(String title, String track, PostDetailsItem post) {
            this.title = title;
            this.track = track;
            this.post = post;
        }

        @Override
        public void onClick(View view) {
            // For example, title "A" and track "B" give the fixed first line, then "A - B", then
            // the link after a newline.
            showShareDialog("برنامه بیرصدا\n" + title + " - " + track + " \n " + post.getLink());
        }
    }

    /**
     * Closes the sheet, then offers the text through a chooser for an ACTION_SEND intent of type
     * text/plain.
     */
    private class ShareListener implements View.OnClickListener {
        final Dialog dialog;
        final String text;

        ShareListener(Dialog dialog, String text) {
            this.dialog = dialog;
            this.text = text;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری با ..."));
        }
    }
}
