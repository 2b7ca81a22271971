/*
 * Plain stand-in for the MoPub SDK's MoPubAdRenderer: only the members the SDK calls or names (its type).
 */
package com.mopub.nativeads;

/**
 * Renders native ads into views.
 */
public interface MoPubAdRenderer {
}
