/*
 * Binds a list of MovieDetails to row views and wires up each row's actions. getView fills a row,
 * reusing convertView when one is given, with the twice URL-decoded name, rating and description,
 * the subtitle and dubbed status icons, the counts and a network thumbnail. It also attaches fresh
 * listeners for that movie. Tapping the row opens SingleMovie with the movie id. Tapping the more
 * button opens a bottom-sheet dialog whose share button dismisses it and starts a plain-text share
 * chooser.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.net.URLDecoder;
import java.util.List;

public class MovieAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<MovieDetails> movies;
    /**
     * Taken from the app-wide AppController when the adapter is created; getView fetches it again
     * if it is null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private Typeface typeface;

    public MovieAdapter(Activity activity, List<MovieDetails> movies) {
        this.activity = activity;
        this.movies = movies;
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");

    }

    /**
     * A new sheet is built on each call, and its share listener is given the dialog so it can
     * close it before starting the chooser.
     */
    public void showShareDialog(String text) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View sheetView = layoutInflater.inflate(R.layout.popup_more_post, null);
        final Dialog mBottomSheetDialog = new Dialog(activity, R.style.MaterialDialogSheet);
        TextView tv = sheetView.findViewById(R.id.popupsharefa);
        tv.setTypeface(typeface);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCancelable(true);
        // getWindow is used after setContentView; the full-width, wrap-height layout and bottom
        // gravity make the dialog sit as a sheet at the screen's bottom edge.
        mBottomSheetDialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.show();
        sheetView.findViewById(R.id.sharepostlayout).setOnClickListener(new MovieAdapter.MovieShareListener(mBottomSheetDialog, text));
    }

    @Override
    public int getCount() {
        return movies.size();
    }

    @Override
    public Object getItem(int location) {
        return movies.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MovieDetails movie = movies.get(position);

        // The inflater is looked up once and kept for later rows.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled convertView still holds the previous movie's texts and listeners, so every
        // view below is rewritten and new listeners are set on each call.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_movie_listitem, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        NetworkImageView thumbNail = (NetworkImageView) convertView
                .findViewById(R.id.thumbnail);


        // Decoding twice turns a value encoded twice into plain text, e.g. "a%2520b" becomes
        // "a%20b" and then "a b". URLDecoder also turns '+' into a space, and this one-argument
        // form uses the platform default charset.
        String movieNamestr = URLDecoder.decode(URLDecoder.decode(movie.getName()));
        String movieRatingstr = URLDecoder.decode(URLDecoder.decode(movie.getRating()));
        String movieDestr = URLDecoder.decode(URLDecoder.decode(movie.getDescription()));

        TextView viewCountText = convertView.findViewById(R.id.count_view);
        TextView title = convertView.findViewById(R.id.pname);
        TextView rate = convertView.findViewById(R.id.prate);
        TextView description = convertView.findViewById(R.id.pdes);
        TextView jid = convertView.findViewById(R.id.pid);
        TextView comment = convertView.findViewById(R.id.count_cm);
        TextView like = convertView.findViewById(R.id.count_like);

        ImageView subtitle = convertView.findViewById(R.id.status_subtitle);
        ImageView dubbed = convertView.findViewById(R.id.status_dubbed);

        View movieRow = convertView.findViewById(R.id.gvp);

        movieRow.setOnClickListener(new MovieAdapter.MovieClickListener(movie));
        convertView.findViewById(R.id.postmoreitem).setOnClickListener(new MovieAdapter.MovieSharePopupListener(movieNamestr, movie));

        title.setTypeface(typeface);
        rate.setTypeface(typeface);
        description.setTypeface(typeface);

        // Only the exact string "0" shows ic_true; any other value, including an empty string,
        // shows ic_false. The dubbed flag below follows the same rule.
        if (movie.getSubtitle().equals("0"))
            subtitle.setImageResource(R.drawable.ic_true);
        else
            subtitle.setImageResource(R.drawable.ic_false);

        if (movie.getDubbed().equals("0"))
            dubbed.setImageResource(R.drawable.ic_true);
        else
            dubbed.setImageResource(R.drawable.ic_false);

        // Placeholders are applied after decoding, so a value that decodes to nothing is also
        // replaced.
        if (movieRatingstr.length() == 0)
            movieRatingstr = "-";

        if (movieDestr.length() == 0)
            movieDestr = "بدون توضیحات";

        title.setText(movieNamestr);
        rate.setText("امتیاز : " + movieRatingstr);
        description.setText(movieDestr);
        // The id and the counts go to setText as stored, with no formatting.
        jid.setText(movie.getId());
        comment.setText(movie.getCommentCount());
        like.setText(movie.getLikeCount());
        viewCountText.setText(movie.getViewCount());

        thumbNail.setImageUrl(movie.getImage(), imageLoader);

        return convertView;
    }

    class MovieClickListener implements View.OnClickListener {

        final MovieDetails movie;

        MovieClickListener(MovieDetails movie) {
            this.movie = movie;
        }

        @Override
        public void onClick(View view) {
            // SingleMovie receives the id under the "jid" extra; the fade transition must follow
            // startActivity to apply to this launch.
            Intent intent = new Intent(activity, SingleMovie.class);

            intent.putExtra("jid", movie.getId());

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fadein, R.anim.acthold);
        }
    }

    class MovieSharePopupListener implements View.OnClickListener {

        final String text;
        final MovieDetails movie;

        MovieSharePopupListener(String text, MovieDetails movie) {
            this.text = text;
            this.movie = movie;
        }

        @Override
        public void onClick(View view) {
            // The share text is a fixed first line, then the decoded movie name, then the movie
            // link on its own line.
            showShareDialog("برنامه بیرصدا\n" + text + " \n " + movie.getLink());
        }
    }

    class MovieShareListener implements View.OnClickListener {
        final Dialog dialog;
        final String text;

        MovieShareListener(Dialog dialog, String text) {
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
