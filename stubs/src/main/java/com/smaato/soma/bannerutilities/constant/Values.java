/*
 * Plain stand-in for the Smaato SDK (com.smaato.soma.bannerutilities.constant.Values): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.smaato.soma.bannerutilities.constant;

public class Values {
}
