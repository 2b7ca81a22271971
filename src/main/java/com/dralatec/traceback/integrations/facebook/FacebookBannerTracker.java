package com.dralatec.traceback.integrations.facebook;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.DralatecConnector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookBannerTracker extends BaseFacebookListener {
    static int AUDIENCE_ACCESS_KEY = 0;
    static int BLENDER_KEY = 1;
    private static char[] CABANA_NAME = new char[]{};
    private static long TEXTURE_METADATA = -5656161401194831L;
    private Map<String, JSONObject> displayedAdData = new HashMap<String, JSONObject>();
    private Map<String, String> clickUrlsByView = new HashMap<String, String>();
    private Set<String> clickedViewHashes = new HashSet<String>();

    FacebookBannerTracker(DralatecConnector connector) {
        super(connector);
    }

    static AdListener adListenerOf(FacebookBannerTracker tracker, AdView adView) {
        int counter = BLENDER_KEY + 51;
        AUDIENCE_ACCESS_KEY = counter % 128;
        return tracker.findAdListener(adView);
    }

    static AdView adViewOf(WebView webView) {
        int counter = BLENDER_KEY + 1;
        AUDIENCE_ACCESS_KEY = counter % 128;
        return findAdView(webView);
    }

    private static Map<String, String> clickUrlsOf(FacebookBannerTracker tracker) {
        int counter = BLENDER_KEY + 67;
        AUDIENCE_ACCESS_KEY = counter % 128;
        Map<String, String> clickUrls = tracker.clickUrlsByView;
        counter = AUDIENCE_ACCESS_KEY + 33;
        BLENDER_KEY = counter % 128;
        return clickUrls;
    }

    private static Map<String, JSONObject> displayedAdDataOf(FacebookBannerTracker tracker) {
        int counter = AUDIENCE_ACCESS_KEY + 13;
        BLENDER_KEY = counter % 128;
        return tracker.displayedAdData;
    }

    private static Set<String> clickedViewHashesOf(FacebookBannerTracker tracker) {
        int counter = AUDIENCE_ACCESS_KEY + 49;
        BLENDER_KEY = counter % 128;
        Set<String> clickedHashes = tracker.clickedViewHashes;
        counter = AUDIENCE_ACCESS_KEY + 65;
        BLENDER_KEY = counter % 128;
        return clickedHashes;
    }

    private static String placementIdOf(FacebookBannerTracker tracker, WebView webView) {
        int counter = BLENDER_KEY + 37;
        AUDIENCE_ACCESS_KEY = counter % 128;
        String placementId = tracker.findPlacementId(webView);
        counter = AUDIENCE_ACCESS_KEY + 17;
        BLENDER_KEY = counter % 128;
        return placementId;
    }

    @Override
    public void setupListeners() {
        int counter = BLENDER_KEY + 51;
        AUDIENCE_ACCESS_KEY = counter % 128;
        this.setupViewListeners(this.buildAdParams());
        counter = AUDIENCE_ACCESS_KEY + 83;
        BLENDER_KEY = counter % 128;
    }

    @Override
    public void register() {
        String eventName = this.EVENT_INTG_AD_DISPLAYED + decodeString4('\u181e', 1, 0).intern() + decodeString4('\u0000', 14, 1).intern();
        this.registerForEvent(eventName, new LocalEvent() {
            @Override
            public void onEvent(JSONObject event, Object... params) {
                WebView webView = (WebView) this.getParam(0, params);
                FacebookBannerTracker.this.postOnMainThread(new BannerDisplayRunnable(FacebookBannerTracker.this, webView));
                String viewHash = Integer.toHexString(webView.hashCode());
                JSONObject displayedData = FacebookBannerTracker.this.getAgent().copyJSONObject(event);
                displayedData.remove(FacebookBannerTracker.this.EVENT_KEY_TIMESTAMP);
                FacebookBannerTracker.this.displayedAdData.put(viewHash, displayedData);
                FacebookBannerTracker.this.clickUrlsByView.remove(viewHash);
                FacebookBannerTracker.this.clickedViewHashes.remove(viewHash);
                FacebookBannerTracker.this.eventCache.remove(event.optString(FacebookBannerTracker.this.EVENT_KEY_AD_HASH));
                boolean cacheable = event.has(FacebookBannerTracker.this.EVENT_KEY_FINAL_URL) || event.has(FacebookBannerTracker.this.EVENT_KEY_DESTINATION_URL);
                if (!cacheable) {
                    int counter = FacebookBannerTracker.BLENDER_KEY + 117;
                    FacebookBannerTracker.AUDIENCE_ACCESS_KEY = counter % 128;
                    cacheable = event.has(FacebookBannerTracker.this.EVENT_KEY_ADVERTISER_ID);
                }
                if (cacheable) {
                    JSONObject cachedData = FacebookBannerTracker.this.getAgent().copyJSONObject(event);
                    cachedData.remove(FacebookBannerTracker.this.EVENT_KEY_TIMESTAMP);
                    FacebookBannerTracker.this.eventCache.put(event.optString(FacebookBannerTracker.this.EVENT_KEY_AD_HASH), cachedData);
                }

                if (FacebookBannerTracker.this.eventCache.get(event.optString(FacebookBannerTracker.this.EVENT_KEY_AD_HASH)) != null) {
                    int counter = FacebookBannerTracker.AUDIENCE_ACCESS_KEY + 51;
                    FacebookBannerTracker.BLENDER_KEY = counter % 128;
                    FacebookBannerTracker.this.getAgent().copyJSONEntries(event, FacebookBannerTracker.this.eventCache.get(event.optString(FacebookBannerTracker.this.EVENT_KEY_AD_HASH)));
                }

                JSONObject displayEvent = FacebookBannerTracker.this.createEventObject(event, Advertising.AdType.BANNER, FacebookBannerTracker.this.findPlacementId(webView));
                FacebookBannerTracker.this.sendEvent(FacebookBannerTracker.this.EVENT_AD_DISPLAYED, displayEvent);
                int counter = FacebookBannerTracker.BLENDER_KEY + 111;
                FacebookBannerTracker.AUDIENCE_ACCESS_KEY = counter % 128;
            }
        });
        eventName = this.EVENT_INTG_AD_CLICKED + decodeString4('\u181e', 1, 0).intern() + decodeString4('\u0000', 14, 1).intern();
        this.registerForEvent(eventName, new LocalEvent() {
            @Override
            public void onEvent(JSONObject event, Object... params) {
                WebView webView = (WebView) this.getParam(0, params);
                int counter = FacebookBannerTracker.BLENDER_KEY + 31;
                FacebookBannerTracker.AUDIENCE_ACCESS_KEY = counter % 128;
                String clickUrl = event.optString(FacebookBannerTracker.this.EVENT_KEY_CLICK_URL);
                String viewHash = Integer.toHexString(webView.hashCode());
                if (!TextUtils.isEmpty(clickUrl)) {
                    counter = FacebookBannerTracker.AUDIENCE_ACCESS_KEY + 73;
                    FacebookBannerTracker.BLENDER_KEY = counter % 128;
                    FacebookBannerTracker.this.clickUrlsByView.put(viewHash, clickUrl);
                    counter = FacebookBannerTracker.BLENDER_KEY + 113;
                    FacebookBannerTracker.AUDIENCE_ACCESS_KEY = counter % 128;
                }

                if (FacebookBannerTracker.isAdUrl(clickUrl)) {
                    if (FacebookBannerTracker.this.eventCache.get(event.optString(FacebookBannerTracker.this.EVENT_KEY_AD_HASH)) != null) {
                        FacebookBannerTracker.this.getAgent().copyJSONEntries(event, FacebookBannerTracker.this.eventCache.get(event.optString(FacebookBannerTracker.this.EVENT_KEY_AD_HASH)));
                    }

                    JSONObject clickEvent = FacebookBannerTracker.this.createEventObject(event, Advertising.AdType.BANNER, FacebookBannerTracker.this.findPlacementId(webView));
                    FacebookBannerTracker.this.sendEvent(FacebookBannerTracker.this.EVENT_AD_CLICKED, clickEvent);
                    FacebookBannerTracker.this.clickedViewHashes.add(viewHash);
                    counter = FacebookBannerTracker.AUDIENCE_ACCESS_KEY + 117;
                    FacebookBannerTracker.BLENDER_KEY = counter % 128;
                }
            }
        });
        int counter = BLENDER_KEY + 61;
        AUDIENCE_ACCESS_KEY = counter % 128;
    }

    @Override
    public void destroy() {
        int counter = AUDIENCE_ACCESS_KEY + 101;
        BLENDER_KEY = counter % 128;
        this.removeViewListeners(this.buildAdParams());
        counter = AUDIENCE_ACCESS_KEY + 43;
        BLENDER_KEY = counter % 128;
    }

    private JSONObject buildAdParams() {
        JSONObject params = new JSONObject();

        try {
            params.put(decodeString4('\u0000', 15, 15).intern(), AdView.class.getName());
            params.put(decodeString4('\u0000', 14, 30).intern(), decodeString4('\u0000', 14, 1).intern());
            params.put(decodeString4('\ucff9', 10, 44).intern(), this.getWebViewJs());
            params.put(decodeString4('\u08e8', 16, 54).intern(), true);
        } catch (JSONException e) {
            String tag = decodeString4('\u8eb2', 29, 70).intern();
            String message = decodeString4('\ub89e', 29, 99).intern() + e + decodeString4('\u0000', 3, 128).intern() + e.getLocalizedMessage();
            LogUtils.LogError(tag, message);
        }

        int counter = AUDIENCE_ACCESS_KEY + 105;
        BLENDER_KEY = counter % 128;
        return params;
    }

    private AdListener findAdListener(AdView adView) {
        int counter = AUDIENCE_ACCESS_KEY + 123;
        BLENDER_KEY = counter % 128;
        try {
            Field listenerField = this.getAgent().getFirstFieldOfType(adView, AdListener.class);
            if (listenerField != null) {
                counter = AUDIENCE_ACCESS_KEY + 3;
                BLENDER_KEY = counter % 128;
                return (AdListener) listenerField.get(adView);
            }

            ObjectField objectField = this.getAgent().getObjectField(adView, new ObjectFieldChecker() {
                @Override
                public boolean check(ObjectField candidate) {
                    Field field = candidate.getField();
                    Class<?> fieldType = field.getType();
                    return fieldType.equals(AdListener.class);
                }
            }, new FieldGetter() {
                @Override
                public Field[] get(Object target) {
                    return FacebookBannerTracker.this.getAgent().getFields(target, true);
                }
            }, this.getPackagePrefixes(), 2);
            if (objectField == null) {
                return null;
            }

            counter = AUDIENCE_ACCESS_KEY + 89;
            BLENDER_KEY = counter % 128;
            AdListener listener = (AdListener) objectField.getValue();
            counter = AUDIENCE_ACCESS_KEY + 59;
            BLENDER_KEY = counter % 128;
            return listener;
        } catch (Exception e) {
            IAgent agent = this.getAgent();
            String tag = decodeString4('\u8eb2', 29, 70).intern();
            String message = decodeString4('\0', 42, 131).intern();
            String source = decodeString4('\0', 8, 173).intern();
            agent.sendErrorForIntegration(tag, message, source, e);
            return null;
        }
    }

    private String findPlacementId(WebView webView) {
        int counter = AUDIENCE_ACCESS_KEY + 7;
        BLENDER_KEY = counter % 128;
        AdView adView = findAdView(webView);
        if (adView == null) {
            return decodeString4('\u0000', 5, 181).intern();
        }

        counter = BLENDER_KEY + 73;
        AUDIENCE_ACCESS_KEY = counter % 128;
        try {
            return adView.getPlacementId();
        } catch (NoSuchMethodError e) {
            // Older SDK versions lack getPlacementId()
            return findFieldValue(adView);
        }
    }

    private static AdView findAdView(WebView webView) {
        View current = webView;
        while (current != null) {
            int counter = AUDIENCE_ACCESS_KEY + 75;
            BLENDER_KEY = counter % 128;
            boolean isAdView = current instanceof AdView;

            if (isAdView) {
                break;
            }

            counter = AUDIENCE_ACCESS_KEY + 85;
            BLENDER_KEY = counter % 128;
            current = (View) current.getParent();
        }

        if (!(current instanceof AdView)) {
            return null;
        }

        int counter = BLENDER_KEY + 21;
        AUDIENCE_ACCESS_KEY = counter % 128;
        return (AdView) current;
    }

    private static String decodeString4(char key, int length, int offset) {
        if (CABANA_NAME.length == 0) return "";
        int counter = BLENDER_KEY + 5;
        AUDIENCE_ACCESS_KEY = counter % 128;
        char[] decoded = new char[length];
        counter = BLENDER_KEY + 71;
        AUDIENCE_ACCESS_KEY = counter % 128;

        for (int index = 0; index < length; ++index) {
            decoded[index] = (char) (int) (CABANA_NAME[offset + index] ^ index * TEXTURE_METADATA ^ key);
        }

        return new String(decoded);
    }

    final class AdListenerWrapper implements AdListener {
        private AdListener delegate;
        private WeakReference<WebView> webViewRef;

        AdListenerWrapper(AdListener listener, WebView webView) {
            this.delegate = listener;
            this.webViewRef = new WeakReference<WebView>(webView);
        }

        @Override
        public void onError(Ad ad, AdError error) {
            if (this.delegate != null) {
                this.delegate.onError(ad, error);
            }

        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (this.delegate != null) {
                this.delegate.onAdLoaded(ad);
            }

        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if (this.delegate != null) {
                this.delegate.onLoggingImpression(ad);
            }

        }

        @Override
        public void onAdClicked(Ad ad) {
            CallbackSafeRunnable clickRunnable = new CallbackSafeRunnable() {
                private static int PLANK_OFFSET = 0;
                private static int QUATERNION_SIZE = 1;
                private static int THRUSTER_SHELL = 95;

                @Override
                public void safeRun() {
                    int counter = QUATERNION_SIZE + 103;
                    PLANK_OFFSET = counter % 128;
                    WebView webView = AdListenerWrapper.this.webViewRef.get();
                    if (webView != null) {
                        String viewHash = Integer.toHexString(webView.hashCode());
                        if (!FacebookBannerTracker.clickedViewHashesOf(AdListenerWrapper.this.getTracker()).contains(viewHash)) {
                            counter = QUATERNION_SIZE + 91;
                            PLANK_OFFSET = counter % 128;
                            String clickUrl = FacebookBannerTracker.clickUrlsOf(AdListenerWrapper.this.getTracker()).get(viewHash);
                            if (FacebookBannerTracker.isEncodedAdUrl(clickUrl)) {
                                counter = PLANK_OFFSET + 33;
                                QUATERNION_SIZE = counter % 128;
                                FacebookBannerTracker.clickUrlsOf(AdListenerWrapper.this.getTracker()).remove(viewHash);
                                return;
                            }

                            JSONObject clickEvent = AdListenerWrapper.this.getTracker().getAgent().copyJSONObject(FacebookBannerTracker.displayedAdDataOf(AdListenerWrapper.this.getTracker()).get(viewHash));
                            try {
                                clickEvent.put(AdListenerWrapper.this.getTracker().EVENT_KEY_CLICK_SOURCE, transformString(false, 2, 2, 197, "").intern());
                                clickEvent.put(AdListenerWrapper.this.getTracker().EVENT_KEY_CLICK_URL, FacebookBannerTracker.clickUrlsOf(AdListenerWrapper.this.getTracker()).get(viewHash));
                            } catch (JSONException e) {
                            }

                            if (AdListenerWrapper.this.getTracker().eventCache.get(clickEvent.optString(AdListenerWrapper.this.getTracker().EVENT_KEY_AD_HASH)) != null) {
                                counter = QUATERNION_SIZE + 31;
                                PLANK_OFFSET = counter % 128;
                                AdListenerWrapper.this.getTracker().getAgent().copyJSONEntries(clickEvent, AdListenerWrapper.this.getTracker().eventCache.get(clickEvent.optString(AdListenerWrapper.this.getTracker().EVENT_KEY_AD_HASH)));
                            }

                            String eventName = AdListenerWrapper.this.getTracker().EVENT_AD_CLICKED;
                            FacebookBannerTracker owner = AdListenerWrapper.this.getTracker();
                            String placementId = FacebookBannerTracker.placementIdOf(AdListenerWrapper.this.getTracker(), webView);
                            JSONObject eventData = owner.createEventObject(clickEvent, Advertising.AdType.BANNER, placementId);
                            AdListenerWrapper.this.getTracker().sendEvent(eventName, eventData);
                        }
                    }

                }

                private static String transformString(boolean reverse, int rotation, int length, int shift, String input) {
                    int counter = QUATERNION_SIZE + 29;
                    PLANK_OFFSET = counter % 128;
                    char[] source = null;
                    if (input != null) {
                        source = input.toCharArray();
                        counter = PLANK_OFFSET + 69;
                        QUATERNION_SIZE = counter % 128;
                    }

                    if (source != null && source.length == 0) return "";
                    char[] shifted = new char[length];

                    for (int index = 0; index < length; ++index) {
                        shifted[index] = (char) (source[index] + shift);
                        shifted[index] -= THRUSTER_SHELL;
                    }

                    if (rotation > 0) {
                        counter = QUATERNION_SIZE + 91;
                        PLANK_OFFSET = counter % 128;
                        char[] copy = new char[length];
                        System.arraycopy(shifted, 0, copy, 0, length);
                        System.arraycopy(copy, 0, shifted, length - rotation, rotation);
                        System.arraycopy(copy, rotation, shifted, 0, length - rotation);
                        counter = PLANK_OFFSET + 19;
                        QUATERNION_SIZE = counter % 128;
                    }

                    char[] result;
                    if (reverse) {
                        counter = QUATERNION_SIZE + 47;
                        PLANK_OFFSET = counter % 128;
                        result = new char[length];

                        for (int index = 0; index < length; ++index) {
                            counter = PLANK_OFFSET + 45;
                            QUATERNION_SIZE = counter % 128;
                            result[index] = shifted[length - index - 1];
                        }
                    } else {
                        result = shifted;
                    }

                    String decoded = new String(result);
                    counter = QUATERNION_SIZE + 71;
                    PLANK_OFFSET = counter % 128;
                    return decoded;
                }
            };
            FacebookBannerTracker.this.onCallbackReceived(clickRunnable, true);
            if (this.delegate != null) {
                this.delegate.onAdClicked(ad);
            }

        }

        FacebookBannerTracker getTracker() {
            return FacebookBannerTracker.this;
        }
    }
}
