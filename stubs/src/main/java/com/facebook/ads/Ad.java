/*
 * Plain stand-in for the Facebook Audience Network SDK's Ad: only the members the SDK calls.
 */
package com.facebook.ads;

/**
 * An ad of the Audience Network SDK.
 */
public interface Ad {

    String getPlacementId();
}
