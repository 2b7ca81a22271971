/*
 * Plain stand-in for the Millennial Media SDK (com.millennialmedia.MMSDK): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.millennialmedia;

public class MMSDK {
}
