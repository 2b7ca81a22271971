/*
 * Plain stand-in for the Unity Monetization SDK (com.unity3d.services.monetization.UnityMonetization): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.unity3d.services.monetization;

public class UnityMonetization {
}
