package com.dralatec.traceback.ads;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class EventStore$4 extends SafeRunnable {
    private static int opIndex = 0;
    private static int opStep = 1;
    private static long keyMask = -5109955010813310948L;

    private EventStore eventStore;
    private int limit;
    final EventStore.ListCallback callback;

    EventStore$4(EventStore eventStore, int limit, EventStore.ListCallback callback){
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
            if (i2 % 2 == 0) {
            }
        }
        MainThread.runOnMainThread(new EventStore$4$2(this, events));

    }

    @Override
    public final void onThrowableCaught(Throwable throwable) {
        super.onThrowableCaught(throwable);
        MainThread.runOnMainThread(new EventStore$4$4(this));
        int i2 = opStep + 119;
        opIndex = i2 % 128;
        if (i2 % 2 != 0) {
        }
    }

    private static String decodeString(String str) {
        int i = opIndex + 79;
        opStep = i % 128;
        if (i % 2 == 0) {
        }
        char[] toCharArray = str == null ? null : str.toCharArray();
        char c = toCharArray[0];
        char[] cArr = new char[(toCharArray.length + -1)];
        int i2 = 1;
        while (i2 < toCharArray.length) {
            int i3 = opIndex + 39;
            opStep = i3 % 128;
            long j;
            if (i3 % 2 == 0) {
                j = ((long) (toCharArray[i2] | (i2 + c))) + keyMask;
                cArr[i2] = (char) ((int) j);
                i2 += 124;
            } else {
                j = (((long) toCharArray[i2]) ^ ((long) (i2 * c))) ^ keyMask;
                cArr[i2 + -1] = (char) ((int) j);
                i2++;
            }
        }
        return new String(cArr);
    }
}
