/*
 * Plain stand-in for the Unity Ads SDK (com.unity3d.ads.UnityAds): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.unity3d.ads;

public class UnityAds {
}
