/*
 * Shows a native ad full screen and keeps the user on it for a countdown before it may be closed.
 * onCreate takes the ad and an optional close listener out of the shared AdCache under AD_KEY and
 * LISTENER_KEY, and finishes at once if the cache or the ad is missing. It fills an inflated ad
 * view through populateAdView, then starts a Handler loop that lowers countDown once a second and
 * refreshes the label. The label click and the back key finish the activity only when countDown
 * has reached zero. onDestroy stops the loop, tells the listener and releases the ad.
 */
package me.freecall.callindia.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import me.freecall.callindia.ads.AdCache;
import me.freecall.callindia.ads.AdLoadListener;
import me.freecall.callindia.core.CallCore;

import net.whatscall.shadowcall.R;

/**
 * show NativeAd here
 */
public class NativeAdActivity extends AppCompatActivity {

    /**
     * Cache keys read in onCreate; the ad and the listener must be put into AdCache under these
     * same strings before this activity starts.
     */
    static public String AD_KEY = "unifiedNativeAd";
    static public String LISTENER_KEY = "nativeAdListener";

    // count down 
    protected int countDown = 5;
    protected TextView countDownView;
    protected Handler countDownHandler;
    /**
     * Message code for the one-second tick; onDestroy clears every pending message of the handler,
     * so no tick fires after the activity is gone.
     */
    protected static int COUNT_DOWN_MESSAGE = 1;

    /**
     * Stays null when onCreate finishes early, which is why onDestroy checks it before detaching
     * and destroying.
     */
    protected UnifiedNativeAd nativeAd;
    protected UnifiedNativeAdView adView;

    protected AdLoadListener adListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_ad);

        AdCache adCache = AdCache.getInstance();
        if (adCache == null) {
            finish();
            return;
        }

        nativeAd = (UnifiedNativeAd) adCache.get(AD_KEY);
        if (nativeAd == null) {
            finish();
            return;
        }

        // The listener is optional; a missing entry leaves it null and onDestroy then skips the
        // close callback.
        adListener = (AdLoadListener) adCache.get(LISTENER_KEY);

        // Replaces the field default with the value from CallCore; a value of zero shows the close
        // text at once, and the first tick then only refreshes it without scheduling another.
        countDown = CallCore.getInstance().getNativeAdCountDown();

        adView = (UnifiedNativeAdView) getLayoutInflater()
                .inflate(R.layout.view_native_ad, null);
        // The ad view is filled before it is attached to the placeholder.
        populateAdView(nativeAd, adView);

        FrameLayout ph = (FrameLayout)findViewById(R.id.ad_place_holder);
        // The placeholder is emptied first so the ad view is its only child.
        ph.removeAllViews();
        ph.addView(adView);

        countDownView = (TextView)findViewById(R.id.count_down);
        updateCountDownText();

        countDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before the countdown ends are ignored, so the label cannot dismiss the ad
                // early.
                if (countDown == 0)
                    finish();
            }
        });

        // Bound to the thread that creates it, the main thread here, so it may touch countDownView
        // directly. Each tick lowers the count by one, redraws, and schedules the next tick only
        // while the count is still above zero; starting from 5, the label reaches zero after five
        // ticks, about five seconds, and the loop ends.
        countDownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == COUNT_DOWN_MESSAGE) {
                    if (countDown > 0)
                        countDown --;
                    updateCountDownText();
                    if (countDown > 0) {
                        countDownHandler.sendEmptyMessageDelayed(COUNT_DOWN_MESSAGE, 1*1000);
                    }
                }
            }
        };
        // The first tick is queued one second after creation; until then the label shows the
        // starting count set just above.
        countDownHandler.sendEmptyMessageDelayed(COUNT_DOWN_MESSAGE, 1*1000);

    }

    /**
     * Shows the seconds left through a format string while the count is positive, and the close
     * text once it is exactly zero.
     */
    protected void updateCountDownText() {
        if (countDown > 0) {
            String text = String.format(getString(R.string.count_down_second), countDown);
            countDownView.setText(text);
        } else if (countDown == 0) {
            countDownView.setText(getString(R.string.close_native_ad));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are dropped first so the handler cannot update the label of a destroyed
        // activity.
        if (countDownHandler != null)
            countDownHandler.removeCallbacksAndMessages(null);
        // The listener gets the ad before destroy() is called on it below.
        if (adListener != null)
            adListener.onNativeClosed(nativeAd);

        if (nativeAd != null) {
            VideoController controller = nativeAd.getVideoController();

            // Detach the media view when the ad has video content.
            if (controller != null && controller.hasVideoContent()) {
                // The media view is detached before destroy() is called, and only for ads with
                // video content.
                adView.setMediaView(null);
            }
            nativeAd.destroy();
        }
    }

    /**
     * Binds each asset view of the layout to the ad view so the SDK knows which view shows which
     * asset, fills them from the ad and registers the ad last with setNativeAd. A missing icon is
     * removed from layout with GONE, while a missing price, store, rating or advertiser becomes
     * INVISIBLE and keeps its space.
     */
    protected void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getVideoController();

        // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
        // VideoController will call methods on this object when events occur in the video
        // lifecycle.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            // The end-of-video callback only calls the base method and adds no behaviour.
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        MediaView mv = (MediaView)adView.findViewById(R.id.ad_media);
        ImageView iv = (ImageView)adView.findViewById(R.id.ad_image);

        adView.setMediaView(mv);


        // The static image view is always hidden; the MediaView set above shows the main image or
        // video.
        iv.setVisibility(View.GONE);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        String headline = nativeAd.getHeadline();
        ((TextView) adView.getHeadlineView()).setText(headline);

        String body = nativeAd.getBody();
        ((TextView)adView.getBodyView()).setText(body);

        String cta = nativeAd.getCallToAction();
        ((Button)adView.getCallToActionView()).setText(cta);

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            Drawable iconDrawable = nativeAd.getIcon().getDrawable();
            ((ImageView) adView.getIconView()).setImageDrawable(iconDrawable);
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            String price = nativeAd.getPrice();
            ((TextView) adView.getPriceView()).setText(price);
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            String store = nativeAd.getStore();
            ((TextView)adView.getStoreView()).setText(store);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            float rating = nativeAd.getStarRating().floatValue();
            ((RatingBar)adView.getStarRatingView()).setRating(rating);
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            String advert = nativeAd.getAdvertiser();
            ((TextView)adView.getAdvertiserView()).setText(advert);
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the countdown runs; the base method is never called, so closing
        // goes only through finish().
        if (countDown == 0) {
            finish();
        }
    }

}
