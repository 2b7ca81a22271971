package com.dralatec.traceback.ads;

/**
 * This interface encapsulates the requirements for obtaining information about a
 * third-party SDK.
 */
public interface SdkInfo {
    /**
     * @return the decoded string for the third-party SDK
     */
    String getSdkName();

    /**
     * @return a class of the third-party SDK
     */
    Class getSdkClass();
}
