/*
 * Plain stand-in for the Adjust SDK's AdjustInstance: only the members the SDK calls.
 */
package com.adjust.sdk;

public class AdjustInstance {

    private AdjustAttribution attribution;
    private String adid;

    /**
     * Always null here, since nothing sets it; the Adjust SDK returns the attribution once it has
     * received one.
     */
    public AdjustAttribution getAttribution() {
        return attribution;
    }

    public String getAdid() {
        return adid;
    }
}
