/*
 * Shows the Facebook native ad and the listener that AdCache holds under "FbNativeAd" and
 * "FbNativeAdListener", and finishes at once if there is no ad. The countdown starts from
 * CallCore's value and drops by one each second through a message on a main-looper handler. The
 * countdown view and back close the screen only once it reaches zero. onDestroy removes pending
 * ticks and tells the listener the ad was closed.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.NativeAd;

import me.freecall.callindia.ads.AdCache;
import me.freecall.callindia.ads.AdLoadListener;
import me.freecall.callindia.core.CallCore;

import net.whatscall.shadowcall.R;

/**
 * Shows the Facebook native ad that FacebookAdController put in the cache. It can be closed only
 * after the countdown; on close its listener is told.
 */
public class FaceBookNativeAdActivity extends AppCompatActivity {

    /**
     * The what code of the one-second tick message.
     */
    protected static final int COUNT_DOWN_MESSAGE = 1;

    protected int countDown;
    protected TextView countDownView;
    protected Handler countDownHandler;

    protected NativeAd nativeAd;
    protected AdLoadListener adListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb_native_ad);

        nativeAd = (NativeAd) AdCache.getInstance().get("FbNativeAd");
        // Finishing before the views are set up leaves nativeAd null, so onDestroy tells no one.
        if (nativeAd == null) {
            finish();
            return;
        }
        // May be null, and then the close is not reported.
        adListener = (AdLoadListener) AdCache.getInstance().get("FbNativeAdListener");

        ((TextView) findViewById(R.id.fb_ad_title)).setText(nativeAd.getAdTitle());
        ((TextView) findViewById(R.id.fb_ad_body)).setText(nativeAd.getAdBody());
        ((TextView) findViewById(R.id.fb_ad_call_to_action)).setText(nativeAd.getAdCallToAction());
        // Logs the impression and makes a tap on the ad its click.
        nativeAd.registerViewForInteraction(findViewById(R.id.fb_ad_container));

        // A start value of 0 or less makes the ad closable at once, and the first tick then does
        // nothing.
        countDown = CallCore.getInstance().getNativeAdCountDown();
        countDownView = (TextView) findViewById(R.id.count_down);
        updateCountDownText();
        countDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countDown <= 0) {
                    finish();
                }
            }
        });

        countDownHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Counts down from 3 to 2, 1 and 0 over three seconds. No tick is scheduled after
                // 0.
                if (msg.what == COUNT_DOWN_MESSAGE && countDown > 0) {
                    countDown--;
                    updateCountDownText();
                    if (countDown > 0) {
                        sendEmptyMessageDelayed(COUNT_DOWN_MESSAGE, 1000);
                    }
                }
            }
        };
        countDownHandler.sendEmptyMessageDelayed(COUNT_DOWN_MESSAGE, 1000);
    }

    protected void updateCountDownText() {
        if (countDown > 0) {
            countDownView.setText(String.format(getString(R.string.count_down_second), countDown));
        } else {
            countDownView.setText(getString(R.string.close_native_ad));
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the countdown reaches zero.
        if (countDown <= 0) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownHandler != null) {
            // Removes any tick still pending, so none runs after destroy.
            countDownHandler.removeCallbacksAndMessages(null);
        }
        if (nativeAd != null && adListener != null) {
            // Reported on every destroy once an ad has been shown, whichever way the screen was
            // closed.
            adListener.onNativeClosed(nativeAd);
        }
    }
}
