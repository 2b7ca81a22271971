/*
 * Plain stand-in for the MediaBrix SDK (com.mediabrix.android.service.MediaBrixService): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.mediabrix.android.service;

public class MediaBrixService {
}
