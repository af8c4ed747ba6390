/*
 * Stand-in for com.afollestad.easyvideoplayer.EasyVideoCallback (the EasyVideoPlayer library,
 * served by no registry): what an EasyVideoPlayer tells its owner, under the names PlayVideo
 * implements.
 */
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface EasyVideoCallback {

    /** Playback started. */
    void a(EasyVideoPlayer player);

    /** Playback paused. */
    void b(EasyVideoPlayer player);

    /** The source is being prepared. */
    void c(EasyVideoPlayer player);

    /** The source is prepared. */
    void d(EasyVideoPlayer player);

    /** Playback reached the end. */
    void e(EasyVideoPlayer player);

    /** Retry asked for (this stand-in shows no retry action). */
    void a(EasyVideoPlayer player, Uri source);

    /** The submit action was clicked. */
    void b(EasyVideoPlayer player, Uri source);

    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);
}
