package com.dralatec.traceback.ads;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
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

    public EventStore(String storeName, String prefix, AsyncStore store) {
        this(storeName, prefix, store, (byte) 0);
    }
    private EventStore(String storeName, String prefix, AsyncStore store, byte buntu) {
        this.prefix = prefix;
        this.limit = 10000;
        this.storeName = storeName;
        this.store = store;
    }

    public static RequestEnvelope parseEvent(JSONObject jsonEvent) {
        RequestEnvelope event = new RequestEnvelope(jsonEvent);
        rollIndex = (rollBase + 1) % 128;
        return event;
    }

    /**
     * Loads up to {@code maxEvents} from the {@link EventStore}
     *
     * @param maxEvents maximum number of events to load from the store.
     * @param callback receives the loaded {@link RequestEnvelope} list on the main thread
     */
    public final void loadEvents(int maxEvents, ListCallback callback) {
        AsyncStore.getHandler().post(new LoadTask(this, maxEvents, callback));
        rollIndex = (rollBase + 47) % 128;
    }

    /**
     * Count events currently saved in {@link EventStore}
     *
     * @param callback receives the number of events saved in {@link EventStore} on the main thread
     */
    public final void countEvents(CountCallback callback) {
        AsyncStore.getHandler().post(new CountTask(this, callback));
        rollIndex = (rollBase + 89) % 128;
    }

    /**
     * Saves a {@link RequestEnvelope} in the {@link EventStore}
     *
     * @param request the event represented as a {@link RequestEnvelope}
     * @param successCallback a {@link Runnable} object which will be run on the main thread once the event
     *                        was saved or the store is already full
     */
    public final void saveEvent(final RequestEnvelope request, final Runnable successCallback) {
        AsyncStore.getHandler().post(new SaveTask(this, request, successCallback));
        rollIndex = (rollBase + 51) % 128;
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
            for (int i8 = i7; i8 < length2; i8++) {
                cArr3[i8] = (char) (cArr[charArray[(length2 - 1) - i8] - i] - i2);
            }
            str3 = new String(cArr3);
        } else {
            int length3 = ints.length;
            char[] cArr4 = new char[length3];
            int i10 = rollBase + 11;
            rollIndex = i10 % 128;
            for (int i12 = 0; i12 < length3; i12++) {
                int i13 = rollBase + 21;
                rollIndex = i13 % 128;
                cArr4[i12] = (char) (cArr[ints[(length3 - 1) - i12] - i] - i2);
            }
            str3 = new String(cArr4);
        }
        return str3;
    }

    static final class CountTask extends SafeRunnable {
        private static int opIndex = 0;
        private static int opStep = 1;
        private static char[] keyChars = { '*'
            }; private static long keyMask = 4013210887741286089L;

        private EventStore eventStore;
        final EventStore.CountCallback callback;

        CountTask(EventStore eventStore, EventStore.CountCallback callback) {
            this.eventStore = eventStore;
            this.callback = callback;
        }

        @Override
        public final void safeRun() {
            final int totalEventsInStore = this.eventStore.store.countPlain(new StringBuilder().append(this.eventStore.prefix).append(decodeString( 0, '\u0000', 1)
            .intern()).toString());
            MainThread.runOnMainThread(new CountResult(this, totalEventsInStore));
            int i2 = opStep + 97;
            opIndex = i2 % 128;
        }

        private static String decodeString(int i, char c, int i2) {
            opStep = (opIndex + 79) % 128;
            char[] cArr = new char[i2];
            int i4 = 0;
            while (i4 < i2) {
                opStep = (opIndex + 91) % 128;
                long j;
                j = (((long) keyChars[i + i4]) ^ (((long) i4) * keyMask)) ^ ((long) c);
                cArr[i4] = (char) ((int) j);
                i4++;
            }
            return new String(cArr);
        }
    }

    static final class CountResult extends SafeRunnable {
        private CountTask owner;
        private int count;

        CountResult(CountTask owner, int count){
            this.owner=owner;
            this.count=count;
        }

        @Override
        public final void safeRun() {
            this.owner.callback.onCounted(this.count);
        }
    }

    static final class LoadTask extends SafeRunnable {
        private static int opIndex = 0;
        private static int opStep = 1;
        private static long keyMask = -5109955010813310948L;

        private EventStore eventStore;
        private int limit;
        final EventStore.ListCallback callback;

        LoadTask(EventStore eventStore, int limit, EventStore.ListCallback callback){
            this.eventStore = eventStore;
            this.limit = limit;
            this.callback=callback;
        }

        @Override
        public final void safeRun() {
            List<RequestEnvelope> events = new ArrayList();
            for (String eventStr : this.eventStore.store.getAllLimited(new StringBuilder().append(this.eventStore.prefix).append(decodeString("").intern()).toString(), this.limit).values()) {
                try {
                    JSONObject jsonData = new JSONObject(eventStr);
                    events.add(new RequestEnvelope(jsonData.getJSONObject(decodeString("").intern()), true, jsonData.getString(decodeString("").intern())));
                } catch (Exception e) {
                    LogUtils.LogError(new StringBuilder().append(EventStore.decodeString(null, null, 127, "").intern()).append(this.eventStore.storeName).append(EventStore.decodeString(null, null, 127, "").intern()).toString(), new StringBuilder().append(decodeString("").intern()).append(eventStr).toString());
                    continue;
                }
                int i2 = opIndex + 119;
                opStep = i2 % 128;
            }
            MainThread.runOnMainThread(new LoadResult(this, events));

        }

        @Override
        public final void onThrowableCaught(Throwable throwable) {
            super.onThrowableCaught(throwable);
            MainThread.runOnMainThread(new LoadFailed(this));
            int i2 = opStep + 119;
            opIndex = i2 % 128;
        }

        private static String decodeString(String str) {
            int i = opIndex + 79;
            opStep = i % 128;
            char[] toCharArray = str == null ? null : str.toCharArray();
            if (toCharArray.length == 0) return "";
            char c = toCharArray[0];
            char[] cArr = new char[(toCharArray.length + -1)];
            int i2 = 1;
            while (i2 < toCharArray.length) {
                opStep = (opIndex + 39) % 128;
                long j;
                j = (((long) toCharArray[i2]) ^ ((long) (i2 * c))) ^ keyMask;
                cArr[i2 + -1] = (char) ((int) j);
                i2++;
            }
            return new String(cArr);
        }
    }

    static final class LoadResult extends SafeRunnable {
        private LoadTask owner;
        private List loaded;

        LoadResult(LoadTask owner, List loaded){
            this.owner=owner;
            this.loaded=loaded;
        }

        @Override
        public final void safeRun() {
            this.owner.callback.onLoaded(loaded);
        }
    }

    static final class LoadFailed extends SafeRunnable {
        private LoadTask owner;

        LoadFailed(LoadTask owner){
            this.owner=owner;
        }

        @Override
        public final void safeRun() {
            this.owner.callback.onLoaded(new ArrayList());
        }
    }

    static final class SaveTask extends SafeRunnable {
        private static short[] keyShorts;
        private static int opIndex = 0;
        private static int opStep = 1;
        private static byte[] keyBytes = {
        }; private static int keyBias = -983660958; private static int keyStep = 122; private static int keySeed = 1565216525;

        private EventStore eventStore;
        private RequestEnvelope envelope;
        private Runnable done;

        SaveTask(EventStore eventStore, RequestEnvelope envelope, Runnable done){
            this.eventStore = eventStore;
            this.envelope = envelope;
            this.done = done;
        }

        @Override
        public final void safeRun() {
            int i;
            switch (eventStore.store.countPlain(new StringBuilder().append(eventStore.prefix).append(decodeString(-1565216525, (byte) 0, (short) 0, -121, 983661000).intern()).toString()) < eventStore.limit ? 0 : 1) {
                default:
                    String key = new StringBuilder().append(eventStore.prefix).append(envelope.getRequestId()).toString();
                    if (TextUtils.isEmpty(key)) {
                        LogUtils.LogError(new StringBuilder().append(EventStore.decodeString(null, null, 127, "").intern()).append(eventStore.storeName).append(EventStore.decodeString(null, null, 127, "").intern()).toString(), decodeString(-1565216525, (byte) 0, (short) 0, -77, 983661042).intern());
                        opIndex = (opStep + 65) % 128;
                        break;
                    }
                    String jsonBody;
                    try {
                        jsonBody = envelope.toJson().toString();
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                        break;
                    }
                    i = opStep + 121;
                    opIndex = i % 128;
                    LogUtils.LogDebug(new StringBuilder().append(EventStore.decodeString(null, null, 127, "").intern()).append(eventStore.storeName).append(EventStore.decodeString(null, null, 127, "").intern()).toString(), decodeString(-1565216481, (byte) 0, (short) 0, -107, 983661025).intern(), jsonBody);
                    eventStore.store.putPlain(key, jsonBody);
                    // after saving, fall through to notify the caller like when the store is full
                case 1:
                    if (done != null) {
                        MainThread.runOnMainThread(this.done);
                    }
                    opStep = (opIndex + 89) % 128;
                    break;
            }
        }

        private static String decodeString(int i, byte b, short s, int i2, int i3) {
            StringBuilder stringBuilder = new StringBuilder();
            int i4 = keyStep + i2;
            boolean fromTable = i4 == -1;
            if (fromTable) {
                int i5 = opIndex + 85;
                opStep = i5 % 128;
                boolean hasBytes;
                hasBytes = keyBytes != null;
                if (hasBytes) {
                    int i6 = opIndex + 113;
                    opStep = i6 % 128;
                    i4 = (byte) (keyBytes[keySeed + i] + keyStep);
                } else {
                    i4 = (short) (keyShorts[keySeed + i] + keyStep);
                }
            }
            if (i4 > 1 && keyBytes != null && keyBytes.length == 0) return "";
            if (i4 > 0) {
                int i7 = opIndex + 9;
                opStep = i7 % 128;
                int i5 = (((i + i4) - 2) + keySeed) + (fromTable ? 1 : 0);
                char c = (char) (keyBias + i3);
                stringBuilder.append(c);
                for (int i6 = 1; i6 < i4; i6++) {
                    int i8 = opStep + 77;
                    opIndex = i8 % 128;
                    if (keyBytes != null) {
                        c = (char) (((byte) (keyBytes[i5] + s) ^ b) + c);
                        int i9 = opStep + 123;
                        opIndex = i9 % 128;
                    } else {
                        c = (char) (((short) (keyShorts[i5] + s) ^ b) + c);
                    }
                    i5--;
                    stringBuilder.append(c);
                }
            }
            return stringBuilder.toString();
        }
    }
}
