/*
 * Plain stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinSdk): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.applovin.sdk;

public class AppLovinSdk {
}
