/*
 * Plain stand-in for the Unity Ads SDK (ads2 package) (com.unity3d.ads2.UnityAds): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.unity3d.ads2;

public class UnityAds {
}
