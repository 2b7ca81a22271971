/*
 * Keeps one holder per ad configuration in three keyed maps, for activity, window and view ads,
 * plus a session key that every holder receives. Each public method only schedules its work
 * through MainThread.runOnMainThread and then returns, so the map changes happen inside those
 * tasks rather than on the caller's thread. Every read and write of the three plain HashMaps in
 * these files is done inside such a task. Add methods build a key from the config and create or
 * update the matching holder, refresh pushes a new session key into all holders, and clear methods
 * empty a map and then detach or destroy what was in it. View ads go through ViewAdTask, which
 * reaches into viewAds and sessionKey directly.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.ViewFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AdManager2 {
    /**
     * Null until refresh runs, so holders created before the first refresh are built with null;
     * refresh later pushes the real value into all of them.
     */
    String sessionKey;
    private Map<String, ActivityAdHolder> activityAds = new HashMap();
    private Map<String, WindowAdHolder> windowAds = new HashMap();
    /**
     * Package-private, unlike the other two maps, so ViewAdTask can look up and insert view
     * holders itself.
     */
    Map<String, ViewAdHolder> viewAds = new HashMap();
    // Counters driving the opaque branch predicates below.
    static int sequenceA = 0;
    static int sequenceB = 1;
    private static int[] keyTable = {};

    public final void refresh(final UniqueId uniqueId) {
        final AdManager2 manager = this;
        MainThread.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // Set before the loops, so holders added by later tasks are also created with the
                // new key.
                manager.sessionKey = uniqueId.getUuid();
                for (ActivityAdHolder holder : manager.activityAds.values()) {
                    holder.refresh(manager.sessionKey);
                }
                for (WindowAdHolder holder : manager.windowAds.values()) {
                    holder.refresh(manager.sessionKey);
                }
                for (ViewAdHolder holder : manager.viewAds.values()) {
                    holder.refresh(manager.sessionKey);
                }
            }
        });
        // This counter update runs on the calling thread as soon as the task is handed over, not
        // when the task runs.
        int i = sequenceA + 103;
        sequenceB = i % 128;
    }

    public final void addActivityAd(final JSONObject adConfig, final IActivityAdListener listener, final AdFilter adFilter) {
        final AdManager2 manager = this;
        MainThread.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // The key joins several adConfig values, looked up by names from decodeText, with
                // another decodeText piece after the first. optString yields an empty string for a
                // missing name, so configs that agree on these values map to one holder, and later
                // calls update that holder instead of adding another.
                String key = new StringBuilder().append(adConfig.optString(decodeText(new int[0], 14).intern())).append(decodeText(new int[0], 1).intern()).append(adConfig.optString(decodeText(new int[0], 14).intern())).append(adConfig.optString(decodeText(new int[0], 13).intern())).append(adConfig.optString(decodeText(new int[0], 15).intern())).toString();
                ActivityAdHolder holder = manager.activityAds.get(key);
                if (holder == null) {
                    holder = new ActivityAdHolder(manager.sessionKey, adConfig);
                    manager.activityAds.put(key, holder);
                } else {
                    // An existing holder is updated in place rather than replaced, so it stays the
                    // one registered under this key.
                    holder.update(manager.sessionKey, adConfig);
                }
                holder.addListener(listener);
                // The filter is set on every call, whether the holder is new or reused.
                holder.setAdFilter(adFilter);
            }
        });
        int i = sequenceA + 59;
        sequenceB = i % 128;
    }

    public final void clearActivityAds() {
        final AdManager2 manager = this;
        MainThread.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // The holders are copied first because the map is cleared before they are
                // detached; iterating its values view after clear would find nothing.
                List<ActivityAdHolder> list = new ArrayList<>(manager.activityAds.values());
                manager.activityAds.clear();
                for (ActivityAdHolder holder : list) {
                    // Each activity holder is taken off the ActivityLifecycleTracker's listeners;
                    // clearing the map alone would not do this.
                    ActivityLifecycleTracker.getInstance().removeListener(holder);
                }
            }
        });
        int i = sequenceA + 71;
        sequenceB = i % 128;
    }

    public final void addWindowAd(final JSONObject adConfig, final IWindowViewAdListener listener) {
        final AdManager2 manager = this;
        MainThread.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                String key = new StringBuilder().append(adConfig.optString(decodeText(new int[0], 14).intern())).append(decodeText(new int[0], 1).intern()).append(adConfig.optString(decodeText(new int[0], 14).intern())).append(adConfig.optString(decodeText(new int[0], 13).intern())).append(adConfig.optString(decodeText(new int[0], 15).intern())).toString();
                WindowAdHolder holder = manager.windowAds.get(key);
                if (holder == null) {
                    holder = new WindowAdHolder(manager.sessionKey, adConfig);
                    manager.windowAds.put(key, holder);
                } else {
                    holder.update(manager.sessionKey, adConfig);
                }
                // Window ads take no filter; only the listener is added.
                holder.addListener(listener);
            }
        });
        int i = sequenceA + 51;
        sequenceB = i % 128;
    }

    public final void clearWindowAds() {
        final AdManager2 manager = this;
        MainThread.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                List<WindowAdHolder> list = new ArrayList<>(manager.windowAds.values());
                manager.windowAds.clear();
                for (WindowAdHolder holder : list) {
                    // Window holders are detached from ViewTracker rather than from the lifecycle
                    // tracker used for activity ads.
                    ViewTracker.getInstance().removeListener(holder);
                }
            }
        });
        int i = sequenceB + 43;
        sequenceA = i % 128;
    }

    public final void addViewAd(final JSONObject adConfig, final IViewAdListener listener, final ViewFilter viewFilter) {
        // ViewAdTask does the keying and storing and passes this filter to the holder.
        MainThread.runOnMainThread(new ViewAdTask(this, adConfig, viewFilter, listener));
        int i = sequenceB + 93;
        sequenceA = i % 128;
    }

    public final void clearViewAds() {
        final AdManager2 manager = this;
        MainThread.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                List<ViewAdHolder> list = new ArrayList<>(manager.viewAds.values());
                manager.viewAds.clear();
                for (ViewAdHolder holder : list) {
                    // View holders are destroyed rather than unregistered from a tracker.
                    holder.destroy();
                }
            }
        });
        int i = sequenceB + 63;
        sequenceA = i % 128;
    }

    public final void addViewAdWithoutFilter(final JSONObject adConfig, final IViewAdListener listener) {
        // Same as addViewAd but with a null filter, which ViewAdTask hands to the holder's
        // constructor or update.
        MainThread.runOnMainThread(new ViewAdTask(this, adConfig, null, listener));
        int i = sequenceA + 81;
        sequenceB = i % 128;
    }

    /**
     * Turns each pair of ints into four chars with BlowfishCipher.cipherBlock under a copy of
     * keyTable, then returns the first length chars. An empty data array returns an empty string
     * at once, whatever length is. data needs an even size, since each step reads index and index
     * + 1; four ints give an eight-char buffer filled by steps at index 0 and 2, so length may be
     * at most 8.
     */
    static String decodeText(int[] data, int length) {
        if (data.length == 0) return "";
        int[] table = keyTable;
        char[] block = new char[4];
        char[] output = new char[(data.length << 1)];
        // Cloned so keyTable itself is not changed by whatever cipherBlock does to the key array.
        int[] key = (int[]) table.clone();
        int i2 = sequenceB + 95;
        sequenceA = i2 % 128;
        int index = 0;
        while (true) {
            switch (index < data.length ? 1 : 0) {
                case 0:
                    // Chars past length are dropped; a length above twice the data size makes the
                    // String constructor throw IndexOutOfBoundsException.
                    String result = new String(output, 0, length);
                    int i4 = sequenceA + 15;
                    sequenceB = i4 % 128;
                    return result;
                default:
                    // Each pair of ints holds four chars, deciphered in place.
                    block[0] = (char) (data[index] >> 16);
                    // The char cast keeps the low 16 bits, so each int gives its high half and
                    // then its low half.
                    block[1] = (char) data[index];
                    block[2] = (char) (data[index + 1] >> 16);
                    block[3] = (char) data[index + 1];
                    BlowfishCipher.cipherBlock(block, key, false);
                    // The block for data index i lands at output 2i to 2i + 3, so consecutive
                    // pairs fill the buffer without gaps.
                    output[index << 1] = block[0];
                    output[(index << 1) + 1] = block[1];
                    output[(index << 1) + 2] = block[2];
                    output[(index << 1) + 3] = block[3];
                    index += 2;
                    break;
            }
        }
    }
}
