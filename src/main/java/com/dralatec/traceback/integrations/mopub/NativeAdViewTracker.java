/*
 * Locates the MoPub native ad object behind an ad view and hooks the tracker into it.
 * setupListeners installs a view filter that keeps ViewGroups whose click listener is declared
 * inside NativeClickHandler or MoPubVideoNativeAd. register listens for an ad-displayed event and
 * posts an AdRefreshRunnable for each view to the main thread. That runnable uses findNativeAd,
 * which reads the ad out of the click listener by reflection, and wrapRendererViewMap, which swaps
 * the renderer's WeakHashMap for an AdViewMap so views bound later also get frame listeners.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.ClickInterface;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubCustomEventVideoNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeClickHandler;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ViewFilter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAdViewTracker extends NativeAdHookBase {
	/**
	 * Static reflective fields are resolved from the first matching listener and then reused by
	 * every instance. A failed lookup leaves them null, so the next call tries again.
	 */
	private static Field clickInterfaceField = null;
	private static Field videoAdField = null;
	/**
	 * Both caches are keyed by the listener's runtime class and grow by one entry per distinct
	 * class seen.
	 */
	private Map<Class, Boolean> listenerTypeCache = new HashMap<>();
	private Map<Class, Class> enclosingClassCache = new HashMap<>();
	private boolean skipMediaLayouts;

    NativeAdViewTracker(DralatecConnector connector, boolean skipMediaLayouts) {
        super(connector);
		this.skipMediaLayouts = skipMediaLayouts;
    }

	@Override
	public void setupListeners() {
		setupViewListeners(buildViewConfig(), new ViewFilter() {
			@Override
			public boolean shouldKeep(View v) {
				if (!(v instanceof ViewGroup)) {
					return false;
				}

				if (skipMediaLayouts && v instanceof MediaLayout) {
					// MediaLayout views are skipped when requested
					return false;
				}

				// getOnClickListener takes a ViewGroup, which is why non-ViewGroups are rejected
				// first.
				View.OnClickListener listener = getAgent().getOnClickListener((ViewGroup)v);
				// keep only views whose listener is a NativeClickHandler or a video native ad
				return isNativeClickHandler(listener) || isVideoAdListener(listener);
			}
		});
	}

	@Override
	public void register() {
		// The event name is the ad-displayed constant joined with two decoded suffixes. The
		// handler expects the ad view as parameter 0.
		registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString(0, '\0', 1).intern() + decodeString(1, '\0', 11).intern(), new LocalEvent() {
			@Override
			public void onEvent(JSONObject posData, Object... params) {
				ViewGroup adView = (ViewGroup) getParam(0, params);
				postOnMainThread(new AdRefreshRunnable(NativeAdViewTracker.this, adView));
			}
		});
	}

	@Override
	public void destroy() {
		// The config is rebuilt with the same keys as in setupListeners, so removal targets the
		// same registration.
		removeViewListeners(buildViewConfig());
	}

	private static JSONObject buildViewConfig() {
		JSONObject viewConfig = new JSONObject();
		try {
			viewConfig.put(decodeString(12, '\0', 15).intern(), ViewGroup.class.getName());
			viewConfig.put(decodeString(27, '\u8e3c', 14).intern(), decodeString(1, '\0', 11).intern());
			viewConfig.put(decodeString(41, '\0', 10).intern(), true);
			viewConfig.put(decodeString(51, '\u46b7', 9).intern(), true);
			viewConfig.put(decodeString(60, '\0', 11).intern(), MoPubConnector.class.getName());
			viewConfig.put(decodeString(71, '\0', 12).intern(), decodeString(83, '\u2ef5', 1).intern());
		} catch (JSONException e) {
			// If a put fails, the error is logged and the partly filled config is still returned.
			LogUtils.LogError(decodeString(84, '\u578e', 26).intern(), decodeString(110, '\u7530', 29).intern() + e + decodeString(139, '\uf463', 3).intern() + e.getLocalizedMessage());
		}
		return viewConfig;
	}

	private boolean isNativeClickHandler(View.OnClickListener listener) {
		if (listener != null) {
			try {
				Class<?> type = findEnclosingClass(listener);
				// Matching by enclosing class accepts any inner or anonymous class declared inside
				// NativeClickHandler, rather than NativeClickHandler itself.
				return NativeClickHandler.class.equals(type);
			} catch (Throwable e) {
				// a failed lookup counts as no match
			}
		}
		return false;
	}

	private boolean isVideoAdListener(View.OnClickListener listener) {
		if (listener != null) {
			try {
				Class<?> type = findEnclosingClass(listener);
				return MoPubCustomEventVideoNative.MoPubVideoNativeAd.class.equals(type);
			} catch (Throwable e) {
				// a failed lookup counts as no match
			}
		}
		return false;
	}

	private Class findEnclosingClass(View.OnClickListener listener) {
		Class<?> listenerClass = listener.getClass();
		// A separate marker map is needed because getEnclosingClass returns null for top-level
		// classes. A null stored value would look the same as a missing key when read with get.
		if (!listenerTypeCache.containsKey(listenerClass)) {
			enclosingClassCache.put(listenerClass, listenerClass.getEnclosingClass());
			// remember that this listener class was resolved
			listenerTypeCache.put(listenerClass, true);
		}
		return enclosingClassCache.get(listenerClass);
	}

	BaseNativeAd findNativeAd(ViewGroup adView) {
		try {
			View.OnClickListener listener = getAgent().getOnClickListener(adView);
			
			if (isNativeClickHandler(listener)) {
				if (clickInterfaceField == null) {
					clickInterfaceField = getAgent().getFirstFieldOfType(listener, ClickInterface.class);
					if (clickInterfaceField != null) {
						clickInterfaceField.setAccessible(true);
					} else {
						// the listener has no such field
						return null;
					}
				}
				// A wrong cast or a failed field access is caught below, reported, and ends in
				// null.
				return (BaseNativeAd)clickInterfaceField.get(listener);
			} else if (isVideoAdListener(listener)) {
				// the listener belongs to a video native ad
				if (videoAdField == null) {
					videoAdField = getAgent().getFirstFieldOfType(listener, MoPubCustomEventVideoNative.MoPubVideoNativeAd.class);
					if (videoAdField == null) {
						return null;
					}
				}
				return (BaseNativeAd)videoAdField.get(listener);
			}
		} catch (Exception e) {
			// Any reflective failure is reported through the agent and the method falls through to
			// return null.
			getAgent().sendErrorForIntegration(decodeString(84, '\u578e', 26).intern(), decodeString(142, '\0', 33).intern(), decodeString(175, '\ub530', 5).intern(), e);
		}
		return null;
	}

	void wrapRendererViewMap(NativeAd ad) {
		try {
			MoPubAdRenderer renderer = ad.getMoPubAdRenderer();
			Field field = null;
			// The field is found by type on the renderer's class. For any other renderer it stays
			// null, so field.get throws and the catch reports it.
			if (renderer instanceof MoPubStaticNativeAdRenderer) {
				field = getAgent().getFirstFieldOfType(MoPubStaticNativeAdRenderer.class, WeakHashMap.class);
			} else if (renderer instanceof MoPubVideoNativeAdRenderer) {
				field = getAgent().getFirstFieldOfType(MoPubVideoNativeAdRenderer.class, WeakHashMap.class);
			}
			WeakHashMap viewMap = (WeakHashMap) field.get(renderer);
			// wrapping the original WeakHashMap so we could take actions on "put" operations.
			field.set(renderer, new AdViewMap(this, viewMap));
		} catch (Exception e) {
			getAgent().sendErrorForIntegration(decodeString(84, '\u578e', 26).intern(), decodeString(180, '\0', 36).intern(), decodeString(175, '\ub530', 5).intern(), e);
		}
	}

	private static char[] encodedChars = {};
	private static long decodeKey3 = -5163517284684064596L;
	/**
	 * Builds a string of length chars from the static table starting at offset. Each char is the
	 * table entry XORed with i times the long key, then with mask, and the result is truncated to
	 * 16 bits. An empty table yields an empty string.
	 */
	static String decodeString(int offset, char mask, int length) {
		if (encodedChars.length == 0) return "";
		char[] chars = new char[length];
		for(int i = 0; i < length; i++) chars[i] = (char) (encodedChars[offset + i] ^ (i * decodeKey3) ^ mask);
		return new String(chars);
	}
}
