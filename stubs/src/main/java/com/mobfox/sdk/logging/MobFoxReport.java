/*
 * Plain stand-in for the MobFox SDK (com.mobfox.sdk.logging.MobFoxReport): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.mobfox.sdk.logging;

public class MobFoxReport {
}
