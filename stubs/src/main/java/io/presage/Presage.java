/*
 * Plain stand-in for the Presage (Ogury) SDK (io.presage.Presage): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package io.presage;

public class Presage {
}
