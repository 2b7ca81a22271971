/*
 * Plain stand-in for the Chartboost SDK (com.chartboost.sdk.Chartboost): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.chartboost.sdk;

public class Chartboost {
}
