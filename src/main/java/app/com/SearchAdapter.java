/*
 * Turns a list of SearchItem into ListView rows and offers a share sheet from each media row.
 * getView picks a layout by the item's type and fills its text using the typeface loaded once in
 * the constructor. It loads the thumbnail through the Volley ImageLoader taken from AppController.
 * A row's more button carries a PostMoreClickListener, which builds the share text and calls
 * showShareDialog. That shows a bottom dialog whose share entry hands the text to
 * ShareClickListener, which dismisses the dialog and opens the system share chooser.
 */
package app.com;

import android.annotation.SuppressLint;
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
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import unnamed.PersianNumbers;

/**
 * Lists search results. Each row is built from one of two layouts, picked by the item's type:
 * "music" and "movie", or "subject".
 */
public class SearchAdapter extends BaseAdapter  {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Indexed directly by position on every call; getItemId returns that same position, so ids
     * follow list order rather than the item.
     */
    private List<SearchItem> items;
    /**
     * Taken from AppController when the adapter is built; getView fetches it again only if it has
     * become null.
     */
    com.android.volley.toolbox.ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Loaded from the app's assets once and reused for row titles, track and time texts and the
     * dialog's share label.
     */
    private Typeface typeface;

    public SearchAdapter(Activity activity, List<SearchItem> items) {
        this.activity = activity;
        this.items = items;
        typeface = Typeface.createFromAsset(this.activity.getAssets(), "fonts/IRSans.ttf");
    }
    //----------------- PopUp ----------------------------------------//
    public void showShareDialog(String shareText){

        // Inflated with no parent and shown as a bottom sheet: full width, wrapped height,
        // anchored to the bottom of the screen.
        View view = activity.getLayoutInflater().inflate(R.layout.popup_more_post,null);
        Dialog mBottomSheetDialog = new Dialog (activity, R.style.MaterialDialogSheet);
        TextView tv1 = (TextView) view.findViewById(R.id.popupsharefa);

        tv1.setTypeface(typeface);
        mBottomSheetDialog.setContentView (view);
        mBottomSheetDialog.setCancelable (true);
        mBottomSheetDialog.getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow ().setGravity (Gravity.BOTTOM);
        mBottomSheetDialog.show ();

        // The listener is attached after show() and is given the dialog so it can close it before
        // opening the chooser.
        View sharepostlayout = view.findViewById(R.id.sharepostlayout);
        sharepostlayout.setOnClickListener(new ShareClickListener(mBottomSheetDialog,shareText));
    }

    /**
     * Keeps the dialog and text fixed at creation, so each dialog shares exactly the text it was
     * opened with.
     */
    class ShareClickListener implements View.OnClickListener{

        final Dialog dialog;
        final String shareText;
        ShareClickListener( final Dialog dialog , final String shareText){
            this.dialog = dialog;
            this.shareText = shareText;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the receiving app
            // each time; only EXTRA_TEXT is set.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            activity.startActivity(Intent.createChooser(intent, "اشتراک گذاری با ..."));
        }
    }

    /**
     * Captures title, track and the item when the row is bound, so the share text matches that
     * row's data at bind time.
     */
    private class PostMoreClickListener implements View.OnClickListener{

        final String title;
        final String track;
        final SearchItem item;
        PostMoreClickListener(final String title,final String track,final SearchItem item){
            this.title = title;
            this.track = track;
            this.item = item;
        }

        @Override
        public void onClick(final View v) {
            // The shared text is the app-name line, then "title - track", then the item's own
            // share text.
            showShareDialog("برنامه ملودیکس\n" + title + " - " + track + " \n "+item.getShareText());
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


    /**
     * CutPasteId silences lint's check for findViewById calls that look copied from one another.
     */
    @SuppressLint("CutPasteId")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getType() must not be null, because equals is called on it. For a type other than
        // "music", "movie" or "subject", convertView is returned exactly as it was passed in,
        // including null.
        SearchItem i = items.get(position);
        // The inflater is fetched from the activity on the first call and kept for every later
        // row.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // ---------if item = music or movie----------------//
        if (i.getType().equals("music") || i.getType().equals("movie")) {


            // Each media row is inflated anew, so the convertView passed in is replaced rather
            // than refilled.
            convertView = inflater.inflate(R.layout.row_search_music, null);
            if (imageLoader == null)
                imageLoader = AppController.getInstance().getImageLoader();

            NetworkImageView thumbNail = (NetworkImageView) convertView
                    .findViewById(R.id.thumbnail);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView track = (TextView) convertView.findViewById(R.id.track);

            TextView postid = (TextView) convertView.findViewById(R.id.postid);
            TextView posttype = (TextView) convertView.findViewById(R.id.posttype);

            TextView postviews = (TextView) convertView.findViewById(R.id.count_view);
            TextView postcomment = (TextView) convertView.findViewById(R.id.count_cm);
            TextView postlike = (TextView) convertView.findViewById(R.id.count_like);
            TextView time = (TextView) convertView.findViewById(R.id.timeTV);

            final String titlePost = i.getTitle() ;
            final String trackPost = i.getTrack() ;
            final SearchItem searchItem = i;

            View postMoreLL = convertView.findViewById(R.id.postmoreitem);
            postMoreLL.setOnClickListener(new PostMoreClickListener(titlePost, trackPost, searchItem));


            title.setTypeface(typeface);
            time.setTypeface(typeface);

            track.setTypeface(typeface);

            // TextViews with marquee ellipsizing scroll only while selected, so this lets long
            // titles and tracks move.
            title.setSelected(true);
            track.setSelected(true);
            // The view count must parse as a long: "12345" becomes "12,345" with US grouping and
            // then Persian digits, while a null or non-numeric count throws here. Comment and like
            // counts skip grouping and are converted exactly as given.
            NumberFormat numberFormat= NumberFormat.getInstance(Locale.US);
            numberFormat.setGroupingUsed(true);
            postviews.setText(PersianNumbers.toPersianDigits(numberFormat.format(Long.valueOf(i.getViewCount()))));
            postcomment.setText(PersianNumbers.toPersianDigits(i.getCommentCount()));
            postlike.setText(PersianNumbers.toPersianDigits(i.getLikeCount()));
            // Thumbnail image
            thumbNail.setImageUrl(i.getThumbnailUrl(), imageLoader);

            title.setText(titlePost);
            // A movie row shows its rating and description where a music row shows track and date.
            time.setText(i.getType().equals("movie") ? i.getDescription() : i.getTime());
            // For a movie the track slot shows a fixed label followed by the rating.
            track.setText(i.getType().equals("movie") ? "امتیاز : " + i.getRating() : trackPost);
            // The post id and raw type are written into their own TextViews in the row.
            postid.setText(i.getPostId());
            posttype.setText(i.getType());


        }

        // ---------if item = subject----------------//
        if (i.getType().equals("subject")) {

            // Subject rows show only the title, in a separate layout with no listeners.
            convertView = inflater.inflate(R.layout.row_search_subject, null);

            TextView titlesearch = (TextView) convertView.findViewById(R.id.titlesearch);

            titlesearch.setTypeface(typeface);
            // The title is URL-decoded twice, undoing two rounds of encoding: "%2520" becomes
            // "%20" and then a space, and "+" also turns into a space. The one-argument decode
            // uses the platform's default charset.
            String decodedTitle = URLDecoder.decode(URLDecoder.decode(i.getTitle()));
            titlesearch.setText(decodedTitle);

        }

        return convertView;
    }

}
