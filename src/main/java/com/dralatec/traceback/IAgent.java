/*
 * Services the SDK gives to connectors: the ad event tracker, a connector Handler, frame
 * callbacks, JSON copying and lookup helpers, URL and version helpers, remote scripts and config,
 * reflection searches, media listener replacement, and error reporting. DralatecConnector uses
 * getWebViewJs, getUtilsJs, getConfig, getCommonConfig, createJsContext and the JSON copy methods
 * to build its resources.
 */
package com.dralatec.traceback;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.VideoView;

import com.dralatec.traceback.ads.AdTracker;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the SDK offers its connectors: the ad event sender, threads, frames, JSON, URL, reflection and media helpers,
 * remote scripts and config, error reports.
 */
public interface IAgent {
    AdTracker getAdEventSender();

    Handler getConnectorHandler();

    void setupFrameListener(FrameListener frameListener);

    void removeFrameListener(FrameListener frameListener);

    JSONObject copyJSONObject(JSONObject json);

    JSONObject copyJSONObject(JSONObject json, boolean sanitize);

    void copyJSONEntries(JSONObject destination, JSONObject source);

    String getFirstKey(JSONObject json, JSONArray keys);

    String getFirstRegexMatch(String text, JSONArray regexes);

    boolean matchesOne(String text, JSONArray regexes);

    String getFirstQueryParam(String url, JSONArray params);

    String getQueryParameter(String url, String name);

    int versionCompare(String version1, String version2);

    String extractPackageNameFromString(String text);

    /**
     * The return value is used at once and the listener is kept for later values;
     * DralatecConnector relies on both paths, as it does for getUtilsJs and getConfig.
     */
    String getWebViewJs(String platform, String version, OnValueReceivedListener listener);

    String getUtilsJs(String platform, String version, OnValueReceivedListener listener);

    String getConfig(String platform, String version, OnValueReceivedListener listener);

    /**
     * DralatecConnector.getRemoteConfig starts from a copy of this config and adds the connector's
     * remote entries to it.
     */
    JSONObject getCommonConfig();

    /**
     * DralatecConnector calls this once for every non-empty utils script it receives.
     */
    JsContext createJsContext(String js);

    Field getFirstFieldOfType(Object objectOrClass, Class type);

    Field getFirstFieldOfType(Class clazz, Class type, boolean exactType);

    Field getFirstFieldOfType(Class clazz, Class type, int modifiersToInclude, int modifiersToExclude);

    Field getFirstFieldWithPrefix(Class clazz, String typePrefix);

    String getFirstString(Object objectOrClass, String regex);

    Field[] getFields(Object object, boolean includeSuperClasses);

    /**
     * Takes the search options described by a FieldDefinition, usually made with
     * createFieldDefBuilder.
     */
    List<Field> getFields(Class clazz, FieldDefinition definition);

    FieldDefinitionBuilder createFieldDefBuilder();

    ObjectField getObjectField(Object object, ObjectFieldChecker checker, FieldGetter getter, List<String> packagePrefixes, int depth);

    <T> T getObject(Class returnType, Object object, FieldDefinition definition, T defaultValue) throws Exception;

    void replaceOnCompletionListener(View view, MediaPlayer.OnCompletionListener listener);

    void replaceOnCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener);

    void replaceOnPreparedListener(View view, MediaPlayer.OnPreparedListener listener);

    void replaceOnPreparedListener(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener listener);

    void replaceOnInfoListener(MediaPlayer mediaPlayer, MediaPlayer.OnInfoListener listener);

    MediaPlayer getMediaPlayer(VideoView videoView);

    View.OnClickListener getOnClickListener(View view);

    void sendErrorForIntegration(String tag, String message, String integration, Throwable throwable);

    void sendErrorForIntegration(String tag, String message, String integration, Throwable throwable, JSONObject extra);

    boolean isProduction();
}
