/*
 * Plain stand-in for the MoPub SDK's MoPubBrowser: only the members the SDK calls or names (its class name).
 */
package com.mopub.common;

import android.app.Activity;

/**
 * The in-app browser activity that opens ad click-throughs.
 */
public class MoPubBrowser extends Activity {
}
