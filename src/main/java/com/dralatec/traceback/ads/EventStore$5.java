package com.dralatec.traceback.ads;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONException;

final class EventStore$5 extends SafeRunnable {
    private static short[] keyShorts;
    private static int opIndex = 0;
    private static int opStep = 1;
    private static byte[] keyBytes = {
    }; private static int keyBias = -983660958; private static int keyStep = 122; private static int keySeed = 1565216525;

    private EventStore eventStore;
    private RequestEnvelope envelope;
    private Runnable done;

    EventStore$5(EventStore eventStore, RequestEnvelope envelope, Runnable done){
        this.eventStore = eventStore;
        this.envelope = envelope;
        this.done = done;
    }

    @Override
    public final void safeRun() {
        int i;
        switch (eventStore.store.countPlain(new StringBuilder().append(eventStore.prefix).append(decodeString(-1565216525, (byte) 0, (short) 0, -121, 983661000).intern()).toString()) <= eventStore.limit ? 0 : 1) {
            default:
                String key = new StringBuilder().append(eventStore.prefix).append(envelope.getRequestId()).toString();
                if (TextUtils.isEmpty(key)) {
                    LogUtils.LogError(new StringBuilder().append(EventStore.decodeString(null, null, 127, "").intern()).append(eventStore.storeName).append(EventStore.decodeString(null, null, 127, "").intern()).toString(), decodeString(-1565216525, (byte) 0, (short) 0, -77, 983661042).intern());
                    i = opStep + 65;
                    opIndex = i % 128;
                    if (i % 2 != 0) {
                        int i1 = 86 / 0;
                    }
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
                if (i % 2 != 0) {
                }
                LogUtils.LogDebug(new StringBuilder().append(EventStore.decodeString(null, null, 127, "").intern()).append(eventStore.storeName).append(EventStore.decodeString(null, null, 127, "").intern()).toString(), decodeString(-1565216481, (byte) 0, (short) 0, -107, 983661025).intern(), jsonBody);
                eventStore.store.putPlain(key, jsonBody);
                // after saving, fall through to notify the caller like when the store is full
            case 1:
                if (done != null) {
                    MainThread.runOnMainThread(this.done);
                }
                i = opIndex + 89;
                opStep = i % 128;
                if (i % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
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
            if (i5 % 2 == 0) {
                byte[] bArr = keyBytes;
                ((EventStore$5) null).hashCode();
                hasBytes = bArr != null;
            } else {
                hasBytes = keyBytes != null;
            }
            if (hasBytes) {
                int i6 = opIndex + 113;
                opStep = i6 % 128;
                if (i6 % 2 == 0) {
                }
                i4 = (byte) (keyBytes[keySeed + i] + keyStep);
            } else {
                i4 = (short) (keyShorts[keySeed + i] + keyStep);
            }
        }
        if (i4 > 0) {
            int i7 = opIndex + 9;
            opStep = i7 % 128;
            if (i7 % 2 == 0) {
            }
            int i5 = (((i + i4) - 2) + keySeed) + (fromTable ? 1 : 0);
            char c = (char) (keyBias + i3);
            stringBuilder.append(c);
            for (int i6 = 1; i6 < i4; i6++) {
                int i8 = opStep + 77;
                opIndex = i8 % 128;
                if (i8 % 2 != 0) {
                }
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
