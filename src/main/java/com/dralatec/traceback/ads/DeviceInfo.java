/*
 * Gathers device, network, location, memory, traffic, battery and screen details and writes them
 * into caller-supplied JSON objects, and also resolves device identifiers and a country code.
 * Identifier and country lookups are cached in static fields, so only the first successful call
 * does the platform work. Screen size and battery data live in static JSON objects that the update
 * methods refresh and the put methods read. All keys and system-service names come from
 * decodeString, which relies on the table that loadStringData fills during static initialisation.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.traceback.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for collecting device information.
 */
public final class DeviceInfo {

    // encoded string table and the key used by decodeString
    private static char[] stringData;
    /**
     * Mixed into each decoded character, multiplied by that character's position; it is set
     * together with stringData in loadStringData.
     */
    private static long stringKey;
    /**
     * Replaced as a whole by updateBatteryInfo and read by putBatteryInfo, both while holding the
     * Clock.class lock; while it is still null, putBatteryInfo adds nothing.
     */
    private static JSONObject batteryInfo;
    // state values that steer the alternate control-flow paths
    private static int branchState;
    private static int branchSeed;
    /**
     * Null means not looked up yet; an empty string means the lookup ran and found nothing, so
     * getAdvertisingId does not try again.
     */
    private static String advertisingId;
    /**
     * Filled on the first getAndroidId call and never reset; an empty settings value is replaced
     * by a fixed fallback.
     */
    private static String androidId;
    /**
     * Null means the next getCountryCode call runs the whole lookup again; a non-empty value is
     * returned from then on.
     */
    private static String countryCode;
    /**
     * Created lazily with -1 placeholders by getScreenSizeInfo and overwritten with real pixel
     * sizes by updateScreenSize.
     */
    private static JSONObject screenSizeInfo;
    // the period over which the received bytes are counted for the traffic speed
    private static final long TRAFFIC_SAMPLE_MILLIS = 100L;

    static {
        branchState = 0;
        branchSeed = 1;
        // The string table is loaded before the caches are cleared, so every later static method
        // can decode its keys.
        loadStringData();
        advertisingId = null;
        androidId = null;
        countryCode = null;
        screenSizeInfo = null;
        int i = branchSeed + 57;
        branchState = i % 128;
    }

    /**
     * Get advertising id of the user if possible, else the android ID will be returned.
     *
     * @param context current context.
     * @return the advertising ID or the android ID
     */
    public static String getDeviceId(Context context) {
        // getAdvertisingId returns null both when no ID exists and when the lookup failed, and
        // only then is the Android ID used; getAndroidId always stores a non-null string, so the
        // result here is non-null.
        String deviceId = getAdvertisingId(context);
        if (deviceId == null) {
            deviceId = getAndroidId(context);
            int i = branchSeed + 125;
            branchState = i % 128;
        }
        int i1 = branchSeed + 115;
        branchState = i1 % 128;
        return deviceId;
    }

    /**
     * Get android ID for the user.
     *
     * @param context current context.
     * @return the android ID, or a fallback value when it is not available
     */
    public static String getAndroidId(Context context) {
        // Only the first call queries the settings provider; later calls return the cached value.
        if (androidId == null) {
            int i = branchState + 123;
            branchSeed = i % 128;
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    decodeString(0, '\0', 10).intern());
            // isEmpty treats both a null and an empty result as missing; either way an error is
            // logged and a fixed fallback is cached, so the settings query is never repeated.
            if (TextUtils.isEmpty(androidId)) {
                LogUtils.LogError(decodeString(10, '\u7e97', 18).intern(),
                        decodeString(28, '\ua1f1', 25).intern());
                androidId = decodeString(53, '\0', 7).intern();
            }
        }
        String androidId1 = androidId;
        int i1 = branchState + 91;
        branchSeed = i1 % 128;
        return androidId1;
    }


    /**
     * Get the advertising ID, falling back to an alternative lookup when the
     * Play Services call fails.
     *
     * @param context application context
     * @return the advertising ID, or null if it is not available
     */
    public static String getAdvertisingId(Context context) {
        // The lookup runs only while the cache is null; a failed lookup stores an empty string, so
        // it runs at most once per process.
        if (advertisingId == null) {
            int i = branchSeed + 117;
            branchState = i % 128;
            try {
                // The Play Services call blocks, so it should not run on the main thread; any
                // failure, including being called there, is routed to getFallbackAdvertisingId.
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Error er) {
                // Errors are caught on their own so that linkage errors, for example when the Play
                // Services classes are not present, reach the same fallback as ordinary
                // exceptions.
                advertisingId = getFallbackAdvertisingId(context, er);
            } catch (Exception ex) {
                advertisingId = getFallbackAdvertisingId(context, ex);
            }
            // A null from either path becomes an empty string, which marks the lookup as done; the
            // return below turns that empty string back into null for callers.
            if (advertisingId == null) {
                advertisingId = "";
                int i1 = branchState + 125;
                branchSeed = i1 % 128;
            }
        }
        return !TextUtils.isEmpty(advertisingId) ? advertisingId : null;
    }

    /**
     * Try to get the advertising ID through an alternative lookup.
     *
     * @param context the context to get the ID from
     * @param ex      the exception or error that was thrown
     * @return the resolved ID or null if not available
     */
    private static String getFallbackAdvertisingId(Context context, Throwable ex) {
        // Logs a warning and then asks AdvertisingIdProvider; whatever that provider returns, null
        // included, is handed straight back. Only when it throws does the method log a second
        // warning and return null.
        int i = branchSeed + 11;
        branchState = i % 128;
        LogUtils.LogWarning(decodeString(10, '\u7e97', 18).intern(),
                decodeString(60, '\u567c', 56).intern());
        try {
            return AdvertisingIdProvider.getIdentity(context).getAdvertisingId();
        } catch (Exception ignored) {
        }
        LogUtils.LogWarning(decodeString(10, '\u7e97', 18).intern(),
                decodeString(116, '\0', 58).intern());
        // The stack trace of the original failure is written only when debug logging is on;
        // otherwise only the fixed messages appear.
        if (LogUtils.logDebug) {
            Log.w(decodeString(10, '\u7e97', 18).intern(), ex);
            int i1 = branchState + 79;
            branchSeed = i1 % 128;
        }
        return null;
    }

    /**
     * Get Android version.
     *
     * @return version of Android
     */
    public static String getOsVersion() {
        int i = branchState + 55;
        branchSeed = i % 128;
        String release = Build.VERSION.RELEASE;
        int i1 = branchSeed + 115;
        branchState = i1 % 128;
        return release;
    }

    /**
     * Add screen dimensions to an existing JSON object.
     *
     * @param dst Destination JSON object
     */
    public static void putScreenSize(JSONObject dst) {
        // The cached screen-size object itself is stored under the key, not a copy, so later
        // updateScreenSize calls also change what dst holds. A JSONException leaves dst unchanged
        // and is not logged.
        int i = branchSeed + 3;
        branchState = i % 128;
        try {
            dst.put(decodeString(174, '\0', 4).intern(), getScreenSizeInfo());
        } catch (JSONException ignored) {
            return;
        }
        int i1 = branchState + 111;
        branchSeed = i1 % 128;
    }

    /**
     * Get screen size as {@link JSONObject}, initializes it if needed.
     *
     * @return the screen size JSON object
     */
    private static synchronized JSONObject getScreenSizeInfo() {
        // Synchronised so the object is created only once; width and height start at -1 to mean
        // unknown until updateScreenSize has run.
        int i = branchSeed + 45;
        branchState = i % 128;
        if (screenSizeInfo != null) {
            return screenSizeInfo;
        }
        screenSizeInfo = new JSONObject();
        try {
            screenSizeInfo.put(decodeString(178, '\u0dcc', 1).intern(), -1);
            screenSizeInfo.put(decodeString(179, '\uc46d', 1).intern(), -1);
        } catch (JSONException ignored) {
            // If a placeholder cannot be stored, the partly filled object is still cached and
            // returned.
            return screenSizeInfo;
        }
        int i1 = branchSeed + 53;
        branchState = i1 % 128;
        return screenSizeInfo;
    }

    /**
     * Update the info on screen size
     *
     * @param currentActivity the currentActivity
     */
    public static synchronized void updateScreenSize(Activity currentActivity) {
        int i = branchState + 69;
        branchSeed = i % 128;
        // A null activity leaves the cached values as they are, placeholders included.
        if (currentActivity != null) {
            try {
                JSONObject screenSize = getScreenSizeInfo();
                DisplayMetrics metrics = new DisplayMetrics();
                // getMetrics fills in the default display's width and height in pixels, which then
                // overwrite the same two keys that hold the placeholders.
                currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                screenSize.put(decodeString(178, '\u0dcc', 1).intern(), metrics.widthPixels);
                screenSize.put(decodeString(179, '\uc46d', 1).intern(), metrics.heightPixels);
            } catch (Exception e) {
                LogUtils.LogError(decodeString(10, '\u7e97', 18).intern(),
                        decodeString(180, '\u40b7', 25).intern(), e);
                // On failure the error is logged and any value already overwritten stays in place.
                return;
            }
        }
        int i1 = branchSeed + 53;
        branchState = i1 % 128;
    }

    /**
     * Add - if available - the different location info to an existing JSON object.
     *
     * @param context Context of application
     * @param dst     Destination JSON object
     */
    public static void putLocation(Context context, JSONObject dst) {
        try {
            LocationManager lm = (LocationManager) context
                    .getSystemService(decodeString(205, '\u787e', 8).intern());

            // Without the permission the method returns quietly and adds no key.
            if (!PackageInfoHelper.hasPermission(context,
                    decodeString(213, '\0', 39).intern())) {
                return;
            }
            int i = branchState + 123;
            branchSeed = i % 128;
            Location location;
            // Only the last cached fix from one provider is read; no new location request is made,
            // so the result is null when nothing is cached.
            location = lm
                    .getLastKnownLocation(decodeString(252, '\0', 7).intern());
            if (location == null) return;

            String locKey = decodeString(259, '\u6dfe', 4).intern();
            String sep = decodeString(294, '\uef25', 1).intern();

            // Six values go into one string in a fixed order: latitude, longitude, accuracy,
            // altitude, speed, bearing. For example 52.5, 13.4, 20.0, 34.0, 0.0, 0.0 become those
            // six numbers joined by the separator.
            StringBuilder locSb = new StringBuilder();
            locSb.append(location.getLatitude()).append(sep)
                    .append(location.getLongitude()).append(sep)
                    .append(location.getAccuracy()).append(sep)
                    .append(location.getAltitude()).append(sep)
                    .append(location.getSpeed()).append(sep)
                    .append(location.getBearing());

            dst.put(locKey, locSb.toString());

            int i1 = branchState + 77;
            branchSeed = i1 % 128;
        } catch (Exception e) {
            // Any failure, such as a missing location service, is logged with its message
            // attached, and the key is not written.
            LogUtils.LogError(decodeString(10, '\u7e97', 18).intern(),
                    new StringBuilder().append(decodeString(263, '\u83cc',
                            31).intern()).append(e.getLocalizedMessage()).toString());
        }
    }

    /**
     * Add current generic memory usage info to an existing JSON object.
     *
     * @param context Context of application
     * @param dst     Destination JSON object
     */
    public static void putMemoryInfo(Context context, JSONObject dst) {
        try {
            ActivityManager activityManager =
                    (ActivityManager) context
                            .getSystemService(decodeString(295, '\0', 8).intern());
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // values are reported in megabytes
            dst.put(decodeString(303, '\0', 4).intern(), memoryInfo.availMem / 1048576L);
            // The threshold is the available-memory level at which the system counts memory as
            // low. It is also turned into megabytes by integer division by 2^20, so 1610612736
            // bytes becomes 1536.
            dst.put(decodeString(307, '\0', 4).intern(), memoryInfo.threshold
                    / 1048576L);
            // The low-memory flag is written only when it is true, so a missing key means memory
            // is not low.
            if (memoryInfo.lowMemory) {
                int i = branchState + 101;
                branchSeed = i % 128;
                dst.put(decodeString(311, '\0', 4).intern(), memoryInfo.lowMemory);
            }
            // totalMem exists only from API 16, which is why it is guarded by this version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int i1 = branchSeed + 17;
                branchState = i1 % 128;
                dst.put(decodeString(315, '\u4169', 4).intern(),
                        memoryInfo.totalMem / 1048576L);
            }
        } catch (Throwable e) {
            LogUtils.LogError(decodeString(10, '\u7e97', 18).intern(),
                    new StringBuilder().append(decodeString(319, '\0', 28).intern()).append(
                            e.getLocalizedMessage()).toString());
        }
    }

    /**
     * Add generic traffic stats to an existing JSON object.
     *
     * @param dst Destination JSON object
     */
    public static void putTrafficStats(JSONObject dst) {
        // Reads the total received bytes twice, TRAFFIC_SAMPLE_MILLIS apart, and blocks the
        // calling thread for that whole time.
        try {
            long bytesPrevious = android.net.TrafficStats
                    .getTotalRxBytes();
            long millisPrevious = System.currentTimeMillis();
            // UNSUPPORTED means the device does not report traffic counts; in that case nothing is
            // written and no sleep happens.
            if (bytesPrevious == TrafficStats.UNSUPPORTED) {
                return;
            }

            int i = branchState + 63;
            branchSeed = i % 128;

            Thread.sleep(TRAFFIC_SAMPLE_MILLIS);
            long bytesNow = android.net.TrafficStats.getTotalRxBytes();
            long millisNow = System.currentTimeMillis();
            // The result is bytes per second: the byte delta is scaled by 1000 over the elapsed
            // wall-clock milliseconds. For example 5000 bytes in 100 ms gives 5000 × 10 = 50000.
            int speed = Math.round(((float) (bytesNow - bytesPrevious))
                    * (1000.0f / (millisNow - millisPrevious)));
            dst.put(decodeString(347, '\0', 4).intern(), speed);
            // The second key holds the running total of bytes received since the device booted,
            // not the amount received in this sample.
            dst.put(decodeString(351, '\0', 4).intern(), bytesNow);
            int i1 = branchSeed + 97;
            branchState = i1 % 128;
        } catch (Throwable e) {
            // Catching Throwable also covers an InterruptedException from the sleep; in every
            // failure case both keys may be missing.
            LogUtils.LogError(decodeString(10, '\u7e97', 18).intern(),
                    decodeString(355, '\0', 35).intern(), e);
        }
    }

    /**
     * Add battery status to an existing JSON object.
     *
     * @param dst Destination JSON object
     */
    public static void putBatteryInfo(JSONObject dst) {
        // Clock.class is the same lock that updateBatteryInfo holds while it rebuilds the object,
        // so a merge never overlaps with a rebuild.
        synchronized (Clock.class) {
            if (batteryInfo != null) {
                JsonUtils.mergeJson(dst, batteryInfo);
            }
        }
    }

    /**
     * Add network status (and if available ISP info) to an existing JSON object.
     *
     * @param context Context of application
     * @param dst     Destination JSON object
     * @param canReadPhoneState whether SIM operator info is added as well
     */
    public static void putNetworkInfo(Context context, JSONObject dst,
                                      boolean canReadPhoneState) {
        int i = branchState + 99;
        branchSeed = i % 128;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(decodeString(390, '\u104f', 12).intern());
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(decodeString(402, '\0', 5).intern());

            // Only the mobile network is inspected; devices without a mobile radio return null
            // here and go straight on to the cell-location step.
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                dst.put(decodeString(407, '\0', 4).intern(), networkInfo.getState());
                // The network state is always recorded, but type, subtype and operator details are
                // recorded only while the mobile connection is connected.
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    int i1 = branchSeed + 41;
                    branchState = i1 % 128;
                    dst.put(decodeString(411, '\ueb2e', 5).intern(),
                            networkInfo.getType());
                    dst.put(decodeString(416, '\ub638', 4).intern(),
                            networkInfo.getTypeName());
                    dst.put(decodeString(420, '\0', 5).intern(),
                            networkInfo.getSubtype());
                    dst.put(decodeString(425, '\0', 4).intern(),
                            networkInfo.getSubtypeName());
                    dst.put(decodeString(429, '\0', 4).intern(),
                            tm.getNetworkOperator());
                    dst.put(decodeString(433, '\0', 4).intern(),
                            tm.getNetworkOperatorName());
                    dst.put(decodeString(437, '\u12fc', 4).intern(),
                            tm.getNetworkCountryIso());

                    // SIM operator fields are added only when the caller says phone state may be
                    // read.
                    if (canReadPhoneState) {
                        int i2 = branchSeed + 107;
                        branchState = i2 % 128;
                        dst.put(decodeString(441, '\ubc23', 4).intern(),
                                tm.getSimOperator());
                        dst.put(decodeString(445, '\0', 4).intern(),
                                tm.getSimOperatorName());
                    }
                }
            }

            // The cell location needs either of two permissions; the second one checked is the
            // same one putLocation requires. The method returns only when both are missing.
            if (!PackageInfoHelper.hasPermission(context, decodeString(449, '\0', 41)
                    .intern())) {
                if (!PackageInfoHelper.hasPermission(context,
                        decodeString(213, '\0', 39).intern())) {
                    return;
                }
            }

            // The cell location object is stored as it is returned, which can be null when no cell
            // is known.
            dst.put(decodeString(490, '\0', 4).intern(), tm.getCellLocation());
        } catch (Exception e) {
            LogUtils.LogError(decodeString(10, '\u7e97', 18).intern(),
                    decodeString(494, '\0', 33).intern(), e);
        }
    }

    /**
     * Add WiFi status to an existing JSON object.
     *
     * @param context Context of application
     * @param dst     Destination JSON object
     */
    public static void putWifiInfo(Context context, JSONObject dst) {
        try {
            // Without this permission the method returns before it touches the Wi-Fi service and
            // adds no key.
            if (!PackageInfoHelper.hasPermission(context,
                    decodeString(527, '\u565c', 36).intern())) {
                return;
            }

            int i = branchState + 89;
            branchSeed = i % 128;
            WifiManager manager = (WifiManager) context
                    .getSystemService(decodeString(563, '\u9c5c', 4).intern());
            WifiInfo info = manager.getConnectionInfo();

            dst.put(decodeString(567, '\0', 4).intern(), info.getSupplicantState());
            // The supplicant state is always written; RSSI (in dBm) and link speed (in Mbps) are
            // added only once association is COMPLETED.
            if (info.getSupplicantState() != SupplicantState.COMPLETED) return;

            dst.put(decodeString(571, '\0', 4).intern(), info.getRssi());
            dst.put(decodeString(575, '\u14f1', 4).intern(), info.getLinkSpeed());

            int i1 = branchSeed + 59;
            branchState = i1 % 128;
        } catch (Exception e) {
            LogUtils.LogError(decodeString(10, '\u7e97', 18).intern(),
                    decodeString(579, '\0', 31).intern(), e);
        }
    }

    /**
     * Update static battery status JSON object.
     *
     * @param batteryStatus Battery status {@link android.content.Intent intent}
     */
    public static void updateBatteryInfo(Intent batteryStatus) {
        // A new object is assigned before its values are put in, so if a put fails, putBatteryInfo
        // later merges whatever values were stored before the failure.
        synchronized (Clock.class) {
            batteryInfo = new JSONObject();
            try {
                // A missing extra is stored as -1.
                batteryInfo.put(decodeString(610, '\0', 4).intern(),
                        batteryStatus.getIntExtra(decodeString(614, '\ua53c', 7).intern(), -1));
                int level = batteryStatus.getIntExtra(
                        decodeString(621, '\ua558', 5).intern(), -1);
                int scale = batteryStatus.getIntExtra(
                        decodeString(626, '\u7d84', 5).intern(), -1);
                // The percentage uses float division and rounding: level 45 with scale 50 gives
                // 90, and level 7 with scale 9 gives 77.78, rounded to 78.
                batteryInfo.put(decodeString(631, '\ud6a6', 4).intern(),
                        Math.round(level * 100.0F / scale));
            } catch (Exception e) {
                LogUtils.LogDebug(decodeString(10, '\u7e97', 18).intern(),
                        new StringBuilder().append(decodeString(635, '\0', 37).intern()).append(
                                e.getLocalizedMessage()).toString());
            }
        }
    }

    /**
     * Get country code for local user.
     * In case of failure return empty string.
     *
     * @param context to read local configuration from
     * @return   country code
     */
    public synchronized static String getCountryCode(Context context) {
        // The locale's country is tried first, and the assignment inside the condition caches it;
        // the location-based lookup runs only when that country is empty.
        if (countryCode == null &&
                TextUtils.isEmpty(countryCode = context.getResources().getConfiguration().locale.getCountry())) {
            int i = branchState + 1;
            branchSeed = i % 128;
            // A country found from the best last-known location is cached and returned. Otherwise
            // the cache is reset to null, so the next call repeats the whole lookup, and the
            // caller gets an empty string.
            if (!TextUtils.isEmpty(countryCode = getCountryFromLocation(context, getBestLocation(context)))) {
                return countryCode;
            }
            countryCode = null;
            LogUtils.LogWarning(decodeString(10, '\u7e97', 18).intern(),
                    decodeString(672, '\0', 24).intern());
            int i2 = branchSeed + 25;
            branchState = i2 % 128;
            return "";
        }
        return countryCode;
    }


    /**
     * Get country from coordinates.
     *
     * @param context Context
     * @param location where the user is at the moment
     * @return   country code or null in case of error
     */
    private static String getCountryFromLocation(Context context, Location location) {
        int i = branchSeed + 57;
        branchState = i % 128;
        if (location == null) {
            int i1 = branchState + 67;
            branchSeed = i1 % 128;
            return null;
        }
        // The Geocoder may use a network service, so this call can block; the method is reached
        // while getCountryCode holds its lock.
        Geocoder geoCoder = new Geocoder(context);
        String country = null;
        try {

            // At most one address is requested, and the country code is taken from the first
            // address.
            List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);

            if (addresses != null) {

                // An empty list, like a null one, leaves the country null.
                if (addresses.size() <= 0) {
                } else {
                    country = addresses.get(0).getCountryCode();
                }
            }

        } catch (IOException e) {
            // Only IOException is caught and logged here; the method then returns null.
            LogUtils.LogError(decodeString(10, '\u7e97', 18).intern(),
                    decodeString(696, '\ud87c', 51).intern(), e);
        }
        return country;
    }


    /**
     * Get last known location from the location providers.
     *
     * @param context Context
     * @return best location, null if no location is available
     */
    private static Location getBestLocation(Context context) {
        // Reads the last known fix from every provider and keeps the one with the latest
        // timestamp. For example, fixes at times 1000 and 2000 yield the one at 2000. Any
        // exception, such as a missing location permission, gives null.
        int i = branchState + 119;
        branchSeed = i % 128;
        try {
            LocationManager locManager = (LocationManager) context
                    .getSystemService(decodeString(205, '\u787e', 8).intern());

            Location bestLocation = null;
            List <String> providers = locManager.getAllProviders();

            for (String provider : providers) {
                int i1 = branchSeed + 17;
                branchState = i1 % 128;
                Location currLocation = locManager.getLastKnownLocation(provider);
                if (currLocation == null) {
                    continue;
                }

                if (bestLocation != null) {
                    int i2 = branchSeed + 51;
                    branchState = i2 % 128;
                    // Only a strictly later time replaces the current best, so when times are
                    // equal the provider listed first wins.
                    if (bestLocation.getTime() < currLocation.getTime()) {
                        bestLocation = currLocation;
                    }
                }
                else {
                    bestLocation = currLocation;
                }
            }
            return bestLocation;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty string when the table is empty. Otherwise character i is table[offset + i]
     * XOR (i × stringKey) XOR key, and the cast keeps only the low 16 bits. At i = 0 the stringKey
     * term drops out, and offset + length must stay within the table.
     */
    private static String decodeString(int offset, char key, int length) {
        int i = branchState + 117;
        branchSeed = i % 128;
        if (stringData.length == 0) return "";
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            int i1 = branchSeed + 31;
            branchState = i1 % 128;
            chars[index] = (char) (int) (stringData[offset + index] ^ index * stringKey ^ key);
            index++;
        }
        return new String(chars);
    }

    /**
     * Reads the byte source as big-endian UTF-16 units, two bytes per char, since ISO-8859-1 turns
     * each source char into one byte. Fewer than 747 units leaves an empty table, so every decode
     * gives an empty string.
     */
    static void loadStringData() {
        try {
            char[] chars = new char[747];
            java.nio.CharBuffer data = ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer();
            if (data.remaining() < 747) chars = new char[0]; else data.get(chars, 0, 747);
            stringData = chars;
            stringKey = -1267731077587469540L;
        } catch (Throwable thrown) {
            // Because this runs from the static initialiser, any rethrown failure reaches callers
            // wrapped in ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is not checked at run time after erasure, so the original
        // throwable passes through unchanged; the declared return type lets callers write throw
        // sneakyThrow(x) so the compiler treats that path as ended.
        throw (T) thrown;
    }
}
