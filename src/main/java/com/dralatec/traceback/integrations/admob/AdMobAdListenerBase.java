/*
 * Turns AdMob ad metadata into click events for the connector. `buildPackageInfo`,
 * `buildFromObjectField` and `fillConnectorFromFields` read advertiser package data and an SIV
 * value out of arbitrary ad objects, through the agent's lookups and reflection.
 * `buildDestinationParams` turns a click payload into destination fields. `handleAdClick` sorts
 * each click by URL prefix into one of three event kinds; `buildClickEvent` builds the event body
 * from metadata, extra arguments, mediation data and ad-unit info. `ForwardingAdListener` wraps an
 * app's `AdListener`, passes every callback on, and also reports a click when the ad leaves the
 * application. All fixed text comes from `decodeString`, which needs the static initializer to
 * have run `initDecodeTable` first.
 */
package com.dralatec.traceback.integrations.admob;

import android.net.UrlQuerySanitizer;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.android.gms.ads.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for AdMob ad listeners that provides common functionality
 * for tracking click events and forwarding ad callbacks.
 */
abstract class AdMobAdListenerBase extends ConnectorAdListener {

    // ------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------

    final Set<String> seenAdHashes = new HashSet<>();
    Map<String, JSONObject> jsonCache = new HashMap<>();

    // ------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------

    AdMobAdListenerBase(AdMobConnector connector) {
        super(connector);
    }

    // ------------------------------------------------------------------
    // Click tracking helpers
    // ------------------------------------------------------------------

    /**
     * Builds destination parameters from an ad-click event payload.
     */
    protected final JSONObject buildDestinationParams(JSONObject clickParams) {
        // Returns null for a null payload or a payload with none of the three recognised keys. The
        // keys are checked in order, so a payload that has the package key never contributes a
        // URL.
        JSONObject result = null;
        if (clickParams != null) {
            result = new JSONObject();
            try {
                if (clickParams.has(EVENT_KEY_AD_PACKAGE)) {
                    result.put(EVENT_KEY_ADVERTISER_ID, clickParams.getString(EVENT_KEY_AD_PACKAGE));
                    result.put(EVENT_KEY_ADVERTISER_ID_TYPE,
                            Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                } else if (clickParams.has(decodeString('\u142e', 0x0, 14).intern())) {
                    String destinationUrl = clickParams.getString(decodeString('\u142e', 0x0, 14).intern());
                    // A URL containing this fragment drops the whole payload rather than emitting
                    // partial destination data.
                    if (destinationUrl.contains(decodeString('\0', 0xe, 0x7).intern())) return null;
                    result.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
                    // Stores the raw URL and, beside it, one query parameter pulled out by
                    // `getQueryValue`, which may be null.
                    result.put(EVENT_KEY_FINAL_URL, getQueryValue(destinationUrl));
                } else if (clickParams.has(decodeString('\0', 0x15, 0x11).intern())) {
                    String destinationUrl = clickParams.getString(decodeString('\0', 0x15, 0x11).intern());
                    if (destinationUrl.contains(decodeString('\0', 0x26, 0x1b).intern())) return null;
                    result.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                // A JSON failure is only logged, so the caller still receives whatever was put
                // before the exception, possibly an empty object.
                LogUtils.LogError(decodeString('\u5e53', 0x41, 0x16).intern(),
                        decodeString('\0', 0x57, 0x28).intern());
            }
        }
        return result;
    }

    /**
     * Extracts a query value from the URL
     */
    private static String getQueryValue(String destinationUrl) {
        // Any parse failure is caught and turned into null, the same result as a URL without the
        // parameter, so callers cannot tell the two apart.
        try {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(destinationUrl);
            String key = decodeString('\0', 0x7f, 0x5).intern();
            if (!sanitizer.hasParameter(key)) {
                return null;
            }
            return sanitizer.getValue(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Records the ad hash if requested and handles the click
     */
    final void onAdClickedTracked(JSONObject adMetaData, Advertising.AdType adType,
            String adUnitId, JSONObject additionalArgs, JSONObject destinationParams,
            boolean shouldProcess) {
        if (shouldProcess) {
            // `optString` yields an empty string when the hash key is missing, so an empty entry
            // can be added to the set.
            seenAdHashes.add(adMetaData.optString(EVENT_KEY_AD_HASH));
        }
        // The click is handled whether or not the hash was recorded.
        handleAdClick(adMetaData, adType, adUnitId, additionalArgs, destinationParams);
    }

    final void handleAdClick(JSONObject adMetaData, Advertising.AdType adType,
            String adUnitId, JSONObject additionalArgs, JSONObject destinationParams) {
        // `optString` never returns null, so the prefix checks below cannot throw on a missing
        // click URL.
        String clickUrl = adMetaData.optString(EVENT_KEY_CLICK_URL);
        String decoded;

        try {
            // If URL decoding fails, the raw URL is used for the decoded-prefix checks instead.
            decoded = URLDecoder.decode(clickUrl, decodeString('\u9733', 0x84, 0x4).intern());
        } catch (Exception e) {
            decoded = clickUrl;
        }

        // A match on any of the four raw prefixes, the three decoded prefixes or the next two raw
        // prefixes skips all inner branches and ends in `EVENT_I_CLICKED` at the bottom.
        if (!clickUrl.startsWith(decodeString('\0', 0x88, 0x27).intern()) &&
                !clickUrl.startsWith(decodeString('\u7f51', 0xaf, 0x26).intern()) &&
                !clickUrl.startsWith(decodeString('\0', 0xd5, 0x22).intern()) &&
                !clickUrl.startsWith(decodeString('\0', 0xf7, 0x23).intern())) {
            if (!decoded.startsWith(decodeString('\0', 0x11a, 0x66).intern()) &&
                    !decoded.startsWith(decodeString('\0', 0x180, 0x65).intern()) &&
                    !decoded.startsWith(decodeString('\0', 0x1e5, 0x51).intern())) {
                if (!clickUrl.startsWith(decodeString('\0', 0x236, 0x2f).intern()) &&
                        !clickUrl.startsWith(decodeString('\u75e9', 0x265, 0x30).intern())) {
                    // URLs with this prefix go out as `EVENT_CLICK_EXTRA` without merging
                    // destination parameters.
                    if (clickUrl.startsWith(decodeString('\u8a98', 0x295, 0x21).intern())) {
                        sendEvent(EVENT_CLICK_EXTRA,
                                buildClickEvent(adMetaData, adType, adUnitId, additionalArgs));
                        return;
                    }
                    // this prefix is ignored unless the URL also has the previous one
                    if (!clickUrl.startsWith(decodeString('\u062e', 0x2b6, 0x20).intern()) &&
                            clickUrl.startsWith(decodeString('\uc6cd', 0x2d6, 0x1c).intern())) {
                        return;
                    }
                    // Destination parameters are merged into the caller's metadata object itself,
                    // so the caller sees the change too.
                    if (destinationParams != null) {
                        getAgent().copyJSONEntries(adMetaData, destinationParams);
                    }
                    sendEvent(EVENT_AD_CLICKED,
                            buildClickEvent(adMetaData, adType, adUnitId, additionalArgs));
                    return;
                }
            }
        }
        // Reached only when one of the nine prefixes above matched.
        sendEvent(EVENT_I_CLICKED,
                buildClickEvent(adMetaData, adType, adUnitId, additionalArgs));
    }

    /**
     * Builds a click event
     */
    protected final JSONObject buildClickEvent(JSONObject adMetaData, Advertising.AdType adType,
            String adUnitId, JSONObject additionalArgs) {
        // Works on a copy of the metadata, then merges in extra arguments, any mediation payload
        // and finally the ad-unit info, in that order.
        JSONObject result = getAgent().copyJSONObject(adMetaData);

        if (additionalArgs != null) {
            getAgent().copyJSONEntries(result, additionalArgs);
        }

        // The first integration type means no mediation payload. For any other type the mediation
        // entry is built from the original type, before the reclassification below.
        String integrationType = getIntegrationType(adUnitId);
        if (!integrationType.equals(decodeString('\0', 0x2f2, 0x3).intern())) {
            getAgent().copyJSONEntries(result, buildMediationPayload(integrationType, adUnitId, adType));
            // For the default type, non-empty extra arguments switch the type used in the
            // top-level ad info to the first type; the mediation entry keeps the original.
            if (integrationType.equals(decodeString('\u2d64', 0x2f5, 0x3).intern())) {
                if (additionalArgs != null && additionalArgs.length() != 0) {
                    integrationType = decodeString('\0', 0x2f2, 0x3).intern();
                }
            }
        }

        // Ad info is merged last, after the caller's extra arguments.
        getAgent().copyJSONEntries(result, buildAdInfo(adType, adUnitId, integrationType));
        return result;
    }

    /**
     * Builds the mediation entry for the ad
     */
    private JSONObject buildMediationPayload(String integrationType, String unitId, Advertising.AdType adType) {
        // Errors are logged and an empty object is returned, so merging the result never fails.
        JSONObject result = new JSONObject();
        JSONObject intg = buildAdInfo(adType, unitId, integrationType);
        try {
            // Moves the integration value under the `EVENT_KEY_INTG` key. If the key was absent,
            // `remove` returns null and `put` with null adds nothing.
            intg.put(EVENT_KEY_INTG, intg.remove(EVENT_KEY_INTEGRATION));
            result.put(EVENT_KEY_MEDIATION, intg);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u5e53', 0x41, 0x16).intern(),
                    decodeString('\ufe8f', 0x2f8, 0x1d).intern(), e);
        }

        return result;
    }

    /**
     * Builds detailed information about the ad including type, unit ID, and integration
     */
    private JSONObject buildAdInfo(Advertising.AdType adType, String unitId, String integrationType) {
        JSONObject result = new JSONObject();
        try {
            // With Android's `JSONObject`, putting null removes the key, so an unparseable unit id
            // leaves the first key out.
            String parsedUnit = parseIdentifier(unitId);
            result.put(decodeString('\uca40', 0x315, 0x6).intern(), parsedUnit);
            // The raw unit id is added as a second key only when parsing succeeded and changed the
            // text, for example when the pattern captured just part of it.
            if (parsedUnit != null && !parsedUnit.equals(unitId)) {
                result.put(decodeString('\u497f', 0x31b, 0x7).intern(), unitId);
            }
            result.put(EVENT_KEY_AD_TYPE, adType == null ? null : adType.getValue());
            result.put(EVENT_KEY_INTEGRATION, integrationType);
            result.put(EVENT_KEY_IV, decodeString('\0', 0x322, 0x6).intern());
            // The SIV may still be null here if `fillConnectorFromFields` has not found one.
            result.put(EVENT_KEY_SIV, ((AdMobConnector) getConnector()).getSiv());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u5e53', 0x41, 0x16).intern(),
                    decodeString('\ud922', 0x328, 0x1b).intern() +
                            e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Classifies the ad unit string
     */
    private static String getIntegrationType(String adUnit) {
        // Empty or null unit ids and ids with the second prefix get the third type. Ids with the
        // first prefix get the first type, and every other id gets the second, default type.
        return !TextUtils.isEmpty(adUnit) ?
                (!adUnit.startsWith(decodeString('\u9ccd', 0x343, 0xd).intern()) ?
                        (!adUnit.startsWith(decodeString('\uf3a3', 0x350, 0x3).intern()) ?
                                decodeString('\u2d64', 0x2f5, 0x3).intern() :
                                decodeString('\u8fbf', 0x353, 0x5).intern()) :
                        decodeString('\0', 0x2f2, 0x3).intern()) :
                decodeString('\u8fbf', 0x353, 0x5).intern();
    }

    /**
     * Checks whether an identifier can be parsed from the string.
     *
     * @param identifier string to validate
     * @return true if matches format, false otherwise
     */
    static boolean hasValidFormat(String identifier) {
        // Null input also gives false, because `parseIdentifier` returns null for it.
        return parseIdentifier(identifier) == null ? false : true;
    }

    /**
     * Returns the first group of the first pattern matching the unit id
     */
    private static String parseIdentifier(String adUnit) {
        if (adUnit != null) {
            // Both patterns must match the whole string, and the first one wins. They are compiled
            // again on every call.
            Matcher matcher =
                    Pattern.compile(decodeString('\uc1c1', 0x358, 0x1e).intern()).matcher(adUnit);
            if (matcher.matches()) {
                return matcher.group(1);
            }

            matcher =
                    Pattern.compile(decodeString('\0', 0x376, 0xa).intern()).matcher(adUnit);
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Creates JSON object containing advertiser package information from ad metadata.
     *
     * @param adMetaData raw ad metadata object
     * @return formatted JSON object or null if no valid data
     */
    final JSONObject buildPackageInfo(Object adMetaData) {
        JSONObject result = null;
        if (adMetaData != null) {
            result = new JSONObject();
            String packageName = null;
            // Three lookups are tried in order; each later one runs only while the result so far
            // is null or empty.
            String dest = getAgent().getFirstString(adMetaData,
                    decodeString('\ua5da', 0x380, 0x19).intern());
            if (TextUtils.isEmpty(dest)) {
                dest = getAgent().getFirstString(adMetaData,
                        decodeString('\0', 0x399, 0x11).intern());
            }
            if (TextUtils.isEmpty(dest)) {
                dest = getAgent().getFirstString(adMetaData,
                        decodeString('\0', 0x3aa, 0x1c).intern());
            }

            // Text starting with '{' (0x7b) is skipped, so JSON-shaped values are never parsed
            // here.
            if (!TextUtils.isEmpty(dest) && dest.charAt(0) != 0x7b) {
                final String splitStr = decodeString('\u6021', 0x3c6, 0x1).intern();
                final String charsetName = decodeString('\ub910', 0x3c7, 0x5).intern();
                // Each part is handled inside its own try blocks, so a bad part reports an error
                // and the loop goes on with the next one.
                for (String part : dest.split(splitStr)) {
                    try {
                        // If decoding fails, the undecoded part is still parsed below.
                        part = URLDecoder.decode(part, charsetName);
                    } catch (Exception e) {
                        getAgent().sendErrorForIntegration(decodeString('\u5e53', 0x41, 0x16).intern(),
                                decodeString('\0', 0x3cc, 0x1c).intern(),
                                decodeString('\ub4fe', 0x3e8, 0x5).intern(),
                                e);
                    }
                    try {
                        // A part without the separator yields a one-element array holding the
                        // whole part, so `params[0]` is always present.
                        String[] params = part.split(decodeString('\ucbb6', 0x3ed, 0x1).intern());
                        if (startsWithKnownPrefix(params[0])) {
                            String key = decodeString('\u8a84', 0x3ee, 0x5).intern() +
                                    params[0].replace(decodeString('\0', 0x3f3, 0x1).intern(), "");
                            // The value starts just after the first separator, so later separators
                            // stay inside the value.
                            String val = part.substring(part.indexOf(
                                    decodeString('\ucbb6', 0x3ed, 0x1).intern()) + 0x1);
                            result.put(key, val);
                            // Only the first matching key sets the package name. If its value
                            // gives none, a fallback lookup on the metadata is tried once.
                            if (packageName == null && key.startsWith(
                                    decodeString('\ue08c', 0x3f4, 0xd).intern())) {
                                packageName = getAgent().extractPackageNameFromString(val);
                                if (packageName == null) {
                                    packageName = getAgent().extractPackageNameFromString(
                                            getAgent().getFirstString(adMetaData,
                                                    decodeString('\0', 0x401, 0xb).intern()));
                                }
                            }
                        }
                    } catch (Exception e) {
                        getAgent().sendErrorForIntegration(decodeString('\u5e53', 0x41, 0x16).intern(),
                                decodeString('\u8f95', 0x40c, 0x1a).intern(),
                                decodeString('\ub4fe', 0x3e8, 0x5).intern(),
                                e);
                    }
                }
            }

            try {
                // A null package name adds no key, so the object can stay empty.
                result.put(EVENT_KEY_AD_PACKAGE, packageName);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString('\u5e53', 0x41, 0x16).intern(),
                        decodeString('\u32b2', 0x426, 0x23).intern() +
                                e.getLocalizedMessage());
            }

            // Null is returned when no key was stored, so callers can use null as "no package
            // info".
            if (result.length() <= 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Checks if string starts with known prefix
     */
    private static boolean startsWithKnownPrefix(String str) {
        // Prefix matching is case-sensitive, and the list is tried in order until the first hit.
        for (String prefix : knownPrefixes) {
            if (str.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static final List<String> knownPrefixes;

    static {
        // the decode table must be ready before any string is decoded
        initDecodeTable();
        // `decodeTable` and `decodeSeed` have no initializers in their declarations, so the values
        // set by `initDecodeTable` are not overwritten when the later static declarations run.
        knownPrefixes = Arrays.asList(
                decodeString('\0', 0x474, 0xc).intern(),
                decodeString('\uf19e', 0x480, 0xb).intern(),
                decodeString('\u4180', 0x48b, 0xa).intern(),
                decodeString('\0', 0x495, 0xb).intern(),
                decodeString('\0', 0x4a0, 0x13).intern(),
                decodeString('\ua65c', 0x4b3, 0x9).intern());
    }

    /**
     * Fills the connector's SIV value from the fields of the given object if it's not already set.
     */
    final void fillConnectorFromFields(Object adMetaData) {
        // Runs only while the connector has no SIV. The first non-null value found ends the
        // search, and later calls do nothing.
        if (((AdMobConnector) getConnector()).getSiv() == null) {
            if (adMetaData != null) {
                Field[] fields = adMetaData.getClass().getDeclaredFields();
                for (Field field : fields) {
                    // The first pass tries only fields whose type name contains this text.
                    if (field.getType().getName()
                            .contains(decodeString('\0', 0x449, 0x11).intern())) {
                        ((AdMobConnector) getConnector()).setSiv(getFieldValueString(field, adMetaData));
                        if (((AdMobConnector) getConnector()).getSiv() != null) {
                            return;
                        }
                    }
                }

                // The fallback pass tries every declared field in declaration order, including
                // those already tried. Superclass fields are not searched, since
                // `getDeclaredFields` covers only this class.
                for (Field field : fields) {
                    ((AdMobConnector) getConnector()).setSiv(getFieldValueString(field, adMetaData));
                    if (((AdMobConnector) getConnector()).getSiv() != null) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the list passed to the object field search
     */
    static List<String> getDefaultPackages() {
        // Returns a new fixed-size list on each call.
        return Arrays.asList(
                decodeString('\u4061', 0x45a, 0xb).intern(),
                decodeString('\0', 0x465, 0x5).intern());
    }

    /**
     * Retrieves string value from a field
     */
    private String getFieldValueString(Field field, Object adMetaData) {
        // Reading non-public fields needs `setAccessible`. A null field value or an access failure
        // both give null.
        field.setAccessible(true);
        try {
            Object fieldValue = field.get(adMetaData);
            if (fieldValue != null) {
                return getAgent().getFirstString(fieldValue,
                        decodeString('\u70e8', 0x46a, 0xa).intern());
            }
        } catch (IllegalAccessException e) {
            // unreadable field yields no value
        }
        return null;
    }

    /**
     * Finds a field of the object that holds package information and builds it
     */
    final JSONObject buildFromObjectField(Object adMetaData) {
        // Searches the object's fields through the agent. A field is accepted when its value
        // yields package info, and 7 is passed as the last argument.
        ObjectField objField = getAgent().getObjectField(adMetaData, new ObjectFieldChecker() {
            @Override
            public final boolean check(ObjectField field) {
                return buildPackageInfo(field.getValue()) != null;
            }
        }, new FieldGetter() {
            @Override
            public final Field[] get(Object obj) {
                return getAgent().getFields(obj, true);
            }
        }, getDefaultPackages(), 0x7);
        // The accepted field's value is parsed a second time to build the returned object, so
        // `buildPackageInfo` runs twice for the winning field.
        return objField != null ? buildPackageInfo(objField.getValue()) : null;
    }

    /**
     * Wraps the app's listener. Every callback is passed on when a delegate is set, and
     * `onAdLeftApplication` also reports a click first.
     */
    final class ForwardingAdListener extends AdListener {
        WebView webView;
        JSONObject eventData;
        boolean loaded;
        String adUnitId;
        private AdListener delegate;
        Advertising.AdType adType;

        ForwardingAdListener(WebView webView, JSONObject eventData, AdListener delegate,
                             String adUnitId, Advertising.AdType adType) {
            this.webView = webView;
            this.eventData = eventData;
            this.delegate = delegate;
            this.adUnitId = adUnitId;
            this.adType = adType;
            this.loaded = false;
        }

        final AdListener getDelegate() {
            return this.delegate;
        }

        @Override
        public final void onAdClosed() {
            if (this.delegate != null) {
                this.delegate.onAdClosed();
            }
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
            if (this.delegate != null) {
                this.delegate.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public final void onAdLeftApplication() {
            // The click is handled through `onCallbackReceived` with a `CallbackSafeRunnable`
            // before the delegate is called. No extra arguments or destination parameters are
            // passed, so no destination data is merged.
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public void safeRun() {
                    if (eventData != null) {
                        handleAdClick(eventData, adType, adUnitId, null, null);
                    }
                }
            });
            if (this.delegate != null) {
                this.delegate.onAdLeftApplication();
            }
        }

        @Override
        public final void onAdOpened() {
            if (this.delegate != null) {
                this.delegate.onAdOpened();
            }
        }

        @Override
        public final void onAdLoaded() {
            // Set before the delegate runs and never reset here, so it stays true after the first
            // load.
            this.loaded = true;
            if (this.delegate != null) {
                this.delegate.onAdLoaded();
            }
        }
    }

    // ------------------------------------------------------------------
    // String decoding utilities
    // ------------------------------------------------------------------

    private static char[] decodeTable;
    private static long decodeSeed;
    private static int rotationIndex = 0;
    private static int rotationCounter = 1;

    private static String decodeString(char seed, int offset, int len) {
        // A zero-length table makes every call return the empty string. Otherwise `offset + len`
        // must stay within the table, or the loop throws `ArrayIndexOutOfBoundsException`.
        if (decodeTable.length == 0) return "";
        rotationCounter = rotationIndex + 1;
        char[] chars = new char[len];
        int start = 0;
        while (start < len) {
            // Each output char is the table char XOR the index times the seed, XOR the per-call
            // seed char, cut to 16 bits. At index 0 the middle term is zero, so the first char is
            // just table XOR seed char.
            chars[start] = (char) (decodeTable[offset + start] ^ start * decodeSeed ^ seed);
            start++;
        }
        String result = new String(chars);
        rotationIndex = 1 + rotationCounter;
        return result;
    }

    static void initDecodeTable() {
        ByteBuffer data = ByteBuffer.wrap("".getBytes(StandardCharsets.ISO_8859_1));
        // The buffer's chars are read in pairs of bytes in the default big-endian order, so
        // filling 1212 chars needs at least 2424 bytes. The highest range used, offset 0x4b3 with
        // length 9, ends at index 1211, the last slot.
        char[] table = new char[data.remaining() == 0 ? 0 : 1212];
        data
                .asCharBuffer()
                .get(table, 0, table.length);
        decodeTable = table;
        // The seed is set after the table, and both must be set before the first `decodeString`
        // call in the static initializer.
        decodeSeed = -3000535534035673478L;
    }
}
