/*
 * Plain stand-in for the Google Mobile Ads SDK's AdActivity: only the members the SDK calls (its class name).
 */
package com.google.android.gms.ads;

import android.app.Activity;

/**
 * The activity that shows full-screen ads.
 */
public final class AdActivity extends Activity {
}
