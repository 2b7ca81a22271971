package com.dralatec.traceback.ads;

import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.LogUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDispatcher {

    private AdConfig sender;
    private SessionManager config;
    private Set<ConnectorEventExpander> expanders = new HashSet<ConnectorEventExpander>();
    private Set<String> sentKeys = new HashSet<String>();

    public EventDispatcher(AdConfig sender, SessionManager config) {
        this.sender = sender;
        this.config = config;
    }

    final void recordEvent(String eventName, JSONObject eventData){
        expandData(eventName, eventData);

        // Move these keys out of the event data into a separate object
        JSONObject sendData = new JSONObject();
        try {
            sendData.put(JsonKeys.extraKeyA, eventData.remove(JsonKeys.extraKeyA));
            sendData.put(JsonKeys.extraKeyB, eventData.remove(JsonKeys.extraKeyB));
        } catch (JSONException e) { }

        sender.sendWithKeys(eventName, eventData, sendData);
    }

    private void expandData(String eventName, JSONObject eventData) {
        for (ConnectorEventExpander expander : new HashSet<ConnectorEventExpander>(expanders)) {
            JSONObject expandData = expander.getDataToExpand(eventName, eventData);
            if (expandData != null) {
                JsonUtils.mergeJson(eventData, expandData);
            }
        }
    }

    public final void logEvent(String outerKey, String eventTypeS, String gNameS, String eNameS)
    {
        sendEvent(outerKey, eventTypeS, gNameS, eNameS, null, false);
    }

    public final void sendEvent(String outerKey, String eventTypeS, String gNameS, String eNameS,
            JSONObject extra, boolean force) {
        synchronized (sentKeys) {
            String keys = gNameS + decodeString("").intern() + eventTypeS;
            if (sentKeys.contains(keys) && !force && (config == null || !config.readBooleanFlag())) {
                return;
            }
            sentKeys.add(keys);
        }

        double ratio = 100.0;
        if (config != null && !config.isPersistent()) {
            ratio = config.getRatio();
        }

        if (Math.random() * 100.0 < ratio) {
            JSONObject eventData = AdConfig.createEvent(outerKey, eventTypeS, gNameS, eNameS, extra);
            expandData(decodeString("").intern(), eventData);
            sender.sendJson(decodeString("").intern(), eventData);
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
            buf[i-1]= (char) (a[i]^(i*r)^key);
        }
        return new String(buf);
    }
}
