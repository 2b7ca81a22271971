/*
 * Plain stand-in for the Vungle SDK (com.vungle.warren.Vungle): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.vungle.warren;

public class Vungle {
}
