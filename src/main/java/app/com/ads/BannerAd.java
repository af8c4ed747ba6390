/*
 * Shows one image ad in a banner area and hides it again when the close image is tapped, after a
 * per-ad delay, or when showAd gets null. A constructor binds the three views and their listeners
 * and makes the banner visible; showAd then loads the image with Glide and, when loading ends, may
 * reveal the close button and schedules the timed hide. The Handler is shared across showAd calls,
 * so a new ad cancels the old ad's pending hide.
 */
package app.com.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.com.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class BannerAd {
    private RelativeLayout adLayout;
    private ImageView adImage;
    private ImageView closeImage;
    /**
     * Ad set last; BannerClickListener reads it through getAd on each click.
     */
    private AdItem ad;
    private Activity activity;
    /**
     * Null until an ad with a delay over 1000 ms arrives; it is built on the thread calling
     * showAd, which needs a Looper.
     */
    private Handler handler = null;

    /**
     * Finds the views inside the given view instead of the activity; the ad is stored but nothing
     * loads until showAd runs.
     */
    public BannerAd(final Activity activity, final View activityView, AdItem ad) {
        adLayout = (RelativeLayout) activityView.findViewById(R.id.AdBannerRL);
        adImage = (ImageView) activityView.findViewById(R.id.AdBannerIMG);
        closeImage = (ImageView) activityView.findViewById(R.id.CloseBannerAdIMG);
        // delete and hide ad
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAd();
            }
        });
        adImage.setOnClickListener(new BannerClickListener(activity, this));
        adLayout.setVisibility(View.VISIBLE);
        // set wrap content
        adLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        closeImage.setVisibility(View.GONE);
        this.activity = activity;
        this.ad = ad;
    }

    public BannerAd(final Activity activity, AdItem ad) {
        adLayout = (RelativeLayout) activity.findViewById(R.id.AdBannerRL);
        adImage = (ImageView) activity.findViewById(R.id.AdBannerIMG);
        closeImage = (ImageView) activity.findViewById(R.id.CloseBannerAdIMG);
        // delete and hide ad
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAd();
            }
        });
        adImage.setOnClickListener(new BannerClickListener(activity, this));
        adLayout.setVisibility(View.VISIBLE);
        // set wrap content
        adLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        closeImage.setVisibility(View.GONE);
        this.activity = activity;
        this.ad = ad;
    }

    public AdItem getAd() {
        return ad;
    }

    public void showAd(final AdItem ad) {
        // if activity is destroyed ( for android 4.2 or above )
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && activity.isDestroyed()) {
            return;
        }
        try {
            // an earlier ad's pending hide is dropped, so it cannot hide this one
            if (handler != null) handler.removeCallbacksAndMessages(null);
            if (ad == null) {
                hideAd();
                return;
            }
            this.ad = ad;
            adLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            adLayout.setVisibility(View.VISIBLE);
            closeImage.setVisibility(View.GONE);
            long temp = 0;
            try {
                // A null or non-numeric delay throws here and leaves temp at 0. Example: "5000"
                // hides the ad five seconds after loading ends, while "800" or "abc" never hides
                // it by timer.
                temp = Long.parseLong(ad.getDelay());
            } catch (Exception e) {
            }
            // At 1000 or less the old handler, if any, is kept, but its callbacks were already
            // removed above.
            if (temp > 1000){
                handler = new Handler();
            }
            final long delayMillis = temp;
            Glide
                    .with(activity)
                    .load(ad.getImageUrl())
                    .listener(new RequestListener<String, GlideDrawable>() {
                        // Load failed: the close button is hidden, yet the timed hide still runs,
                        // so a broken ad also goes after the delay. Returning false keeps Glide's
                        // default failure handling.
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                            if (closeImage.getVisibility() == View.VISIBLE) {
                                closeImage.setVisibility(View.GONE);
                            }
                            // delete ad if delay time set
                            if (delayMillis > 1000) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideAd();
                                    }
                                }, delayMillis);
                            }
                            return false;
                        }

                        // The close button shows only if this ad asks for it; returning false lets
                        // Glide put the image into adImage itself.
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // show close ad button
                            if (ad.isShowClose()) {
                                closeImage.setVisibility(View.VISIBLE);
                            }
                            // delete ad if delay time set
                            if (delayMillis > 1000) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideAd();
                                    }
                                }, delayMillis);
                            }
                            return false;
                        }
                    })
                    .into(adImage);

        } catch (Exception e) {
            // cancel image loading
            try {
                // An exception while setting up the load cancels the Glide request attached to
                // adImage.
                Glide.clear(adImage);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Height 0 plus INVISIBLE frees the layout space. showAd and the constructors set the height back
     * to WRAP_CONTENT.
     */
    public void hideAd() {
        adLayout.getLayoutParams().height = 0;
        adLayout.setVisibility(View.INVISIBLE);
        // A pending timed hide is not cancelled here and will simply run hideAd again.
        adImage.setImageBitmap(null);
    }
}
