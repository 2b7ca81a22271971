package com.dralatec.traceback.ads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.integrations.facebook.BlockMixer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the building of {@link org.json.JSONObject} objects for the Traceback SDK.
 */
public final class EventBuilder extends DeviceJsonBuilder {
    /**
     * Incremented for each event with one particular event name; reported as at least 1.
     */
    int eventCount;

    /**
     * Sequence number given to the next event, starting at 1.
     */
    int sequence;

    /**
     * Added to every populated event object.
     */
    private String sessionId;

    private int processId;
    private Handler handler;

    EventBuilder(Context context, ConfigState configState, int processId, String sessionId) {
        super(context, configState);
        this.processId = processId;
        this.eventCount = 0;
        this.sequence = 1;
        this.sessionId = sessionId;
        final HandlerThread handlerThread = new HandlerThread(decodeString('\u0000', 0, 23).intern());
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Builds an event from the given data together with data about the current device and
     * session on the handler thread, and hands it to the listener on the main thread.
     * @param eventName       Name of the event
     * @param payload         Any extra data for the event
     * @param diagnostics     A {@link org.json.JSONObject} containing diagnostic data, may be null.
     * @param immediate       Passed on to {@link #populateDeviceInfo}.
     * @param eventListener   {@link EventListener} that receives the built event
     */
    public synchronized void buildEvent(final String eventName, final JSONObject payload,
                                        final JSONObject diagnostics, final boolean immediate, final EventListener eventListener) {
        handler.post(new SafeRunnable() {
            @Override
            public void safeRun() throws Exception {
                if (eventName.equals(decodeString(-55, 1354084155, (short) 0, (byte) 0, 551909650).intern())) {
                    eventCount++;
                }

                // Reads the sequence number for this event and advances it.
                int caughtSequence = sequence;
                sequence++;

                //Adds any extra data to the {@link JSONObject} object
                final JSONObject object = JsonUtils.copyJsonObject(payload);
                object.put(decodeString(-55, 1354084149, (short) 0, (byte) 0, 551909663).intern(), eventName);
                object.put(decodeString(-55, 1354084140, (short) 0, (byte) 0, 551909667).intern(), caughtSequence);
                String title = decodeString(-55, 1354084155, (short) 0, (byte) 0, 551909669).intern();
                switch ((diagnostics == null)?1:0) {case 1:
                    break;
                default:
                    title = diagnostics.optString(JsonKeys.TITLE);
                    object.put(JsonKeys.DETAIL, diagnostics.optString(JsonKeys.DETAIL, null));
                }
                if (TextUtils.isEmpty(title)) {
                    title = decodeString(-55, 1354084149, (short) 0, (byte) 0, 551909678).intern();
                }
                object.put(JsonKeys.EVENT_TITLE, title);
                if (!object.has(JsonKeys.DISPLAY_TITLE)) {
                    object.put(JsonKeys.DISPLAY_TITLE, title);
                }

                // Adds the device and session data
                final JSONObject event = populateDeviceInfo(object, immediate, true,
                        eventName.equals(decodeString(-55, 1354084155, (short) 0, (byte) 0, 551909682).intern()));

                //Runs the callback on the main thread
                MainThread.runOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        eventListener.onEventGenerated(event);
                    }
                });
            }
        });
    }

    /**
     * Builds one event holding the given array of events and hands it to the listener on the main thread.
     * @param array an array of events
     * @param immediate passed on to {@link #populateDeviceInfo}
     * @param eventListener the listener
     */
    public void buildBatch(final JSONArray array, final boolean immediate, final EventListener eventListener) {
        handler.post(new SafeRunnable() {
            @Override
            public void safeRun() throws Exception {
                final JSONObject json = populateDeviceInfo(null, immediate, false, false);
                try {
                    json.put(decodeString("", "", '\udca1', 0, "").intern(), array);
                } catch (JSONException e) {
                    LogUtils.LogError((decodeString("", "", '\u687b', 0, "").intern()), (decodeString("", "", (char) 0, 0, "").intern()), e);
                }
                MainThread.runOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        eventListener.onEventGenerated(json);
                    }
                });
            }
        });
    }

    @Override
    public JSONObject populateDeviceInfo(final JSONObject object, boolean immediate,
                                         boolean addCheckpoint, boolean isInitEvent) throws JSONException {
        final long now;
        final long uptime;
        synchronized (this) {
            now = Clock.getTimeMillis();
            uptime = Clock.getElapsedRealtime();
        }
        JSONObject result = super.populateDeviceInfo(object, immediate, addCheckpoint, isInitEvent);
        try {
            // A time carried in the object replaces the current time, and the uptime is shifted to match
            long realTime = result.optLong(JsonKeys.EVENT_TIME);
            result.remove(JsonKeys.EVENT_TIME);
            long transformedUptime;
            if(realTime != 0L) {
                transformedUptime = uptime - (now - realTime);
                result.put(decodeString('\u4fce', 23, 3).intern(), now);
                result.put(decodeString('\u0000', 26, 3).intern(), uptime);
            } else {
                realTime = now;
                transformedUptime = uptime;
            }
            result.put(decodeString('\u0000', 29, 3).intern(), realTime);
            result.put(decodeString('\u0000', 32, 2).intern(), transformedUptime);
            result.put(decodeString('\u047e', 34, 4).intern(), sessionId);
            result.put(decodeString('\u23d7', 38, 3).intern(), processId);
            result.put(decodeString('\u0000', 41, 3).intern(), (eventCount==0)?1:eventCount);
            if (addCheckpoint) {
                addLastTouch(result);
            }
        } catch (JSONException e) {
            LogUtils.LogError((decodeString('\ucb9d', 44, 30).intern()), (decodeString('\u0000', 74, 24).intern()), e);
        }
        return result;
    }

    /**
     * Adds the range of the last touch into a given {@link org.json.JSONObject}.
     * @param jsonObject  {@link org.json.JSONObject} where data is added.
     */
    synchronized private void addLastTouch(final JSONObject jsonObject) {
        // build range
        final Checkpoint lastTouch = TouchMonitor.getInstance().getLastTouch();
        JSONObject range = JsonUtils.createRangeJson(lastTouch.getX(), lastTouch.getY(), lastTouch.getStartTime(),
                lastTouch.getElapsedRealtime());

        try {
            jsonObject.put(decodeString('\u9f2e', 98, 9).intern(), range);
        } catch (JSONException e) {
            LogUtils.LogError((decodeString('\ucb9d', 44, 30).intern()), (decodeString('\u0d57', 107, 30).intern()), e);
        }
    }

    /**
     * Encoded characters of this class's strings.
     */
    private static char[] decodeTable = {};

    /**
     * Key mixed into each decoded character.
     */
    private static long decodeKey = -6098840699105402595L;

    private static long streamKey = 4117038380296361499L;
    private static int streamOffset = 0;
    private static char streamChar = '\0';

    private static short[] shortTable;
    private static byte[] byteTable = {};
    private static int charBase = -1354084039;
    private static int lengthBase = 54;
    private static int tableOffset = -551909650;

    private static String decodeString(char c, int d, int len) {
        if (decodeTable.length == 0) return "";
        final char[] chars = new char[len];
        for (int i = 0; i < len; ++i) {
            chars[i] = (char) (decodeTable[d + i] ^ (i * decodeKey) ^ c);
        }
        return new String(chars);
    }

    private static String decodeString(String key, String state, char c, int shift, String data) {
        if (data.length() == 0) return "";
        char[] encoded = data != null ? data.toCharArray() : null;
        char[] stateChars = state != null ? state.toCharArray() : null;
        char[] keyChars = (key != null ? key.toCharArray() : null).clone();
        char[] stateCopy = stateChars.clone();
        keyChars[0] ^= c;
        stateCopy[2] += (char) shift;
        int length = encoded.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // Advances the key stream before each character
            BlockMixer.mixRound(keyChars, stateCopy, i);
            result[i] = (char) (encoded[i] ^ keyChars[(i + 3) % 4] ^ streamKey ^ streamOffset ^ streamChar);
        }
        return new String(result);
    }

    private static String decodeString(int lengthDelta, int charDelta, short addend, byte mask, int index) {
        if (byteTable != null && byteTable.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        int length = lengthBase + lengthDelta;
        // A length of -1 means the length is read from the table
        boolean fromTable = length == -1;
        if (fromTable) {
            if (byteTable != null) {
                length = (byte) (byteTable[tableOffset + index] + lengthBase);
            } else {
                length = (short) (shortTable[tableOffset + index] + lengthBase);
            }
        }
        if (length > 0) {
            int position = tableOffset + (index + length - 2) + (fromTable ? 1 : 0);
            char c = (char) (charBase + charDelta);
            builder.append(c);
            for (int i = 1; i < length; i++) {
                if (byteTable != null) {
                    c += (byte) (byteTable[position] + addend) ^ mask;
                } else {
                    c += (short) (shortTable[position] + addend) ^ mask;
                }
                position--;
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * A listener that receives each generated event.
     *
     */
    public interface EventListener {
        void onEventGenerated(final JSONObject eventJSON);
    }
}
