package com.dralatec.traceback.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Provides activity lifecycle events to {@link AppStateCallbacks} implementations. */
public abstract class ActivityLifecycleTracker {
    /** Whether the most recently stopped activity was changing its configuration. */
    boolean configChanging = false;
    private Set<AppStateCallbacks> listeners = new HashSet<>();

    private static ActivityLifecycleTracker instance;
    // Counters whose parity selects between the branches below.
    private static int flowIndexNext = 1;
    private static int flowIndex = 0;
    private static char decodeKey = (char) 0x5;
    private static char[] decodeTable = {};

    public static synchronized ActivityLifecycleTracker getInstance() {
        int flowTmp = flowIndexNext + 25;
        flowIndex = flowTmp % 128;
        if (instance != null) {
            return instance;
        }
        ActivityLifecycleTracker tracker;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tracker = new Api14Tracker();
        } else {
            tracker = new FallbackTracker();
            LogUtils.LogDebug((decryptString(37, "", (byte) 0x2C)).intern(), (decryptString(41, "", (byte) 0x54)).intern());
            flowTmp = flowIndexNext + 43;
            flowIndex = flowTmp % 128;
        }
        instance = tracker;
        return instance;
    }

    static final class FallbackTracker extends ActivityLifecycleTracker {
        private static int flowIndex = 0;
        private static int flowIndexNext = 1;
        private static char decodeKey2 = (char) 0x3;
        private static char[] decodeTable2 = {};
        private Context context;

        private FallbackTracker() {
        }

        @Override
        public final synchronized void register(Application application, Activity launcherActivity) {
            int flowCheck = flowIndexNext + 5;
            flowIndex = flowCheck % 128;
            if (application != null) {
                this.context = application.getApplicationContext();
                return;
            }
            if (launcherActivity != null) {
                int flowCheck2 = flowIndex + 55;
                flowIndexNext = flowCheck2 % 128;
                this.context = launcherActivity.getApplicationContext();
            }
        }

        @Override
        public final Activity getCurrentActivity() {
            int flowTmp;
            flowTmp = flowIndexNext + 87;
            flowIndex = flowTmp % 128;
            flowTmp = flowIndexNext + 43;
            flowIndex = flowTmp % 128;
            return null;
        }

        @Override
        public final boolean isInForeground() {
            int flowTmp, flowCheck;
            flowTmp = flowIndexNext + 109;
            flowIndex = flowTmp % 128;
            List<ActivityManager.RunningAppProcessInfo> procs;
            if (flowTmp % 2 != 0) {
                procs = ((ActivityManager) (this.context.getSystemService((decryptString2(34, "", (byte) 0x75)).intern()))).getRunningAppProcesses();
            } else {
                procs = ((ActivityManager) (this.context.getSystemService((decryptString2(8, "", (byte) 0x2C)).intern()))).getRunningAppProcesses();
            }
            if (procs != null) {
                String packageName = this.context.getPackageName();
                flowCheck = flowIndex + 101;
                flowIndexNext = flowCheck % 128;
                for (ActivityManager.RunningAppProcessInfo appProcess : procs) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (appProcess.processName.equals(packageName)) {
                            flowCheck = flowIndexNext + 75;
                            flowIndex = flowCheck % 128;
                            return true;
                        }
                    }
                }
                return false;
            }
            flowCheck = flowIndex + 73;
            flowIndexNext = flowCheck % 128;
            return false;
        }

        private static String decryptString2(int decryptLen, String msg, byte shift) {
            if (msg == null || msg.isEmpty()) return "";
            int flowCheck2 = flowIndex + 123;
            flowIndexNext = flowCheck2 % 128;
            char[] decryptChars;
            if (msg != null) {
                decryptChars = msg.toCharArray();
            } else {
                decryptChars = null;
            }
            char[] decTable = decodeTable2;
            char decKey = decodeKey2;
            char[] result = new char[decryptLen];
            int decryptString_len = decryptLen;
            if (decryptString_len % 2 != 0) {
                int flowTemp = flowIndexNext + 73;
                flowIndex = flowTemp % 128;
                decryptString_len--;
                result[decryptString_len] = (char) (decryptChars[decryptString_len] - shift);
            }
            if (decryptString_len > 1) {
                int flowTemp = flowIndex + 103;
                flowIndexNext = flowTemp % 128;
                for (int i = 0; i < decryptString_len; i += 2) {
                    char first = decryptChars[i];
                    char second = decryptChars[i + 1];
                    if (first == second) {
                        int flowCheck = flowIndex + 47;
                        flowIndexNext = flowCheck % 128;
                        if (flowCheck % 2 == 0) {
                            result[i] = (char) (first >>> shift);
                            result[i << 0] = (char) (second * shift);
                        } else {
                            result[i] = (char) (first - shift);
                            result[i + 1] = (char) (second - shift);
                        }
                    } else {
                        int firstRow = IntMath.divide(first, decKey);
                        int firstColumn = IntMath.remainder(first, decKey);
                        int secondRow = IntMath.divide(second, decKey);
                        int secondColumn = IntMath.remainder(second, decKey);
                        if (firstColumn == secondColumn) {
                            int nextFirstRow = IntMath.wrapIndex(firstRow, decKey);
                            int nextSecondRow = IntMath.wrapIndex(secondRow, decKey);
                            int firstIndex = IntMath.multiplyAdd(nextFirstRow, firstColumn, decKey);
                            int secondIndex = IntMath.multiplyAdd(nextSecondRow, secondColumn, decKey);
                            result[i] = decTable[firstIndex];
                            result[i + 1] = decTable[secondIndex];
                            int flowTmp = flowIndexNext + 71;
                            flowIndex = flowTmp % 128;
                        } else if (firstRow != secondRow) {
                            int firstIndex = IntMath.multiplyAdd(firstRow, secondColumn, decKey);
                            int secondIndex = IntMath.multiplyAdd(secondRow, firstColumn, decKey);
                            result[i] = decTable[firstIndex];
                            result[i + 1] = decTable[secondIndex];
                        } else {
                            int nextFirstColumn = IntMath.wrapIndex(firstColumn, decKey);
                            int nextSecondColumn = IntMath.wrapIndex(secondColumn, decKey);
                            int firstIndex = IntMath.multiplyAdd(firstRow, nextFirstColumn, decKey);
                            int secondIndex = IntMath.multiplyAdd(secondRow, nextSecondColumn, decKey);
                            result[i] = decTable[firstIndex];
                            result[i + 1] = decTable[secondIndex];
                        }
                    }
                }
            }
            return new String(result);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static final class Api14Tracker extends ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        private static int flowIndexNext2 = 0;
        private static int flowIndex = 1;
        private static char[] decodeTable = {};
        private static long decodeMultiplier = 756117897746643102L;
        private WeakReference<Application> application;
        private Map<Activity, Boolean> startedActivities = new WeakHashMap<>();
        private WeakReference<Activity> currentActivity;

        private Api14Tracker() {
        }

        @Override
        public final void register(Application application, Activity launcherActivity) {
            synchronized (this) {
                if (this.application == null) {
                    this.application = new WeakReference<>(application);
                    if (launcherActivity != null) {
                        this.currentActivity = new WeakReference<>(launcherActivity);
                        DeviceInfo.updateScreenSize(launcherActivity);
                        synchronized (this) {
                            this.startedActivities.put(launcherActivity, true);
                        }
                    }

                    application.registerActivityLifecycleCallbacks(this);
                }
            }
        }

        @Override
        public final Activity getCurrentActivity() {
            Activity activity = null;
            int flowCheck;
            if (this.currentActivity != null) {
                flowCheck = flowIndex + 115;
                flowIndexNext2 = flowCheck % 128;
                activity = this.currentActivity.get();
                flowCheck = flowIndex + 17;
                flowIndexNext2 = flowCheck % 128;
            }
            return activity;
        }

        @Override
        public final synchronized boolean isInForeground() {
            int flowCheck;
            flowCheck = flowIndex + 13;
            flowIndexNext2 = flowCheck % 128;
            if (this.startedActivities.size() > 0) {
                return true;
            }
            flowCheck = flowIndexNext2 + 97;
            flowIndex = flowCheck % 128;
            return false;
        }

        @Override
        public final void onActivityResumed(final Activity activity) {
            LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(37, '\u0233', 18)).intern() + activity);
            try {
                currentActivity = new WeakReference<>(activity);
                DeviceInfo.updateScreenSize(activity);
                Iterator<AppStateCallbacks> iterator = snapshotListeners().iterator();
                int flowTemp = flowIndex + 67;
                flowIndexNext2 = flowTemp % 128;
                while (iterator.hasNext()) {
                    iterator.next().onActivityResumed(activity);
                    flowTemp = flowIndexNext2 + 123;
                    flowIndex = flowTemp % 128;
                }
                flowTemp = flowIndexNext2 + 115;
                flowIndex = flowTemp % 128;
            } catch (Exception e) {
                ErrorLogger.logError((decryptString(0, '\u69dc', 37)).intern(), (decryptString(55, '\u0000', 26)).intern(), e, false);
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(81, '\u1126', 17)).intern() + activity);
            try {
                Iterator<AppStateCallbacks> iterator = snapshotListeners().iterator();
                int flowTemp = flowIndexNext2 + 115;
                flowIndex = flowTemp % 128;
                while (iterator.hasNext()) {
                    flowTemp = flowIndexNext2 + 107;
                    flowIndex = flowTemp % 128;
                    iterator.next().onActivityPaused(activity);
                }
                flowTemp = flowIndexNext2 + 43;
                flowIndex = flowTemp % 128;
            } catch (Exception e) {
                ErrorLogger.logError((decryptString(0, '\u69dc', 37)).intern(), (decryptString(98, '\ub0e2', 25)).intern(), e, false);
            }
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(123, '\u8170', 18)).intern() + activity);
            try {
                synchronized (ActivityLifecycleTracker.class) {
                    if (currentActivity == null) {
                        currentActivity = new WeakReference<>(activity);
                        DeviceInfo.updateScreenSize(activity);
                        ActivityLifecycleTracker.class.notifyAll();
                    }
                }
                for (AppStateCallbacks listener : snapshotListeners()) {
                    listener.onActivityCreated(activity, savedInstanceState);
                }
            } catch (Exception e) {
                ErrorLogger.logError((decryptString(0, '\u69dc', 37)).intern(), (decryptString(141, '\u2FEF', 26)).intern(), e, false);
            }
        }

        @Override
        public final void onActivityStarted(final Activity activity) {
            LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(167, '\u0000', 18)).intern() + activity);
            try {
                if (currentActivity == null) {
                    currentActivity = new WeakReference<>(activity);
                    DeviceInfo.updateScreenSize(activity);
                }
                synchronized (this) {
                    startedActivities.put(activity, true);
                }
                for (AppStateCallbacks listener : snapshotListeners()) {
                    listener.onActivityStarted(activity);
                }
                if (!activity.getLocalClassName().equals((decryptString(185, '\u0000', 43)).intern())) {
                    synchronized (this) {
                        if (startedActivities.size() == 1 && !configChanging) {
                            notifyAppReturnedToForeground(activity);
                            LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(228, '\u0000', 17)).intern());
                        } else {
                            LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(245, '\u0000', 16)).intern());
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError((decryptString(0, '\u69dc', 37)).intern(), (decryptString(261, '\u0000', 26)).intern(), e, false);
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(287, '\u98b2', 18)).intern() + activity);
            try {
                for (AppStateCallbacks listener : snapshotListeners()) {
                    listener.onActivityStopped(activity);
                }
                configChanging = activity.isChangingConfigurations();
                int startedCount = -1;
                synchronized (this) {
                    if (startedActivities.containsKey(activity)) {
                        startedActivities.remove(activity);
                        if (!activity.getLocalClassName().equals((decryptString(185, '\u0000', 43)).intern())) {
                            startedCount = startedActivities.size();
                        }
                    }
                }
                if (startedCount >= 0) {
                    if (startedCount == 0 && !configChanging) {
                        notifyAppSentToBackground(activity);
                        LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(305, '\u0000', 17)).intern());
                    } else {
                        LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(245, '\u0000', 16)).intern());
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError((decryptString(0, '\u69dc', 37)).intern(), (decryptString(322, '\u0000', 26)).intern(), e, false);
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(348, '\u0000', 28)).intern() + activity);
            try {
                Iterator<AppStateCallbacks> iterator = snapshotListeners().iterator();
                int flowTemp;
                while (iterator.hasNext()) {
                    flowTemp = flowIndex + 53;
                    flowIndexNext2 = flowTemp % 128;
                    iterator.next().onActivitySaveInstanceState(activity, outState);
                }
                flowTemp = flowIndex + 35;
                flowIndexNext2 = flowTemp % 128;
            } catch (Exception e) {
                ErrorLogger.logError((decryptString(0, '\u69dc', 37)).intern(), (decryptString(376, '\u0000', 36)).intern(), e, false);
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            LogUtils.LogDebug((decryptString(0, '\u69dc', 37)).intern(), (decryptString(412, '\u0000', 20)).intern() + activity);
            try {
                Iterator<AppStateCallbacks> iterator = snapshotListeners().iterator();
                int flowTemp = flowIndexNext2 + 5;
                flowIndex = flowTemp % 128;
                while (iterator.hasNext()) {
                    flowTemp = flowIndex + 41;
                    flowIndexNext2 = flowTemp % 128;
                    iterator.next().onActivityDestroyed(activity);
                }
            } catch (Exception e) {
                ErrorLogger.logError((decryptString(0, '\u69dc', 37)).intern(), (decryptString(432, '\u0000', 28)).intern(), e, false);
            }
        }

        private void notifyAppSentToBackground(Activity activity) {
            int flowTemp;
            flowTemp = flowIndexNext2 + 17;
            flowIndex = flowTemp % 128;
            Iterator<AppStateCallbacks> iterator = snapshotListeners().iterator();
            while (iterator.hasNext()) {
                flowTemp = flowIndex + 17;
                flowIndexNext2 = flowTemp % 128;
                iterator.next().onAppSentToBackground(activity);
            }
        }

        private void notifyAppReturnedToForeground(Activity activity) {
            int flowTemp;
            flowTemp = flowIndexNext2 + 91;
            flowIndex = flowTemp % 128;
            Iterator<AppStateCallbacks> iterator = snapshotListeners().iterator();
            while (iterator.hasNext()) {
                iterator.next().onAppReturnedToForeground(activity);
            }
            flowTemp = flowIndexNext2 + 103;
            flowIndex = flowTemp % 128;
        }

        private static String decryptString(int offset, char key, int length) {
            if (decodeTable.length == 0) return "";
            int index = 0;
            int flowTemp = flowIndex + 49;
            flowIndexNext2 = flowTemp % 128;
            char[] decryptChars = new char[length];
            if (flowTemp % 2 != 0) {
                index = 1;
            }
            while (index < length) {
                flowTemp = flowIndex + 17;
                flowIndexNext2 = flowTemp % 128;
                decryptChars[index] = (char) (int) (decodeTable[offset + index] ^ index * decodeMultiplier ^ key);
                index++;
            }
            String decoded = new String(decryptChars);
            flowTemp = flowIndex + 55;
            flowIndexNext2 = flowTemp % 128;
            return decoded;
        }
    }

    private static String decryptString(int decryptLen, String msg, byte shift) {
        if (msg == null || msg.isEmpty()) return "";
        int flowTemp = flowIndexNext + 91;
        flowIndex = flowTemp % 128;
        char[] decryptChars;
        if (msg != null) {
            int flowCheck = flowIndexNext + 119;
            flowIndex = flowCheck % 128;
            decryptChars = msg.toCharArray();
        } else {
            decryptChars = null;
        }
        char[] decTable = decodeTable;
        char decKey = decodeKey;
        char[] result = new char[decryptLen];
        int decryptString_len = decryptLen;
        if (decryptString_len % 2 != 0) {
            decryptString_len--;
            result[decryptString_len] = (char) (decryptChars[decryptString_len] - shift);
            int flowCheck = flowIndexNext + 113;
            flowIndex = flowCheck % 128;
        }
        if (decryptString_len > 1) {
            for (int i = 0; i < decryptString_len; i += 2) {
                char first = decryptChars[i];
                char second = decryptChars[i + 1];
                if (first == second) {
                    result[i] = (char) (first - shift);
                    result[i + 1] = (char) (second - shift);
                } else {
                    int firstRow = IntMath.divide(first, decKey);
                    int firstColumn = IntMath.remainder(first, decKey);
                    int secondRow = IntMath.divide(second, decKey);
                    int secondColumn = IntMath.remainder(second, decKey);
                    if (firstColumn == secondColumn) {
                        int flowTmp = flowIndex + 89;
                        flowIndexNext = flowTmp % 128;
                        int nextFirstRow = IntMath.wrapIndex(firstRow, decKey);
                        int nextSecondRow = IntMath.wrapIndex(secondRow, decKey);
                        int firstIndex = IntMath.multiplyAdd(nextFirstRow, firstColumn, decKey);
                        int secondIndex = IntMath.multiplyAdd(nextSecondRow, secondColumn, decKey);
                        result[i] = decTable[firstIndex];
                        result[i + 1] = decTable[secondIndex];
                    } else if (firstRow == secondRow) {
                        int flowTmp = flowIndexNext + 7;
                        flowIndex = flowTmp % 128;
                        int nextFirstColumn = IntMath.wrapIndex(firstColumn, decKey);
                        int nextSecondColumn = IntMath.wrapIndex(secondColumn, decKey);
                        int firstIndex = IntMath.multiplyAdd(firstRow, nextFirstColumn, decKey);
                        int secondIndex = IntMath.multiplyAdd(secondRow, nextSecondColumn, decKey);
                        result[i] = decTable[firstIndex];
                        result[i + 1] = decTable[secondIndex];
                    } else {
                        int firstIndex = IntMath.multiplyAdd(firstRow, secondColumn, decKey);
                        int secondIndex = IntMath.multiplyAdd(secondRow, firstColumn, decKey);
                        result[i] = decTable[firstIndex];
                        result[i + 1] = decTable[secondIndex];
                    }
                }
            }
        }
        String decoded = new String(result);
        flowTemp = flowIndexNext + 19;
        flowIndex = flowTemp % 128;
        return decoded;
    }

    private ActivityLifecycleTracker() {
    }

    public final synchronized void addListener(AppStateCallbacks listener) {
        int flowTemp;
        flowTemp = flowIndex + 11;
        flowIndexNext = flowTemp % 128;
        listeners.add(listener);
    }

    public final synchronized void removeListener(AppStateCallbacks listener) {
        int flowTmp;
        flowTmp = flowIndexNext + 121;
        flowIndex = flowTmp % 128;
        listeners.remove(listener);
    }

    protected final synchronized List<AppStateCallbacks> snapshotListeners() {
        List<AppStateCallbacks> temp;
        temp = new ArrayList<AppStateCallbacks>(listeners);
        int flowTemp = flowIndexNext + 117;
        flowIndex = flowTemp % 128;
        return temp;
    }

    public abstract void register(Application application, Activity launcherActivity);

    public abstract boolean isInForeground();

    public abstract Activity getCurrentActivity();
}
