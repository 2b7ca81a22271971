package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.webkit.WebView;

import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.RewardedMraidActivity;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.WebViewClientWrapper;

import org.json.JSONObject;

/**
 * Applies DRALATEC TraceBack integration with MoPub interstitials: MRAID ads in a {@link MraidActivity} and VAST
 * videos (not rewarded) in a {@link MraidVideoPlayerActivity}.
 */
final class MoPubActivityIntegration extends MopubVastIntegration {

    /**
     * The class name is both the listener name in the parameters and the suffix of the three event
     * names, so the events registered here match the ones the activity listeners fire.
     */
    private static final String LISTENER_NAME = MoPubActivityIntegration.class.getName();

    MoPubActivityIntegration(DralatecConnector connector) {
        super(connector);
    }

    @Override
    public void setupListeners() {
        setupActivityListener(buildListenerParams(MraidActivity.class.getName(), LISTENER_NAME));
        setupActivityListener(buildListenerParams(MraidVideoPlayerActivity.class.getName(), LISTENER_NAME));
    }

    @Override
    public void register() {
        registerForEvent(EVENT_INTG_AD_DISPLAYED + LISTENER_NAME, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                // The display and close handlers read the activity from the second event
                // parameter. The click handler reads the web view from the first parameter and its
                // client wrapper from the second.
                trackDisplay(data, (Activity) getParam(1, params));
            }
        });
        registerForEvent(EVENT_INTG_AD_CLICKED + LISTENER_NAME, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                handleClick(data, (WebView) getParam(0, params), (WebViewClientWrapper) getParam(1, params));
            }
        });
        registerForEvent(EVENT_INTG_AD_CLOSED + LISTENER_NAME, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                trackClose(data, (Activity) getParam(1, params));
            }
        });
    }

    @Override
    public void destroy() {
        removeActivityListener(buildListenerParams(MraidActivity.class.getName(), LISTENER_NAME));
        removeActivityListener(buildListenerParams(MraidVideoPlayerActivity.class.getName(), LISTENER_NAME));
    }

    @Override
    Advertising.AdType getAdType() {
        return Advertising.AdType.INTERSTITIAL;
    }

    /*
    Returns true for the activities of rewarded ads, which the rewarded video integration follows.
     */
    @Override
    boolean isHandledElsewhere(Activity activity) {
        // A rewarded MRAID activity is left to the rewarded integration without looking at any
        // config.
        if (activity instanceof RewardedMraidActivity) {
            return true;
        }
        if (!(activity instanceof MraidVideoPlayerActivity)) {
            return false;
        }
        // A video player counts as handled elsewhere only when its VAST config exists and is
        // marked rewarded. With a null config the player stays here, and showAd then runs
        // onDataReady directly.
        VastVideoConfig vastVideoConfig = getVastConfig(activity);
        return vastVideoConfig != null && vastVideoConfig.isRewardedVideo();
    }

    @Override
    void showAd(Activity activity, Runnable onDataReady) {
        // Rewarded activities return here without running onDataReady, so this integration sends
        // nothing for them.
        if (isHandledElsewhere(activity)) {
            return;
        }
        if (activity instanceof MraidActivity) {
            attachMraidController((MraidActivity) activity, onDataReady);
        } else if (activity instanceof MraidVideoPlayerActivity) {
            VastVideoConfig vastVideoConfig = getVastConfig(activity);
            if (vastVideoConfig != null) {
                registerDestinationUrlReceiver(activity);
                // The receiver map is read after the destination-URL receiver is registered.
                // CompleteReceiver's constructor keeps the same order after its own registration.
                registeredReceivers = findReceiverMap();
                runOnConnectorThread(new MopubReportLookup(this, vastVideoConfig,
                        new VideoPlayerReportHandler(this, (MraidVideoPlayerActivity) activity, vastVideoConfig, onDataReady)));
            } else {
                // With no VAST config there is nothing to look up, so the display goes ahead with
                // the data already known.
                onDataReady.run();
            }
        } else {
            // Activities of any other type also release the display at once rather than leaving it
            // waiting.
            onDataReady.run();
        }
    }
}
