/*
 * Plain stand-in for the AppsFlyer SDK's AppsFlyerLib: only the members the SDK calls, and the listener field it
 * finds by reflection.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerConversionListener conversionListener;
    private String appsFlyerUID;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * Always null here, since nothing sets it; the AppsFlyer SDK returns the install's AppsFlyer
     * ID.
     */
    public String getAppsFlyerUID(Context context) {
        return appsFlyerUID;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }
}
