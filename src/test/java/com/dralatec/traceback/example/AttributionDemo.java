package com.dralatec.traceback.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dralatec.traceback.ads.AdConfig;
import com.dralatec.traceback.ads.DralatecTracebackImpl;
import com.dralatec.traceback.ads.EventListener;
import com.dralatec.traceback.ads.LocalConfig;
import com.dralatec.traceback.ads.ReferrerStore;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shows ad-SDK detection (J12) and attribution (J13) on a started SDK: an install-referrer intent goes to
 * {@link ReferrerStore#storeReferrer}, the SDK's attribution reporter starts its sources, and what reaches AdConfig
 * is printed, then the probes' answer as the SDK puts it in its user report.
 */
public final class AttributionDemo {

    private AttributionDemo() {
    }

    public static void run(Activity activity) throws Exception {
        // the SDK's frame loop re-posts itself every frame: frames wait for the clock instead of moving it
        ShadowChoreographer.setPaused(true);
        Context context = activity.getApplicationContext();
        DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        AdConfig adConfig = (AdConfig) call("getAdConfig", sdk);
        LocalConfig reporter = (LocalConfig) call("getReporter", sdk);
        if (adConfig == null || reporter == null) {
            System.out.println("attribution demo: the SDK is not started");
            return;
        }
        adConfig.setEventListener(new EventListener() {
            @Override
            public void onEventReceived(JSONObject event) {
                System.out.println("AdConfig event: " + event);
            }
        });

        System.out.println("== attribution (J13): app's install-referrer receiver calls storeReferrer");
        // the extra's name is one of the SDK's hidden strings; ReferrerStore reads it the same way
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra((String) call(ReferrerStore.class, "decrypt", new int[]{}, 8), "utm_source=example&utm_medium=demo");
        ReferrerStore.storeReferrer(context, referrer);
        System.out.println("attribution sources started by the SDK's reporter (" + reporter.getClass().getSimpleName() + ")");
        reporter.init(context);
        // moves the clock too, so that frames (and the barriers they lift) go by
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        System.out.println("== ad SDK detection (J12): the probes' answer in the user report");
        JSONObject report = new JSONObject();
        reporter.fillReport(context, report);
        System.out.println("ad SDKs found: " + report);
    }

    private static Object call(String name, DralatecTracebackImpl sdk) throws Exception {
        return call(DralatecTracebackImpl.class, name, sdk);
    }

    private static Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
