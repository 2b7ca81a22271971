/*
 * Plain stand-in for the Facebook Audience Network SDK's AdSettings: only the members the SDK calls (none: the SDK
 * probes for the class by its literal, AdSettingsLookup).
 */
package com.facebook.ads;

public class AdSettings {
}
