/*
 * Shows and posts the comments of one post, named by the "pid" and "ptype" intent extras. onCreate
 * wires the views, reads the saved name and email from the "Setting" preferences and calls
 * loadComments, whose response replaces the list with page 1. Scrolling to the bottom makes
 * ScrollListener fetch further pages through loadMoreComments, and pull-to-refresh starts again
 * from page 1. The fields pageNumber, lastPageSize and canLoadMore pace paging. Sending goes
 * through SendClickListener, which asks for a name and email when none is saved, then postComment
 * sends the text with parentId as its reply target.
 */
package app.com;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bir3da.com.view.MyTextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityVisibility;
import unnamed.DeviceInfo;
import unnamed.PersianNumbers;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class Comment extends AppCompatActivity {
    /**
     * Backing list handed to CommentAdapter in onCreate. LoadResponseListener clears and refills
     * it, and LoadMoreResponseListener appends to it.
     */
    private List<CommentItem> comments = new ArrayList<>();
    private CommentAdapter adapter;
    private GridView gridView;
    /**
     * Page number sent as pnum, starting at 1. ScrollListener raises it before a fetch, and the
     * failure paths lower it again so the same page is asked next time.
     */
    private int pageNumber = 1;
    /**
     * Row count of the last JSON array received. Paging goes on only while it equals 40.
     */
    private int lastPageSize = 0;
    /**
     * Cleared by ScrollListener as soon as it starts a fetch, so further scroll events are
     * ignored. It is set again by enableLoadMore or by loadComments.
     */
    private boolean canLoadMore = true;
    private WaveSwipeRefreshLayout refreshLayout;
    private String postId;
    private String postType;
    private ProgressBar progressBar;
    private ImageView sendButton;
    private EditText commentInput;
    /**
     * Static, so every instance shares it. Each onCreate reassigns it.
     */
    private static SharedPreferences.Editor prefsEditor;
    private static SharedPreferences prefs;
    private String userName;
    private String email;
    private Typeface font;
    private InputMethodManager inputMethodManager;
    private RelativeLayout replyCancelLayout, replyLayout, emptyLayout;
    private static MyTextView replyTextView;
    /**
     * "0" marks a top-level comment, and any other value is sent as the parent of the next post.
     * Every resetReply puts it back to "0".
     */
    public static String parentId = "0";
    private ImageView closeButton;
    private TextView subjectText, emptyText;
    private MyTextView commentCountText;
    /**
     * Count string from the header row of the first page. It stays null until such a row is
     * parsed.
     */
    private String commentCount;
    private boolean canSend = true;
    private String androidId;

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Re-enables paging after a fetch. On success it waits 500 ms, and only a full page of 40
     * turns it back on, so a short page ends paging. Scroll events inside those 500 ms cannot
     * start another fetch. On failure it re-enables at once, so the next scroll to the bottom
     * retries.
     */
    private void enableLoadMore(boolean success) {
        if (success) {
            Handler loadMoreDelay = new Handler();
            loadMoreDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lastPageSize == 40)
                        canLoadMore = true;
                }
            }, 500);
        } else
            canLoadMore = true;
    }

    /**
     * Handles the page-1 response. Row 0 is a header holding comment_count, and every later row is
     * one comment.
     */
    class LoadResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            JSONArray jsonArray;
            try {
                // A body that is not a JSON array ends the load here. The spinner stops, the send
                // button returns, and the old list stays on screen.
                jsonArray = new JSONArray(response);
            } catch (JSONException e) {
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با اینترنت", Toast.LENGTH_LONG).show();
                return;
            }
            // Clearing first makes a refresh replace the list rather than append to it.
            comments.clear();
            for (int i = 0; i < jsonArray.length(); i++)
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (i == 0) {
                        commentCount = jsonObject.getString("comment_count");
                        commentCountText.setText("در حال بررسی : " + PersianNumbers.toPersianDigits(commentCount) + " نظر");
                    } else {
                        CommentItem item = new CommentItem();
                        item.setId(jsonObject.getString("cm_id"));
                        item.setType(jsonObject.getString("cm_type"));
                        item.setName(jsonObject.getString("cm_name"));
                        item.setTime(jsonObject.getString("cm_time"));
                        item.setText(jsonObject.getString("cm_comment"));
                        item.setLikes(jsonObject.getString("likecount"));
                        item.setDislikes(jsonObject.getString("dislikecount"));
                        comments.add(item);
                    }
                } catch (JSONException e) {
                    // A row that fails to parse stops the loop. Rows added before it stay, and the
                    // rest of the page is dropped.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                    break;
                }
            adapter.notifyDataSetChanged();
            emptyLayout.setVisibility(View.INVISIBLE);
            // This count includes the header row. So paging continues after the first load only
            // when the array has 40 rows, that is the header plus 39 comments.
            lastPageSize = jsonArray.length();
            // Only a list without comments shows the empty view.
            if (comments.isEmpty())
                emptyLayout.setVisibility(View.VISIBLE);
            // The refresh wave and spinner are cleared on both the success and parse-failure
            // paths.
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Network or HTTP failure of the first load. The list, pageNumber and canLoadMore are left
     * unchanged.
     */
    class LoadErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets paging to page 1, turns loading back on and drops any reply target before queueing
     * the request. The post and page go in the query string, and the device name and serial go in
     * the form body through getParams. Used by onCreate and by pull-to-refresh.
     */
    private void loadComments() {
        pageNumber = 1;
        canLoadMore = true;
        resetReply();
        com.android.volley.toolbox.StringRequest loadRequest = new com.android.volley.toolbox.StringRequest(Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/loadcomment.php?postid=" + postId + "&posttype=" + postType + "&pnum=" + pageNumber, new LoadResponseListener(), new LoadErrorListener()) {
            // Forcing POST makes Volley send the getParams map as the request body.
            @Override
            public int getMethod() {
                return Request.Method.POST;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Device1", DeviceInfo.getDeviceName());
                params.put("Device2", DeviceInfo.getDeviceSerial(getApplicationContext()));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(loadRequest);
    }

    /**
     * Appends the page numbered pageNumber. Unlike the first page, it has no header row, so every
     * row is a comment.
     */
    class LoadMoreResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(response);
            } catch (JSONException e) {
                progressBar.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                // Undo the increment made in ScrollListener, so the next bottom scroll asks for
                // the same page.
                pageNumber = pageNumber - 1;
                enableLoadMore(false);
                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                return;
            }
            // An empty array adds nothing and never calls enableLoadMore. canLoadMore then stays
            // false and paging stops until loadComments resets it.
            for (int i = 0; i < jsonArray.length(); i++)
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    CommentItem item = new CommentItem();
                    item.setId(jsonObject.getString("cm_id"));
                    item.setType(jsonObject.getString("cm_type"));
                    item.setName(jsonObject.getString("cm_name"));
                    item.setTime(jsonObject.getString("cm_time"));
                    item.setText(jsonObject.getString("cm_comment"));
                    item.setLikes(jsonObject.getString("likecount"));
                    item.setDislikes(jsonObject.getString("dislikecount"));
                    comments.add(item);
                    // These steps run once per added row. A page of 40 therefore posts 40 delayed
                    // enableLoadMore checks, and each sets canLoadMore only if lastPageSize is
                    // still 40.
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    enableLoadMore(true);
                    emptyLayout.setVisibility(View.INVISIBLE);
                    lastPageSize = jsonArray.length();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The page is asked again only if none of its rows was added.
                    if (i == 0)
                        pageNumber = pageNumber - 1;
                    enableLoadMore(false);
                    Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                    break;
                }
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Transport failure of a next-page fetch. pageNumber is stepped back and loading is re-enabled
     * so scrolling can retry.
     */
    class LoadMoreErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            pageNumber = pageNumber - 1;
            enableLoadMore(false);
            Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the pageNumber already raised by ScrollListener. If the last page was not full it sends
     * nothing and leaves canLoadMore false, which ends paging until the next full load. The
     * request has the same shape as in loadComments.
     */
    private void loadMoreComments() {
        if (lastPageSize == 40) {
            resetReply();
            progressBar.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            // The URL and POST body match loadComments, differing only in pnum and in the
            // listeners.
            com.android.volley.toolbox.StringRequest loadMoreRequest = new com.android.volley.toolbox.StringRequest(Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/loadcomment.php?postid=" + postId + "&posttype=" + postType + "&pnum=" + pageNumber, new LoadMoreResponseListener(), new LoadMoreErrorListener()) {
                @Override
                public int getMethod() {
                    return Request.Method.POST;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Device1", DeviceInfo.getDeviceName());
                    params.put("Device2", DeviceInfo.getDeviceSerial(getApplicationContext()));
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(loadMoreRequest);
        }
    }

    /**
     * An empty box gives a hint toast, and a missing name or email opens the info dialog.
     * Otherwise it posts, clearing canSend first so repeated taps before the reply start only one
     * post. Text made only of spaces counts as non-empty, since only "" is checked.
     */
    class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (commentInput.getText().toString().equals(""))
                Toast.makeText(Comment.this, "نظر خود را بنویسید", Toast.LENGTH_LONG).show();
            else {
                if (userName.equals("") || email.equals(""))
                    showUserInfoDialog();
                else {
                    if (canSend) {
                        canSend = false;
                        postComment();
                    }
                }
            }
        }
    }

    class CancelClickListener implements View.OnClickListener {
        final AlertDialog dialog;

        CancelClickListener(AlertDialog dial) {
            this.dialog = dial;
        }

        @Override
        public void onClick(View v) {
            // The dialog is dismissed 300 ms after the tap instead of at once.
            Handler dismissDialog = new Handler();
            dismissDialog.postDelayed(new DismissRunnable(), 300);
        }

        class DismissRunnable implements Runnable {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }
    }

    /**
     * Needs both fields filled and an email that isValidEmail accepts. It then saves them, copies
     * them into the fields so later sends skip the dialog, posts the pending comment and dismisses
     * the dialog after 300 ms.
     */
    class SaveClickListener implements View.OnClickListener {
        final EditText nameInput;
        final EditText emailInput;
        final AlertDialog dialog;

        SaveClickListener(EditText name, EditText mail, AlertDialog dial) {
            this.nameInput = name;
            this.emailInput = mail;
            this.dialog = dial;
        }

        @Override
        public void onClick(View v) {
            String name = nameInput.getText().toString();
            String emailAddress = emailInput.getText().toString();
            if (name.equals("") || emailAddress.equals(""))
                Toast.makeText(Comment.this, "مشخصات را کامل وارد کنید", Toast.LENGTH_SHORT).show();
            else if (!isValidEmail(emailAddress))
                Toast.makeText(Comment.this, "آدرس ایمیل نامعتبر می باشد", Toast.LENGTH_SHORT).show();
            else {
                prefsEditor.putString("name", name);
                prefsEditor.putString("email", emailAddress);
                // commit writes synchronously. onCreate reads these keys back on the next launch.
                prefsEditor.commit();
                userName = name;
                email = emailAddress;
                // This path calls postComment directly, and canSend is neither read nor cleared
                // here.
                postComment();
                Handler dismissDialog = new Handler();
                dismissDialog.postDelayed(new DismissRunnable(), 300);
            }
        }

        class DismissRunnable implements Runnable {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }
    }

    /**
     * Hides any open soft keyboard, then asks for one on the given field with SHOW_IMPLICIT.
     */
    class ShowKeyboardRunnable implements Runnable {
        final EditText input;

        ShowKeyboardRunnable(EditText in) {
            this.input = in;
        }

        @Override
        public void run() {
            inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Opens the name and email dialog from the commentsettingdial layout. Both fields start empty
     * even if values were saved. It sets the font on every label, field and button, asks for the
     * keyboard 500 ms later, and hands the dialog to both button listeners so they can dismiss it.
     */
    private void showUserInfoDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.commentsettingdial, null);
        dialog.setView(dialogView);
        dialog.show();

        TextView nameText = (TextView) dialogView.findViewById(R.id.setting_name);
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.setting_name_value);
        TextView emailText = (TextView) dialogView.findViewById(R.id.setting_email);
        final EditText emailInput = (EditText) dialogView.findViewById(R.id.setting_email_value);

        ((TextView) dialogView.findViewById(R.id.setting_title)).setTypeface(font);
        nameText.setTypeface(font);
        nameInput.setTypeface(font);
        emailText.setTypeface(font);
        emailInput.setTypeface(font);

        TextView saveButton = (TextView) dialogView.findViewById(R.id.setting_save);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.setting_cancel);
        saveButton.setTypeface(font);
        cancelButton.setTypeface(font);

        Handler showKeyboard = new Handler();
        // Delayed so the keyboard request runs after the dialog has been shown.
        showKeyboard.postDelayed(new ShowKeyboardRunnable(nameInput), 500);

        saveButton.setOnClickListener(new SaveClickListener(nameInput, emailInput, dialog));
        cancelButton.setOnClickListener(new CancelClickListener(dialog));
    }

    /**
     * Posted 600 ms after a reply with status "ok". It clears the input, hides the keyboard and
     * raises the displayed count, for example from "12" to "13".
     */
    class PostSuccessRunnable implements Runnable {
        @Override
        public void run() {
            canSend = true;
            commentInput.setText("");
            inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
            // commentCount is the header value from the last full load. It is raised locally
            // instead of reloading the list; without a header read yet the line stays as it is.
            if (commentCount == null)
                return;
            commentCount = String.valueOf(Integer.parseInt(commentCount) + 1);
            commentCountText.setText("در حال بررسی : " + PersianNumbers.toPersianDigits(commentCount) + " نظر");
        }
    }

    /**
     * Sends the comment as a GET with every field in the query string and shows the spinner
     * meanwhile. The reply is a JSON array of objects, each with "status" and "txt". Every
     * object's txt is shown as a toast, and "ok" also drops the reply target and schedules
     * PostSuccessRunnable.
     */
    public void postComment() {
        progressBar.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        // The one-argument URLEncoder.encode uses the platform default charset and turns spaces
        // into "+".
        final String name = URLEncoder.encode(userName);
        String url = Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/comment.php?postid=" + postId + "&posttype=" + postType + "&name=" + name + "&email=" + email + "&comment=" + URLEncoder.encode(commentInput.getText().toString()) + "&parent=" + parentId;
        com.android.volley.toolbox.JsonArrayRequest request = new com.android.volley.toolbox.JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                // Restored as soon as any reply arrives, before status is read, so a rejected post
                // can be sent again.
                canSend = true;
                JSONObject jsonObject;
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        jsonObject = jsonArray.getJSONObject(i);
                        // Only "ok" leads to the input being cleared. Any other status leaves the
                        // text in place for editing.
                        if (jsonObject.getString("status").equals("ok")) {
                            resetReply();
                            Handler delay = new Handler();
                            delay.postDelayed(new PostSuccessRunnable(), 600);
                        }
                        Toast.makeText(Comment.this, jsonObject.getString("txt"), Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                    }
                }
                progressBar.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.VISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                // Restored on transport failure too; otherwise the send button would stay locked.
                canSend = true;
                Toast.makeText(getApplicationContext(), "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        });
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Hides the reply bar, makes the next post top-level again and hides the keyboard. Called
     * before every load, after an accepted post, and from the reply-cancel button.
     */
    private void resetReply() {
        replyLayout.setVisibility(View.GONE);
        parentId = "0";
        inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
    }

    class ReplyCancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            resetReply();
        }
    }

    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        }
    }

    /**
     * Waits 500 ms before reloading. The wave is stopped by the load listeners, not here.
     */
    class RefreshListener implements WaveSwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadComments();
                }
            }, 500);
        }
    }

    class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // An empty grid never triggers paging, so page 1 must come from loadComments.
            if (totalItemCount > 0) {
                if (canLoadMore) {
                    // True when the last item is visible. With 40 items and 8 visible, it fires
                    // once the first visible index is 32.
                    if (firstVisibleItem == totalItemCount - visibleItemCount) {
                        // Raised before the request, and the failure paths lower it again.
                        pageNumber += 1;
                        canLoadMore = false;
                        loadMoreComments();
                    }
                }
            }
        }
    }

    /**
     * Back behaves like the close button: it finishes the screen with the same slide-down
     * animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The shared ActivityVisibility flag is false while paused and true again after resume.
        ActivityVisibility.activityVisible = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        ActivityVisibility.activityVisible = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_comment);
        // Loaded once here and reused for the info dialog's views.
        font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");

        emptyLayout = (RelativeLayout) findViewById(R.id.notcmtxtly);
        subjectText = (TextView) findViewById(R.id.subjectp);
        emptyText = (TextView) findViewById(R.id.notcmtxt);
        commentInput = (EditText) findViewById(R.id.text_comment);
        sendButton = (ImageView) findViewById(R.id.send);
        subjectText.setTypeface(font);
        emptyText.setTypeface(font);
        commentInput.setTypeface(font);
        progressBar = (ProgressBar) findViewById(R.id.sendloader);
        commentCountText = (MyTextView) findViewById(R.id.wait_cm);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        prefs = getApplicationContext().getSharedPreferences("Setting", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // A missing key gives null, which is turned into "" so the equals checks in
        // SendClickListener and postComment's encoding never see null.
        userName = prefs.getString("name", null);
        email = prefs.getString("email", null);
        if (userName == null)
            userName = "";
        if (email == null)
            email = "";

        // The spinner replaces the send button until the first load ends, on success or failure.
        progressBar.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        replyCancelLayout = (RelativeLayout) findViewById(R.id.replycancel);
        replyLayout = (RelativeLayout) findViewById(R.id.replyly);
        replyTextView = (MyTextView) findViewById(R.id.replytxt);
        // Starts with the reply bar hidden and parentId at "0".
        resetReply();
        replyCancelLayout.setOnClickListener(new ReplyCancelClickListener());

        Bundle extras = getIntent().getExtras();
        // These extras go into every request URL, for loading and for posting.
        postId = extras.getString("pid");
        postType = extras.getString("ptype");

        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new CommentAdapter(Comment.this, comments, getApplicationContext(), postId, replyTextView, replyLayout, commentInput, inputMethodManager);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new ScrollListener());
        // A spacing of -1 pixel makes neighbouring rows overlap by one pixel.
        gridView.setVerticalSpacing(-1);

        refreshLayout = (WaveSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setScrollableView(gridView);
        refreshLayout.setWaveColor(getResources().getColor(R.color.CommentWaveColor));
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.White));
        refreshLayout.setOnRefreshListener(new RefreshListener());

        closeButton = (ImageView) findViewById(R.id.ic_close);
        closeButton.setOnClickListener(new CloseClickListener());

        androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // The first load. Its listeners hide the spinner and show the send button again.
        loadComments();

        // Set after the load starts. The button is hidden until that load ends, so it cannot be
        // tapped before then.
        sendButton.setOnClickListener(new SendClickListener());
    }
}
