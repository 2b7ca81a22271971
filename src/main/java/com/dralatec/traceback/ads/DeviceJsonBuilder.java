/*
 * Fills a JSON object with device state and the app's settings. populateDeviceInfo first writes
 * the quick device parts. It adds the slower parts only when immediate is set, and package data
 * only when isInitEvent is set. The ConfigState values come last. Each device part goes through
 * putPart, which logs and drops a RuntimeException, so one failing reader leaves out only its own
 * keys.
 */
package com.dralatec.traceback.ads;

import android.Manifest;
import android.content.Context;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device and session part of the JSON the SDK sends: the body of the settings refresh and of each event.
 * The keys are the SDK's hidden names ({@link JsonKeys} and the {@link DeviceInfo} helpers).
 */
public class DeviceJsonBuilder {
    private final Context context;
    private final ConfigState configState;

    public DeviceJsonBuilder(Context context, ConfigState configState) {
        // Only the application context is kept, so an Activity passed in is not retained.
        this.context = context.getApplicationContext();
        this.configState = configState;
    }

    /**
     * Adds the device data and the app's settings to an object.
     * @param object        the object to fill; a new one when null
     * @param immediate     also adds the data that takes longer to read (memory, traffic, wifi, location)
     * @param addCheckpoint used by subclasses that add the last touch
     * @param isInitEvent   also adds the app's package data
     * @return the filled object
     */
    public JSONObject populateDeviceInfo(JSONObject object, boolean immediate, boolean addCheckpoint,
                                         boolean isInitEvent) throws JSONException {
        // A passed object is filled in place and also returned, so the caller's own object
        // changes.
        final JSONObject result = object != null ? object : new JSONObject();
        // Unlike the parts, direct puts such as this one pass a JSONException on to the caller.
        result.put(JsonKeys.OS_VERSION, DeviceInfo.getOsVersion());
        // each device part is read on its own: a part the device can't give (no service, no permission) is left out
        putPart(() -> DeviceInfo.putScreenSize(result));
        putPart(() -> DeviceInfo.putBatteryInfo(result));
        putPart(() -> DeviceInfo.putNetworkInfo(context, result,
                PackageInfoHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE)));
        if (immediate) {
            putPart(() -> DeviceInfo.putMemoryInfo(context, result));
            putPart(() -> DeviceInfo.putTrafficStats(result));
            putPart(() -> DeviceInfo.putWifiInfo(context, result));
            putPart(() -> DeviceInfo.putLocation(context, result));
        }
        if (isInitEvent) {
            putPart(() -> PackageInfoHelper.putPackageInfo(context, result));
            // This read sits outside putPart, so a RuntimeException from it is not caught here.
            result.put(JsonKeys.STORED_VALUE, StoredValueReader.getStoredValue(context));
        }
        // the app's settings come last: a country code set by the app overrides the device's
        result.put(JsonKeys.TENANT, configState.getApiKey());
        result.put(JsonKeys.USER_ID, configState.getUserId());
        result.put(JsonKeys.ADVERTISING_ID_MODE, configState.isAdvertisingIdMode());
        result.put(JsonKeys.CONSENT, configState.hasUserConsent());
        result.put(JsonKeys.COUNTRY_CODE, DeviceInfo.getCountryCode(context));
        if (configState.getCountryCode() != null) {
            result.put(JsonKeys.COUNTRY_CODE, configState.getCountryCode());
        }
        return result;
    }

    private static void putPart(Runnable part) {
        try {
            part.run();
        } catch (RuntimeException e) {
            LogUtils.LogError(DeviceJsonBuilder.class.getSimpleName(), "device data left out", e);
        }
    }
}
