/*
 * Implements the agent interface by delegating each call to the SDK's helpers: reflection lookups
 * go to FieldFinder and FieldCollector, JSON and regex helpers to JsonUtils and Clock, remote
 * values to RemoteValueLoader, and errors to ErrorLogger. The media-player methods find a listener
 * field by reflection, wrap the listener already set together with the new one in a dual listener,
 * and set that wrapper back, so both keep running.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.VideoView;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.OnValueReceivedListener;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's own {@link IAgent}, handed to each connector by {@link ConnectorManager}: it lines the agent's members up
 * with the SDK's helpers (AdTracker, FrameDispatcher, JsonUtils, Clock, RemoteValueLoader, FieldFinder,
 * FieldCollector, JsFunctionContext, ErrorLogger).
 */
final class ConnectorAgent implements IAgent {
    private final Context context;
    private final Handler connectorHandler;
    private final AdTracker adTracker;
    private final RemoteValueLoader valueLoader;
    /**
     * Shared by all field lookups of this agent.
     */
    private final FieldFinder fieldFinder = new FieldFinder();
    /**
     * Created only on the first getObjectField call, which is synchronized.
     */
    private FieldCollector fieldCollector;

    ConnectorAgent(Context context, Handler connectorHandler, AdTracker adTracker, RemoteValueLoader valueLoader) {
        this.context = context;
        this.connectorHandler = connectorHandler;
        this.adTracker = adTracker;
        this.valueLoader = valueLoader;
    }

    @Override
    public AdTracker getAdEventSender() {
        return adTracker;
    }

    @Override
    public Handler getConnectorHandler() {
        return connectorHandler;
    }

    @Override
    public void setupFrameListener(FrameListener frameListener) {
        // Frame listeners are registered with the process-wide FrameDispatcher singleton, not with
        // this agent.
        FrameDispatcher.getInstance().addListener(frameListener);
    }

    @Override
    public void removeFrameListener(FrameListener frameListener) {
        FrameDispatcher.getInstance().removeListener(frameListener);
    }

    @Override
    public JSONObject copyJSONObject(JSONObject json) {
        return JsonUtils.copyJsonObject(json);
    }

    @Override
    public JSONObject copyJSONObject(JSONObject json, boolean sanitize) {
        return JsonUtils.copyJsonObject(json, sanitize);
    }

    @Override
    public void copyJSONEntries(JSONObject destination, JSONObject source) {
        JsonUtils.mergeJson(destination, source);
    }

    @Override
    public String getFirstKey(JSONObject json, JSONArray keys) {
        return JsonUtils.findFirstKey(json, keys);
    }

    @Override
    public String getFirstRegexMatch(String text, JSONArray regexes) {
        // Regex and URL helpers live in Clock, while the JSON key and matchesAny helpers live in
        // JsonUtils.
        return Clock.findFirstMatch(text, regexes);
    }

    @Override
    public boolean matchesOne(String text, JSONArray regexes) {
        return JsonUtils.matchesAny(text, regexes);
    }

    @Override
    public String getFirstQueryParam(String url, JSONArray params) {
        return Clock.findFirstQueryParam(url, params);
    }

    @Override
    public String getQueryParameter(String url, String name) {
        return Clock.getUrlParameter(url, name);
    }

    @Override
    public int versionCompare(String version1, String version2) {
        return Clock.compareVersions(version1, version2);
    }

    @Override
    public String extractPackageNameFromString(String text) {
        return Clock.extractPackageName(text);
    }

    @Override
    public String getWebViewJs(String platform, String version, OnValueReceivedListener listener) {
        // Without a value loader, all three script and config lookups return null and never call
        // the listener.
        return valueLoader != null ? valueLoader.getValue(platform, version, listener) : null;
    }

    @Override
    public String getUtilsJs(String platform, String version, OnValueReceivedListener listener) {
        return valueLoader != null ? valueLoader.fetchValue(platform, version, listener) : null;
    }

    @Override
    public String getConfig(String platform, String version, OnValueReceivedListener listener) {
        return valueLoader != null ? valueLoader.requestValue(platform, version, listener) : null;
    }

    @Override
    public JSONObject getCommonConfig() {
        // A new, empty object on every call; changes made by a caller are not kept.
        return new JSONObject();
    }

    @Override
    public JsContext createJsContext(String js) {
        // Each call creates a new JsWebView from the stored context.
        return new JsFunctionContext(new JsWebView(context), js);
    }

    @Override
    public Field getFirstFieldOfType(Object objectOrClass, Class type) {
        // Accepts either a Class or an instance; for an instance, its runtime class is searched.
        Class clazz = objectOrClass instanceof Class ? (Class) objectOrClass : objectOrClass.getClass();
        // The default search requires an exact type match and applies no modifier filters.
        return fieldFinder.findFieldOfType(clazz, type, 0, true, 0, 0, false, 0);
    }

    @Override
    public Field getFirstFieldOfType(Class clazz, Class type, boolean exactType) {
        return fieldFinder.findFieldOfType(clazz, type, 0, exactType, 0, 0, false, 0);
    }

    @Override
    public Field getFirstFieldOfType(Class clazz, Class type, int modifiersToInclude, int modifiersToExclude) {
        return fieldFinder.findFieldOfType(clazz, type, 0, true, modifiersToInclude, modifiersToExclude, false, 0);
    }

    @Override
    public Field getFirstFieldWithPrefix(Class clazz, String typePrefix) {
        return fieldFinder.findFieldByTypePrefix(clazz, typePrefix);
    }

    @Override
    public String getFirstString(Object objectOrClass, String regex) {
        // For a Class, only static string fields are searched; for an instance, that object's
        // field values are searched.
        return objectOrClass instanceof Class ? FieldFinder.findStaticStringValue((Class) objectOrClass, regex)
                : FieldFinder.findStringValue(objectOrClass, regex);
    }

    @Override
    public Field[] getFields(Object object, boolean includeSuperClasses) {
        // Always searches the object's runtime class; -1 is passed through as FieldFinder's last
        // argument.
        return FieldFinder.getAllFields(object.getClass(), includeSuperClasses, -1);
    }

    @Override
    public List<Field> getFields(Class clazz, FieldDefinition definition) {
        return fieldFinder.findFields(clazz, definition);
    }

    @Override
    public FieldDefinitionBuilder createFieldDefBuilder() {
        return FieldFinder.newDefinitionBuilder();
    }

    @Override
    public synchronized ObjectField getObjectField(Object object, ObjectFieldChecker checker, FieldGetter getter,
                                                   List<String> packagePrefixes, int depth) {
        // Lazy creation under the method's lock means two threads cannot each build a collector.
        if (fieldCollector == null) {
            fieldCollector = new FieldCollector();
        }
        return fieldCollector.findField(object, checker, getter, packagePrefixes, depth, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getObject(Class returnType, Object object, FieldDefinition definition, T defaultValue) throws Exception {
        // The field is looked up on returnType and then read from object, so object must be an
        // instance of the class that declares that field.
        Field field = fieldFinder.findFirstField(returnType, definition);
        if (field == null) {
            return defaultValue;
        }
        field.setAccessible(true);
        Object value = field.get(object);
        // A null field value also yields defaultValue, so the caller cannot tell "missing" from
        // "null".
        return value != null ? (T) value : defaultValue;
    }

    @Override
    public void replaceOnCompletionListener(View view, MediaPlayer.OnCompletionListener listener) {
        // VideoView.class names the class whose field is replaced; the MediaPlayer overload below
        // passes MediaPlayer.class.
        fieldFinder.setOnCompletionListenerSafe(VideoView.class, view, listener);
    }

    @Override
    public void replaceOnCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener) {
        fieldFinder.setOnCompletionListenerSafe(MediaPlayer.class, mediaPlayer, listener);
    }

    @Override
    public void replaceOnPreparedListener(View view, MediaPlayer.OnPreparedListener listener) {
        fieldFinder.setOnPreparedListenerSafe(view, listener);
    }

    @Override
    public void replaceOnPreparedListener(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener listener) {
        try {
            Field field = fieldFinder.findFieldOfType(MediaPlayer.class, MediaPlayer.OnPreparedListener.class, 0, true, 0, 0, false, 0);
            if (field != null) {
                field.setAccessible(true);
                MediaPlayer.OnPreparedListener prev = (MediaPlayer.OnPreparedListener) field.get(mediaPlayer);
                // If the current listener is already a DualPreparedListener, nothing is set, so
                // repeated calls do not nest wrappers and a later listener passed here is not
                // added.
                if (!(prev instanceof DualPreparedListener)) {
                    // The new wrapper keeps prev, which may be null when no listener was set.
                    mediaPlayer.setOnPreparedListener(new DualPreparedListener(prev, listener));
                }
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the player keeps whatever listener it had.
            ErrorLogger.logError(ConnectorAgent.class.getSimpleName(), e.getClass().getName(), e, false);
        }
    }

    @Override
    public void replaceOnInfoListener(MediaPlayer mediaPlayer, MediaPlayer.OnInfoListener listener) {
        try {
            Field field = fieldFinder.findFieldOfType(MediaPlayer.class, MediaPlayer.OnInfoListener.class, 0, true, 0, 0, false, 0);
            if (field != null) {
                field.setAccessible(true);
                MediaPlayer.OnInfoListener prev = (MediaPlayer.OnInfoListener) field.get(mediaPlayer);
                // Same guard as for the prepared listener: an existing DualInfoListener is left as
                // it is.
                if (!(prev instanceof DualInfoListener)) {
                    mediaPlayer.setOnInfoListener(new DualInfoListener(prev, listener));
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(ConnectorAgent.class.getSimpleName(), e.getClass().getName(), e, false);
        }
    }

    @Override
    public MediaPlayer getMediaPlayer(VideoView videoView) {
        try {
            // Reads the first MediaPlayer-typed field declared on VideoView.
            Field field = fieldFinder.findFieldOfType(VideoView.class, MediaPlayer.class, 0, true, 0, 0, false, 0);
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            return (MediaPlayer) field.get(videoView);
        } catch (Exception e) {
            // Any reflection failure returns null, the same result as an absent field or an
            // unprepared player.
            return null;
        }
    }

    @Override
    public View.OnClickListener getOnClickListener(View view) {
        return ViewScanner.getClickListener(view);
    }

    @Override
    public void sendErrorForIntegration(String tag, String message, String integration, Throwable throwable) {
        // The integration name is passed with the error so the log can tell which connector
        // reported it.
        ErrorLogger.logMessage(tag, message, integration, throwable);
    }

    @Override
    public void sendErrorForIntegration(String tag, String message, String integration, Throwable throwable, JSONObject extra) {
        ErrorLogger.logWithJson(tag, message, integration, throwable, extra);
    }

    @Override
    public boolean isProduction() {
        // Reports isDirectCheckEnabled, which is always true here.
        return BuildFlavor.isDirectCheckEnabled();
    }
}
