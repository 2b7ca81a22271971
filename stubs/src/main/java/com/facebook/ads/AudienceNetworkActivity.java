/*
 * Plain stand-in for the Facebook Audience Network SDK's AudienceNetworkActivity: only the members the SDK names
 * (its class name).
 */
package com.facebook.ads;

import android.app.Activity;

/**
 * The activity that shows full-screen ads.
 */
public class AudienceNetworkActivity extends Activity {
}
