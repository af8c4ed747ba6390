/*
 * Stand-in for com.afollestad.easyvideoplayer.EasyVideoCallback (the EasyVideoPlayer library,
 * served by no registry): what an EasyVideoPlayer tells its owner, under the names PlayVideo
 * implements.
 */
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface EasyVideoCallback {

    /** Playback started. */
    void onStarted(EasyVideoPlayer player);

    /** Playback paused. */
    void onPaused(EasyVideoPlayer player);

    /** The source is being prepared. */
    void onPreparing(EasyVideoPlayer player);

    /** The source is prepared. */
    void onPrepared(EasyVideoPlayer player);

    /** Playback reached the end. */
    void onCompletion(EasyVideoPlayer player);

    /** Retry asked for (this stand-in shows no retry action). */
    void onRetry(EasyVideoPlayer player, Uri source);

    /** The submit action was clicked. */
    void onSubmit(EasyVideoPlayer player, Uri source);

    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);
}
