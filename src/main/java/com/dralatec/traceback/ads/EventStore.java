package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONObject;

/**
 * An event store backed by {@link AsyncStore}
 */
public final class EventStore {
    static int rollIndex = 0;
    static int rollBase = 1;
    private static int keyOffset = 102;

    private static char[] keyTable = {
    }; private static boolean useCharArrayPath = true; private static boolean useByteArrayPath = true;

    private boolean closed = false;
    AsyncStore store;
    String storeName = "";
    String prefix = "";
    int limit = 0;

    public EventStore(String theStoreName, String prefix, AsyncStore store) {
        this(theStoreName, prefix, store, (byte) 0);
    }
    private EventStore(String theStoreName, String prefix, AsyncStore store, byte buntu) {
        this.prefix = prefix;
        this.limit = 10000;
        this.storeName = theStoreName;
        this.store = store;
    }

    public static RequestEnvelope parseEvent(JSONObject jsonEvent) {
        RequestEnvelope event = new RequestEnvelope(jsonEvent);
        int i2 = rollBase + 1;
        rollIndex = i2 % 128;
        switch (i2 % 2 != 0 ? (char) '\'' : '=') {
            case '\'':
                ((EventStore) null).hashCode();
                break;
        }
        return event;
    }

    /**
     * Loads up to {@code maxEvents} from the {@link EventStore}
     *
     * @param maxEvents maximum number of events to load from the store.
     * @param callback receives the loaded {@link RequestEnvelope} list on the main thread
     */
    public final void loadEvents(int maxEvents, ListCallback callback) {
        AsyncStore.getHandler().post(new EventStore$4(this, maxEvents, callback));
        int i2 = rollBase + 47;
        rollIndex = i2 % 128;
        switch (i2 % 2 != 0 ? '\\' : '%') {
            case '\\':
                int i3 = 29 / 0;
                break;
        }
    }

    /**
     * Count events currently saved in {@link EventStore}
     *
     * @param callback receives the number of events saved in {@link EventStore} on the main thread
     */
    public final void countEvents(CountCallback callback) {
        AsyncStore.getHandler().post(new EventStore$1(this, callback));
        int i2 = rollBase + 89;
        rollIndex = i2 % 128;
        switch (i2 % 2 != 0 ? '\'' : '7') {
            case '\'':
                int i3 = 72 / 0;
                break;
        }
    }

    /**
     * Saves a {@link RequestEnvelope} in the {@link EventStore}
     *
     * @param request the event represented as a {@link RequestEnvelope}
     * @param successCallback a {@link Runnable} object which will be run on the main thread once the event
     *                        was saved or the store is already full
     */
    public final void saveEvent(final RequestEnvelope request, final Runnable successCallback) {
        AsyncStore.getHandler().post(new EventStore$5(this, request, successCallback));
        int i2 = rollBase + 51;
        rollIndex = i2 % 128;
        switch (i2 % 2 != 0 ? '`' : 'K') {
            case '`':
                int i3 = 40 / 0;
                break;
        }
    }

    /**
        * Deletes one event by {@code requestId}
        *
        * @param request the event represented as a {@link RequestEnvelope}
        */
       public final void deleteEvent(final RequestEnvelope request) {

           AsyncStore.getHandler().post(new SafeRunnable() {
               @Override
               public final void safeRun() {
                          store.removePlain(prefix + request.getRequestId());
                              }
        });
        int i2 = rollBase + 81;
        rollIndex = i2 % 128;
        if (i2 % 2 != 0) {
        }
    }

    public interface ListCallback{
        void onLoaded(List<RequestEnvelope> list);
    }

    public interface CountCallback{
        void onCounted(int count);
    }

    static String decodeString(int[] ints, String str, int i, String str2) {
        String str3;
        byte[] bytes = str2 == null ? null : str2.getBytes(Charset.forName("ISO-8859-1"));
        char[] charArray = str == null ? null : str.toCharArray();
        char[] cArr = keyTable;
        int i2 = keyOffset;
        if (useByteArrayPath) {
            int i3 = rollIndex + 67;
            rollBase = i3 % 128;
            if (i3 % 2 == 0) {
            }
            int length = bytes.length;
            char[] cArr2 = new char[length];
            for (int i5 = 0; i5 < length; i5++) {
                cArr2[i5] = (char) (cArr[bytes[(length - 1) - i5] + i] - i2);
            }
            str3 = new String(cArr2);
        } else if (useCharArrayPath) {
            int length2 = charArray.length;
            int i6 = rollBase + 91;
            rollIndex = i6 % 128;
            int i7 = i6 % 2 != 0 ? 1 : 0;
            char[] cArr3 = new char[length2];
            int i9 = rollBase + 47;
            rollIndex = i9 % 128;
            if (i9 % 2 != 0) {
            }
            for (int i8 = i7; i8 < length2; i8++) {
                cArr3[i8] = (char) (cArr[charArray[(length2 - 1) - i8] - i] - i2);
            }
            str3 = new String(cArr3);
        } else {
            int length3 = ints.length;
            char[] cArr4 = new char[length3];
            int i10 = rollBase + 11;
            rollIndex = i10 % 128;
            if (i10 % 2 != 0) {
            }
            for (int i12 = 0; i12 < length3; i12++) {
                int i13 = rollBase + 21;
                rollIndex = i13 % 128;
                if (i13 % 2 != 0) {
                }
                cArr4[i12] = (char) (cArr[ints[(length3 - 1) - i12] - i] - i2);
            }
            str3 = new String(cArr4);
        }
        return str3;
    }
}
