/*
 * Plain stand-in for the Facebook Audience Network SDK's internal DisplayAdController: only the members the SDK
 * names (its class).
 */
package com.facebook.ads.internal;

/**
 * Controls the display of an ad.
 */
public class DisplayAdController {
}
