/*
 * Plain stand-in for the Fyber SDK (com.fyber.Fyber): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.fyber;

public class Fyber {
}
