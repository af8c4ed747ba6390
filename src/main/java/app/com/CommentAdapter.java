/*
 * Binds a list of CommentItem rows to a ListView, picking a reply or top-level layout for each
 * item and wiring three actions on every row. The like and dislike areas swap their icon for a
 * spinner and POST to a per-comment vote endpoint, sending the device name and serial as form
 * fields. The returned counts are then added to the shown totals and written back into the same
 * CommentItem, so a later redraw keeps them. The reply area fills a reply banner, focuses the
 * comment input that the host screen passed in, and stores the target comment id in the static
 * Comment.parentId.
 */
package app.com;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bir3da.com.view.MyTextView;

import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityVisibility;
import unnamed.DeviceInfo;
import unnamed.PersianNumbers;
import com.android.volley.Response;
import com.android.volley.VolleyError;

class CommentAdapter extends BaseAdapter {

    /**
     * Supplies the asset manager and the layout inflater service; the context field below is used
     * for toasts and for reading the device serial.
     */
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Held by reference, so a caller that changes this list must call notifyDataSetChanged for the
     * rows to follow.
     */
    private List<CommentItem> comments;
    /**
     * Loaded once in the constructor and shared by every text view of every row.
     */
    private Typeface typeface;
    private Context context;
    /**
     * Sent with every vote request as the postid query parameter.
     */
    private String postId;
    /**
     * These four views belong to the host screen; the adapter only drives them from showReplyBox.
     */
    private MyTextView replyTextView;
    private RelativeLayout replyLayout;
    private EditText commentInput;
    private InputMethodManager imm;

    CommentAdapter(Activity activity, List<CommentItem> comments, Context context, String postId, MyTextView replyTextView, RelativeLayout replyLayout, EditText commentInput, InputMethodManager imm) {
        this.activity = activity;
        this.comments = comments;
        this.typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/IRSans.ttf");
        this.context = context;
        this.postId = postId;
        this.replyTextView = replyTextView;
        this.replyLayout = replyLayout;
        this.commentInput = commentInput;
        this.imm = imm;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int location) {
        return comments.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position itself, so ids are not stable once the list is reordered or
        // changed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentItem m = comments.get(position);

        // The inflater is fetched on the first row and then kept for later calls.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only the exact type "reply" picks the reply layout; any other value gets the normal
        // layout, while a null type throws here.
        if (m.getType().equals("reply")) {
            convertView = inflater.inflate(R.layout.main_comment_item_reply, null);
        } else {
            convertView = inflater.inflate(R.layout.main_comment_item, null);
        }

        TextView commentMaker = (TextView) convertView.findViewById(R.id.cname);
        TextView commentTime = (TextView) convertView.findViewById(R.id.ctime);
        TextView commentText = (TextView) convertView.findViewById(R.id.ccomment);
        final TextView like = (TextView) convertView.findViewById(R.id.cmLikeTV);
        final TextView disLike = (TextView) convertView.findViewById(R.id.cmDislikeTV);


        final String commentMakerStr = m.getName();
        // The separator is part of the time string, e.g. time "2h" is shown as "2h  | ".
        final String commentTimeStr = m.getTime() + "  | ";
        final String commentTextstr = m.getText();
        final String commentId = m.getId();
        final String commentLike = m.getLikes();
        final String commentDisLike = m.getDislikes();

        commentMaker.setText(commentMakerStr);
        commentTime.setText(commentTimeStr);
        commentText.setText(commentTextstr);
        // Counts are stored as plain strings and only converted for display; the vote handlers
        // parse them back from these text views.
        like.setText(PersianNumbers.toPersianDigits(commentLike));
        disLike.setText(PersianNumbers.toPersianDigits(commentDisLike));

        commentMaker.setTypeface(typeface);
        commentTime.setTypeface(typeface);
        commentText.setTypeface(typeface);
        like.setTypeface(typeface);
        disLike.setTypeface(typeface);

        // Reply rows get a 1-pixel inset on each side and no vertical padding.
        if (m.getType().equals("reply")) {
            convertView.setPadding(1, 0, 1, 0);
        }

        final ImageView ThumbsUpIMG = (ImageView) convertView.findViewById(R.id.cmLikeIMG);
        final ProgressBar ThumbsUpProg = (ProgressBar) convertView.findViewById(R.id.cmLikeProg);
        ThumbsUpProg.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        final ImageView ThumbsDownIMG = (ImageView) convertView.findViewById(R.id.cmDislikeIMG);
        final ProgressBar ThumbsDownProg = (ProgressBar) convertView.findViewById(R.id.cmDislikeProg);
        ThumbsDownProg.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);


        // The listener keeps this row's author name and item, so each row's reply target is fixed
        // when the row is built.
        convertView.findViewById(R.id.lyreply).setOnClickListener(new ReplyClickListener(commentMakerStr, m));

        // Tapping like hides the thumb icon and shows a spinner until one of the two listeners
        // below puts the icon back.
        convertView.findViewById(R.id.cmLikeRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThumbsUpIMG.setVisibility(View.GONE);
                ThumbsUpProg.setVisibility(View.VISIBLE);
                ThumbsUpProg.setIndeterminate(true);

                // The comment and post ids travel in the query string while the device fields go
                // in the POST body; the path also embeds ActivityVisibility.versionName.
                StringRequest likeRequest = new StringRequest(Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/cm_like.php?cmid=" + commentId + "&postid=" + postId, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The spinner is reset before parsing, so the icon returns even when the
                        // reply is malformed.
                        ThumbsUpProg.setVisibility(View.GONE);
                        ThumbsUpProg.setIndeterminate(false);
                        ThumbsUpIMG.setVisibility(View.VISIBLE);

                        JSONArray jArray;
                        // A body that is not a JSON array shows the fixed failure toast and
                        // changes no counts.
                        try {
                            jArray = new JSONArray(response);
                        } catch (JSONException e) {
                            Toast.makeText(context, "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Each object in the array is handled on its own; a bad field in one shows
                        // the failure toast without undoing objects already applied.
                        for (int i = 0; i < jArray.length(); i++) {
                            try {
                                JSONObject jsonObject = jArray.getJSONObject(i);

                                // The server counts are added as deltas to the numbers currently
                                // shown, and both likes and dislikes are updated even on a like,
                                // e.g. shown 5 and 3 with likecount 1 and dislikecount -1 become 6
                                // and 2. The sums go to the text views and to the CommentItem, so
                                // the values survive a redraw.
                                if (jsonObject.getString("status").equals("ok")) {
                                    int like1 = Integer.parseInt(PersianNumbers.toLatinDigits(like.getText().toString()));
                                    int like2 = Integer.parseInt(jsonObject.getString("likecount"));
                                    like.setText(PersianNumbers.toPersianDigits(String.valueOf(like1 + like2)));
                                    m.setLikes(String.valueOf(like1 + like2));

                                    int disLike1 = Integer.parseInt(PersianNumbers.toLatinDigits(disLike.getText().toString()));
                                    int disLike2 = Integer.parseInt(jsonObject.getString("dislikecount"));
                                    disLike.setText(PersianNumbers.toPersianDigits(String.valueOf(disLike1 + disLike2)));
                                    m.setDislikes(String.valueOf(disLike1 + disLike2));
                                }

                                // The server's txt message is toasted for every object, whether or
                                // not its status was ok.
                                Toast.makeText(context, jsonObject.getString("txt"), Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures restore the icon and show the fixed failure
                        // toast; the counts stay as they were.
                        ThumbsUpProg.setVisibility(View.GONE);
                        ThumbsUpProg.setIndeterminate(false);
                        ThumbsUpIMG.setVisibility(View.VISIBLE);
                        Toast.makeText(context, "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                    }
                }) {
                    // Overriding getMethod makes this StringRequest a POST even though the
                    // constructor used takes no method, so Volley builds the form body from
                    // getParams below.
                    @Override
                    public int getMethod() {
                        return Method.POST;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();

                        // Device1 carries the device name and Device2 the serial read through the
                        // context.
                        params.put("Device1", DeviceInfo.getDeviceName());
                        params.put("Device2", DeviceInfo.getDeviceSerial(context));

                        return params;
                    }
                };
                // Nothing is sent until the request is added to the queue.
                AppController.getInstance().addToRequestQueue(likeRequest);
            }
        });

        // Mirrors the like handler against the dislike endpoint, swapping the down-thumb icon and
        // spinner instead.
        convertView.findViewById(R.id.cmDislikeRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThumbsDownIMG.setVisibility(View.GONE);
                ThumbsDownProg.setVisibility(View.VISIBLE);
                ThumbsDownProg.setIndeterminate(true);

                StringRequest dislike = new StringRequest(Splash.serverUrl + "/app/android/" + ActivityVisibility.versionName + "/cm_dislike.php?cmid=" + commentId + "&postid=" + postId, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        ThumbsDownProg.setVisibility(View.GONE);
                        ThumbsDownProg.setIndeterminate(false);
                        ThumbsDownIMG.setVisibility(View.VISIBLE);
                        JSONArray jArray;

                        try {
                            jArray = new JSONArray(response);
                        } catch (JSONException e) {
                            Toast.makeText(context, "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                            return;
                        }

                        for (int i = 0; i < jArray.length(); i++) {
                            try {
                                JSONObject jsonObject = jArray.getJSONObject(i);
                                // Same delta rule as for likes, e.g. shown 5 and 3 with likecount
                                // -1 and dislikecount 1 become 4 and 4.
                                if (jsonObject.getString("status").equals("ok")) {
                                    int like1 = Integer.parseInt(PersianNumbers.toLatinDigits(like.getText().toString()));
                                    int like2 = Integer.parseInt(jsonObject.getString("likecount"));
                                    like.setText(PersianNumbers.toPersianDigits(String.valueOf(like1 + like2)));
                                    m.setLikes(String.valueOf(like1 + like2));

                                    int disLike1 = Integer.parseInt(PersianNumbers.toLatinDigits(disLike.getText().toString()));
                                    int disLike2 = Integer.parseInt(jsonObject.getString("dislikecount"));
                                    disLike.setText(PersianNumbers.toPersianDigits(String.valueOf(disLike1 + disLike2)));
                                    m.setDislikes(String.valueOf(disLike1 + disLike2));
                                }

                                Toast.makeText(context, jsonObject.getString("txt"), Toast.LENGTH_LONG).show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(context, "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ThumbsDownProg.setVisibility(View.GONE);
                        ThumbsDownProg.setIndeterminate(false);
                        ThumbsDownIMG.setVisibility(View.VISIBLE);
                        Toast.makeText(context, "مشکل در ارتباط با سرور", Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    public int getMethod() {
                        return Method.POST;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();

                        params.put("Device1", DeviceInfo.getDeviceName());
                        params.put("Device2", DeviceInfo.getDeviceSerial(context));

                        return params;
                    }
                };

                AppController.getInstance().addToRequestQueue(dislike);
            }
        });

        return convertView;
    }

    /**
     * Captures the author name and item of one row, so a tap answers the comment that row was
     * drawn for.
     */
    private class ReplyClickListener implements View.OnClickListener {

        final String nickname;
        final CommentItem item;

        ReplyClickListener(String nickname, CommentItem item) {
            this.nickname = nickname;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            showReplyBox(nickname, item.getId());
        }
    }

    /**
     * Prepares the host screen to send a reply: the id goes into the static Comment.parentId,
     * which stays set after this call until other code changes it, the banner names the author,
     * and the input is focused.
     */
    private void showReplyBox(String nickname, String cmid) {

        Comment.parentId = cmid;

        replyTextView.setText("پاسخ به نظر \"" + nickname + "\"");
        replyLayout.setVisibility(View.VISIBLE);
        // Focus is requested first because showSoftInput acts on the view that currently has
        // focus.
        commentInput.requestFocus();
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
    }
}
