/*
 * Watches full-screen ads shown through the Facebook ad library's AudienceNetworkActivity and
 * reports when they are displayed, clicked and closed, plus video progress. Each report carries an
 * ad type, an id and any destination URL that reflection can find. setupListeners asks the base
 * listener to watch that activity, and register subscribes LocalEvent handlers for the display,
 * extra, click and close events. On display, the handler sorts the activity by a string extra. It
 * then hooks either the InterstitialAd's listener or a per-placement broadcast receiver, resets
 * the per-ad fields, and searches extras and object fields for URLs. The per-ad fields are shared
 * by the handlers, AdActionReceiver and AdListenerDelegate, so events sent later reuse what the
 * latest display stored.
 */
package com.dralatec.traceback.integrations.facebook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookAdIntegration extends BaseFacebookListener {

    // encrypted string table and its key, read by decode()
    private static char[] stringData;
    private static long stringKey;

    /**
     * Last non-empty click URL seen by the click handler. It is cleared on every display, and also
     * in the receiver when it looks like an encoded ad URL.
     */
    private String clickUrl;
    /**
     * Copy of the latest display event without its timestamp key. The receiver and the listener
     * delegate use it as the base of every event they send later.
     */
    private JSONObject eventData;
    /**
     * Set once a click with an ad URL has been reported for the current ad, so the receiver's
     * click path does not report the same ad again. It is reset on each display.
     */
    private boolean clicked;
    private boolean adShowing;
    /**
     * Chosen in the display handler from the activity's string extra. Browser and interstitial
     * activities both map to INTERSTITIAL.
     */
    private Advertising.AdType adType;
    /**
     * Action name or extra value returned by findReceiverAction. It stays null when neither the
     * extras nor the broadcast registrations give one.
     */
    private String adId;
    /**
     * First extra for the current ad that has a final URL, destination URL or advertiser id. While
     * it is non-null, storeAndSendExtra ignores further extras. Each display resets it to null.
     */
    private JSONObject extraData;
    /**
     * Receiver created on each display that takes the broadcast route. The close handler
     * unregisters it from both the ad object and LocalBroadcastManager.
     */
    private AdActionReceiver clickReceiver;
    /**
     * Static object found once by findAdObject and cached. Later displays reuse it instead of
     * searching again.
     */
    private Object adObject;

    static {
        try {
            String encoded = "";
            // The table holds 1505 chars. The last entry used by decode starts at offset 1475 with
            // length 30, which ends exactly at 1505.
            char[] chars = new char[encoded.isEmpty() ? 0 : 1505];
            // The string's bytes are read two at a time as UTF-16 chars through a ByteBuffer view
            // to fill the table.
            if (chars.length > 0) ByteBuffer.wrap(encoded
                    .getBytes("")).asCharBuffer().get(chars, 0, 1505);
            stringData = chars;
            stringKey = 6766888415353648162L;
        } catch (Throwable e) {
            // sneakyThrow lets any checked exception escape the static block unchecked, so a
            // failure here aborts class initialisation.
            throw sneakyThrow(e);
        }
    }

    FacebookAdIntegration(DralatecConnector connector) {
        super(connector);
    }

    @Override
    public void setupListeners() {
        // The same parameters are rebuilt in destroy, so the listener removed there matches the
        // one added here.
        setupActivityListener(buildActivityParams(AudienceNetworkActivity.class.getName()));
    }

    @Override
    public void register() {
        final FacebookAdIntegration integration = this;

        // All four registrations append the same two table entries to their event constant. The
        // second entry is also the value buildActivityParams stores, tying these events to the
        // activity listener set up above.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decode('\ubb0b', 0, 1).intern() + decode('\0', 1, 16).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJSON, Object... params) {
                // The activity is expected at index 1 of the event parameters; the cast fails if
                // something else is there.
                Activity activity = (Activity) getParam(1, params);

                // Only interstitial, browser and video activities, plus one more extra value, go
                // on to be tracked. Any other extra returns early, and one specific value is
                // reported as a browser display instead.
                if (!integration.isInterstitialActivity(activity) && !integration.isBrowserActivity(activity) &&
                        !integration.isVideoActivity(activity) &&
                        !decode('\ue14e', 160, 14).intern().equals(integration.getActivityExtra(activity))) {
                    if (decode('\0', 315, 7).intern().equals(integration.getActivityExtra(activity))) {
                        integration.sendEvent(integration.EVENT_BROWSER_DISPLAYED, createEventObject(eventJSON, adType, adId));
                    }
                    return;
                }

                // For a browser activity the InterstitialAd listener hook is tried first, and the
                // receiver is skipped if it succeeds. Short-circuiting means
                // registerInterstitialListener is never called for other activity kinds, which
                // always get the receiver.
                if (!integration.isBrowserActivity(activity) || !integration.registerInterstitialListener(activity)) {
                    String placementId = integration.getPlacementId(activity);

                    // Thirteen actions, each ending in this placement id. The receiver thus only
                    // hears this placement, and onReceive checks the id part again after
                    // splitting.
                    IntentFilter actions = new IntentFilter();
                    actions.addAction(decode('\u4c09', 723, 48).intern() + placementId);
                    actions.addAction(decode('\0', 771, 40).intern() + placementId);
                    actions.addAction(decode('\0', 811, 40).intern() + placementId);
                    actions.addAction(decode('\0', 851, 38).intern() + placementId);
                    actions.addAction(decode('\0', 889, 36).intern() + placementId);
                    actions.addAction(decode('\0', 925, 46).intern() + placementId);
                    actions.addAction(decode('\0', 971, 41).intern() + placementId);
                    actions.addAction(decode('\ud133', 1012, 39).intern() + placementId);
                    actions.addAction(decode('\u55f8', 1051, 38).intern() + placementId);
                    actions.addAction(decode('\0', 1089, 42).intern() + placementId);
                    actions.addAction(decode('\0', 1131, 57).intern() + placementId);
                    actions.addAction(decode('\0', 1188, 54).intern() + placementId);
                    actions.addAction(decode('\u8d93', 1242, 53).intern() + placementId);

                    clickReceiver = new AdActionReceiver(placementId);

                    // The lookup runs only while nothing is cached. If it returns null, it is
                    // retried on the next display.
                    if(adObject == null) {
                        adObject = findAdObject();
                    }

                    try {
                        if(adObject != null) {
                            Method method;
                            try {
                                // Two method names are tried with the same signature. If the first
                                // is not found, the second is used, and if that also fails the
                                // outer catch skips both registrations.
                                method = adObject.getClass().getMethod(decode('\u9881', 1404, 1).intern(), BroadcastReceiver.class, IntentFilter.class);
                            } catch (Throwable e) {
                                method = adObject.getClass().getMethod(decode('\u7e3c', 1405, 1).intern(), BroadcastReceiver.class, IntentFilter.class);
                            }
                            method.invoke(adObject, clickReceiver, actions);
                        }

                        // The receiver is also registered with the app's LocalBroadcastManager, so
                        // matching actions arrive from either channel. Any failure here is
                        // swallowed, and the ad is still tracked without the receiver.
                        LocalBroadcastManager.getInstance(activity).registerReceiver(clickReceiver, actions);
                    } catch (Throwable e) {
                        // registration failures are ignored
                    }
                }

                // The timestamp key is dropped from the stored copy, so events built from it later
                // do not carry the display time.
                eventData = integration.getAgent().copyJSONObject(eventJSON);
                eventData.remove(integration.EVENT_KEY_TIMESTAMP);

                // Per-ad click state is reset here so an earlier ad's click does not suppress or
                // shape this ad's reports.
                clickUrl = null;
                clicked = false;

                // Order matters: an activity matching no set here got past the filter above only
                // through the one extra value, and it is reported as REWARDED_VIDEO.
                if(integration.isInterstitialActivity(activity)) {
                    adType = Advertising.AdType.INTERSTITIAL;
                } else if(integration.isBrowserActivity(activity)) {
                    adType = Advertising.AdType.INTERSTITIAL;
                } else if(integration.isVideoActivity(activity)) {
                    adType = Advertising.AdType.VIDEO;
                } else {
                    adType = Advertising.AdType.REWARDED_VIDEO;
                }

                // The placement id is looked up again here rather than reusing the value from the
                // receiver branch, since that branch may have been skipped.
                adId = integration.findReceiverAction(activity, integration.getPlacementId(activity));

                // extraData must be null before the display event so the first extra found for
                // this ad is accepted by storeAndSendExtra.
                extraData = null;

                // The display is sent before the extra, so receivers of the events see the
                // impression before its extra data.
                integration.sendEvent(integration.EVENT_AD_DISPLAYED, createEventObject(eventJSON, adType, adId));

                JSONObject extra = integration.extractAdInfo(activity);
                if (extra != null) {
                    try {
                        // With a null default, put removes the key rather than storing a value, so
                        // an event without a hash leaves no hash entry.
                        extra.put(integration.EVENT_KEY_AD_HASH, eventJSON.optString(integration.EVENT_KEY_AD_HASH, null));
                    } catch (JSONException e) {
                        // the ad hash is optional
                    }

                    integration.storeAndSendExtra(extra);
                }
            }
        });

        registerForEvent(EVENT_INTG_AD_DISPLAYED_EXTRA + decode('\ubb0b', 0, 1).intern() + decode('\0', 1, 16).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJSON, Object... params) {
                // Extras from the separate extra event pass through the same once-per-ad filter as
                // those found on display.
                storeAndSendExtra(eventJSON);
            }
        });

        registerForEvent(EVENT_INTG_AD_CLICKED + decode('\ubb0b', 0, 1).intern() + decode('\0', 1, 16).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJSON, Object... params) {
                // optString returns an empty string when the key is missing. The empty check keeps
                // a previous URL from being overwritten by nothing.
                String clickUrl = eventJSON.optString(integration.EVENT_KEY_CLICK_URL);
                if (!TextUtils.isEmpty(clickUrl)) {
                    integration.clickUrl = clickUrl;
                }

                // Only URLs accepted by isAdUrl count as clicks. A non-ad URL is still remembered
                // in clickUrl for the receiver's click path.
                if(isAdUrl(clickUrl)) {
                    if(extraData != null) {
                        // Destination data found for the ad is merged into the click event before
                        // it is sent.
                        integration.getAgent().copyJSONEntries(eventJSON, extraData);
                    }

                    integration.sendEvent(integration.EVENT_AD_CLICKED, createEventObject(eventJSON, adType, adId));

                    // The receiver checks this flag, so the same click is not reported twice.
                    clicked = true;
                }
            }
        });

        registerForEvent(EVENT_INTG_AD_CLOSED + decode('\ubb0b', 0, 1).intern() + decode('\0', 1, 16).intern(), new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJSON, Object... params) {
                Activity activity = (Activity) getParam(1, params);

                // Same filter as the display handler. One extra value is reported as a browser
                // close, and other untracked activities are ignored.
                if (!isInterstitialActivity(activity) && !isBrowserActivity(activity) &&
                        !integration.isVideoActivity(activity) &&
                        !decode('\ue14e', 160, 14).intern().equals(integration.getActivityExtra(activity))) {
                    if (decode('\0', 315, 7).intern().equals(integration.getActivityExtra(activity))) {
                        integration.sendEvent(integration.EVENT_BROWSER_CLOSED, createEventObject(eventJSON, adType, adId));
                    }
                    return;
                }

                if(extraData != null) {
                    integration.getAgent().copyJSONEntries(eventJSON, extraData);
                }

                integration.sendEvent(integration.EVENT_AD_CLOSED, createEventObject(eventJSON, integration.adType, integration.adId));

                // Unregistration errors are swallowed, so closing never fails because of the
                // receiver.
                unregisterReceiver2(activity, clickReceiver);

                adShowing = false;
            }
        });
    }

    @Override
    public void destroy() {
        // Removes the activity listener added in setupListeners, using equally built parameters.
        removeActivityListener(buildActivityParams(AudienceNetworkActivity.class.getName()));
    }

    /**
     * Builds the activity-listener parameters: the activity class name, the same event suffix used
     * by register, the WebView script from getWebViewJs and a true flag.
     */
    private JSONObject buildActivityParams(String className) {
        JSONObject params = new JSONObject();
        try {
            params.put(decode('\0', 17, 14).intern(), className);
            params.put(decode('\u3c9d', 31, 14).intern(), decode('\0', 1, 16).intern());
            params.put(decode('\uccf0', 45, 10).intern(), getWebViewJs());
            params.put(decode('\ufc08', 55, 16).intern(), true);
        } catch (JSONException e) {
            // Only the put calls can throw here. The partly filled object is still returned.
            LogUtils.LogError(decode('\0', 71, 35).intern(), decode('\0', 106, 29).intern() + e + decode('\u818c', 135, 3).intern() + e.getLocalizedMessage());
        }

        return params;
    }

    /**
     * Each classifier compares the string extra from getActivityExtra against fixed values. A null
     * extra means the activity is not of that kind.
     */
    private boolean isVideoActivity(Activity activity) {
        final String extra = getActivityExtra(activity);
        return  extra != null &&
                (extra.equals(decode('\0', 138, 5).intern()) ||
                extra.equals(decode('\0', 143, 17).intern()));
    }

    private boolean isInterstitialActivity(Activity activity) {
        final String extra = getActivityExtra(activity);
        return  extra != null &&
                (extra.equals(decode('\u1daf', 174, 7).intern()) ||
                extra.equals(decode('\0', 181, 21).intern()));
    }

    /**
     * Five values count as browser. extractAdInfo splits them further: three go to findAdJson and
     * the other two to findAdJsonInFields.
     */
    private boolean isBrowserActivity(Activity activity) {
        final String extra = getActivityExtra(activity);
        return  extra != null &&
                (extra.equals(decode('\0', 202, 6).intern()) ||
                        extra.equals(decode('\0', 208, 25).intern()) ||
                        extra.equals(decode('\uc496', 233, 25).intern()) ||
                        extra.equals(decode('\0', 258, 28).intern()) ||
                extra.equals(decode('\0', 286, 29).intern()));
    }

    private String getActivityExtra(Activity activity) {
        try {
            Bundle extras = getActivityExtras(activity);
            if (extras != null) {
                // If the key is absent, get returns null and toString throws. The catch reports
                // the error, and null is returned as for a missing bundle.
                return extras.get(decode('\0', 322, 8).intern()).toString();
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode('\0', 71, 35).intern(), decode('\ufd50', 330, 27).intern(), decode('\0', 357, 8).intern(), e);
        }

        return null;
    }

    private Bundle getActivityExtras(Activity activity) {
        Bundle extras;
        // The activity's own intent is used only when it has extras containing the key. Otherwise
        // a held intent is searched, and the result may still be the own extras without that key.
        if (((extras = activity.getIntent().getExtras()) == null) || !extras.keySet().contains(decode('\0', 322, 8).intern())) {
            // the extras may live in an intent held by a field of the activity
            Object holder = findActivityHolder(activity);
            if (holder != null) {
                FieldDefinition fieldDef = getAgent().createFieldDefBuilder()
                        .setTypeToFind(Intent.class)
                        .build();
                // The first Intent-typed field of the holder supplies the fallback extras.
                Intent adIntent = (Intent) getObject(holder.getClass(), holder, fieldDef);

                if(adIntent != null) {
                    extras = adIntent.getExtras();
                }
            }
        }

        return extras;
    }

    private Object findActivityHolder(Activity activity) {
        // searchForExactType(false) lets any field type match Object, and final fields are
        // excluded.
        return getObject(activity.getClass(), activity, getAgent().createFieldDefBuilder()
                .setTypeToFind(Object.class)
                .searchForExactType(false)
                .addModifiersToExclude(Modifier.FINAL)
                .build());
    }

    /**
     * Three routes: browser activities search object fields for a URL. One special extra searches
     * a bundle value. Everything else parses a string or gzipped payload from the extras, or from
     * the first non-null String field found.
     */
    private JSONObject extractAdInfo(Activity activity) {
        JSONObject extra = null;
        Bundle extras = getActivityExtras(activity);

        if(isBrowserActivity(activity)) {
            String activityExtra = getActivityExtra(activity);

            if(activityExtra != null && (activityExtra.equals(decode('\0', 202, 6).intern()) ||
                    activityExtra.equals(decode('\0', 208, 25).intern()) ||
                    activityExtra.equals(decode('\0', 286, 29).intern()))) {
                // Searches the activity's own fields down to a depth of 5 for a prefixed URL
                // string.
                return findAdJson(activity, 5);
            }

            return findAdJsonInFields(activity);
        }

        if(decode('\ue14e', 160, 14).intern().equals(getActivityExtra(activity))) {
            // extras is non-null here, because getActivityExtra returned a value and that only
            // happens when getActivityExtras gave a bundle. The search under this key goes 2
            // levels deep.
            extra = findAdJson(extras.get(decode('\0', 365, 25).intern()), 2);
        } else {
            String adData = null;
            if (extras != null) {
                // Two keys are tried in order. A String value is used as is, and a byte array is
                // treated as gzip data.
                Object value = extras.get(decode('\ue1a8', 390, 34).intern());
                if (value == null) {
                    value = extras.get(decode('\0', 424, 6).intern());
                }
                if (value instanceof String) {
                    adData = (String) value;
                } else if (value instanceof byte[]) {
                    adData = gunzipToString((byte[]) value);
                }
            }
            // This is reached when neither key held usable data or gunzip failed. The fallback
            // takes the first non-null String field within the package prefixes, down to depth 6.
            if (adData == null) {
                ObjectField field = getAgent().getObjectField(activity, new ObjectFieldChecker() {
                    @Override
                    public boolean check(ObjectField candidate) {
                        return candidate.getField().getType().equals(String.class) &&
                                candidate.getValue() != null;
                    }
                }, new FieldGetter() {
                    @Override
                    public Field[] get(Object object) {
                        return getAgent().getFields(object, true);
                    }
                }, getPackagePrefixes(), 6);
                if (field != null) {
                    adData = (String) field.getValue();
                }
            }

            if (adData != null) {
                // The payload is split on a separator. For each part, only the text before a
                // second separator is matched against two patterns, and the first match ends the
                // loop.
                String[] parts = adData.split(decode('\u9c46', 430, 7).intern());
                String encodedUrl = null;
                String finalUrl = null;
                for (String part : parts) {
                    String firstElement = part.split(decode('\0', 437, 4).intern())[0];
                    Matcher matcher = Pattern.compile(decode('\0', 441, 19).intern()).matcher(firstElement);
                    if (matcher.matches()) {
                        // The first pattern yields only the encoded URL, rebuilt by putting the
                        // separator back in front of group 1. The final URL is then null and left
                        // out of the JSON.
                        encodedUrl = decode('\u9c46', 430, 7).intern() + matcher.group(1);
                        break;
                    }
                    Matcher matcher2 = Pattern.compile(decode('\0', 460, 23).intern()).matcher(firstElement);
                    if (matcher2.matches()) {
                        encodedUrl = decode('\u9c46', 430, 7).intern() + matcher2.group(1);
                        // The second pattern also yields a final URL, decoded from a parameter
                        // inside the encoded URL.
                        finalUrl = decodeUrlParameter(encodedUrl);
                        break;
                    }
                }

                if (encodedUrl != null) {
                    // Nothing is built unless a part matched. Otherwise extractAdInfo returns null
                    // and the display handler sends no extra.
                    extra = buildDestinationJson(encodedUrl, finalUrl, decode('\u28ae', 483, 4).intern());
                }
            }
        }

        return extra;
    }

    /**
     * A null finalUrl makes put drop that key, so the JSON can hold only a destination URL and a
     * source.
     */
    private JSONObject buildDestinationJson(String destinationUrl, String finalUrl, String source) {
        JSONObject extra = new JSONObject();
        try {
            extra.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
            extra.put(EVENT_KEY_FINAL_URL, finalUrl);
            extra.put(EVENT_KEY_IMP_EXTRA_SOURCE, source);
        } catch (JSONException e) {
            return extra;
        }

        return extra;
    }

    /**
     * When url lacks a fixed prefix, the text after the first occurrence of a five-char marker is
     * URL-decoded with a named charset. For example, a marker found at index 10 makes decoding
     * start at index 15. A prefixed url returns null, and any exception, including a null url, is
     * reported and also gives null.
     */
    private String decodeUrlParameter(String url) {
        String decoded = null;
        try {
            if(!url.startsWith(decode('\0', 487, 12).intern())) {
                final int paramIndex = url.indexOf(decode('\u2017', 499, 5).intern());
                decoded = url.substring(paramIndex + 5);
                decoded = URLDecoder.decode(decoded, decode('\u1544', 504, 5).intern());
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode('\0', 71, 35).intern(), decode('\udfb3', 509, 22).intern(), decode('\0', 357, 8).intern(), e);
        }

        return decoded;
    }

    private JSONObject findAdJson(Object activityVal, int maxDepth) {
        if(activityVal != null){
            // Searches the object's fields, within the package prefixes and down to maxDepth, for
            // a non-null String that starts with the prefix from decodePrefix.
            ObjectField adObjectField = getAgent().getObjectField(activityVal, new ObjectFieldChecker() {
                private static final char KEY_0 = '\ub0e2';
                private static final char KEY_1 = '\u37a6';
                private static final char KEY_2 = '\u6e8d';
                private static final char KEY_3 = '\u419a';

                @Override
                public boolean check(ObjectField field) {
                    return field.getField().getType().equals(String.class) &&
                            field.getValue() != null &&
                            ((String) field.getValue()).startsWith(decodePrefix("").intern());
                }

                // decrypts two characters at a time; the first result character holds the length
                private String decodePrefix(String encoded) {
                    // Input is taken in pairs of chars, so the loop needs an even length. The
                    // first output char gives how many of the following chars form the result.
                    if (encoded.isEmpty()) return "";
                    char[] chars = encoded.toCharArray();
                    char[] decoded = new char[chars.length];
                    char[] pair = new char[2];
                    for (int i = 0; i < chars.length; i += 2) {
                        pair[0] = chars[i];
                        pair[1] = chars[i + 1];
                        // Each pair is transformed in place with the four fixed keys, and the
                        // result is copied into the output at the same positions.
                        BlockDecipher.decipherBlock(pair, KEY_0, KEY_1, KEY_2, KEY_3);
                        decoded[i] = pair[0];
                        decoded[i + 1] = pair[1];
                    }
                    char length = decoded[0];
                    return new String(decoded, 1, length);
                }
            }, new FieldGetter() {
                @Override
                public Field[] get(Object object) {
                    return getAgent().getFields(object, true);
                }
            }, getPackagePrefixes(), maxDepth);

            if(adObjectField != null) {
                final String encodedUrl = (String) adObjectField.getValue();
                // The matched string is used both as the destination URL and as the source of the
                // decoded final URL.
                return buildDestinationJson(encodedUrl, decodeUrlParameter(encodedUrl), decode('\u3d13', 531, 6).intern());
            }
        }

        return null;
    }

    /**
     * Reads one bundle value, takes its first List field, and checks each list item. The item
     * itself is checked first, then each of its fields, and the first string found ends the
     * search.
     */
    private JSONObject findAdJsonInFields(Activity activity) {
        Bundle extras = getActivityExtras(activity);

        if(extras != null){
            Object value = extras.get(decode('\u9487', 537, 14).intern());
            if(value != null) {
                try {
                    Field listField = getAgent().getFirstFieldOfType(value.getClass(),
                            List.class);
                    List list = (List) listField.get(value);
                    if(list != null) {
                        JSONObject extra;
                        // Built once outside the loop. It matches fields of every type, because
                        // exact type matching is off.
                        FieldDefinition fieldDef = getAgent().createFieldDefBuilder()
                                .setTypeToFind(Object.class)
                                .searchForExactType(false)
                                .build();
                        for (Object item : list) {
                            extra = extractJsonFromObject(item);
                            if (extra != null) {
                                return extra;
                            }
                            for (Field field : getAgent().getFields(item.getClass(), fieldDef)) {
                                extra = extractJsonFromObject(field.get(item));
                                if (extra != null) {
                                    return extra;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any reflection or cast error is reported with its message, and null is
                    // returned.
                    getAgent().sendErrorForIntegration(decode('\0', 71, 35).intern(), decode('\0', 551, 49).intern() + e.getLocalizedMessage(), decode('\0', 357, 8).intern(), e);
                }
            }
        }

        return null;
    }

    private JSONObject extractJsonFromObject(Object object) {
        if(object != null) {
            // Takes the first string the agent finds in the object under a name. The final URL is
            // then read from a query parameter of that string.
            String dataString = getAgent().getFirstString(object, decode('\0', 600, 9).intern());

            if(dataString != null) {
                return buildDestinationJson(dataString, getAgent().getQueryParameter(dataString, decode('\0', 609, 4).intern()), decode('\0', 613, 6).intern());
            }
        }

        return null;
    }

    // decompress a string based on GZIP
    private static String gunzipToString(byte[] zippedData) {
        try {
            InputStream byteArrayInputStream = new ByteArrayInputStream(zippedData);
            InputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            String uncompressedData = readStream(gzipInputStream);
            gzipInputStream.close();
            byteArrayInputStream.close();
            return uncompressedData;
        } catch (Exception e) {
            return null;
        }
    }

    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();
        // Chars are read in 4096-char blocks with the platform default charset, until read returns
        // -1.
        char[] buffer = new char[1024 * 4];
        Reader reader = new InputStreamReader(is);

        int numRead;
        while ((numRead = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, numRead);
        }

        String msg = writer.toString();
        writer.close();
        reader.close();

        return msg;
    }

    /**
     * Only the first extra with a final URL, destination URL or advertiser id is kept and sent for
     * each ad. Later ones are ignored until the next display resets extraData.
     */
    private void storeAndSendExtra(JSONObject extraJson) {
        if(extraData == null  && (extraJson.has(EVENT_KEY_FINAL_URL) || extraJson.has(EVENT_KEY_DESTINATION_URL) ||
                extraJson.has(EVENT_KEY_ADVERTISER_ID))) {
            extraData = getAgent().copyJSONObject(extraJson);
            extraData.remove(EVENT_KEY_TIMESTAMP);
            // The event is built from the incoming JSON, which still has its timestamp; only the
            // stored copy has it removed.
            sendEvent(EVENT_IMP_EXTRA, createEventObject(extraJson, adType, adId));
        }
    }

    /**
     * Three extra keys are tried in order, and the first one present wins. getString may still
     * give null if that value is not a String.
     */
    private String getPlacementId(Activity activity) {
        String placementId = null;

        try {
            final String[] idExtras = new String[]{decode('\0', 619, 8).intern(), decode('\ufe96', 627, 22).intern(),
                    decode('\0', 649, 30).intern()};

            for (String idExtra : idExtras) {
                Bundle extras = getActivityExtras(activity);
                if (extras != null && extras.containsKey(idExtra)) {
                    placementId = extras.getString(idExtra);
                    break;
                }
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode('\0', 71, 35).intern(), decode('\0', 679, 44).intern() + e.getLocalizedMessage(),
                    decode('\0', 357, 8).intern(), e);
        }

        return placementId;
    }

    private boolean registerInterstitialListener(final Activity activity) {
        try {
            final FacebookAdIntegration integration = this;

            // Searches the activity's fields, within the package prefixes and down to depth 9, for
            // a non-null InterstitialAd.
            ObjectField field = getAgent().getObjectField(activity, new ObjectFieldChecker() {
                @Override
                public boolean check(ObjectField field) {
                    return field.getField().getType().equals(InterstitialAd.class) &&
                            field.getValue() != null;
                }
            }, new FieldGetter() {
                @Override
                public Field[] get(Object object) {
                    return getAgent().getFields(object, true);
                }
            }, getPackagePrefixes(), 9);

            if (field != null) {
                final InterstitialAd ad = (InterstitialAd) field.getValue();
                // The current listener is read from the ad's first InterstitialAdListener field,
                // because it is needed before the ad's listener is replaced.
                final Field listenerField = getAgent().getFirstFieldOfType(field.getValue(), InterstitialAdListener.class);

                // The wrapping is posted to the main thread. true is returned as soon as it is
                // posted, before the new listener is set.
                postOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() throws Exception {
                        InterstitialAdListener currentListener = (InterstitialAdListener) listenerField.get(ad);

                        // This check keeps an already wrapped listener from being wrapped again
                        // when the same ad is displayed twice.
                        if(!(currentListener instanceof AdListenerDelegate)) {
                            ad.setAdListener(integration.new AdListenerDelegate(currentListener));
                        }
                    }
                });

                return true;
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode('\0', 71, 35).intern(), decode('\ucbd5', 1295, 27).intern(), decode('\0', 357, 8).intern(), e);
        }

        return false;
    }

    /**
     * An action name in the extras wins. Otherwise every receiver registered with
     * LocalBroadcastManager is scanned, and the first receiver whose string field matches the
     * placement id supplies its first filter action.
     */
    private String findReceiverAction(Activity activity, String placementId) {
        try {
            Bundle extras = getActivityExtras(activity);
            if(extras != null) {
                String actionName = extras.getString(decode('\u4ea6', 1322, 11).intern());
                if(!TextUtils.isEmpty(actionName)) return actionName;
            }

            // otherwise look through the receivers registered at the LocalBroadcastManager
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
            List<BroadcastReceiver> allReceivers = new ArrayList<BroadcastReceiver>();

            // The receiver maps are found by reflection on the manager's declared fields. Their
            // keys are the registered receivers.
            List<Field> receiverHashMaps = findHashMapFields();
            for (Field receiverMap : receiverHashMaps) {
                receiverMap.setAccessible(true);
                allReceivers.addAll(((HashMap) receiverMap.get(manager)).keySet());
            }

            for (BroadcastReceiver receiver : allReceivers) {
                final String receiverName = receiver.getClass().getName();

                // Receivers whose class name starts with a fixed prefix are skipped and never
                // matched.
                if(!receiverName.startsWith(decode('\uc5f6', 1333, 10).intern())) {
                    if (placementId != null && placementId.equals(getAgent().getFirstString(receiver, decode('\0', 1343, 20).intern()))) {
                        return getReceiverAction(receiver);
                    }
                }
            }

        } catch (Throwable e) {
            // Throwable is caught so that reflection or access errors are reported and null is
            // returned.
            getAgent().sendErrorForIntegration(decode('\0', 71, 35).intern(), decode('\0', 1363, 24).intern(),
                    decode('\0', 357, 8).intern(), e);
        }

        return null;
    }

    /**
     * Collects the declared HashMap fields of LocalBroadcastManager whose generic type text
     * contains a fixed marker. These are the maps read in findReceiverAction and
     * getReceiverAction.
     */
    private static List<Field> findHashMapFields() {
        final List<Field> receiverHashMaps = new ArrayList<Field>();
        Field[] managerFields = LocalBroadcastManager.class.getDeclaredFields();
        for (Field managerField : managerFields) {
            if (managerField.getType().equals(HashMap.class) &&
                    managerField.getGenericType().toString().contains(decode('\0', 1387, 17).intern())) {
                receiverHashMaps.add(managerField);
            }
        }

        return receiverHashMaps;
    }

    // the first action of the filter the receiver is registered with at the LocalBroadcastManager
    private String getReceiverAction(BroadcastReceiver receiver) throws IllegalAccessException {
        // LocalBroadcastManager is a process-wide singleton, so this reads the same maps that
        // findReceiverAction scanned.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        for (Field receiverMap : findHashMapFields()) {
            receiverMap.setAccessible(true);
            Object records = ((HashMap) receiverMap.get(manager)).get(receiver);
            // The entries for a receiver form a list. The first entry is either an IntentFilter or
            // a record holding one in a field, and its first action is returned.
            if (records instanceof List && !((List) records).isEmpty()) {
                Object record = ((List) records).get(0);
                IntentFilter filter = record instanceof IntentFilter ? (IntentFilter) record
                        : (IntentFilter) getAgent().getFirstFieldOfType(record, IntentFilter.class).get(record);
                if (filter != null && filter.countActions() > 0) {
                    return filter.getAction(0);
                }
            }
        }

        return null;
    }

    /**
     * Undoes the display-time registration: the ad object's one-argument method is tried under two
     * names, then LocalBroadcastManager is asked. Every failure is ignored.
     */
    private void unregisterReceiver2(Context context, BroadcastReceiver receiver) {
        try {
            if(adObject != null) {
                Method method;
                try {
                    method = adObject.getClass().getMethod(decode('\u9881', 1404, 1).intern(), BroadcastReceiver.class);
                } catch (Throwable e) {
                    method = adObject.getClass().getMethod(decode('\0', 1406, 1).intern(), BroadcastReceiver.class);
                }
                method.invoke(adObject, receiver);
            }

            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Throwable e) {
            // unregistration failures are ignored
        }
    }

    /**
     * Returns the first static, non-final field value of the class from loadAdClass, or null after
     * logging if anything fails.
     */
    private Object findAdObject() {
        Object adObject = null;

        try {
            FieldDefinition fieldDef = getAgent().createFieldDefBuilder()
                    .setTypeToFind(Object.class)
                    .searchForExactType(false)
                    .addModifiersToInclude(Modifier.STATIC)
                    .addModifiersToExclude(Modifier.FINAL)
                    .build();
            // If loadAdClass returned null, the lookup throws and this method logs and returns
            // null.
            adObject = getObject(loadAdClass(), fieldDef);
        } catch (Throwable e) {
            LogUtils.LogError(decode('\0', 71, 35).intern(), decode('\u6944', 1407, 41).intern(), e);
        }

        return adObject;
    }

    private static Class loadAdClass() {
        ClassLoader loader;
        Class<?> adClass = null;

        // Classes are loaded through the class loader of the library's dynamic loader, not through
        // this class's loader.
        loader = DynamicLoaderFactory.getDynamicLoader().getClass().getClassLoader();
        try {
            // initialize is false, so the class's static initialiser does not run when it is
            // loaded. A second class name is tried if the first cannot be loaded.
            adClass = Class.forName(decode('\u4cf6', 1448, 27).intern(), false, loader);
        } catch (Throwable e) {
            // falls back to the second class below
        }

        if (adClass == null) {
            try {
                adClass = Class.forName(decode('\0', 1475, 30).intern(), false, loader);
            } catch (Throwable e) {
                LogUtils.LogError(decode('\0', 71, 35).intern(), decode('\u6944', 1407, 41).intern(), e);
            }
        }

        return adClass;
    }

    /**
     * The event is built from a copy, so the shared eventData is never changed. Click source and
     * URL are added, then the stored extra data is merged.
     */
    private void sendClickEvent(JSONObject eventJSON, Advertising.AdType type, String id, String clickUrl, String clickSource) {
        JSONObject eventObject = getAgent().copyJSONObject(eventJSON);
        try {
            eventObject.put(EVENT_KEY_CLICK_SOURCE, clickSource);
            eventObject.put(EVENT_KEY_CLICK_URL, clickUrl);
        } catch (JSONException e) {
            // the event is sent without the click details
        }

        if (extraData != null) {
            getAgent().copyJSONEntries(eventObject, extraData);
        }

        sendEvent(EVENT_AD_CLICKED, createEventObject(eventObject, type, id));
    }

    // decrypts an entry of the string table
    private static String decode(char mask, int offset, int length) {
        if (stringData.length == 0) return "";
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char is XORed with i times the key, cut to 16 bits by the cast, and with the
            // mask. For i = 0 the key term is zero, so the first char is only XORed with the mask.
            chars[i] = (char) (int) (stringData[offset + i] ^ i * stringKey ^ mask);
        }
        return new String(chars);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception is thrown without being
        // declared. The return type lets callers write throw before the call.
        throw (T) thrown;
    }

    /**
     * One instance per display, bound to a placement id. Its broadcasts are split into an action
     * name and a placement id, and only this placement is handled.
     */
    final class AdActionReceiver extends BroadcastReceiver {

        private String placementId;

        public AdActionReceiver(String identifier) {
            placementId = identifier;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final AdActionReceiver adReceiver = this;

            onCallbackReceived(new CallbackSafeRunnable() {
                private static final long ACTION_KEY = -177450045745265322L;

                @Override
                public void safeRun() {
                    // The action is split on a separator: index 0 is the name and index 1 the
                    // placement id, which must equal this receiver's id.
                    String[] actionParts = intent.getAction().split(decodeAction("").intern());

                    final String actionName = actionParts[0];

                    String actionPlacementId = actionParts[1];
                    if(!actionPlacementId.equals(adReceiver.placementId)) return;

                    if(actionName == null) return;

                    FacebookAdIntegration integration = FacebookAdIntegration.this;

                    // Unless the name is one of the first two compared here, it is handled in this
                    // block and the method returns. Two names unregister this receiver, and three
                    // send video started, completed or skipped. The first two names fall through
                    // to the click handling below.
                    if(!decodeAction("").intern().equals(actionName) && !decodeAction("").intern().equals(actionName)) {
                        if(decodeAction("").intern().equals(actionName)) {
                            integration.unregisterReceiver2(context, adReceiver);
                        } else if(decodeAction("").intern().equals(actionName)) {
                            integration.unregisterReceiver2(context, adReceiver);
                        } else if(decodeAction("").intern().equals(actionName)) {
                            JSONObject eventObject = integration.getAgent().copyJSONObject(integration.eventData);
                            // Video started and skipped are built from eventData alone. Only video
                            // completed also merges the stored extra data.
                            integration.sendEvent(integration.EVENT_VIDEO_STARTED, integration.createEventObject(eventObject, integration.adType, integration.adId));
                        } else if(decodeAction("").intern().equals(actionName)) {
                            JSONObject eventObject = integration.getAgent().copyJSONObject(integration.eventData);
                            if(integration.extraData != null) {
                                integration.getAgent().copyJSONEntries(eventObject, integration.extraData);
                            }
                            integration.sendEvent(integration.EVENT_VIDEO_COMPLETED, integration.createEventObject(eventObject, integration.adType, integration.adId));
                        } else if(decodeAction("").intern().equals(actionName)) {
                            JSONObject eventObject = integration.getAgent().copyJSONObject(integration.eventData);
                            integration.sendEvent(integration.EVENT_VIDEO_SKIPPED, integration.createEventObject(eventObject, integration.adType, integration.adId));
                        }
                        return;
                    }

                    // A click is sent here only if the click handler has not already reported one.
                    // An encoded ad URL is cleared instead of being sent as the click URL.
                    if(!integration.clicked) {
                        if(isEncodedAdUrl(integration.clickUrl)) {
                            integration.clickUrl = null;
                        } else {
                            integration.sendClickEvent(integration.eventData, integration.adType, integration.adId,
                                    integration.clickUrl, decodeAction("").intern());
                        }
                    }
                }

                // the first character is the mask for the rest
                private String decodeAction(String encoded) {
                    if (encoded.isEmpty()) return "";
                    char[] chars = encoded.toCharArray();
                    // The first char is the mask and is not part of the result. For i from 1, each
                    // char is XORed with i times the mask and with ACTION_KEY, cut to 16 bits.
                    char mask = chars[0];
                    char[] decoded = new char[chars.length - 1];
                    for (int i = 1; i < chars.length; i++) {
                        decoded[i - 1] = (char) (int) (chars[i] ^ i * mask ^ ACTION_KEY);
                    }
                    return new String(decoded);
                }
            });
        }
    }

    /**
     * Wraps the ad's original listener and forwards every callback to it when it is non-null. It
     * also reports clicks and, on dismissal, puts the original listener back.
     */
    final class AdListenerDelegate implements InterstitialAdListener {

        private InterstitialAdListener delegate;

        AdListenerDelegate(InterstitialAdListener delegate) {
            super();

            this.delegate = delegate;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if(delegate != null) {
                delegate.onError(ad, adError);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if(delegate != null) {
                delegate.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdClicked(final Ad ad) {
            // The click is reported through onCallbackReceived before the original listener is
            // told. The URL used is the stored destination URL, when extra data exists.
            FacebookAdIntegration.this.onCallbackReceived(new CallbackSafeRunnable() {
                private static final long SOURCE_KEY = -3440091866902195619L;
                private final char[] sourceChars = {'a', '\u9231'};

                @Override
                public void safeRun() {
                    FacebookAdIntegration integration = FacebookAdIntegration.this;

                    final String destinationUrl = integration.extraData != null ? integration.extraData.optString(integration.EVENT_KEY_DESTINATION_URL, null) : null;

                    integration.sendClickEvent(integration.eventData, integration.adType, integration.adId,
                            destinationUrl, decodeSource(0, '\0', 2).intern());
                }

                // Same scheme as decode, applied to the two chars held in this runnable with its
                // own key.
                private String decodeSource(int offset, char mask, int length) {
                    char[] chars = new char[length];
                    for (int i = 0; i < length; i++) {
                        chars[i] = (char) (int) (sourceChars[offset + i] ^ i * SOURCE_KEY ^ mask);
                    }
                    return new String(chars);
                }
            });

            if(delegate != null) {
                delegate.onAdClicked(ad);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if(delegate != null) {
                delegate.onLoggingImpression(ad);
            }
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if(delegate != null) {
                delegate.onInterstitialDisplayed(ad);
            }
        }

        @Override
        public void onInterstitialDismissed(final Ad ad) {
            final AdListenerDelegate listener = this;
            FacebookAdIntegration.this.onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public void safeRun() {
                    // Restoring the original listener undoes the wrap after dismissal. The
                    // instanceof check in registerInterstitialListener then sees the original
                    // listener and wraps it again on the next display.
                    if(ad instanceof InterstitialAd) {
                        ((InterstitialAd) ad).setAdListener(listener.delegate);
                    }
                }
            });

            if(delegate != null) {
                delegate.onInterstitialDismissed(ad);
            }
        }
    }
}
