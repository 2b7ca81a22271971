/*
 * Drives the SDK as an app would, through its public API only. onCreate registers an AdListener
 * that prints each display and close, calls initialize once with an empty tenant and once with a
 * real one, then asks for the advertising id with a fallback. playSession is not called by the
 * activity itself: ExampleRunner calls it once the SDK is up. onDestroy shuts the SDK down before
 * the Activity's own teardown.
 */
package com.dralatec.traceback.example;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.UidReadyCallback;

import java.util.Arrays;

/**
 * What an app does with the SDK, through its public API only: it sets an AdListener and initializes the SDK when it
 * is created, makes its calls while it runs ({@link #playSession()}) and shuts the SDK down when it is destroyed.
 */
public class ExampleActivity extends Activity {
    static final String TENANT = "example-tenant";
    static final String USER_ID = "example-user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logDebug = true;
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        sdk.setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String id, Advertising.AdType adType) {
                System.out.println("app AdListener: adDisplayed " + id + " " + adType);
            }

            @Override
            public void adClosed(String id, Advertising.AdType adType) {
                System.out.println("app AdListener: adClosed " + id + " " + adType);
            }
        });
        DralatecConfig config = new DralatecConfig.Builder().setUserId(USER_ID).build();
        System.out.println("app: initialize with an empty tenant");
        // The empty-tenant call comes before the valid one so the printed log shows how the SDK
        // takes that input; the same config object goes to both calls.
        sdk.initialize(this, "", config);
        System.out.println("app: initialize with tenant " + TENANT + " and user id " + USER_ID);
        sdk.initialize(this, TENANT, config);
        // The id arrives through the callback, not as a return value; the quotes in the printout
        // make leading or trailing spaces visible.
        sdk.getGAIDWithFallbackAsync(getApplicationContext(), new UidReadyCallback() {
            @Override
            public void onUidReady(String uid) {
                System.out.println("app UidReadyCallback: onUidReady \"" + uid + "\"");
            }
        });
    }

    /** The app's calls once the SDK runs: ids, tags, a purchase, consent and country, one cross-promotion ad. */
    void playSession() {
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        System.out.println("app: changeUserId, addExtraUserId, addTags, removeTags, onInAppPurchaseCompleted");
        sdk.changeUserId("example-user-2");
        sdk.addExtraUserId("example-extra-id");
        sdk.addTags(Arrays.asList("vip"));
        sdk.removeTags(Arrays.asList("vip"));
        sdk.onInAppPurchaseCompleted("gems_100", 0.99, "USD");
        System.out.println("app: setUserConsent(true), overrideCountryCode(\"FR\")");
        sdk.setUserConsent(true);
        sdk.overrideCountryCode("FR");
        // The ad is a bare Object and its id a store link; the same object, type and id go to all
        // three cross-promotion calls so they describe one ad.
        Object ad = new Object();
        String adId = "market://details?id=com.example.game";
        System.out.println("app: a cross-promotion ad displayed, clicked, closed");
        // Only the display call is guarded: a RuntimeException from it is printed, and the click
        // and close calls still run.
        try {
            sdk.onCrossPromotionAdDisplayed(ad, Advertising.AdType.INTERSTITIAL, adId);
        } catch (RuntimeException e) {
            System.out.println("app: onCrossPromotionAdDisplayed failed: " + e);
        }
        sdk.onCrossPromotionAdClicked(ad, Advertising.AdType.INTERSTITIAL, adId);
        sdk.onCrossPromotionAdClosed(ad, Advertising.AdType.INTERSTITIAL, adId);
    }

    @Override
    protected void onDestroy() {
        System.out.println("app: shutdown");
        // ExampleRunner reaches this through destroy() and then counts the events still stored.
        DralatecTraceback.getInstance().shutdown();
        super.onDestroy();
    }
}
