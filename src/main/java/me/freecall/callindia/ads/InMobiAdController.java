/*
 * Loads and shows an InMobi interstitial behind the AdProvider interface, using the flag 65536 for
 * every request, show and readiness check. load initializes the SDK with a consent object and the
 * account id, then builds the interstitial; requestAd, tryShow and isAdReady dereference that
 * interstitial, so load must come first. Loads run on the main thread, with off-thread requests
 * posted through a main-looper handler. Each load result is reported as an analytics event, and a
 * dismissed ad triggers loading the next one.
 */
package me.freecall.callindia.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

import me.freecall.callindia.analytics.InmobiLoadAdEvent;
import me.freecall.callindia.util.FlagUtils;

import net.whatscall.shadowcall.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiAdController implements AdProvider {
    protected Context context;
    protected Handler handler;

    /**
     * Read from a string resource in the constructor.
     */
    protected String accountId = "";
    protected long placementId;

    protected InMobiInterstitial interstitial;
    protected AdEventListener listener;

    /**
     * Set while a load is pending so repeated requests do not start overlapping loads.
     */
    protected boolean loading = false;

    /**
     * Delay in ms for the next retry; reset to 20000 on a successful load.
     */
    protected int retryDelay = 20000;

    public InMobiAdController(Context context) {
        this.context = context;

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    requestAd(65536);
                }
            }
        };

        accountId = this.context.getString(R.string.INMOBI_ACCOUNT_ID);
    }

    @Override
    public void load() {
        JSONObject consentObject = new JSONObject();

        try {
            // Both consent entries are fixed values; a JSONException is only printed, and init
            // still runs with whatever was put.
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        InMobiSdk.init(context, accountId, consentObject);
        setupAd();
    }

    @Override
    public void requestAd(int adType) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (FlagUtils.hasFlag(adType, 65536)) {
                loadAdNow();
            }
        } else {    //not ui thread
            if (FlagUtils.hasFlag(adType, 65536)) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public int tryShow(int adType, AdEventListener listener) {
        int reallyShowed = 0;

        if (FlagUtils.hasFlag(adType, 65536)) {
            if (showAd(listener)) {
                reallyShowed = 65536;
            }
        }

        return reallyShowed;
    }

    @Override
    public boolean isAdReady(int adType) {
        boolean ready = false;

        if (FlagUtils.hasFlag(adType, 65536)) {
            ready |= interstitial.isReady();
        }

        return ready;
    }

    @Override
    public void onResume(Context context) {
        //nothing
    }

    @Override
    public void onPause(Context context) {
        //nothing
    }

    protected void setupAd() {
        // Throws NumberFormatException if the placement resource is not a plain number.
        placementId = Long.parseLong(context.getString(R.string.INMOBI_INTERSTITIAL_LOCATION_ID));

        interstitial = new InMobiInterstitial(context, placementId, new InterstitialAdEventListener() {
            @Override
            public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus status) {
                loading = false;

                if (status != null) {
                    // Only an early-refresh failure schedules a retry, and only while the delay is
                    // at most 80000 ms: retries come after 20 s, 40 s and 80 s, then the delay
                    // reaches 160000 and retries stop until a success resets it. Other failure
                    // codes schedule nothing.
                    if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST) {
                        if (retryDelay <= 80000) {
                            handler.sendEmptyMessageDelayed(1, retryDelay);
                            retryDelay = retryDelay * 2;
                        }
                    }
                }

                // Reports the failing status code's ordinal, or -1 when no status was given; a
                // success reports 0.
                if (status != null) {
                    new InmobiLoadAdEvent().setSuccess(false).setErrorCode(status.getStatusCode().ordinal()).send();
                } else {
                    new InmobiLoadAdEvent().setSuccess(false).setErrorCode(-1).send();
                }
            }

            @Override
            public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                loading = false;
                retryDelay = 20000;

                new InmobiLoadAdEvent().setSuccess(true).setErrorCode(0).send();
            }

            @Override
            public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                if (listener != null) {
                    listener.onAdClosed(InMobiAdController.this, 65536, listener);
                }
                // Preloads the next interstitial once the shown one is dismissed.
                requestAd(65536);
            }

            @Override
            public void onAdClicked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> hashMap) {
                if (listener != null) {
                    listener.onAdClicked(InMobiAdController.this, 65536, listener);
                }
            }

            @Override
            public void onAdDisplayed(InMobiInterstitial ad) {
                if (listener != null) {
                    listener.onAdShown(InMobiAdController.this, 65536, listener);
                }
            }
        });
    }

    protected void loadAdNow() {
        //already loading or loaded, return
        if (loading || interstitial.isReady()) {
            return;
        }

        //not ready now and is not loading
        loading = true;
        interstitial.load();
    }

    protected boolean showAd(AdEventListener listener) {
        if (interstitial.isReady()) {
            // The listener is stored only when an ad actually shows, and then receives the shown,
            // clicked and closed events for that ad.
            this.listener = listener;
            interstitial.show();
            return true;
        }

        return false;
    }

}
