package com.dralatec.traceback.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/// Holds remotely refreshed settings and notifies registered listeners once they are loaded.
@SuppressWarnings("unused")
public final class SessionManager extends PayloadHolder {
    // packed character table and key used by decodeString
    private static char[] encodedChars = {};
    private static long decodeKey = -1170476242137453669L;

    // key table used by decodeResponseString
    private static int[] responseKeys = {};

    private CacheManager cacheManager;
    AsyncStore store;
    private StringTable stringTable;
    private DeviceJsonBuilder deviceJsonBuilder;

    private boolean persistent;
    private boolean paused;

    private ConfigLoader configLoader;
    private FlagConfig flagConfig;
    private SessionIdProvider sessionIdProvider;
    Handler mainHandler;

    private List<ResponseListener> pendingListeners;
    private List<ResponseListener> deferredListeners;

    private final boolean enabled = true;
    private final int maxAgeMillis = (int) TimeUnit.HOURS.toMillis(24);
    private final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(5);
    private final int refreshMillis = (int) TimeUnit.HOURS.toMillis(12);
    private final double defaultRatio = 5D;
    private final boolean debugMode = false;

    /// Instantiates a new session settings manager.
    ///
    /// @param context     application context.
    /// @param cacheManager store used to send the refresh request.
    /// @param stringTable source of the request path.
    /// @param configState state passed to the device info builder.
    /// @param hasConsent  value reported by {@link #isPersistent()}.
    public SessionManager(Context context, CacheManager cacheManager, StringTable stringTable, ConfigState configState, boolean hasConsent) {
        store = new AsyncStore(context, decodeString('\0', 0, 28).intern(), decodeString('\0', 28, 20).intern());
        this.cacheManager = cacheManager;
        paused = false;
        persistent = hasConsent;
        this.stringTable = stringTable;
        deviceJsonBuilder = new DeviceJsonBuilder(context, configState);
        mainHandler = new Handler(Looper.getMainLooper());
        applyConfig(loadSettings(), new ConfigStore());
        pendingListeners = new ArrayList<>();
        deferredListeners = new ArrayList<>();
    }

    public static List<String> newStringList() {
        return new ArrayList<>();
    }

    // sets up the additional wrapper classes based on the provided settings
    private synchronized void applyConfig(JSONObject payload, ConfigStore config) {
        flagConfig = new FlagConfig(config);
        configLoader = new ConfigLoader(config);
        sessionIdProvider = new SessionIdProvider(config);
        setPayload(payload);
        setConfig(config);
    }

    /// Returns the flag given at construction.
    public boolean isPersistent() {
        return persistent;
    }

    /// Builds a new configuration snapshot for the current session
    public synchronized AdSettings2 createParams() {
        return new AdSettings2().setNames(flagConfig.getConfig().getKeys()).setCount(flagConfig.getConfig().getLimit())
                .setItems(flagConfig.getConfig().getItems()).setLimit(flagConfig.getConfig().getRetryLimit())
                .setEnabled(flagConfig.isEnabled()).setActive(flagConfig.isActive());
    }

    /// Builds a settings snapshot from the loaded configuration.
    ///
    /// @param enabled passed through to the configuration loader.
    public synchronized CacheSettings getSnapshot(boolean enabled) {
        return configLoader.buildSettings(enabled);
    }

    /// Gets the current session record.
    ///
    /// @return the session information snapshot.
    public synchronized UniqueId getSessionId() {
        return sessionIdProvider.getSessionId();
    }

    @Override
    public synchronized void setPayload(JSONObject payload) {
        super.setPayload(payload);
        flagConfig.setPayload(payload);
        configLoader.setPayload(payload);
        sessionIdProvider.setPayload(payload);
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /// Enqueues a task and notifies the given listener once it has run.
    ///
    /// @param task    task to enqueue.
    /// @param handler listener notified with this manager afterwards.
    public void runOnQueue(RemoteValueLoader task, ResponseListener handler) {
        this.getConfig().load(task, new SafeRunnable() {
            @Override
            public void safeRun() {
                handler.onResponse(SessionManager.this);
            }
        });
    }

    private JSONObject loadSettings() {
        String tmp = store.getPlain(decodeString('\ufbec', 48, 13).intern());
        JSONObject jsonObject;
        if (tmp != null) {
            try {
                jsonObject = new JSONObject(tmp);
            } catch (JSONException e) {
                jsonObject = new JSONObject();
            }
        } else {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /// Initiates a session refresh.
    public void refresh() {
        setPaused(false);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = deviceJsonBuilder.populateDeviceInfo(new JSONObject(), cacheManager.getNetworkReceiver().isConnected(), true, false);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 61, 19).intern(), decodeString('\0', 80, 25).intern(), e);
        }
        cacheManager.fetch(stringTable.compose(decodeString('\u5986', 105, 6).intern()), jsonObject, new HttpListener() {

            // update session settings with response contents
            @Override
            public void onResponse(HttpResponse response) {
                try {
                    int status = response.getMeta().getCode();
                    String responseMessage = response.getMeta().getMessage();
                    if (status >= 200 && status <= 299) {
                        final JSONObject json = response.getJsonObject();
                        LogUtils.LogDebug(decodeResponseString(new int[]{}, 19).intern(),
                                decodeResponseString(new int[]{}, 29).intern(), json);
                        final JSONObject sanitized = JsonUtils.copyJsonObject(json);
                        sanitized.remove(decodeResponseString(new int[]{}, 3).intern());
                        store.putWithTimestampAsync(decodeResponseString(new int[]{}, 13).intern(), sanitized.toString());

                        // record timestamps
                        json.put(decodeResponseString(new int[]{}, 2).intern(), Clock.getTimeMillis());
                        json.put(decodeResponseString(new int[]{}, 2).intern(), Clock.getElapsedRealtime());

                        // offset an existing value by half the request's round trip
                        if (json.has(decodeString('\ud9bf', 129, 3).intern())) {
                            try {
                                long modifier = response.getDurationMillis() / 2L;
                                json.put(decodeString('\ud9bf', 129, 3).intern(),
                                        json.optLong(decodeString('\ud9bf', 129, 3).intern()) + modifier);
                            } catch (JSONException ignore) {
                            }
                        }

                        // save changes
                        setPayload(json);
                    } else {
                        onError(response, responseMessage);
                        return;
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(decodeResponseString(new int[]{}, 19).intern(),
                            decodeResponseString(new int[]{}, 32).intern(), e, false);
                    drainListeners();
                    scheduleRetry(getRefreshInterval());
                    return;
                }
                drainListeners();
                scheduleRetry(getRefreshInterval());
            }

            // handles a refresh response error
            @Override
            public void onError(HttpResponse response, String message) {
                int code = -1;
                if (response != null) {
                    code = response.getMeta().getCode();
                }
                String description = new StringBuilder().append(decodeResponseString(new int[]{}, 34).intern()).append(code).toString();
                LogUtils.LogError(decodeResponseString(new int[]{}, 19).intern(), description);
                if (code != HttpURLConnection.HTTP_FORBIDDEN) {
                    scheduleRetry(getTimeout());
                }
            }

            // schedules another refresh attempt
            private void scheduleRetry(int delay) {
                synchronized (SessionManager.this) {
                    if (mainHandler != null) {
                        MainThread.postToWorkerDelayed(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                SessionManager.this.refresh();
                            }
                        }, delay);
                    }
                }
            }
        });
    }

    // Notifies all registered listeners for new settings
    final synchronized void drainListeners() {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                setPaused(true);
                for (ResponseListener pending : pendingListeners) {
                    pending.onResponse(SessionManager.this);
                }
                pendingListeners.clear();
                for (ResponseListener deferred : deferredListeners) {
                    deferred.onResponse(SessionManager.this);
                }
            }
        });
    }

    /// Registers a listener for the next settings refresh event
    ///
    /// @param listener active callback implementation
    /// @param appLevel indicates if this callback should be triggered for every settings refresh or just the next.
    public synchronized void addListener(ResponseListener listener, boolean appLevel) {
        if (mainHandler != null) {
            mainHandler.post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    if (appLevel) {
                        deferredListeners.add(listener);
                    }
                    if (isPaused()) {
                        listener.onResponse(SessionManager.this);
                    } else if (!appLevel) {
                        pendingListeners.add(listener);
                    }
                }
            });
        }
    }

    /// Reads a boolean setting from the payload.
    ///
    /// @return the stored value, or `false` if absent.
    public boolean readBooleanFlag() {
        return getPayload().optBoolean(decodeString('\u0479', 111, 3).intern(), false);
    }

    /// Reads a numeric setting from the payload.
    ///
    /// @return the stored value, or the default ratio if absent.
    public double getRatio() {
        return getPayload().optDouble(decodeString('\0', 114, 3).intern(), defaultRatio);
    }

    /// Reads a boolean setting from the payload.
    ///
    /// @return the stored value, or `true` if absent.
    public boolean isDebugFlag() {
        return getPayload().optBoolean(decodeString('\u6085', 117, 3).intern(), true);
    }

    /// Reads a time setting in milliseconds from the payload.
    ///
    /// @return the stored value, or 24 hours if absent.
    public int getMaxAge() {
        return getPayload().optInt(decodeString('\u1c5d', 120, 3).intern(), maxAgeMillis);
    }

    /// Gets the delay in milliseconds before a failed refresh is retried.
    ///
    /// @return the stored value, or 5 seconds if absent.
    public int getTimeout() {
        return getPayload().optInt(decodeString('\uca87', 123, 3).intern(), timeoutMillis);
    }

    /// Gets the delay in milliseconds before the next refresh after a completed one.
    ///
    /// @return the stored value, or 12 hours if absent.
    public int getRefreshInterval() {
        return getPayload().optInt(decodeString('\0', 126, 3).intern(), refreshMillis);
    }

    // Decodes a string from the packed character table.
    static String decodeString(char key, int offset, int length) {
        if (encodedChars.length == 0) return "";
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
            index++;
        }
        return new String(chars);
    }

    // Decodes a string packed as pairs of two chars per int.
    private static String decodeResponseString(int[] data, int length) {
        if (data.length == 0) return "";
        char[] block = new char[4];
        char[] out = new char[data.length << 1];
        int[] keys = (int[]) responseKeys.clone();
        int index = 0;
        while (index < data.length) {
            block[0] = (char) (data[index] >> 16);
            block[1] = (char) data[index];
            block[2] = (char) (data[index + 1] >> 16);
            block[3] = (char) data[index + 1];
            BlowfishCipher.cipherBlock(block, keys, false);
            out[index << 1] = block[0];
            out[(index << 1) + 1] = block[1];
            out[(index << 1) + 2] = block[2];
            out[(index << 1) + 3] = block[3];
            index += 2;
        }
        return new String(out, 0, length);
    }
}
