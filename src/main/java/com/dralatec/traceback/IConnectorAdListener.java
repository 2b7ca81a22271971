/*
 * What a connector's ad listener offers its integration. It covers lifecycle calls made by
 * DralatecConnector, event expanders and sending, the ad handlers for activities, window views and
 * views, local event registration, running work on the main and connector threads, access to
 * remote scripts and config entries, replacement of click, touch and media listeners, and
 * reflection lookups. The activity, window view and view handlers each come with a clear method,
 * and the deprecated setup and remove methods cover the same three targets.
 */
package com.dralatec.traceback;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.dralatec.traceback.ads.UniqueId;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a connector's ad listener offers its integration: ad handlers, events, threads, remote config and reflection.
 */
public interface IConnectorAdListener {
    /**
     * DralatecConnector.setConfig forwards every new UniqueId to each listener through this
     * method.
     */
    void setConfig(UniqueId uniqueId);

    /**
     * DralatecConnector calls this again after every web view script update, so it must tolerate
     * repeated calls.
     */
    void setupListeners();

    void register();

    /**
     * DralatecConnector.shutdown calls this right after unregisterFromAllEvents.
     */
    void destroy();

    DralatecConnector getConnector();

    Context getContext();

    IAgent getAgent();

    /**
     * Each added ConnectorEventExpander is given an event's name and data and returns data to add
     * to it.
     */
    void addEventExpander(ConnectorEventExpander callback);

    @Deprecated
    void setupActivityListener(JSONObject json);

    @Deprecated
    void removeActivityListener(JSONObject json);

    @Deprecated
    void setupWindowViewListener(JSONObject json);

    @Deprecated
    void removeWindowViewListener(JSONObject json);

    @Deprecated
    void setupViewListeners(JSONObject json);

    @Deprecated
    void setupViewListeners(JSONObject json, ViewFilter filter);

    @Deprecated
    void removeViewListeners(JSONObject json);

    void setupFrameListener(FrameListener frameListener);

    void removeFrameListener(FrameListener frameListener);

    void setupActivityAdHandler(JSONObject json, IActivityAdListener activityAdListener);

    void setupActivityAdHandler(JSONObject json, IActivityAdListener primaryListener, IActivityAdListener defaultListener);

    void clearActivityAdHandlers();

    void setupWindowViewAdHandler(JSONObject json, IWindowViewAdListener windowViewListener);

    void setupWindowViewAdHandler(JSONObject json, IWindowViewAdListener primaryListener, IWindowViewAdListener defaultListener);

    void clearWindowViewAdHandlers();

    void setupViewAdsHandler(JSONObject json, IViewAdListener viewAdListener);

    void setupViewAdsHandler(JSONObject json, IViewAdListener primaryListener, IViewAdListener defaultListener);

    void setupViewAdsHandler(JSONObject json, IViewAdListener viewAdListener, ViewFilter viewFilter);

    void setupViewAdsHandler(JSONObject json, IViewAdListener primaryListener, IViewAdListener defaultListener, ViewFilter viewFilter);

    void clearViewAdsHandlers();

    JSONObject getCurrentJson();

    void setCurrentJson(JSONObject json);

    void sendEvent(String name, JSONObject json);

    void registerForEvent(String event, LocalEvent localEvent);

    /**
     * Same registration as registerForEvent, but named for delivery on the main thread.
     */
    void registerForEventOnMainThread(String event, LocalEvent localEvent);

    void onCallbackReceived(CallbackSafeRunnable runnable);

    void onCallbackReceived(CallbackSafeRunnable runnable, boolean runSameThread);

    void runOnMainThread(SafeRunnable runnable);

    void postOnMainThread(SafeRunnable runnable);

    /**
     * Deprecated, misspelled variant; postDelayedOnMainThread takes the same arguments.
     */
    @Deprecated
    void postDeplayedOnMainThread(SafeRunnable runnable, long delayMiliSeconds);

    void postDelayedOnMainThread(SafeRunnable runnable, long delayMiliSeconds);

    void runOnConnectorThread(SafeRunnable runnable);

    void postOnConnectorThread(SafeRunnable runnable);

    void postDelayedOnConnectorThread(SafeRunnable runnable, long delayMiliSeconds);

    String getWebViewJs();

    void callUtilsJsFunction(JsCallback callback, String functionName, Object... params);

    JSONObject getRemoteConfig();

    /**
     * Groups the regexes, query parameter names and keys of the remote config. Each Array method
     * picks one named JSONArray, the form that IAgent.getFirstKey, getFirstRegexMatch, matchesOne
     * and getFirstQueryParam take.
     */
    JSONObject getConfigRegexJson();

    JSONArray getConfigRegexArray(String regexKey);

    JSONObject getConfigQueryParamsJson();

    JSONArray getConfigQueryParamArray(String queryParamKey);

    JSONObject getConfigKeysJson();

    JSONArray getConfigKeyArray(String keyKey);

    String getFirstValueForArrayKey(JSONObject json, String remoteConfArrayKey);

    String getFirstMatchForRegexArrayKey(String textValue, String remoteConfKey);

    boolean matchesOneFromRegexJson(String textValue, String remoteConfKey);

    String getFirstQueryParamForArrayKey(String urlValue, String remoteConfArrayKey);

    void replaceOnClickListener(View view, View.OnClickListener listener);

    void replaceOnTouchListener(View view, View.OnTouchListener listener);

    /**
     * Deprecated View forms; the MediaPlayer overloads below carry no deprecation mark.
     */
    @Deprecated
    void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener listener);

    void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener);

    @Deprecated
    void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener listener);

    void replaceOnMediaPreparedListener(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener listener);

    void replaceOnMediaInfoListener(MediaPlayer mediaPlayer, MediaPlayer.OnInfoListener listener);

    MediaPlayer getMediaPlayer(VideoView videoView);

    <T> T getObject(Class returnType, FieldDefinition fieldDefinition);

    <T> T getObject(Class returnType, FieldDefinition fieldDefinition, T defaultValue);

    <T> T getObject(Class returnType, Object object, FieldDefinition fieldDefinition);

    <T> T getObject(Class returnType, Object object, FieldDefinition fieldDefinition, T defaultValue);
}
