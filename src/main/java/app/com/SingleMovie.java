/*
 * Loads one movie post by POSTing its id to the server's movie.php through the shared Volley
 * queue. It then fills the detail views and the links list from the first object of the returned
 * JSON array. onCreate reads the id, attaches LinkListAdapter to the links list that the response
 * listener also fills, and starts the first load. The listener refills that same list in place and
 * notifies the adapter. On a parse failure or network error the loading text stays in view with a
 * message, and a tap on it calls loadMovie again.
 */
package app.com;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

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
 * One movie post, named by the "jid" extra (Category's movie list, search, Main's server
 * message): its details and its links through LinkListAdapter, whose subtitle rows open SubTitle.
 */
public class SingleMovie extends AppCompatActivity {
    /**
     * Set once from the intent before the first load, so each retry sends the same id.
     */
    private String postId;
    private TextView loadingText;
    /**
     * Handed to LinkListAdapter in onCreate, then cleared and refilled in place on each load and
     * never replaced, so the adapter always sees the current rows.
     */
    private List<PostDetails> links = new ArrayList<>();
    private LinkListAdapter linkAdapter;

    class MovieResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            // A fresh MovieDetails is made for each response, and only its fields feed the views
            // below.
            MovieDetails movie = new MovieDetails();
            try {
                // An unknown id gives [], which lands in the catch.
                JSONObject object = new JSONArray(response).getJSONObject(0);
                movie.setId(object.getString("postpid"));
                movie.setName(object.getString("postname"));
                movie.setImage(object.getString("postimage"));
                movie.setLink(object.getString("posturl"));
                movie.setRating(object.getString("postrateimdb"));
                movie.setDescription(object.getString("postdescription"));
                movie.setViewCount(object.getString("postcount"));
                movie.setLikeCount(object.getString("likecount"));
                movie.setCommentCount(object.getString("cmcount"));
                movie.setDubbed(object.getString("dubbed"));
                movie.setSubtitle(object.getString("subtitle"));

                // "link" is the file URL or the marker "title" / "subtitle". "url" is the size
                // text, or for a subtitle row the eid that SubTitle asks for, with the post id in
                // "name".
                links.clear();
                // Because the list was cleared just above, a retry replaces the rows instead of
                // appending to them.
                JSONArray rows = object.getJSONArray("links");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    PostDetails link = new PostDetails();
                    link.setLabel(row.getString("label"));
                    link.setLink(row.getString("url"));
                    // Example: {label, url:"subtitle", eid:"7"} gives link "subtitle", url "7" and
                    // name equal to the post's id, while {label, url: a file URL, size:"700MB"}
                    // gives that URL as link and "700MB" as url.
                    if (row.getString("url").equals("subtitle")) {
                        link.setUrl(row.getString("eid"));
                        link.setName(movie.getId());
                    } else {
                        link.setUrl(row.getString("size"));
                    }
                    links.add(link);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The content stays hidden and the loading text stays visible, so its tap listener
                // can retry.
                loadingText.setText("مطلبی یافت نشد");
                return;
            }

            ((NetworkImageView) findViewById(R.id.movieimage)).setImageUrl(movie.getImage(), AppController.getInstance().getImageLoader());
            ((TextView) findViewById(R.id.moviename)).setText(movie.getName());
            ((TextView) findViewById(R.id.movierate)).setText(movie.getRating().equals("") ? "-" : "امتیاز : " + movie.getRating());
            ((TextView) findViewById(R.id.moviedes)).setText(movie.getDescription().equals("") ? "بدون توضیحات" : movie.getDescription());
            ((TextView) findViewById(R.id.moviecounts)).setText(PersianNumbers.toPersianDigits(movie.getViewCount() + " بازدید   "
                    + movie.getLikeCount() + " پسند   " + movie.getCommentCount() + " نظر"));
            // As in MovieAdapter, "0" means yes.
            ((ImageView) findViewById(R.id.moviesubtitle)).setImageResource(movie.getSubtitle().equals("0") ? R.drawable.ic_true : R.drawable.ic_false);
            ((ImageView) findViewById(R.id.moviedubbed)).setImageResource(movie.getDubbed().equals("0") ? R.drawable.ic_true : R.drawable.ic_false);
            // The adapter is told about the new rows only after parsing succeeded, and the content
            // appears only after every view is set.
            linkAdapter.notifyDataSetChanged();
            loadingText.setVisibility(View.GONE);
            findViewById(R.id.content).setVisibility(View.VISIBLE);
        }
    }

    class MovieErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A tap on the message loads again.
            loadingText.setText("مشکل در ارتباط با سرور");
            Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call queues a separate request, and every response that arrives clears and refills
     * links.
     */
    private void loadMovie() {
        loadingText.setText("در حال بارگذاری ...");
        AppController.getInstance().addToRequestQueue(new StringRequest
                (Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/movie.php", new MovieResponseListener(), new MovieErrorListener()) {
            // Returning POST makes Volley send getParams as a form body, which here holds the
            // single field id.
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", postId);
                return params;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Called right after finish, overridePendingTransition swaps the default exit animation
        // for fadeout while the screen below holds.
        finish();
        overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_movie);
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        ((TextView) findViewById(R.id.subjectp)).setTypeface(typeface);
        ((TextView) findViewById(R.id.moviename)).setTypeface(typeface);
        ((TextView) findViewById(R.id.moviedes)).setTypeface(typeface);
        loadingText = (TextView) findViewById(R.id.txtload);
        loadingText.setTypeface(typeface);
        loadingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMovie();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // getExtras is used without a null check, so every caller passes the jid extra.
        postId = getIntent().getExtras().getString("jid");
        // The adapter is attached to the still-empty list before the first load, so
        // notifyDataSetChanged is enough to show the rows later.
        linkAdapter = new LinkListAdapter(this, links, getApplicationContext());
        ((ListView) findViewById(R.id.linklist)).setAdapter(linkAdapter);
        loadMovie();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Kept in step with onResume below, as on the app's other screens.
        ActivityVisibility.activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible = true;
    }
}
