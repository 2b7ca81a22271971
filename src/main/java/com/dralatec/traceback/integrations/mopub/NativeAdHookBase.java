package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.DralatecConnector;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

abstract class NativeAdHookBase extends MopubEventBuilder {
    private static Field nativeAdField = null;
    private static Field listenerField = null;
    // Encoded character table and key used by decodeString.
    private static char[] encodedChars = {};
    private static long decodeKey = -6871269996210098465L;

    NativeAdHookBase(DralatecConnector connector) {
        super(connector);
    }

    /**
     * Places a {@link ListenerWrapper} for the given {@link BaseNativeAd} if it's not yet
     * present.
     *
     * @param baseNativeAd The base native ad to examine and modify
     */
    final void attachListener(BaseNativeAd baseNativeAd) {
        final NativeAd nativeAd = extractNativeAd(baseNativeAd);
        try {
            // Wrap existing listener with our own wrapper, unless it's already wrapped.
            BaseNativeAd.NativeEventListener listener =
                    findEventListener(nativeAd.getBaseNativeAd());
            if (listener instanceof NativeAdHookBase.ListenerWrapper) {
                return;
            }
            nativeAd.getBaseNativeAd().setNativeEventListener(
                    new NativeAdHookBase.ListenerWrapper(listener, nativeAd));
        } catch (Exception ex) {
            getAgent().sendErrorForIntegration(decodeString('\0', 30, 0).intern(),
                    decodeString('\u967a', 34, 58).intern(),
                    decodeString('\0', 5, 53).intern(), ex);
        }
    }

    /**
     * @param baseNativeAd the base {@link BaseNativeAd}
     *
     * @return the {@link NativeAd} from the given {@link BaseNativeAd} or {@code null} if it can't
     *         be fetched.
     */
    final NativeAd extractNativeAd(BaseNativeAd baseNativeAd) {
        NativeAd nativeAd = null;
        BaseNativeAd.NativeEventListener listener;
        try {
            listener = findEventListener(baseNativeAd);
            if (listener instanceof ListenerWrapper) {
                listener = ((ListenerWrapper) listener).getListener();
            }
            if (nativeAdField == null) {
                nativeAdField = getAgent().getFirstFieldOfType(listener, NativeAd.class);
                nativeAdField.setAccessible(true);
            }
            nativeAd = (NativeAd) nativeAdField.get(listener);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\0', 30, 0).intern(),
                    decodeString('\0', 23, 30).intern(),
                    decodeString('\0', 5, 53).intern(), e);
        }
        return nativeAd;
    }

    /**
     * Finds the event listener for the given {@link BaseNativeAd} object.
     */
    private BaseNativeAd.NativeEventListener findEventListener(BaseNativeAd base) {
        BaseNativeAd.NativeEventListener listener = null;
        try {
            if (listenerField == null) {
                listenerField = getAgent().getFirstFieldOfType(
                        BaseNativeAd.class, BaseNativeAd.NativeEventListener.class);
                listenerField.setAccessible(true);
            }
            listener = (BaseNativeAd.NativeEventListener) listenerField.get(base);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\0', 30, 0).intern(),
                    decodeString('\ud85b', 51, 92).intern(),
                    decodeString('\0', 5, 53).intern(), e);
        }
        return listener;
    }

    /**
     * Decodes a string of the given length from the encoded character table.
     */
    private static String decodeString(char mask, int length, int offset) {
        if (encodedChars.length == 0) return "";
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ mask);
        }
        return new String(chars);
    }

    /**
     * A wrapper for an existing {@link BaseNativeAd.NativeEventListener}.
     */
    final class ListenerWrapper implements BaseNativeAd.NativeEventListener {
        private BaseNativeAd.NativeEventListener listener;
        private WeakReference<NativeAd> adRef;

        ListenerWrapper(final BaseNativeAd.NativeEventListener listener, final NativeAd ad) {
            this.listener = listener;
            adRef = new WeakReference<>(ad);
        }

        final BaseNativeAd.NativeEventListener getListener() {
            return listener;
        }

        @Override
        public final void onAdImpressed() {
            listener.onAdImpressed();
            sendNativeEvent(EVENT_AD_DISPLAYED);
        }

        @Override
        public final void onAdClicked() {
            listener.onAdClicked();
            sendNativeEvent(EVENT_AD_CLICKED);
        }

        // Sends the event of the wrapped listener's native ad, if the ad is still alive.
        private void sendNativeEvent(final String eventName) {
            final NativeAd ad = adRef.get();
            if (ad == null) {
                return;
            }
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public void safeRun() {
                    JSONObject event = new JSONObject();
                    try {
                        event.put(EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
                    } catch (JSONException ignored) {
                        // the event goes without its hash
                    }
                    sendEvent(eventName, fillEventDetails(event, Advertising.AdType.NATIVE, ad.getAdUnitId(), null));
                }
            });
        }
    }
}
