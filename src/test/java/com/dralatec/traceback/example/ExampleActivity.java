package com.dralatec.traceback.example;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.UidReadyCallback;

/**
 * What an app does with the SDK: initialize it with a user id and an AdListener, then ask for the advertising id.
 */
public class ExampleActivity extends Activity {
    static final String TENANT = "example-tenant";
    static final String USER_ID = "example-user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logDebug = true;
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        sdk.setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String id, Advertising.AdType adType) {
                System.out.println("app AdListener: adDisplayed " + id + " " + adType);
            }

            @Override
            public void adClosed(String id, Advertising.AdType adType) {
                System.out.println("app AdListener: adClosed " + id + " " + adType);
            }
        });
        DralatecConfig config = new DralatecConfig.Builder().setUserId(USER_ID).build();
        System.out.println("app: initialize with an empty tenant");
        sdk.initialize(this, "", config);
        System.out.println("app: initialize with tenant " + TENANT + " and user id " + USER_ID);
        sdk.initialize(this, TENANT, config);
        sdk.getGAIDWithFallbackAsync(getApplicationContext(), new UidReadyCallback() {
            @Override
            public void onUidReady(String uid) {
                System.out.println("app UidReadyCallback: onUidReady " + uid);
            }
        });
    }
}
