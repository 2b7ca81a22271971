/*
 * Plain stand-in for the Facebook Audience Network SDK's AdError: only the members the SDK names (the type).
 */
package com.facebook.ads;

/**
 * The error handed to {@link AdListener#onError}.
 */
public class AdError {
}
