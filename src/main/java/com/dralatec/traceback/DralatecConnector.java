/*
 * Base for connectors. It keeps the application context, the agent, the registered ad listeners
 * and three loaded resources: the web view script, a JS context built from the utils script, and
 * the remote config. Each load method first applies the bundled default, then applies the value
 * the agent returns, then lets a listener apply later values the agent delivers. The private
 * setters ignore empty input, so an empty result keeps the last good value. Reads and writes of
 * these resources lock the instance, and setConfig, shutdown and script updates go to every
 * listener in the order they were added.
 */
package com.dralatec.traceback;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.ads.ErrorLogger;
import com.dralatec.traceback.ads.UniqueId;
import com.dralatec.traceback.integrations.mopub.StateMixer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic implementation of {@link IDralatecConnector}, abstracts some of the lower-level library
 * management and utilization.
 */
public abstract class DralatecConnector implements IDralatecConnector {
    public static final String TAG = "";

    // Masks used when decoding string constants
    private static long maskLong = 0L;
    private static int maskInt = 0;
    private static char maskChar = '\u9230';

    /**
     * Iterated in insertion order by setConfig, shutdown and the web view update callback.
     */
    private List<ConnectorAdListener> adListeners;
    private Context context;
    private IAgent agent;
    private String webViewJs;
    /**
     * Starts as an empty object, so getRemoteConfig works before any config is loaded. Each
     * successful parse replaces it whole rather than merging into it.
     */
    private JSONObject remoteConfig;
    /**
     * Null until a non-empty utils script arrives, so callUtilsJsFunction requires a script to
     * have been loaded first.
     */
    private JsContext jsContext;

    protected DralatecConnector(Context context, IAgent agent) {
        // Keeps the application context rather than the one passed in, so the connector does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
        this.agent = agent;
        this.adListeners = new ArrayList<>();
        this.remoteConfig = new JSONObject();
    }

    /**
     * updates the configuration {@link UniqueId} of all listeners.
     *
     * @param uniqueId The new {@link UniqueId}
     */
    @Override
    public void setConfig(UniqueId uniqueId) {
        for (ConnectorAdListener adListener : adListeners) {
            adListener.setConfig(uniqueId);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public IAgent getAgent() {
        return agent;
    }

    /**
     * Adds a {@link ConnectorAdListener} to the list of listeners.
     * @param adListener the {@link ConnectorAdListener} to be added
     */
    @Override
    public void addAdListener(ConnectorAdListener adListener) {
        adListeners.add(adListener);
    }

    @Override
    public void loadWebViewJs(String defaultWebViewJs, String platform, String connectorVersion) {
        // The bundled script goes in first, so getWebViewJs has a value even if the agent returns
        // an empty one.
        setWebViewJs(defaultWebViewJs);
        final DralatecConnector connector = this;
        // A non-empty immediate return from the agent replaces the default. On each later
        // delivery, every ad listener reruns setupListeners so it picks up the new script.
        setWebViewJs(getAgent().getWebViewJs(platform, connectorVersion, new OnValueReceivedListener() {
            @Override
            public void onValueReceived(String oldVal, String newVal) {
                connector.setWebViewJs(newVal);
                for (ConnectorAdListener adListener : adListeners) {
                    adListener.setupListeners();
                }
            }
        }));
    }

    /**
     * Gets the current web view JS.
     *
     * @return current web view JS
     */
    public final synchronized String getWebViewJs() {
        return webViewJs;
    }

    @Override
    public void loadUtilsJs(String defaultUtilsJs, String platform, String connectorVersion) {
        // Same default-then-agent order as loadWebViewJs. Every non-empty script builds a new
        // JsContext through the agent, and that context replaces the current one.
        initJsContext(defaultUtilsJs);
        final DralatecConnector connector = this;
        initJsContext(getAgent().getUtilsJs(platform, connectorVersion, new OnValueReceivedListener() {
            @Override
            public void onValueReceived(String oldVal, String newVal) {
                connector.initJsContext(newVal);
            }
        }));
    }

    /**
     * Calls a function in the current JS context.
     */
    public final void callUtilsJsFunction(JsCallback jsCallback, String function, Object... args) {
        // The context is read under the lock but the function is called outside it, so running a
        // script does not block a concurrent reload.
        getJsContext().callFunction(jsCallback, function, args);
    }

    private synchronized JsContext getJsContext() {
        return jsContext;
    }

    @Override
    public void loadRemoteConfig(String defaultConfig, String platform, String connectorVersion) {
        // A default that is not valid JSON is logged, and the empty object built in the
        // constructor stays in place.
        setRemoteConfig(defaultConfig);
        final DralatecConnector connector = this;
        setRemoteConfig(getAgent().getConfig(platform, connectorVersion, new OnValueReceivedListener() {
            @Override
            public void onValueReceived(String oldVal, String newVal) {
                connector.setRemoteConfig(newVal);
            }
        }));
    }

    /**
     * Returns a copy of the agent's common config with the remote config entries copied over it.
     */
    public final synchronized JSONObject getRemoteConfig() {
        // Holds the lock for the whole merge, so remoteConfig cannot be replaced partway through.
        // The result is rebuilt from the agent's common config on every call.
        JSONObject commonConfig = getAgent().copyJSONObject(getAgent().getCommonConfig());
        getAgent().copyJSONEntries(commonConfig, remoteConfig);
        return commonConfig;
    }

    /**
     * Shuts down all the listeners.  Meant for destroying listeners and freeing resources.
     */
    @Override
    public void shutdown() {
        // Each listener first stops receiving events and then is destroyed. The list is not
        // cleared, so a second shutdown repeats both calls on the same listeners.
        for (ConnectorAdListener adListener : adListeners) {
            adListener.unregisterFromAllEvents();
            adListener.destroy();
        }
    }

    @Override
    public String getFullSdkVersion() {
        // Returns the plain SDK version unless a subclass overrides this method.
        return getSdkVersion();
    }

    private synchronized void setWebViewJs(String webViewJs) {
        // TextUtils.isEmpty is true for both null and "", so either keeps the previous script.
        if (!TextUtils.isEmpty(webViewJs)) {
            this.webViewJs = webViewJs;
        }
    }


    private synchronized void initJsContext(String utilsJs) {
        // An empty script builds no context, so the previous JsContext stays usable.
        if (!TextUtils.isEmpty(utilsJs)) {
            this.jsContext = getAgent().createJsContext(utilsJs);
        }
    }

    private synchronized void setRemoteConfig(String remoteConfig) {
        if (!TextUtils.isEmpty(remoteConfig)) {
            // On a parse failure the error is logged and the previous config object stays in
            // effect.
            try {
                this.remoteConfig = new JSONObject(remoteConfig);
            } catch (JSONException e) {
                ErrorLogger.logError(decode("",
                        "",
                        0, '\u55d3', "\0\0\0\0").intern(),
                        decode("",
                        "",
                        -1114246627, '\0', "\0\0\0\0").intern(), e, false);
            }
        }
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String keyText, String dataText, int offset, char mask, String seedText) {
        char[] seed = seedText != null ? seedText.toCharArray() : null;
        char[] data = dataText != null ? dataText.toCharArray() : null;
        char[] key = keyText != null ? keyText.toCharArray() : null;
        // Empty data returns at once, before the key or seed arrays are touched.
        if (data.length == 0) return "";
        char[] keyCopy = key.clone();
        char[] seedCopy = seed.clone();
        keyCopy[0] ^= mask;
        // Changes seedCopy[2], so the seed text needs at least three characters.
        seedCopy[2] += (char) offset;
        int length = data.length;
        char[] result = new char[length];
        // For each index, StateMixer.mixState first updates the key and seed copies. The data
        // character is then XORed with key slot (i + 3) % 4 and the three static masks. For
        // example, i = 0 uses keyCopy[3] and i = 1 uses keyCopy[0], so the key needs at least four
        // characters.
        for (int i = 0; i < length; i++) {
            StateMixer.mixState(keyCopy, seedCopy, i);
            result[i] = (char) (int) (data[i] ^ keyCopy[(i + 3) % 4] ^ maskLong ^ maskInt ^ maskChar);
        }
        return new String(result);
    }
}
