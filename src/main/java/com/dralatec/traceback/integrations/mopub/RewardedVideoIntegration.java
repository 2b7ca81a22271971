/*
 * Tracks MoPub rewarded video ads for a DralatecConnector. setupListeners and destroy add and
 * remove activity listeners for the rewarded MRAID activity and the MRAID video player activity,
 * and register subscribes to ad displayed, clicked and closed events. When an ad activity is
 * shown, showAd registers either a receiver for the rewarded MRAID activity or, for a rewarded
 * VAST video in the player, a complete-URL receiver plus a video player receiver; the receivers
 * report completion back through trackVideoCompleted. The two receiver fields hold what showAd
 * registered until trackClose unregisters and clears them.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.RewardedMraidActivity;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.WebViewClientWrapper;

import org.json.JSONObject;

/**
 * Applies DRALATEC TraceBack integration with MoPub Rewarded Video
 */
final class RewardedVideoIntegration extends MopubVastIntegration {

    /**
     * These settings are read by decodeString. With decodeFromBytes true as initialised, the bytes
     * branch returns first and the chars and codes branches are not reached.
     */
    private static int decodeOffset = 198;
    private static char[] decodeTable = {};
    private static boolean decodeFromChars = true;
    private static boolean decodeFromBytes = true;

    RewardedVideoIntegration(DralatecConnector connector) {
        super(connector);
    }

    /**
     * These keep the registered receivers so trackClose can unregister them from the same
     * LocalBroadcastManager. Null means nothing of that kind is registered.
     */
    private BroadcastReceiver rewardedActivityReceiver;
    private BroadcastReceiver videoPlayerReceiver;

    @Override
    public void setupListeners() {

        // Rewarded Video
        try {
            // A Throwable here only skips the rewarded MRAID listener. The video player listener
            // below is still added, so setup never aborts halfway.
            setupActivityListener(buildListenerParams(RewardedMraidActivity.class.getName(),
                    decodeString(null, 127, null, "").intern()));
        } catch (Throwable throwable) {
            // RewardedMraidActivity may be missing from the MoPub SDK
        }

        setupActivityListener(buildListenerParams(MraidVideoPlayerActivity.class.getName(),
                decodeString(null, 127, null, "").intern()));
    }

    @Override
    public void register() {
        // Events to send score requests.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString(null, 127, null, "").intern() + decodeString(null, 127, null, "").intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                trackDisplay(data, (Activity) getParam(1, params));
            }
        });
        registerForEvent(EVENT_INTG_AD_CLICKED + decodeString(null, 127, null, "").intern() + decodeString(null, 127, null, "").intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                handleClick(data, (WebView) getParam(0, params), (WebViewClientWrapper) getParam(1, params));
            }
        });
        registerForEvent(EVENT_INTG_AD_CLOSED + decodeString(null, 127, null, "").intern() + decodeString(null, 127, null, "").intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                trackClose(data, (Activity) getParam(1, params));
            }
        });
    }

    @Override
    public void destroy() {
        // Rewarded Video
        try {
            // The listener parameters are built exactly as in setupListeners, so the same listener
            // entries are removed, again tolerating a failure on the rewarded MRAID class.
            removeActivityListener(buildListenerParams(RewardedMraidActivity.class.getName(),
                    decodeString(null, 127, null, "").intern()));
        } catch (Throwable throwable) {
            // RewardedMraidActivity may be missing from the MoPub SDK
        }

        removeActivityListener(buildListenerParams(MraidVideoPlayerActivity.class.getName(),
                decodeString(null, 127, null, "").intern()));
    }

    @Override
    Advertising.AdType getAdType() {
        return Advertising.AdType.REWARDED_VIDEO;
    }

    /**
     * Returns true only when the activity is a RewardedMraidActivity and its receiver is
     * registered; false sends showAd on to the video player check. NoClassDefFoundError is caught
     * because the instanceof test itself fails when that MoPub class cannot be loaded.
     */
    private boolean registerRewardedActivityReceiver(final Activity activity, final Runnable onDataReady) {
        try {
            if (activity instanceof RewardedMraidActivity) {
                attachMraidController((RewardedMraidActivity) activity, onDataReady);
                IntentFilter filter = new IntentFilter();
                filter.addAction(decodeString(null, 127, null, "").intern());
                rewardedActivityReceiver = new RewardedActivityReceiver(this);
                LocalBroadcastManager.getInstance(activity).registerReceiver(rewardedActivityReceiver, filter);
                return true;
            }
        } catch (NoClassDefFoundError e) {
            // MoPubRewarded not found
        }
        return false;
    }

    /*
    Returns true only for a MraidVideoPlayerActivity that doesn't play a rewarded video.
     */
    @Override
    boolean isHandledElsewhere(Activity activity) {
        if (!(activity instanceof MraidVideoPlayerActivity)) {
            return false;
        }
        VastVideoConfig vastVideoConfig = getVastConfig(activity);
        // A null config counts as not rewarded, so such a player activity is reported as handled
        // elsewhere.
        boolean isRewarded = vastVideoConfig != null && vastVideoConfig.isRewardedVideo();
        return !isRewarded;
    }

    @Override
    void showAd(final Activity activity, final Runnable onDataReady) {
        // The rewarded MRAID path is tried first. A player activity with a missing or non-rewarded
        // config gets no receivers here and onDataReady is not run, while any other activity runs
        // onDataReady at once.
        if (registerRewardedActivityReceiver(activity, onDataReady)) return;
        if (activity instanceof MraidVideoPlayerActivity) {
            final VastVideoConfig vastVideoConfig = getVastConfig(activity);
            if (vastVideoConfig != null && vastVideoConfig.isRewardedVideo()) {
                final CompleteReceiver completeReceiver = new CompleteReceiver(this, (MraidVideoPlayerActivity) activity, vastVideoConfig, onDataReady);
                // addCompleteUrl runs on the main thread and adds completeReceiver's
                // BroadcastAction as one of the config's complete URLs.
                runOnMainThread(new SafeRunnable() {
                    public void safeRun() {
                        vastVideoConfig.addCompleteUrl(completeReceiver.BroadcastAction);
                    }
                });
                registerDestinationUrlReceiver(activity);
                IntentFilter filter = new IntentFilter();
                filter.addAction(decodeString(null, 127, null, "").intern());
                videoPlayerReceiver = new VideoPlayerReceiver(this);
                LocalBroadcastManager.getInstance(activity).registerReceiver(videoPlayerReceiver, filter);
            }
        } else {
            onDataReady.run();
        }
    }

    @Override
    void trackClose(final JSONObject data, final Activity activity) {
        // The base close tracking runs before the receivers are removed. Each receiver field is
        // nulled after unregistering, so a repeated close skips them.
        super.trackClose(data, activity);
        if (videoPlayerReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(videoPlayerReceiver);
            videoPlayerReceiver = null;
        }
        if (rewardedActivityReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(rewardedActivityReceiver);
            rewardedActivityReceiver = null;
        }
    }

    // Decodes an obfuscated string from bytes, chars or codes through the lookup table
    private static String decodeString(String chars, int shift, int[] codes, String encoded) {
        try {
            // Output is built from the input read back to front: for length 3, result[0] uses
            // element 2. Each element, plus shift for bytes or minus shift for chars and codes,
            // indexes the table, and offset is subtracted from the entry found.
            if (encoded != null && encoded.isEmpty()) return "";
            byte[] bytes = encoded != null ? encoded.getBytes("") : null;
            char[] input = chars != null ? chars.toCharArray() : null;
            char[] table = decodeTable;
            int offset = decodeOffset;
            if (decodeFromBytes) {
                int length = bytes.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[bytes[length - 1 - i] + shift] - offset);
                }
                return new String(result);
            }
            if (decodeFromChars) {
                int length = input.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (table[input[length - 1 - i] - shift] - offset);
                }
                return new String(result);
            }
            int length = codes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (table[codes[length - 1 - i] - shift] - offset);
            }
            return new String(result);
        } catch (Throwable throwable) {
            // sneakyThrow throws the original throwable itself, so callers see it unwrapped. The
            // throw keyword here only satisfies the String return type.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast does no check and the throwable leaves unchanged;
        // no value is ever returned.
        throw (T) thrown;
    }
}
