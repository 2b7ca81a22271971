/*
 * Obtains install attribution data from the AppsFlyer SDK and passes it, with the AppsFlyer device
 * ID, to an AttributionListener. start queues two main-looper tasks. The first finds the
 * conversion listener AppsFlyer already holds by reflection and registers a wrapper around it, so
 * the first install-conversion callback is also reported. The second task starts five seconds
 * later and reads the stored referrer or saved conversion JSON as a fallback. Both paths share the
 * reported and listenerRegistered flags, and both deliver through SendDataTask on the main thread.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppsFlyerAttribution implements AttributionStarter {
    // Counters that select between the branches below
    static int tickA = 0;
    static int tickB = 1;
    /**
     * Read from offset onward by decryptString; while it has no entries, decryptString returns at
     * once without reading it.
     */
    private static char[] keyChars = {};
    /**
     * Multiplied by the character position in decryptString, so each position is XORed with a
     * different mask.
     */
    private static long keyMask = -8140625711282902139L;
    /**
     * Set by the wrapper before it queues a report and by SendDataTask after one. The retry task
     * and the wrapper both skip sending once it is true.
     */
    boolean reported = false;
    /**
     * Becomes true only when registerListener gets through without a Throwable. If it is still
     * false when the retry task runs, the retry chain ends without reading any referrer.
     */
    boolean listenerRegistered = false;
    /**
     * Counts fallback reads; ReferrerRetryTask stops rescheduling once this reaches 20.
     */
    int attempts = 0;
    ReflectionTools util = new ReflectionTools();

    /**
     * Static accessors like this one let the separate task classes in the package read and change
     * this instance's state.
     */
    static boolean isReported(AppsFlyerAttribution owner) {
        int i = tickB + 35;
        tickA = i % 128;
        boolean result = owner.reported;
        int j = tickB + 9;
        tickA = j % 128;
        return result;
    }

    static int incrementAttempts(AppsFlyerAttribution owner) {
        int i = tickA + 37;
        tickB = i % 128;
        // Post-increment, so the value before the increment is returned; the retry task ignores
        // it.
        int previous = owner.attempts++;
        int j = tickA + 115;
        tickB = j % 128;
        return previous;
    }

    static int getAttempts(AppsFlyerAttribution owner) {
        int i = tickB + 25;
        tickA = i % 128;
        int value = owner.attempts;
        int j = tickA + 117;
        tickB = j % 128;
        return value;
    }

    static boolean isListenerRegistered(AppsFlyerAttribution owner) {
        int i = tickB + 71;
        tickA = i % 128;
        boolean value = owner.listenerRegistered;
        int j = tickB + 21;
        tickA = j % 128;
        return value;
    }

    /**
     * Used by SendDataTask for the ID passed to report; yields null when AppsFlyer throws.
     */
    static String lookupAppsFlyerUid(Context context) {
        int i = tickA + 55;
        tickB = i % 128;
        String uid = getAppsFlyerUid(context);
        return uid;
    }

    static boolean markReported(AppsFlyerAttribution owner) {
        int i = tickA + 21;
        tickB = i % 128;
        owner.reported = true;
        int j = tickB + 67;
        tickA = j % 128;
        return true;
    }

    /**
     * A JSON failure is logged, not rethrown. With a null ID, Android's JSONObject.put removes the
     * key rather than storing a value.
     */
    public static void putAppsFlyerUid(Context context, JSONObject json) {
        int i = tickB + 77;
        tickA = i % 128;
        try {
            json.put(decryptString('\u463b', 0, 3).intern(), getAppsFlyerUid(context));
        } catch (JSONException e) {
            LogUtils.LogError(decryptString('\ub179', 3, 25).intern(), decryptString('\0', 28, 27).intern(), e);
        }
    }

    /**
     * Any Throwable from the SDK call, errors included, is logged and turned into a null ID.
     */
    static String getAppsFlyerUid(Context context) {
        int i = tickB + 31;
        tickA = i % 128;
        String uid;
        try {
            uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        } catch (Throwable e) {
            ErrorLogger.logWithJson(decryptString('\ub179', 3, 25).intern(), decryptString('\0', 55, 27).intern(), decryptString('\0', 82, 9).intern(), e, null);
            return null;
        }
        int j = tickB + 53;
        tickA = j % 128;
        return uid;
    }

    /**
     * Splits the referrer into name/value items on a decoded separator and keeps them in
     * first-seen order. Some names are renamed, a missing install time and a missing default key
     * are filled in, and one renamed key may be dropped at the end.
     */
    private static Map<String, String> parseReferrer(Context context, String referrer) {
        Map<String, String> params = new LinkedHashMap<>();
        String[] items = referrer.split(decryptString('\u9bc7', 127, 1).intern());
        boolean removeRenamedKey = false;
        for (String item : items) {
            // Requiring index > 0 means an item such as "=v" keeps the whole text as its name and
            // gets a null value.
            int index = item.indexOf(decryptString('\u8269', 128, 1).intern());
            String name;
            if (index > 0) {
                int j = tickB + 99;
                tickA = j % 128;
                name = item.substring(0, index);
            } else {
                name = item;
            }

            // Renaming applies only to a name not yet in the map. A later item with the same raw
            // name is renamed again and overwrites the earlier value.
            if (!params.containsKey(name)) {
                int j = tickA + 69;
                tickB = j % 128;
                // The labeled block lets the first match leave at once, so the other two checks
                // are skipped.
                renamed: {
                    if (name.equals(decryptString('\0', 129, 1).intern())) {
                        name = decryptString('\ucc55', 130, 8).intern();
                        break renamed;
                    }

                    if (name.equals(decryptString('\ub9f2', 138, 3).intern())) {
                        name = decryptString('\0', 141, 12).intern();
                    } else if (name.equals(decryptString('\0', 153, 6).intern())) {
                        // Once this name appears anywhere, the key produced by the second rename
                        // rule is removed after parsing, even if it came from a different item.
                        removeRenamedKey = true;
                        name = decryptString('\0', 159, 6).intern();
                    }
                }
                params.put(name, new String());
            }

            String value;
            // At least one character must follow the separator. For "x" and "x=" alike, the value
            // is null.
            if (index > 0 && item.length() > index + 1) {
                int j = tickB + 13;
                tickA = j % 128;
                value = item.substring(index + 1);
            } else {
                value = null;
                int j = tickB + 107;
                tickA = j % 128;
            }

            // Null values are stored too, so the key is present even without a value.
            params.put(name, value);
        }

        try {
            // The install time is added only when the referrer did not supply this key. It uses a
            // decoded pattern and the device's default locale and time zone.
            if (!params.containsKey(decryptString('\0', 165, 12).intern())) {
                long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                DateFormat format = new SimpleDateFormat(decryptString('\u7c73', 177, 19).intern());
                params.put(decryptString('\0', 165, 12).intern(), format.format(new Date(firstInstallTime)));
            }
        } catch (Exception e) {
            // The install time is left out if it can't be read
        }

        // Fills in a fixed decoded value only when the referrer lacks this key.
        if (!params.containsKey(decryptString('\ub366', 196, 9).intern())) {
            int j = tickA + 39;
            tickB = j % 128;
            params.put(decryptString('\ub366', 196, 9).intern(), decryptString('\0', 205, 11).intern());
        }

        if (removeRenamedKey) {
            params.remove(decryptString('\0', 141, 12).intern());
        }

        return params;
    }

    /**
     * Copies every top-level key except one excluded name. getString turns numbers, booleans and
     * nested values into their text. Malformed JSON returns null, not an empty map, and that null
     * is passed on as the params.
     */
    static Map<String, String> parseJsonMap(String json) {
        Map<String, String> params = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                int j = tickA + 125;
                tickB = j % 128;
                String key = iterator.next();
                if (Arrays.asList(new String[]{decryptString('\udd5b', 216, 8).intern()}).contains(key)) {
                    continue;
                }
                params.put(key, object.getString(key));
            }
            int j = tickB + 87;
            tickA = j % 128;
            return params;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Prefers the AppsFlyer referrer when it is non-empty and contains a decoded marker. Otherwise
     * it falls back to conversion JSON saved in private preferences.
     */
    static Map readReferrerParams(Context context) throws RuntimeException {
        SharedPreferences prefs = context.getSharedPreferences(decryptString('\0', 91, 14).intern(), Context.MODE_PRIVATE);
        String referrer = AppsFlyerProperties.getInstance().getReferrer(context);
        if (referrer != null) {
            int j = tickA + 3;
            tickB = j % 128;
            boolean hasReferrer = referrer.length() > 0;

            if (hasReferrer && referrer.contains(decryptString('\0', 105, 9).intern())) {
                int k = tickA + 61;
                tickB = k % 128;
                return parseReferrer(context, referrer);
            }
        }

        String conversionDataJson = prefs.getString(decryptString('\uc00e', 114, 13).intern(), null);
        if (conversionDataJson != null) {
            int j = tickA + 119;
            tickB = j % 128;
            if (conversionDataJson.length() > 0) {
                int k = tickB + 107;
                tickA = k % 128;
                return parseJsonMap(conversionDataJson);
            }
        }

        // Throwing a RuntimeException when neither source has data is what ReferrerRetryTask
        // treats as "not ready yet", rescheduling itself while it is under its attempt limit.
        throw new RuntimeException();
    }

    @Override
    public final void start(Context context, AttributionListener callback) {
        // Both tasks go to the main looper. Registration is queued with no delay, so it runs
        // before the first fallback check 5000 ms later.
        new Handler(Looper.getMainLooper()).post(new RegisterListenerTask(this, context, callback));
        new Handler(Looper.getMainLooper()).postDelayed(new ReferrerRetryTask(this, context, callback), 5000L);
        int i = tickA + 33;
        tickB = i % 128;
    }

    /**
     * Reads AppsFlyer's current conversion listener through a field located by type. It registers
     * a wrapper only if that listener is not already one, so starting again does not nest
     * wrappers.
     */
    static void registerListener(AppsFlyerAttribution owner, Context context, AttributionListener callback) {
        int i = tickB + 111;
        tickA = i % 128;
        try {
            Field listenerField = owner.util.getFieldFinder().findFieldOfType(AppsFlyerLib.getInstance().getClass(), AppsFlyerConversionListener.class, 0, true, 0, 0, false, 0);
            // Needed to read a field that may not be public.
            listenerField.setAccessible(true);
            AppsFlyerConversionListener listener = (AppsFlyerConversionListener) listenerField.get(AppsFlyerLib.getInstance());

            // Wrap the current listener unless it is already wrapped
            if (!(listener instanceof ListenerWrapper)) {
                // The wrapper keeps the previous listener as its delegate, so that listener still
                // gets every callback.
                AppsFlyerLib.getInstance().registerConversionListener(context, owner.new ListenerWrapper(context, listener, callback));
            }
            // Reached only when the reflection and registration steps did not throw; a failure is
            // logged and the flag stays false.
            owner.listenerRegistered = true;
        } catch (Throwable e) {
            ErrorLogger.logWithJson(decryptString('\ub179', 3, 25).intern(), decryptString('\uf09e', 224, 28).intern(), decryptString('\0', 82, 9).intern(), e, null);
            return;
        }
        int j = tickA + 67;
        tickB = j % 128;
    }

    /**
     * Delivery is posted to the main thread; params may be null when saved JSON failed to parse.
     */
    static void sendData(AppsFlyerAttribution owner, Context context, Map params, AttributionListener callback) {
        MainThread.runOnMainThread(new SendDataTask(owner, callback, params, context));
        int i = tickB + 31;
        tickA = i % 128;
    }

    /**
     * Each output char is keyChars[offset + k] XOR (k * keyMask) XOR key, cut to 16 bits. At k = 0
     * the mask term is zero, so the first char is just keyChars[offset] ^ key. offset + length
     * must stay inside keyChars.
     */
    static String decryptString(char key, int offset, int length) {
        if (keyChars.length == 0) return "";
        int i = tickB + 119;
        tickA = i % 128;
        char[] chars = new char[length];
        int j = tickB + 91;
        tickA = j % 128;
        for (int k = 0; k < length; k++) {
            int m = tickA + 111;
            tickB = m % 128;
            chars[k] = (char) (keyChars[offset + k] ^ k * keyMask ^ key);
            int n = tickB + 35;
            tickA = n % 128;
        }
        return new String(chars);
    }

    /**
     * Forwards each of AppsFlyer's four callbacks to the previous listener on the main thread.
     * Only install-conversion data also triggers a report to the AttributionListener. It stores
     * the application context rather than the one passed in.
     */
    final class ListenerWrapper implements AppsFlyerConversionListener {
        private static int tickA = 0;
        private static int tickB = 1;
        private static long keyMask = -440208968312787510L;
        private AppsFlyerAttribution owner = AppsFlyerAttribution.this;
        private Context context;
        private AppsFlyerConversionListener delegate;
        private AttributionListener callback;

        ListenerWrapper(Context context, AppsFlyerConversionListener delegate, AttributionListener callback) {
            this.context = context.getApplicationContext();
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public void onInstallConversionDataLoaded(final Map conversionData) {
            try {
                if (delegate != null) {
                    MainThread.runOnMainThread(new SafeRunnable() {
                        @Override
                        public void safeRun() throws Exception {
                            delegate.onInstallConversionDataLoaded(conversionData);
                        }
                    });
                }

                // The flag is set before posting, so a repeated callback or a later retry run does
                // not queue a second report.
                if (!owner.reported) {
                    owner.reported = true;
                    MainThread.runOnMainThread(new SendDataTask(owner, callback, conversionData, context));
                }
            } catch (Throwable e) {
                ErrorLogger.logWithJson(decryptString('\ub179', 3, 25).intern(), decryptString('\uf09e', 224, 28).intern(), decryptString('\0', 82, 9).intern(), e, null);
            }
        }

        @Override
        public void onInstallConversionFailure(final String errorMessage) {
            try {
                if (delegate != null) {
                    MainThread.runOnMainThread(new SafeRunnable() {
                        @Override
                        public void safeRun() throws Exception {
                            delegate.onInstallConversionFailure(errorMessage);
                        }
                    });
                }
            } catch (Throwable e) {
                ErrorLogger.logWithJson(decryptString('\ub179', 3, 25).intern(), decryptString('\uf052', 227, 34).intern(), decryptString('\0', 82, 9).intern(), e, null);
            }
        }

        @Override
        public void onAppOpenAttribution(final Map data) {
            try {
                if (delegate != null) {
                    MainThread.runOnMainThread(new SafeRunnable() {
                        @Override
                        public void safeRun() throws Exception {
                            delegate.onAppOpenAttribution(data);
                        }
                    });
                }
            } catch (Throwable e) {
                ErrorLogger.logWithJson(decryptString('\ub179', 3, 25).intern(), decryptString('\uf0b5', 261, 23).intern(), decryptString('\0', 82, 9).intern(), e, null);
            }
        }

        @Override
        public void onAttributionFailure(final String errorMessage) {
            try {
                if (delegate != null) {
                    MainThread.runOnMainThread(new SafeRunnable() {
                        @Override
                        public void safeRun() throws Exception {
                            delegate.onAttributionFailure(errorMessage);
                        }
                    });
                }
            } catch (Throwable e) {
                ErrorLogger.logWithJson(decryptString('\ub179', 3, 25).intern(), decryptString('\uf0cd', 284, 20).intern(), decryptString('\0', 82, 9).intern(), e, null);
            }
        }
    }
}
