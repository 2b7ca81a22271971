/*
 * Tracks AdMob interstitial and rewarded video ads shown in AdActivity and reports their lifecycle
 * as events. register ties handlers to local display, extra-info, click, close and custom events.
 * The display handler gathers the ad format, ad unit id and package info by reflecting over the
 * activity, its intent extras and the ad WebView. It stores them in instance fields that later
 * handlers and the RewardListenerWrapper callbacks read when building each event. The close
 * handler clears most of that state, so a display must come before the other events carry ad
 * details.
 */
package com.dralatec.traceback.integrations.admob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the AdMob integration is based on ActivityListeners using a WebView
 */
final class AdMobRewardedVideoIntegration extends AdMobAdListenerBase {

	// copy of the JSON that came with the displayed ad
	private JSONObject originalJson;

	/**
	 * Found by the display handler from the intent extras or by collectFields, and cleared when
	 * the ad closes.
	 */
	private JSONObject packageInfo;
	/**
	 * Destination details reported with the last extra impression, merged into close and
	 * completion events; null until an extra impression is sent.
	 */
	JSONObject extraJson;

	// some ad- and advertiser specific info
	private String adFormat;
	/**
	 * Set during the field scan to the first String field that passes hasValidFormat.
	 */
	String adUnitId;

	// a cached ad type (interstitial, rewarded video...)
	Advertising.AdType adType;
	/**
	 * Set only by the custom video-completed event; a rewarded video closed while this is false is
	 * reported as skipped.
	 */
	private boolean videoCompleted;
	/**
	 * Guards against a second extra impression for the same display, whether it came from the
	 * display handler or the delayed extra handler.
	 */
	boolean extraDisplayed;

	// we cache the hashCode of the last handled view
	private int lastViewHash = 0;

	AdMobRewardedVideoIntegration(AdMobConnector connector) {
		super(connector);
	}

	@Override
	public void setupListeners() {
		// Listens for AdActivity with the parameters from buildActivityParams; destroy removes the
		// listener with parameters from the same method.
		setupActivityListener(buildActivityParams());
	}

	@Override
	public void register() {

		// Both values are appended to every event name registered below, so all handlers share the
		// same suffix.
		final String priority = decodeString2('\u413a', 0, 1).intern();
		final String name = decodeString2('\u1f23', 1, 17).intern();

		final AdMobRewardedVideoIntegration integration = this;

		registerForEvent(EVENT_INTG_AD_DISPLAYED + priority + name, new LocalEvent() {
			@Override
			public void onEvent(JSONObject jsonObject, Object... params) {
				WebView view = (WebView) getParam(0, params);
				Activity activity = (Activity) getParam(1, params);

				if (view == null) {
					return;
				}

				// The same WebView can be reported more than once per display; only the first
				// report is handled. The close handler does not reset this hash, so the same view
				// instance is also skipped on a later display.
				if (view.hashCode() == integration.lastViewHash) {
					// ignore second call
					return;
				}

				// ignore the view if the ad data holds an Intent with an action
				ObjectField objectField = integration.getAgent().getObjectField(
						integration.findIntentBundleValue(activity),
						new ObjectFieldChecker() {
					@Override
					public boolean check(ObjectField field) {
						return field.getValue() instanceof Intent;
					}
				},
						new FieldGetter() {
					@Override
					public Field[] get(Object obj) {
						return integration.getAgent().getFields(obj, true);
					}
				},
				getDefaultPackages(), 3);
				// If the first nested bundle value holds an Intent within three field levels and
				// that Intent has an action, the whole display is skipped before any state is
				// touched.
				boolean shouldIgnore =
						(objectField != null && objectField.getValue() != null) &&
								(((Intent)objectField.getValue()).getAction() != null);
				if (shouldIgnore) {
					return;
				}

				// Recorded only after the Intent check, so a skipped view can still be handled on
				// a later call.
				integration.lastViewHash = view.hashCode();
				// Searches the activity's fields up to five levels deep for a String that
				// isAdFormatName accepts.
				objectField = integration.getAgent().getObjectField(
						activity,
						new ObjectFieldChecker() {
					@Override
					public boolean check(ObjectField field) {
						return field.getValue() instanceof String && isAdFormatName((String) field.getValue());
					}
				},
						new FieldGetter() {
					@Override
					public Field[] get(Object obj) {
						return integration.getAgent().getFields(obj, true);
					}
				},
				getDefaultPackages(), 5);
				// A missing format leaves adType null, which makes the close handler ignore this
				// ad unless collectFields later finds a format.
				integration.adFormat = (objectField != null ? (String)objectField.getValue() : null);
				integration.adType = adTypeOf(integration.adFormat);
				// Per-display flags and the ad unit id are reset here, because the close handler
				// does not reset them all.
				integration.videoCompleted = false;
				integration.extraDisplayed = false;
				integration.adUnitId = null;

				// Kept so that later video start, reward, skip and completion events start from
				// the payload of this display.
				integration.originalJson = integration.getAgent().copyJSONObject(jsonObject, true);

				integration.postOnMainThread(new CallbackSafeRunnable() {
					@Override
					public void safeRun() {
					}
				});

				// get the extra info from the intent extras
				Bundle intentExtras = activity.getIntent().getExtras();
				try {
					// A missing extras bundle, a missing inner bundle or a non-Bundle value throws
					// here; the catch reports it and the view scan below still runs.
					Bundle extra2 = (Bundle)intentExtras.get(decodeString2('\uefae', 255, 56).intern());
					Object extraObj = extra2.get(decodeString2('\uefae', 255, 56).intern());
					integration.fillConnectorFromFields(extraObj);
					integration.packageInfo = integration.buildPackageInfo(extraObj);
				} catch (Exception e) {
					getAgent().sendErrorForIntegration(
							decodeString2('\0', 81, 32).intern(),
							decodeString2('\0', 311, 39).intern() + e.getLocalizedMessage(),
							decodeString2('\u2380', 214, 5).intern(),
							e);
				}

				// The shallow pass scans five levels without maps; the deeper pass runs only if a
				// value is still missing. It uses a fresh history set, so objects seen in the
				// first pass are scanned again.
				integration.fillConnectorFromFields(view);
				integration.collectFields(view, 0, 5, false, new HashSet<Object>());
				if (integration.adUnitId == null || integration.adType == null ||
						integration.packageInfo == null) {
					// search deeper, including map entries
					integration.collectFields(view, 0, 11, true, new HashSet<Object>());
				}

				try {
					jsonObject.put(decodeString2('\0', 145, 12).intern(), integration.adFormat);
				} catch (JSONException e) {}

				// The displayed event gets a copy of the payload, which now includes the ad format
				// key added just above.
				integration.sendEvent(EVENT_AD_DISPLAYED, integration.buildClickEvent(
						integration.getAgent().copyJSONObject(jsonObject),
						integration.adType,
						integration.adUnitId,
						integration.packageInfo));

				// When destination details can be built from the package info, the extra
				// impression is sent at once, and extraDisplayed stops the delayed handler from
				// sending another.
				if (integration.packageInfo != null) {
					JSONObject destinationParams = integration.buildDestinationParams(integration.packageInfo);
					if (destinationParams != null) {
						integration.extraDisplayed = true;
						integration.extraJson =	integration.getAgent().copyJSONObject(destinationParams);
						integration.getAgent().copyJSONEntries(destinationParams, integration.packageInfo);
						integration.sendEvent(EVENT_IMP_EXTRA, integration.buildClickEvent(
								integration.getAgent().copyJSONObject(jsonObject),
								integration.adType,
								integration.adUnitId,
								destinationParams));
					}
				}
			}
		});

		registerForEvent(EVENT_INTG_AD_DISPLAYED_EXTRA + priority + name, new LocalEvent() {
			@Override
			public void onEvent(JSONObject jsonObject, Object... params) {
				// Only payloads with a final URL, destination URL or advertiser id count as extra
				// info.
				if (!jsonObject.has(EVENT_KEY_FINAL_URL) && !jsonObject.has(EVENT_KEY_DESTINATION_URL) &&
						!jsonObject.has(EVENT_KEY_ADVERTISER_ID)) {
					return;
				}

				// The 100 ms delay lets the display handler run first; if it already sent an extra
				// impression, this one is dropped.
				getAgent().getConnectorHandler().postDelayed(new CallbackSafeRunnable() {
					@Override
					public void safeRun() {
						if (!integration.extraDisplayed) {
							integration.extraDisplayed = true;
							integration.extraJson = integration.getAgent().copyJSONObject(jsonObject);
							integration.sendEvent(EVENT_IMP_EXTRA, integration.buildClickEvent(
									integration.getAgent().copyJSONObject(jsonObject),
									integration.adType,
									integration.adUnitId,
									integration.extraJson));
						}
					}
				}, 100);

			}
		});

		registerForEvent(EVENT_INTG_AD_CLICKED + priority + name, new LocalEvent() {
			@Override
			public void onEvent(JSONObject jsonObject, Object... params) {
				integration.handleAdClick(jsonObject, integration.adType,
						integration.adUnitId, integration.packageInfo, integration.extraJson);
			}
		});

		registerForEvent(EVENT_INTG_AD_CLOSED + priority + name, new LocalEvent() {
			@Override
			public void onEvent(JSONObject jsonObject, Object... params) {
				// A close with no known ad type, whether it was never found or already cleared by
				// an earlier close, sends nothing.
				if (integration.adType == null) {
					return;
				}

				if (integration.adType == Advertising.AdType.REWARDED_VIDEO) {
					if (!integration.videoCompleted) {
						JSONObject finalJson = integration.getAgent().copyJSONObject(integration.originalJson);
						integration.sendEvent(EVENT_VIDEO_SKIPPED, integration.buildClickEvent(
								finalJson,
								integration.adType,
								integration.adUnitId,
								integration.packageInfo));
					}
				}

				// The close event is sent without the timestamp it arrived with.
				jsonObject.remove(EVENT_KEY_TIMESTAMP);
				// we include most recently added details
				if (integration.extraJson != null) {
					integration.getAgent().copyJSONEntries(jsonObject, integration.extraJson);
				}

				integration.sendEvent(EVENT_AD_CLOSED, integration.buildClickEvent(
						jsonObject,
						integration.adType,
						integration.adUnitId,
						integration.packageInfo));

				// Clearing these means a click or close arriving before the next display carries
				// no ad details.
				integration.adUnitId = null;
				integration.adType = null;
				integration.packageInfo = null;
				integration.extraJson = null;
			}
		});

		registerForEvent(EVENT_CUSTOM + priority + name, new LocalEvent() {
			@Override
			public void onEvent(JSONObject jsonObject, Object... params) {
				// Only the video-completed custom event is handled; any other name is ignored.
				String eventName = jsonObject.optString(decodeString2('\0', 219, 5).intern());
				if (EVENT_VIDEO_COMPLETED.equals(eventName)) {
					// Built from the payload saved at display time, merged with extraJson when
					// present, rather than from the custom event's own payload.
					JSONObject finalJson = integration.getAgent().copyJSONObject(integration.originalJson);
					if (integration.extraJson != null) {
						integration.getAgent().copyJSONEntries(finalJson, integration.extraJson);
					}
					integration.sendEvent(EVENT_VIDEO_COMPLETED, integration.buildClickEvent(
							finalJson,
							integration.adType,
							integration.adUnitId,
							integration.packageInfo));
					integration.videoCompleted = true;
				}
			}
		});

	}

	@Override
	public void destroy() {
		removeActivityListener(buildActivityParams());
	}

	private JSONObject buildActivityParams() {
		JSONObject params = new JSONObject();
		try {
			// Holds the AdActivity class name, a name shared with the event suffix, the WebView
			// script from getWebViewJs, the number 1000 and a true flag.
			params.put(decodeString2('\0', 18, 14).intern(), AdActivity.class.getName());
			params.put(decodeString2('\0', 32, 14).intern(),
					decodeString2('\u1f23', 1, 17).intern());
			params.put(decodeString2('\0', 46, 10).intern(), getWebViewJs());
			params.put(decodeString2('\0', 56, 9).intern(), 1000);
			params.put(decodeString2('\0', 65, 16).intern(), true);
		} catch(JSONException e) {
			// A failed put is only logged; the map still comes back with whatever keys were set
			// before the failure.
			LogUtils.LogError(decodeString2('\0', 81, 32).intern(),
					decodeString2('\0', 113, 29).intern() + e +
							decodeString2('\0', 142, 3).intern() + e.getLocalizedMessage());
		}
		return params;
	}

	/**
	 * Null input gives null, two format names map to REWARDED_VIDEO, and any other non-null
	 * string, matched case-insensitively, maps to INTERSTITIAL.
	 */
	private static Advertising.AdType adTypeOf(String adFormat) {
		Advertising.AdType type = null;
		if (adFormat != null) {
			if (adFormat.equalsIgnoreCase(decodeString2('\u6c11', 157, 9).intern())) {
				type = Advertising.AdType.REWARDED_VIDEO;
			} else if (adFormat.equalsIgnoreCase(decodeString2('\0', 166, 9).intern())) {
				type = Advertising.AdType.REWARDED_VIDEO;
			} else {
				// interstitial
				type = Advertising.AdType.INTERSTITIAL;
			}
		}
		return type;
	}

	// returns the value of the first key of the first nested bundle in the intent extras
	private Object findIntentBundleValue(Activity activity) {
		// An empty inner bundle makes keys[0] throw; that case and any other failure are reported
		// and give null.
		try {
			Bundle bundle = activity.getIntent().getExtras();
			if (bundle != null) {
				for (String key: bundle.keySet()) {
					Object obj = bundle.get(key);
					if (obj instanceof Bundle) {
						Bundle internal = bundle.getBundle(key);
						Object[] keys = internal.keySet().toArray();
						return internal.get((String)keys[0]);
					}
				}
			}
		} catch (Exception e) {
			getAgent().sendErrorForIntegration(
					decodeString2('\0', 81, 32).intern(),
					decodeString2('\0', 175, 39).intern(),
					decodeString2('\u2380', 214, 5).intern(),
					e);
		}
		return null;
	}

	/**
	 * Recursively scans the fields of an object for the ad unit id, the ad type
	 * and the package info, stopping once all of them are found.
	 *
	 * @param object The object to inspect
	 * @param depth The current search depth
	 * @param maxDepth the depth at which the search stops
	 * @param scanMaps whether the entries of map fields are scanned too
	 * @param history all objects held in this parameter will not be scanned again!
	 */
	private void collectFields(Object object, int depth, int maxDepth, boolean scanMaps, Set<Object> history) {

		// With depth starting at 0 and maxDepth 5, objects at depths 0 through 4 are scanned.
		if (depth == maxDepth) {
			return;
		}

		if (object == null) {
			return;
		}

		// The shared history set stops cycles between objects from recursing forever.
		if (history.contains(object)) {
			return;
		}

		if (object instanceof Activity) {
			// Activity instances are not scanned
			return;
		}
		// Added before the fields are read, so a reference back to this object from below is
		// skipped.
		history.add(object);

		Field[] fields = getAgent().getFields(object, true);

		int len = fields.length;
		for (int i = 0; i < len; i++) {
			Field field = fields[i];
			try {
				field.setAccessible(true);
				Object obj = field.get(object);

				// Each field value is offered to buildPackageInfo until it returns non-null; later
				// fields leave the found value untouched.
				if (packageInfo == null) {
					packageInfo = buildPackageInfo(obj);
				}

				if (field.getType().equals(String.class)) {
					String value = (String) field.get(object);
					if (value != null) {
						if (adUnitId == null && hasValidFormat(value)) {
							adUnitId = value;
						}
						// Format and type are set together, so the first matching name decides
						// adType for this scan.
						if (adType == null && isAdFormatName(value)) {
							adFormat = value;
							adType = adTypeOf(value);
						}
					}
				} else if (field.get(object) instanceof WeakReference && ((WeakReference)field.get(object)).get() != null) {
					collectFields(((WeakReference)field.get(object)).get(),
							depth +1, maxDepth, scanMaps, history);
				} else {
					// only objects of classes with one of these name prefixes are scanned
					boolean scan = (obj instanceof Object) &&
							((field.get(object).getClass().getName().startsWith(
									decodeString2('\0', 350, 11).intern())) ||
							(field.get(object).getClass().getName().startsWith(
									decodeString2('\u405c', 361, 5).intern())));
					if (scan) {
						collectFields(field.get(object), depth +1, maxDepth, scanMaps, history);
					} else if (scanMaps) {
						if (Map.class.isAssignableFrom(field.getType())) {
							if (field.get(object) != null) {
								// The map is copied before iterating, and each entry object is
								// scanned one level deeper.
								Map<?, ?> map = new HashMap<Object, Object>((Map)field.get(object));
								for (Map.Entry<?, ?> entry : map.entrySet()) {
									collectFields(entry, depth +1, maxDepth, scanMaps, history);
								}
							}
						}
					}
				}
				// Returns as soon as all three values are known; each caller runs the same check
				// after its recursive call, so the whole search unwinds.
				if (adUnitId != null && packageInfo != null && adType != null) {
					return;
				}
			} catch (IllegalAccessException e) {
				// A field that cannot be read is reported, and the loop moves on to the next
				// field.
				getAgent().sendErrorForIntegration(
						decodeString2('\0', 81, 32).intern(),
						decodeString2('\u2809', 366, 25).intern(),
						decodeString2('\u2380', 214, 5).intern(),
						e);
			}
		}

	}

	// whether the value equals one of the known ad type names
	private static boolean isAdFormatName(String value) {
		// Four format names are accepted case-insensitively; the first and last are the two that
		// adTypeOf maps to REWARDED_VIDEO.
		return value.equalsIgnoreCase(decodeString2('\u6c11', 157, 9).intern()) ||
				value.equalsIgnoreCase(decodeString2('\0', 404, 15).intern()) ||
				value.equalsIgnoreCase(decodeString2('\u8d42', 391, 13).intern()) ||
				value.equalsIgnoreCase(decodeString2('\0', 166, 9).intern());
	}

	private static char[] keyChars = {};
	private static long keySeed = -375440475111770456L;

	// decodes an obfuscated string from keyChars
	private static String decodeString2(char key, int offset, int inputDataLen) {
		// Returns before reading the table when keyChars holds no characters.
		if (keyChars.length == 0) return "";
		char[] dataBuffer = new char[inputDataLen];
		for (int i = 0; i < inputDataLen; i++) {
			// Each output char is the table char at offset plus i, XORed with i times keySeed and
			// with key, then cut to 16 bits. For i equal to 0 the seed term is 0, so the first
			// char is just the table char XOR key.
			dataBuffer[i] = (char) ((int) keyChars[offset + i] ^ i * keySeed ^ key);
		}
		return new String(dataBuffer);
	}

	// wraps a delegate listener and reports video starts and rewards
	final class RewardListenerWrapper implements RewardedVideoAdListener {

		/**
		 * May be null; every callback checks it before forwarding.
		 */
		private RewardedVideoAdListener delegate;

		RewardListenerWrapper(RewardedVideoAdListener delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onRewardedVideoAdLoaded() {
			if (delegate != null) {
				delegate.onRewardedVideoAdLoaded();
			}
		}

		@Override
		public void onRewardedVideoAdOpened() {
			if (delegate != null) {
				delegate.onRewardedVideoAdOpened();
			}
		}

		@Override
		public void onRewardedVideoStarted() {
			final RewardListenerWrapper wrapper = this;
			// The start event is passed to onCallbackReceived before the call is forwarded to the
			// delegate, and uses the details saved by the display handler.
			onCallbackReceived(new CallbackSafeRunnable() {
				@Override
				public void safeRun() {
					JSONObject finalJson = wrapper.getOuter().getAgent().copyJSONObject(wrapper.getOuter().originalJson);
					wrapper.getOuter().sendEvent(EVENT_VIDEO_STARTED, wrapper.getOuter().buildClickEvent(
							finalJson,
							wrapper.getOuter().adType,
							wrapper.getOuter().adUnitId,
							wrapper.getOuter().packageInfo));
				}
			});
			if (delegate != null) {
				delegate.onRewardedVideoStarted();
			}
		}

		@Override
		public void onRewardedVideoAdClosed() {
			if (delegate != null) {
				delegate.onRewardedVideoAdClosed();
			}
		}

		@Override
		public void onRewarded(final RewardItem item) {
			final RewardListenerWrapper wrapper = this;
			onCallbackReceived(new CallbackSafeRunnable() {
				@Override
				public void safeRun() {
					// Built on a fresh copy of the saved display payload with the reward amount
					// and type added. A failed put is only logged and the event is still sent.
					JSONObject finalJson = wrapper.getOuter().getAgent().copyJSONObject(wrapper.getOuter().originalJson);

					try {
						finalJson.put(EVENT_KEY_REWARD, item.getAmount());
						finalJson.put(EVENT_KEY_REWARD_TYPE, item.getType());
					} catch (JSONException e) {
						LogUtils.LogError(decodeString2('\0', 81, 32).intern(),
								decodeString2('\0', 224, 31).intern(), e);
					}

					wrapper.getOuter().sendEvent(EVENT_AD_REWARDED, wrapper.getOuter().buildClickEvent(
							finalJson,
							wrapper.getOuter().adType,
							wrapper.getOuter().adUnitId,
							wrapper.getOuter().packageInfo));
				}
			});
			if (delegate != null) {
				delegate.onRewarded(item);
			}
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
			if (delegate != null) {
				delegate.onRewardedVideoAdLeftApplication();
			}
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(int error) {
			if (delegate != null) {
				delegate.onRewardedVideoAdFailedToLoad(error);
			}
		}

		@Override
		public void onRewardedVideoCompleted() {
			// Only forwards; completion is reported through the custom video-completed event,
			// which sets videoCompleted.
			if (delegate != null) {
				delegate.onRewardedVideoCompleted();
			}
		}

		/**
		 * Lets the anonymous runnables above reach the enclosing integration's state and senders.
		 */
		final AdMobRewardedVideoIntegration getOuter() {
			return AdMobRewardedVideoIntegration.this;
		}
	}

}
