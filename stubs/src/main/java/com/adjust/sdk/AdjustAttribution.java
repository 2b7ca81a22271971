/*
 * Plain stand-in for the Adjust SDK's AdjustAttribution: only the members the SDK reads (its public fields, by
 * reflection).
 */
package com.adjust.sdk;

public class AdjustAttribution {

    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
}
