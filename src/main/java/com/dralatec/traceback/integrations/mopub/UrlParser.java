/*
 * Scans a tracking URL's query parameters in order and returns the first decoded value that has
 * both a scheme and a host.
 */
package com.dralatec.traceback.integrations.mopub;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Finds the destination that a tracking URL carries as one of its query parameters.
 */
final class UrlParser {

    private UrlParser() {
    }

    /**
     * @return the first query parameter of the URL whose value is itself an absolute URL, or null
     */
    static String extractUrlParameter(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: ones have no query to read, and getQueryParameterNames
        // throws on them, so they return null before the scan starts.
        if (uri.isOpaque()) {
            return null;
        }
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            if (!TextUtils.isEmpty(value)) {
                Uri valueUri = Uri.parse(value);
                if (valueUri.getScheme() != null && valueUri.getHost() != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
