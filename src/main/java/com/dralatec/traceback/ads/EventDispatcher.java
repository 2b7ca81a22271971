/*
 * Builds and sends event data through the ad configuration. Registered expanders merge extra
 * fields into each event before it goes out. recordEvent moves two keys into a separate object and
 * passes both to sendWithKeys. sendEvent skips repeats of the same detail and message, except when
 * forced or when the session manager's flag is set, then sends only a sampled share of events.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.LogUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDispatcher {

    private AdConfig adConfig;
    private SessionManager sessionManager;
    /**
     * A hash set, so adding the same expander twice keeps one copy; iteration order is
     * unspecified.
     */
    private Set<ConnectorEventExpander> expanders = new HashSet<ConnectorEventExpander>();
    /**
     * Keys of events already sent; it also serves as the lock for the duplicate check.
     */
    private Set<String> sentKeys = new HashSet<String>();

    public EventDispatcher(AdConfig adConfig, SessionManager sessionManager) {
        this.adConfig = adConfig;
        this.sessionManager = sessionManager;
    }

    /**
     * JSONObject.remove returns null for an absent key, and put with a null value stores nothing,
     * so missing keys are left out of sendData. If the first put throws, the second key stays in
     * eventData.
     */
    final void recordEvent(String eventName, JSONObject eventData){
        expandData(eventName, eventData);

        // Move these keys out of the event data into a separate object
        JSONObject sendData = new JSONObject();
        try {
            sendData.put(JsonKeys.extraKeyA, eventData.remove(JsonKeys.extraKeyA));
            sendData.put(JsonKeys.extraKeyB, eventData.remove(JsonKeys.extraKeyB));
        } catch (JSONException e) { }

        adConfig.sendWithKeys(eventName, eventData, sendData);
    }

    private void expandData(String eventName, JSONObject eventData) {
        // Iterates over a copy, so an expander that calls addExpander here does not break the
        // loop.
        for (ConnectorEventExpander expander : new HashSet<ConnectorEventExpander>(expanders)) {
            JSONObject expandData = expander.getDataToExpand(eventName, eventData);
            if (expandData != null) {
                JsonUtils.mergeJson(eventData, expandData);
            }
        }
    }

    public final void logEvent(String tag, String message, String detail, String trace)
    {
        sendEvent(tag, message, detail, trace, null, false);
    }

    public final void sendEvent(String tag, String message, String detail, String trace,
            JSONObject extra, boolean force) {
        synchronized (sentKeys) {
            String sentKey = detail + decodeString("").intern() + message;
            // A null session manager never lifts the duplicate check; only force or a true flag
            // do.
            if (sentKeys.contains(sentKey) && !force && (sessionManager == null || !sessionManager.readBooleanFlag())) {
                return;
            }
            // Added even for forced sends; adding an existing key changes nothing.
            sentKeys.add(sentKey);
        }

        // A percentage: with 25, Math.random()*100 falls below it about a quarter of the time; 0
        // sends nothing, 100 or more sends every event.
        double ratio = 100.0;
        if (sessionManager != null && !sessionManager.isPersistent()) {
            ratio = sessionManager.getRatio();
        }

        if (Math.random() * 100.0 < ratio) {
            JSONObject eventData = AdConfig.createEvent(tag, message, detail, trace, extra);
            expandData(decodeString("").intern(), eventData);
            adConfig.sendJson(decodeString("").intern(), eventData);
        } else {
            LogUtils.LogDebug(decodeString("").intern(),
                    decodeString("").intern());
        }
    }

    public final void addExpander(ConnectorEventExpander expander) {
        expanders.add(expander);
    }

    private static long key = -5933883958596768738L;

    // Decodes an obfuscated string: the first char is the seed, the rest is XOR-encoded
    private static String decodeString(String src)
    {
        char[] a = src.toCharArray();
        if (a.length == 0) return "";
        char r = a[0];
        char[] buf = new char[a.length-1];
        for (int i = 1; i < a.length; i++) {
            // The result is a long; the char cast keeps only its low 16 bits, and the output is
            // one char shorter than the input.
            buf[i-1]= (char) (a[i]^(i*r)^key);
        }
        return new String(buf);
    }
}
