/*
 * Plain stand-in for the Adjust SDK's Adjust entry class: only the members the SDK calls.
 */
package com.adjust.sdk;

public class Adjust {

    private static AdjustInstance defaultInstance;

    public static synchronized AdjustInstance getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new AdjustInstance();
        }
        return defaultInstance;
    }

    public static String getAdid() {
        return getDefaultInstance().getAdid();
    }
}
