/*
 * Plain stand-in for the Facebook Audience Network SDK's DynamicLoaderFactory: only the members the SDK calls.
 */
package com.facebook.ads.internal.dynamicloading;

/**
 * Hands out the loader of the SDK's classes; here the stand-in itself, loaded with the rest of the SDK.
 */
public class DynamicLoaderFactory {
    private static final DynamicLoaderFactory LOADER = new DynamicLoaderFactory();

    public static Object getDynamicLoader() {
        return LOADER;
    }
}
