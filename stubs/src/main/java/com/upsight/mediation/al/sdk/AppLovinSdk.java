/*
 * Plain stand-in for the AppLovin SDK bundled by Upsight (com.upsight.mediation.al.sdk.AppLovinSdk): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.upsight.mediation.al.sdk;

public class AppLovinSdk {
}
