/*
 * Builds the ad tracking core once and then serves it to the rest of the SDK. The constructor
 * starts one connector thread whose handler is shared by the AdTracker and the ConnectorAgent, so
 * their work runs in order on the same looper. It then loads each connector class by reflection
 * with that agent, optionally checks its SDK version bounds, initializes it, and records either
 * its config or its error under the connector's name. Later calls either fan out to the kept
 * connectors or go to the tracker or the handler. After shutdown the thread is gone, so tasks
 * posted later are not run.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates and holds the ad tracking core: the connector thread, the {@link AdTracker} every ad event goes through,
 * the SDK's own {@link IAgent} and a connector for each ad SDK present in the app.
 */
public final class ConnectorManager {
    private static final String TAG = ConnectorManager.class.getSimpleName();
    // The connectors, each created when its ad SDK's classes load (a connector names them directly).
    private static final String[] CONNECTOR_CLASSES = {
            "com.dralatec.traceback.integrations.facebook.FacebookConnector",
            "com.dralatec.traceback.integrations.mopub.MoPubConnector",
            "com.dralatec.traceback.integrations.admob.AdMobConnector"
    };

    /**
     * Started in the constructor and quit only by shutdown; its looper backs the single handler
     * given to both the tracker and the agent.
     */
    private final HandlerThread connectorThread;
    private final AdTracker adTracker;
    private final IAgent agent;
    /**
     * Holds only connectors that passed the version check and whose initialize() returned
     * normally; setConfig and shutdown reach only these.
     */
    private final List<DralatecConnector> connectors = new ArrayList<>();
    private final JSONObject configs = new JSONObject();
    /**
     * Connector name to failure text: either the version-bound message from checkVersions or the
     * thrown Throwable as a string.
     */
    private final JSONObject errors = new JSONObject();

    public ConnectorManager(Context context, SessionManager sessionManager, RemoteValueLoader valueLoader,
                            AdConfig adConfig, boolean validateVersions) {
        connectorThread = new HandlerThread(TAG);
        connectorThread.start();
        Handler handler = new Handler(connectorThread.getLooper());
        adTracker = new AdTracker(context, handler, adConfig, sessionManager);
        // The agent must exist before the loop below, because createConnector passes this field to
        // each connector's constructor.
        agent = new ConnectorAgent(context.getApplicationContext(), handler, adTracker, valueLoader);

        for (String className : CONNECTOR_CLASSES) {
            DralatecConnector connector = createConnector(context, className);
            if (connector == null) {
                continue;
            }
            try {
                // With validateVersions false, every connector that loaded is initialized without
                // any bound check.
                String error = validateVersions ? checkVersions(connector) : null;
                if (error != null) {
                    putQuietly(errors, connector.getConnectorName(), error);
                    continue;
                }
                // initialize runs before the add, so a connector that throws here never enters
                // connectors and is never shut down.
                connector.initialize();
                connectors.add(connector);
                JSONObject config = new JSONObject();
                config.put(LocalEventConsts.EVENT_KEY_IV, connector.getConnectorVersion());
                config.put(LocalEventConsts.EVENT_KEY_SIV, connector.getFullSdkVersion());
                putQuietly(configs, connector.getConnectorName(), config);
            } catch (Throwable t) {
                putQuietly(errors, connector.getConnectorName(), String.valueOf(t));
                LogUtils.LogError(TAG, className, t);
            }
        }
    }

    private DralatecConnector createConnector(Context context, String className) {
        try {
            // The class must declare a (Context, IAgent) constructor. A missing class, a missing
            // constructor or a throwing constructor all give null, and the connector is then
            // skipped with no entry in errors.
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(Context.class, IAgent.class);
            constructor.setAccessible(true);
            return (DralatecConnector) constructor.newInstance(context, agent);
        } catch (Throwable t) {
            // The ad SDK is not in the app.
            return null;
        }
    }

    // Checks the ad SDK's version against the connector's bounds; returns the failure or null.
    private String checkVersions(DralatecConnector connector) {
        String sdkVersion = connector.getSdkVersion();
        // An unknown SDK version passes, and so does a missing bound. Example: with sdk 4.9 and
        // min 5.0, compareVersions is negative and the result is "sdk 4.9 < 5.0".
        if (sdkVersion == null) {
            return null;
        }
        String min = connector.getMinSdkVersion();
        if (min != null && Clock.compareVersions(sdkVersion, min) < 0) {
            return "sdk " + sdkVersion + " < " + min;
        }
        String max = connector.getMaxSdkVersion();
        if (max != null && Clock.compareVersions(sdkVersion, max) > 0) {
            return "sdk " + sdkVersion + " > " + max;
        }
        return null;
    }

    private static void putQuietly(JSONObject json, String key, Object value) {
        try {
            // A null name is stored under the empty-string key instead of failing, and a
            // JSONException is dropped, so that record is simply missing.
            json.put(key != null ? key : "", value);
        } catch (JSONException ignored) {
        }
    }

    /** Sets the app's ad listener on the ad event sender. */
    public void setAdListener(AdListener listener) {
        adTracker.setAdListener(listener);
    }

    /** Hands the session's id to every connector's listeners. */
    public void setConfig(UniqueId uniqueId) {
        for (DralatecConnector connector : connectors) {
            connector.setConfig(uniqueId);
        }
    }

    /** Starts a new timing period for full-screen ads. */
    public void resetStates() {
        adTracker.resetStartTime();
    }

    /** Runs the task that follows a user id change on the connector thread. */
    public void setUserId(Context context, Runnable task) {
        // The context argument is not used. The task runs on the connector thread after any work
        // already queued there.
        agent.getConnectorHandler().post(task);
    }

    public void shutdown() {
        // Connectors stop before the thread quits. quitSafely still runs tasks that are already
        // due, but it drops anything scheduled for later.
        for (DralatecConnector connector : connectors) {
            connector.shutdown();
        }
        connectors.clear();
        connectorThread.quitSafely();
    }

    /** The ad event sender every connector and the cross-promotion calls report to. */
    public AdTracker getAdTracker() {
        return adTracker;
    }

    /**
     * Returns the shared ConnectorAgent, whose handler runs on the connector thread.
     */
    public IAgent getAgent() {
        return agent;
    }

    /** Name, version and ad SDK version of each running connector. */
    public JSONObject getConfigsJson() {
        return JsonUtils.copyJsonObject(configs);
    }

    /** Failures of the connectors that could not start. */
    public JSONObject getErrorsJson() {
        return JsonUtils.copyJsonObject(errors);
    }
}
