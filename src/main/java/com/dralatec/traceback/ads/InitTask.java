/*
 * Runs the SDK start-up as a SafeRunnable. It copies the caller's options into the tracker's
 * settings, then builds and wires the tracker's shared components in dependency order: cache and
 * async store, session manager, remote value loader, ad config, reporter and connector manager,
 * each taking ones made before it. The nested handler classes keep this task so they can reach the
 * tracker when their callbacks fire. Any Exception along the way is caught and logged, and because
 * finishInit is the last step, init then stays unfinished.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

final class InitTask extends SafeRunnable {
    /**
     * Read by the handler classes through their owner reference, so it is package-visible and
     * final.
     */
    final DralatecTracebackImpl tracker;
    private Application application;
    private boolean debug;
    private Activity activity;
    private String tenant;
    private boolean collectAdvertisingId;
    private boolean validateVersions;
    private boolean sendAttributionData;
    private String userId;

    InitTask(DralatecTracebackImpl tracker, Application application, boolean debug, Activity activity, String tenant, boolean collectAdvertisingId, boolean validateVersions, boolean sendAttributionData, String userId) {
        this.tracker = tracker;
        this.application = application;
        this.debug = debug;
        this.activity = activity;
        this.tenant = tenant;
        this.collectAdvertisingId = collectAdvertisingId;
        this.validateVersions = validateVersions;
        this.sendAttributionData = sendAttributionData;
        this.userId = userId;
    }

    @Override
    public final void safeRun() {
        try {
            LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern());
            LocalBroadcaster.getInstance(application.getApplicationContext()).init();
            tracker.setTestMode(debug);
            if (debug) {
                LogUtils.ExtLogError(decodeString("").intern(), decodeString("").intern());
            }
            try {
                // A failed lookup is swallowed; loading the class when it exists is the only
                // effect kept.
                Class.forName(decodeString("").intern());
            } catch (Throwable ignored) {
                // lookup failures are ignored
            }
            DeviceInfo.updateScreenSize(activity);
            DralatecTracebackImpl.getSettings(tracker).setApiKey(tenant);
            DralatecTracebackImpl.getSettings(tracker).setCollectAdvertisingId(collectAdvertisingId);
            DralatecTracebackImpl.getSettings(tracker).setValidateVersions(validateVersions);
            DralatecTracebackImpl.getSettings(tracker).setSendAttributionData(sendAttributionData);
            // The application context, not the activity, is stored on the tracker and given to the
            // long-lived components.
            Context context = application.getApplicationContext();
            DralatecTracebackImpl.setContext(tracker, context);
            DralatecTracebackImpl.setCacheManager(tracker, new CacheManager(context));
            DralatecTracebackImpl.setAsyncStore(tracker, new AsyncStore(context, DralatecTracebackImpl.getSdkInfo(tracker).getSdkName(), new String(new char[] {})));
            // The manager returned by setSessionManager is kept locally for the loader, the queued
            // handler and the connector manager below.
            SessionManager sessionManager = DralatecTracebackImpl.setSessionManager(tracker, new SessionManager(context, DralatecTracebackImpl.getCacheManager(tracker), DralatecTracebackImpl.getSdkInfo(tracker), DralatecTracebackImpl.getSettings(tracker), tracker.getConsentFlag()));
            DralatecTracebackImpl.setRemoteValueLoader(tracker, new RemoteValueLoader(context, sessionManager, DralatecTracebackImpl.getCacheManager(tracker), DralatecTracebackImpl.getSdkInfo(tracker).getHead()));
            // Both handlers call into ad config and the connector manager, which are only set
            // further down in this method.
            sessionManager.runOnQueue(DralatecTracebackImpl.getRemoteValueLoader(tracker), new AdLoadHandler(this));
            sessionManager.addListener(new AdShowHandler(this), true);
            // Check settings are seeded here before any response; each handler overwrites them
            // when a response arrives.
            Checks.setSettings(DralatecTracebackImpl.getSessionManager(tracker).createParams());
            DralatecTracebackImpl.initDeviceInfo(tracker, context);
            // The last argument tells AdConfig whether an activity was supplied; the same test
            // picks the services context and flag below.
            DralatecTracebackImpl.setAdConfig(tracker, new AdConfig(context, DralatecTracebackImpl.getSettings(tracker), DralatecTracebackImpl.getSdkInfo(tracker), activity != null));
            // Ad config starts from the current snapshot with false, the same call AdLoadHandler
            // makes on its response.
            DralatecTracebackImpl.getAdConfig(tracker).applySettings(DralatecTracebackImpl.getSessionManager(tracker).getSnapshot(tracker.getConsentFlag()), false);
            // The consent flag is read once here; if it is off now, no event forwarder is attached
            // by this task.
            if (tracker.getConsentFlag()) {
                DralatecTracebackImpl.getAdConfig(tracker).setEventListener(new EventForwarder(this));
            }
            DralatecTracebackImpl.getAdConfig(tracker).addCallback(new ResumeHandler(this));
            // The reporter is built from ad config, so this has to follow setAdConfig.
            DralatecTracebackImpl.setReporter(tracker, ReporterFactory.create(context, DralatecTracebackImpl.getAdConfig(tracker)));
            DralatecTracebackImpl.initLocation(tracker, context);
            // The connector manager needs the session manager, loader and ad config, so it comes
            // after all three; the forwarder lets its ad events reach the tracker's listener.
            DralatecTracebackImpl.setConnectorManager(tracker, new ConnectorManager(context, sessionManager, DralatecTracebackImpl.getRemoteValueLoader(tracker), DralatecTracebackImpl.getAdConfig(tracker), validateVersions));
            DralatecTracebackImpl.getConnectorManager(tracker).setAdListener(new AdListenerForwarder(this));
            LogUtils.LogDebug(decodeString("").intern(), decodeString("").intern() + DralatecTracebackImpl.getSdkInfo(tracker).getSdkVersion());
            // With an activity, services get the activity and true; without one, they get the
            // application context and false.
            DralatecTracebackImpl.initServices(tracker, activity != null ? activity : context, userId, activity != null);
            // The refresh runs only after every component the response handlers use has been set.
            DralatecTracebackImpl.getSessionManager(tracker).refresh();
            // The reporter's own init runs only when sending attribution data is enabled.
            if (sendAttributionData) {
                DralatecTracebackImpl.getReporter(tracker).init(context);
            }
            DralatecTracebackImpl.initDebug(tracker, context);
            // finishInit is reached only if no earlier step threw.
            DralatecTracebackImpl.finishInit(tracker);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString("").intern(), decodeString("").intern(), e, true);
        }
    }

    /**
     * Mixed into every decoded char, where the cast to char keeps only its low 16 bits.
     */
    private static long seed = 7619860273426100158L;

    // Decodes an obfuscated string; the first char is the key for the rest.
    private static String decodeString(String str) {
        char[] chars = str != null ? str.toCharArray() : null;
        // A null argument throws at chars.length instead of returning.
        if (chars.length == 0) return "";
        char m = chars[0];
        char[] res = new char[chars.length - 1];
        for (int j = 1; j < chars.length; j++) {
            // Since * binds tighter than ^, each output char is the input char XOR (position times
            // key char) XOR seed; position 3 with key char k mixes in 3*k.
            res[j - 1] = (char) (int) (chars[j] ^ j * m ^ seed);
        }
        return new String(res);
    }
}
