/*
 * Public facade of the SDK. getInstance returns the object from DralatecTracebackImpl.getInstance,
 * and the app calls these abstract methods on it. Initialization takes an Application or an
 * Activity, a tenant and an optional DralatecConfig. The other methods change the user ID,
 * consent, tags and country code, report purchases and cross-promotion ad events, set an ad
 * listener, fetch the advertising ID asynchronously, and shut the SDK down.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.ads.DralatecTracebackImpl;

import java.util.List;

/**
 * The SDK's entry point for the app: {@code DralatecTraceback.getInstance().initialize(...)}.
 */
public abstract class DralatecTraceback {

    /**
     * Protected so that only subclasses create instances; apps go through getInstance.
     */
    protected DralatecTraceback() {
    }

    public static DralatecTraceback getInstance() {
        return DralatecTracebackImpl.getInstance();
    }

    public abstract void initialize(Application app, String tenant);

    public abstract void initialize(Application app, String tenant, DralatecConfig config);

    public abstract void initialize(Activity activity, String tenant);

    public abstract void initialize(Activity activity, String tenant, DralatecConfig config);

    public abstract void shutdown();

    public abstract void setUserConsent(boolean consent);

    /**
     * The result arrives through the callback rather than as a return value.
     */
    public abstract void getGAIDWithFallbackAsync(Context context, UidReadyCallback callback);

    public abstract void changeUserId(String userId);

    public abstract void addExtraUserId(String extraUserId);

    public abstract void addTags(List<String> tags);

    public abstract void removeTags(List<String> tags);

    public abstract void onInAppPurchaseCompleted(String productId, double amount, String currency);

    public abstract void onCrossPromotionAdDisplayed(Object ad, Advertising.AdType adType, String adId);

    public abstract void onCrossPromotionAdClicked(Object ad, Advertising.AdType adType, String adId);

    public abstract void onCrossPromotionAdClosed(Object ad, Advertising.AdType adType, String adId);

    public abstract void setAdListener(AdListener listener);

    public abstract void overrideCountryCode(String countryCode);
}
