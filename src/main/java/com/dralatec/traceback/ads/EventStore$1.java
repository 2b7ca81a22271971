package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class EventStore$1 extends SafeRunnable {
    private static int opIndex = 0;
    private static int opStep = 1;
    private static char[] keyChars = { '*'
        }; private static long keyMask = 4013210887741286089L;

    private EventStore eventStore;
    final EventStore.CountCallback callback;

    EventStore$1(EventStore eventStore, EventStore.CountCallback callback) {
        this.eventStore = eventStore;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        final int totalEventsInStore = this.eventStore.store.countPlain(new StringBuilder().append(this.eventStore.prefix).append(decodeString( 0, '\u0000', 1)
        .intern()).toString());
        MainThread.runOnMainThread(new EventStore$1$2(this, totalEventsInStore));
        int i2 = opStep + 97;
        opIndex = i2 % 128;
        if (i2 % 2 != 0) {
        }
    }

    private static String decodeString(int i, char c, int i2) {
        int i3 = opIndex + 79;
        opStep = i3 % 128;
        char[] cArr = new char[i2];
        int i4 = i3 % 2 == 0 ? 1 : 0;
        while (i4 < i2) {
            int i6 = opIndex + 91;
            opStep = i6 % 128;
            long j;
            if (i6 % 2 == 0) {
                j = (((long) keyChars[i * i4]) + (((long) i4) % keyMask)) & ((long) c);
                cArr[i4] = (char) ((int) j);
                i4 += 96;
            } else {
                j = (((long) keyChars[i + i4]) ^ (((long) i4) * keyMask)) ^ ((long) c);
                cArr[i4] = (char) ((int) j);
                i4++;
            }
        }
        return new String(cArr);
    }
}
