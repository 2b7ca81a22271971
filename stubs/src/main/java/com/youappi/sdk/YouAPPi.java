/*
 * Plain stand-in for the YouAppi SDK (com.youappi.sdk.YouAPPi): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.youappi.sdk;

public class YouAPPi {
}
