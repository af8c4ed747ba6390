/*
 * Stand-in for com.afollestad.easyvideoplayer.EasyVideoPlayer (the EasyVideoPlayer library, served
 * by no registry): a view that plays the given Uri, handed on to android's VideoView with a
 * MediaController, plus the library's submit button, a TextView with the id btnSubmit at the
 * bottom right that RIGHT_ACTION_SUBMIT shows.
 */
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class EasyVideoPlayer extends FrameLayout {

    public static final int RIGHT_ACTION_SUBMIT = 4;

    private final VideoView videoView;
    private final TextView submitButton;
    private EasyVideoCallback callback;
    private Uri source;
    private boolean loop = false;
    private boolean autoPlay = false;

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        videoView = new VideoView(context);
        // This stub gives playback controls through android's MediaController, unlike
        // EasyVideoPlayer, which draws its own control bar.
        videoView.setMediaController(new MediaController(context));
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        int size = (int) (48 * getResources().getDisplayMetrics().density);
        submitButton = new TextView(context);
        submitButton.setId(getResources().getIdentifier("btnSubmit", "id", context.getPackageName()));
        submitButton.setVisibility(GONE);
        addView(submitButton, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT));

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSubmit(EasyVideoPlayer.this, source);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(loop);
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        callback.onBuffering(percent);
                    }
                });
                callback.onPrepared(EasyVideoPlayer.this);
                if (autoPlay) {
                    videoView.start();
                    callback.onStarted(EasyVideoPlayer.this);
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                callback.onCompletion(EasyVideoPlayer.this);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                callback.onError(EasyVideoPlayer.this, new Exception("MediaPlayer error " + what + ", " + extra));
                return true;
            }
        });
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        this.source = source;
        callback.onPreparing(this);
        videoView.setVideoURI(source);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * RIGHT_ACTION_SUBMIT shows the submit button; any other action hides it.
     */
    public void setRightAction(int action) {
        submitButton.setVisibility(action == RIGHT_ACTION_SUBMIT ? VISIBLE : GONE);
    }

    public void setSubmitText(CharSequence text) {
        submitButton.setText(text);
    }

    /**
     * While true the player also hides the status and navigation bars.
     */
    public void setAutoFullscreen(boolean autoFullscreen) {
        setSystemUiVisibility(autoFullscreen ? SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
    }

    public void pause() {
        videoView.pause();
        callback.onPaused(this);
    }
}
