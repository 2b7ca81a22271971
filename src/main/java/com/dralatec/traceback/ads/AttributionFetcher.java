/*
 * Polls the Adjust SDK for the install attribution and, once it exists, posts a ReportSender so
 * the listener receives the attribution fields and the device id. start queues an immediate first
 * attempt on the main looper. While no attribution exists, each attempt queues retryRunnable on
 * handler five seconds later, as long as retryEnabled is true. After a success, handler and
 * retryRunnable are dropped, which ends the chain. toStringMap and getAdid build the report's
 * payload.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class AttributionFetcher implements AttributionStarter {

    /**
     * The self-reposting retry task; start assigns it before posting the first attempt, so the
     * first failure has a task to queue.
     */
    Runnable retryRunnable;
    Handler handler;
    /**
     * Read under the class lock just before each repost; when it is false, a failed attempt queues
     * nothing and polling stops.
     */
    boolean retryEnabled;


    public AttributionFetcher() {
        retryEnabled = true;
        // Bound to the main looper, so every retry runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void start(Context context, final AttributionListener listener) {

        final AttributionFetcher fetcher = this;

        // Polls Adjust for the attribution, retrying every five seconds until one is available.
        this.retryRunnable = new SafeRunnable() {
            @Override
            public void safeRun() {
                // Any throwable, such as a failing Adjust call, is swallowed before postDelayed
                // runs, so that attempt queues no retry and polling ends.
                try {
                    AdjustAttribution attribution = Adjust.getDefaultInstance().getAttribution();

                    if (attribution != null) {

                        if (attribution != null) {
                            MainThread.runOnMainThread(new ReportSender(fetcher, listener, attribution));
                        }

                        // Clearing both references ends the chain: a successful attempt never
                        // queues another.
                        fetcher.handler = null;
                        fetcher.retryRunnable = null;

                    } else synchronized (AttributionFetcher.class) {

                        // Each failed attempt queues exactly one retry 5000 ms later, so one chain
                        // has at most one pending retry.
                        if (fetcher.retryEnabled) fetcher.handler.postDelayed(fetcher.retryRunnable, 5000);
                    }
                } catch (Throwable ignored) {
                }
            }
        };

        (new Handler(Looper.getMainLooper())).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    // Same logic as retryRunnable, but run right away instead of after the first
                    // five-second delay; its failure starts the retry chain.
                    AdjustAttribution attribution = Adjust.getDefaultInstance().getAttribution();

                    if (attribution != null) {

                        if (attribution != null) {
                            MainThread.runOnMainThread(new ReportSender(fetcher, listener, attribution));
                        }

                        fetcher.handler = null;
                        fetcher.retryRunnable = null;

                    } else synchronized (AttributionFetcher.class) {

                        if (fetcher.retryEnabled) fetcher.handler.postDelayed(fetcher.retryRunnable, 5000);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    // Collects the non-null declared fields of the object by name; fields that cannot be read as strings are skipped.
    static Map<String, String> toStringMap(Object object) {

        Map<String, String> result = new HashMap<String, String>();

        for (Field field: object.getClass().getDeclaredFields())

            try {
                // Static fields are included as well, because Field.get ignores the object for
                // them.
                if (field.get(object) != null) result.put(field.getName(), (String)field.get(object));

            } catch (Exception ex) {}

        return result;
    }

    /**
     * Only the low 16 bits affect decrypt's output, since the XOR result is cast to char.
     */
    private static long xorKey = -7956306260944219038L;

    /**
     * Returns the Adjust device id, or logs and returns null when the SDK call throws; the report
     * then carries a null id.
     */
    static String getAdid() {

        try {
            return Adjust.getAdid();

        } catch (Throwable ex) {

            LogUtils.LogError(decrypt("").intern(),
                    decrypt("").intern(), ex);

            return null;
        }
    }

    /**
     * The first char is a seed; each later char at index i is XORed with i times the seed and then
     * with xorKey, so a three-char input gives a two-char result.
     */
    private static String decrypt(String encoded) {

        char[] input = null;

        input = encoded.toCharArray();
        if (input.length == 0) return "";

        char seed = input[0];
        char[] output = new char[input.length - 1];

        for (int index = 1; index < input.length; index++) {

            char value = input[index];
            int mask = index * seed;
            int mixed = value ^ mask;
            char decoded = (char) (mixed ^ xorKey);
            output[index - 1] = decoded;
        }

        try {
            return new String(output);

        } finally {
            input = null;
            output = null;
        }
    }
}
