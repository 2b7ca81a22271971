/*
 * In-process publish and subscribe over LocalBroadcaster. post turns an event name into an Intent
 * action and sends its JSON as a string extra; payload objects never travel in the Intent, they
 * are stored in a static map under random UUIDs and only the UUIDs are sent. register wraps a
 * LocalEvent in a BroadcastReceiver filtered on the event name and counts receivers per name; each
 * delivery fetches the payloads, lowers a per-payload pending count and drops the payload once the
 * last expected receiver has seen it. All the static maps are guarded by the
 * LocalEventManager.class lock, through synchronized static methods or synchronized blocks.
 */
package com.dralatec.traceback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dralatec.traceback.ads.BroadcastKeys;
import com.dralatec.traceback.ads.ErrorLogger;
import com.dralatec.traceback.ads.LocalBroadcaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalEventManager {

    /**
     * Key characters used to decode the separator string.
     */
    private static char[] keyChars;

    /**
     * A map holding the payloads. The payload is saved once and resides here till it is consumed
     * by all the related receivers of the event.
     */
    private static Map<String, Object> payloads = new HashMap<String, Object>();

    /**
     * This map keeps the number of registered receivers for each event.
     */
    private static Map<String, Integer> receiveCounts = new HashMap<String, Integer>();

    /**
     * This map keeps the number of pending receivers for some event when the event is broadcasted.
     */
    private static Map<String, Integer> pendingCounts = new HashMap<String, Integer>();

    /**
     * This map keeps the event name each registered receiver was registered for.
     */
    private static Map<BroadcastReceiver, String> receiverEvents = new HashMap<BroadcastReceiver, String>();


    /**
     * Broadcasts an event with optional payloads.
     * @param context: Your application context to send the broadcast
     * @param eventName: Your receivers should be registered to specific even names. This is where
     *                 you pass that event name.
     * @param json: The JSON message that will be sent in this broadcast
     * @param payloads: Optional payloads
     */
    public static void post(Context context, String eventName, JSONObject json,
                            Object... payloads) {
        // json must not be null, because toString is called on it directly.
        Intent intent = new Intent(eventName)
            .putExtra(BroadcastKeys.EXTRA_JSON, json.toString());

        // An explicit null varargs array means the event carries no payloads at all.
        if (payloads != null) {
            for (int i = 0; i < payloads.length; i++) {
                // Payloads are keyed by the prefix plus their index, 0 to n-1 with no gaps,
                // because the receiver stops reading at the first missing index; for example, two
                // payloads produce the prefix with 0 and the prefix with 1.
                intent.putExtra(BroadcastKeys.EXTRA_PAYLOAD_PREFIX + i, storePayload(payloads[i], eventName));
            }
        }

        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Keeps the payload until every receiver registered right now has consumed it; the pending
     * count is a snapshot of receiveCounts, so three registered receivers give 3, and the value is
     * null when none is registered.
     */
    private static synchronized String storePayload(Object payload, String eventName) {
        String uuid = UUID.randomUUID().toString();
        payloads.put(uuid, payload);
        // The key is the event name, a separator and the UUID, built the same way the receiver
        // builds it when it counts down.
        pendingCounts.put(eventName + decode("", new int[]{}, false).intern() + uuid,
                receiveCounts.get(eventName));
        return uuid;
    }

    /**
     * Returns null for a null UUID as well as for one whose payload was never stored or has
     * already been removed.
     */
    private static synchronized Object fetchPayload(String uuid) {
        return uuid != null ? payloads.get(uuid) : null;
    }

    /**
     * Registers the related receivers to specific events. The {@link LocalEvent} instance will
     * receive all broadcasted events, the internal expected count will be set the number of
     * receivers for the same event.
     * @param context: The same context that is used in broadcasting the event
     * @param eventName: The name of the event to register for
     * @param localEvent: An instance of {@link LocalEvent}, passed by reference
     */
    public static void register(Context context, final String eventName,
                                final LocalEvent localEvent) {
        // Every call makes a new receiver, so registering one LocalEvent twice delivers each event
        // to it twice.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            private final char[] stringChars = {};
            private static final long STRING_KEY = 7002645229739584066L;

            @Override
            public final void onReceive(Context context, Intent intent) {
                final String SEPARATOR = decodeString(84, '\ud7cc', 1).intern();
                final String TAG = decodeString(0, '\ua305', 32).intern();
                // This debug line, with the action and all the extras, shows only when
                // LogUtils.logDebug is set.
                LogUtils.LogDebug(TAG, decodeString(32, '\0', 15).intern() + intent.getAction()
                        + decodeString(47, '\u5f29', 13).intern() + intent.getExtras());

                // Starts as an empty object so that onEvent gets a non-null JSON even when the
                // extra is missing or cannot be parsed.
                JSONObject json = new JSONObject();
                List<String> uuidList = new ArrayList<String>();
                List<Object> payloads = new ArrayList<Object>();

                try {
                    String jsonString = intent.getStringExtra(BroadcastKeys.EXTRA_JSON);
                    json = (jsonString != null)
                            ? new JSONObject(jsonString) : json;

                    // Reads payload UUIDs in index order until the first missing one; a payload
                    // already removed still adds a null, so each position in the list matches its
                    // index in the sender's array.
                    int i = 0;
                    while (true) {
                        String uuid = intent.getStringExtra(BroadcastKeys.EXTRA_PAYLOAD_PREFIX + i);
                        if (uuid == null) {
                            break;
                        }
                        uuidList.add(uuid);
                        Object payload = fetchPayload(uuid);
                        payloads.add(payload);

                        LogUtils.LogDebug(TAG, decodeString(60, '\u20f5', 13).intern() + payload
                                + decodeString(73, '\u7b14', 11).intern() + uuid);

                        i++;
                    }

                    // Held on the same class lock as storePayload and register, so the count-down
                    // cannot interleave with a post or a registration.
                    synchronized (LocalEventManager.class) {
                        for (String uuid : uuidList) {
                            String pendingKey = intent.getAction() + SEPARATOR + uuid;
                            Integer pending = pendingCounts.get(pendingKey);
                            // A null count means none was stored or it was already removed; 1
                            // means this receiver is the last one expected. For example, a count
                            // of 2 becomes 1 on the first delivery, and the second delivery
                            // removes the payload and its count.
                            if (pending == null || pending == 1) {
                                LocalEventManager.payloads.remove(uuid);
                                pendingCounts.remove(eventName + SEPARATOR + uuid);
                            } else {
                                pendingCounts.put(eventName + SEPARATOR + uuid, pending - 1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.LogError(TAG, decodeString(85, '\ufb65', 39).intern() + eventName);
                    LogUtils.LogError(TAG, decodeString(124, '\0', 8).intern()
                            + e.getLocalizedMessage());
                }

                try {
                    // The payload array keeps the posting order, so LocalEvent.getParam(i, params)
                    // returns the i-th posted payload.
                    localEvent.onEvent(json, payloads.toArray());
                } catch (Throwable t) {
                    // Errors thrown by the listener are reported and logged, never rethrown.
                    try {
                        // For the report, the event name is cut to the part after the first
                        // separator, when it contains one.
                        String eventNow = eventName;
                        if (eventNow.contains(SEPARATOR)) {
                            eventNow = eventNow.substring(eventNow.indexOf(SEPARATOR) + 1);
                        }
                        // The report and the logs sit in their own try, and any failure there is
                        // swallowed so that a broken logger cannot escape onReceive.
                        ErrorLogger.logMessage(TAG,
                                decodeString(132, '\0', 21).intern() + eventName,
                                decodeString(153, '\0', 6).intern() + eventNow
                                        + decodeString(159, '\u51d1', 1).intern(),
                                t);
                        LogUtils.LogError(TAG, decodeString(132, '\0', 21).intern() + eventNow);
                        LogUtils.LogError(TAG, decodeString(160, '\0', 8).intern(), t);
                    } catch (Exception e) {
                    }
                }
            }

            // Returns an empty string when the table is empty; otherwise it XORs each char at
            // offset + i with i times STRING_KEY and with the mask.
            private String decodeString(int offset, char mask, int length) {
                if (stringChars.length == 0) return "";
                char[] chars = new char[length];
                for (int i = 0; i < length; i++) {
                    chars[i] = (char) (stringChars[offset + i] ^ i * STRING_KEY ^ mask);
                }
                return new String(chars);
            }
        };

        // The receiver is stored before registration because unregister finds it only through the
        // LocalEvent; a second register overwrites the stored one.
        localEvent.setBroadcastReceiver(broadcastReceiver);

        LocalBroadcaster.getInstance(context)
                .registerReceiver(broadcastReceiver, new IntentFilter(eventName));

        // The count is raised only after the receiver is registered, and storePayload copies it as
        // the pending count. For example, two registrations for one name give 2.
        synchronized (LocalEventManager.class) {
            Integer receiveCount = receiveCounts.get(eventName);
            receiveCount = (receiveCount == null) ? 0 : receiveCount;
            receiveCounts.put(eventName, receiveCount + 1);
            receiverEvents.put(broadcastReceiver, eventName);
        }
    }

    /**
     * Unregisters the passed {@link LocalEvent} from broadcasts.
     * @param context: The same context that is used in broadcasting the event
     * @param localEvent: The same instance of {@link LocalEvent} that was registered
     */
    public static void unregister(Context context, LocalEvent localEvent) {
        LocalBroadcaster.getInstance(context).unregisterReceiver(
                localEvent.getBroadcastReceiver());

        synchronized (LocalEventManager.class) {
            // The receiver is removed from the map, so a second unregister of the same LocalEvent
            // finds no name and does not lower the count again.
            String eventName = receiverEvents.remove(localEvent.getBroadcastReceiver());
            if (eventName != null) {
                receiveCounts.put(eventName, receiveCounts.get(eventName) - 1);
            }
        }
    }

    /**
     * Copies length chars from keyChars at params[0]. With mask bytes, each char becomes twice the
     * char plus its mask bit minus the previous result, so {3,5} with bits {1,0} gives 7 and then
     * 3. It then rotates left by params[3] (abcd by 1 gives bcda), optionally reverses, and
     * subtracts params[2] from each char. Empty params return "" before any of this; otherwise
     * params needs 4 entries and the mask at least length bytes.
     */
    private static String decode(String mask, int[] params, boolean reverse) {
        try {
            byte[] bits = mask != null ? mask.getBytes("ISO-8859-1") : null;
            if (params.length == 0) return "";
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] chars = new char[length];
            System.arraycopy(keyChars, offset, chars, 0, length);
            if (bits != null) {
                char[] result = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    if (bits[i] == 1) {
                        result[i] = (char) ((chars[i] << 1) + 1 - previous);
                    } else {
                        result[i] = (char) ((chars[i] << 1) - previous);
                    }
                    previous = result[i];
                }
                chars = result;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                System.arraycopy(copy, rotation, chars, 0, length - rotation);
            }
            if (reverse) {
                char[] reversed = new char[length];
                for (int i = 0; i < length; i++) {
                    reversed[i] = chars[length - i - 1];
                }
                chars = reversed;
            }
            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    chars[i] -= shift;
                }
            }
            return new String(chars);
        } catch (Throwable t) {
            // Every failure, including the checked encoding exception, is rethrown unchanged, not
            // wrapped.
            throw sneakyThrow(t);
        }
    }

    static void initKeyChars() {
        keyChars = new char[]{'<'};
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Runs once when the class loads, so keyChars is set before any decode call.
        initKeyChars();
    }
}
