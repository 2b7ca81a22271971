/*
 * Tracks Facebook native ads by wrapping an AdListener. Every callback still reaches the app's own
 * delegate, while impressions and clicks also become displayed and clicked events sent through the
 * agent. On an impression, the code builds a record keyed by the ad's hex hash, searches the ad's
 * fields by reflection for a Uri destination, and caches the record in eventCache. A later click
 * for the same hash merges that cached record into its event. Subclasses decide through accept
 * whether an impressed ad is tracked at all.
 */
package com.dralatec.traceback.integrations.facebook;

import android.net.Uri;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.DralatecConnector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

abstract class NativeAdIntegration extends BaseFacebookListener {
    NativeAdIntegration(DralatecConnector connector) {
        super(connector);
    }

    // Caches the ad's destination URL so that a later click event can be enriched with it
    private JSONObject buildClickRecord(Ad ad) {
        JSONObject clickRecord = buildAdInfo(ad);
        // The old entry for this hash is dropped first, so if no destination is found now, a later
        // click picks up no stale URL from an earlier impression.
        eventCache.remove(clickRecord.optString(EVENT_KEY_AD_HASH));
        String destinationUrl = extractDestinationUrl(ad);
        if (destinationUrl != null) {
            try {
                clickRecord.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
                // Only destinations with this prefix carry a query parameter, which is URL-decoded
                // and stored as the final URL. If put or decoding throws, the error is reported
                // and the record is still cached with whatever was added before the failure.
                if (destinationUrl.startsWith(decodeString(17, 0, '\0').intern())) {
                    clickRecord.put(EVENT_KEY_FINAL_URL, URLDecoder.decode(getAgent().getQueryParameter(destinationUrl, decodeString(4, 17, '\0').intern()), decodeString(5, 21, '\uf130').intern()));
                }
            } catch (Exception e) {
                getAgent().sendErrorForIntegration(decodeString(33, 26, '\u266a').intern(), decodeString(28, 59, '\0').intern(), decodeString(8, 87, '\u53e1').intern(), e);
            }
            eventCache.put(clickRecord.optString(EVENT_KEY_AD_HASH), clickRecord);
            // Only a record that has a destination URL is cached and returned; otherwise the
            // caller receives null.
            return clickRecord;
        }
        return null;
    }

    private String extractDestinationUrl(Ad ad) {
        if (ad != null) {
            try {
                // The reflective search uses this checker and a getter that lists fields through
                // the agent. It is limited to the same package-prefix list that
                // getNativePackagePrefixes returns.
                ObjectField objectField = getAgent().getObjectField(ad, new DestinationUriChecker(), new FieldGetter() {
                    @Override
                    public Field[] get(Object obj) {
                        return getAgent().getFields(obj, true);
                    }
                }, Arrays.asList(decodeString(17, 147, '\u17e2').intern()), 4);
                if (objectField != null) {
                    // DestinationUriChecker accepts only fields declared as Uri, which matches
                    // this cast.
                    return ((Uri)objectField.getValue()).toString();
                }
            } catch (Exception e) {
                getAgent().sendErrorForIntegration(decodeString(33, 26, '\u266a').intern(), decodeString(19, 95, '\ufd88').intern(), decodeString(8, 87, '\u53e1').intern(), e);
            }
        }
        return null;
    }

    private JSONObject buildAdInfo(Ad ad) {
        JSONObject adInfo = new JSONObject();
        try {
            // The hex hash links an impression to its later click. For example, a hashCode of 255
            // gives the key "ff". This works only while the same Ad object reports the same
            // hashCode.
            adInfo.put(EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
            adInfo.put(decodeString(4, 114, '\0').intern(), ad.getClass().getSimpleName());
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString(33, 26, '\u266a').intern(), decodeString(29, 118, '\0').intern(), decodeString(8, 87, '\u53e1').intern(), e);
        }
        return adInfo;
    }

    // Accepts Uri fields whose value starts with the expected destination prefix
    private static final class DestinationUriChecker implements ObjectFieldChecker {
        private static char[] encodedChars = {};
        private static long decodeKey = 2096912176396976308L;

        @Override
        public boolean check(ObjectField objectField) {
            // The declared field type is compared with equals, so a field declared as a Uri
            // subtype or as Object is not accepted.
            if (objectField.getField().getType().equals(Uri.class)) {
                Uri destinationUri = (Uri)objectField.getValue();
                if (destinationUri != null && destinationUri.toString().startsWith(decodeString(7, 0, '\u5737').intern())) {
                    return true;
                }
            }
            return false;
        }

        // Decodes an obfuscated string constant from encodedChars
        private static String decodeString(final int n, final int n2, final char c) {
            if (encodedChars.length == 0) return "";
            final char[] array = new char[n];
            int n3 = 0;
            while (n3 < n) {
                // Each output char is the table char at offset n2+n3, XORed with n3 times
                // decodeKey and with c, then truncated to 16 bits.
                array[n3] = (char)(encodedChars[n2 + n3] ^ n3 * decodeKey ^ c);
                ++n3;
            }
            return new String(array);
        }
    }

    /**
     * adRef remembers the last ad that produced a displayed event. The reference is weak, so it
     * does not keep that ad alive.
     */
    abstract class AdListenerWrapper implements AdListener {
        AdListener delegate;
        WeakReference<Ad> adRef;

        AdListenerWrapper(AdListener delegate) {
            this.delegate = delegate;
        }

        public abstract boolean accept(Ad ad);

        @Override
        public void onError(Ad ad, AdError adError) {
            if (delegate != null) delegate.onError(ad, adError);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (delegate != null) delegate.onAdLoaded(ad);
        }

        @Override
        public void onAdClicked(final Ad ad) {
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public void safeRun() {
                    JSONObject adInfo = buildAdInfo(ad);
                    // The cached record exists only if an earlier impression of the same hash
                    // found a destination, and only then does the click event gain its URL fields.
                    getAgent().copyJSONEntries(adInfo, eventCache.get(adInfo.optString(EVENT_KEY_AD_HASH)));
                    sendEvent(EVENT_AD_CLICKED, createEventObject(adInfo, Advertising.AdType.NATIVE, ad.getPlacementId()));
                }
            }, true);
            // Tracking is handed to onCallbackReceived before the delegate is called, so the app's
            // listener runs after the tracking work is submitted.
            if (delegate != null) delegate.onAdClicked(ad);
        }

        @Override
        public void onLoggingImpression(final Ad ad) {
            // Impression handling is a separate named runnable because it must update adRef on
            // this wrapper and reach the enclosing integration through outer().
            onCallbackReceived(new ImpressionCallback(this, ad));
            if (delegate != null) delegate.onLoggingImpression(ad);
        }

        final NativeAdIntegration outer() {
            return NativeAdIntegration.this;
        }
    }

    // Sends a displayed event once per ad instance
    private static final class ImpressionCallback extends CallbackSafeRunnable {
        private static int cipherInt = 0;
        private static long cipherLong = 0L;
        private static char cipherChar = '\u2b11';
        private final AdListenerWrapper wrapper;
        private final Ad ad;

        ImpressionCallback(AdListenerWrapper wrapper, Ad ad) {
            super();
            this.wrapper = wrapper;
            this.ad = ad;
        }

        @Override
        public void safeRun() {
            // A rejected ad sends no event and is reported as an integration error with a null
            // exception.
            if (!wrapper.accept(ad)) {
                wrapper.outer().getAgent().sendErrorForIntegration(decodeString('\0', "", "\0\0\0\0", "", 107546500).intern(), decodeString('\u93c8', "", "\0\0\0\0", "", 0).intern(), decodeString('\0', "", "\0\0\0\0", "", 0).intern(), null);
                return;
            }
            // Instances are compared by identity. For impressions of ads A, A, B, A, displayed
            // events go out for A, B, A, because B replaces A in adRef.
            if (wrapper.adRef == null || wrapper.adRef.get() != ad) {
                wrapper.adRef = new WeakReference<>(ad);
                NativeAdIntegration integration = wrapper.outer();
                JSONObject track = integration.buildAdInfo(ad);
                // buildClickRecord also refreshes the cache that a later click reads, and its
                // fields are copied into the displayed event.
                JSONObject clickRecord = integration.buildClickRecord(ad);
                integration.getAgent().copyJSONEntries(track, clickRecord);
                integration.sendEvent(integration.EVENT_AD_DISPLAYED, integration.createEventObject(track, Advertising.AdType.NATIVE, ad.getPlacementId()));
            }
        }

        // Decodes an obfuscated string constant with a rolling key
        private static String decodeString(char keyMask, String keyText, String ivText, String dataText, int ivOffset) {
            char[] data = dataText != null ? dataText.toCharArray() : null;
            char[] ivChars = ivText != null ? ivText.toCharArray() : null;
            char[] keyChars = keyText != null ? keyText.toCharArray() : null;
            if (data.length == 0) return "";
            char[] key = keyChars.clone();
            char[] iv = ivChars.clone();
            key[0] ^= keyMask;
            iv[2] += (char) ivOffset;
            int length = data.length;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                BlockMixer.mixRound(key, iv, index);
                // Each char is the data char XORed with key[(index+3)%4], taken after mixRound for
                // that index, and with the three static cipher fields.
                result[index] = (char) (data[index] ^ key[(index + 3) % 4] ^ cipherLong ^ cipherInt ^ cipherChar);
            }
            return new String(result);
        }
    }

    static List<String> getNativePackagePrefixes() {
        // This uses the same encoded constant that extractDestinationUrl passes as its
        // package-prefix list.
        return Arrays.asList(decodeString(17, 147, '\u17e2').intern());
    }

    private static char[] encodedChars = {};
    /**
     * This table and key serve the outer decodeString, which follows the same scheme as the
     * checker's copy but uses a different key.
     */
    private static long decodeKey = 505447519007999743L;

    // Decodes an obfuscated string constant from encodedChars
    private static String decodeString(final int n, final int n2, final char c) {
        if (encodedChars.length == 0) return "";
        final char[] array = new char[n];
        int n3 = 0;
        while (n3 < n) {
            array[n3] = (char)(encodedChars[n2 + n3] ^ n3 * decodeKey ^ c);
            ++n3;
        }
        return new String(array);
    }
}
