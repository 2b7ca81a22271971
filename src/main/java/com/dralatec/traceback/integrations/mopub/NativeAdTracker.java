/*
 * Swaps the static WeakHashMap of views to native ads, read from the class that
 * TBNativeAdViewHelper returns, for a subclass whose put also schedules attachListener from
 * NativeAdHookBase for the ad being stored. The swap runs once, on the main thread, when the
 * tracker is built. Each put then goes through onCallbackReceived and posts attachListener back to
 * the main thread, while the entry itself is stored as usual. Failures during the swap are
 * reported through sendErrorForIntegration.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.View;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.TBNativeAdViewHelper;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.WeakHashMap;

final class NativeAdTracker extends NativeAdHookBase {
    // Key table used by decodeBlocks.
    private static int[] blockKey = {};

    NativeAdTracker(DralatecConnector connector) {
        super(connector);

        // Any failure inside this runnable is caught and reported below instead of leaving the
        // constructor.
        runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                try {
                    // Get the map from the static field of the class that TBNativeAdViewHelper hands out.
                    Field adMapField = getAgent().getFirstFieldOfType(TBNativeAdViewHelper.getNativeAdViewHelperClass(),
                            WeakHashMap.class, Modifier.STATIC, 0);
                    adMapField.setAccessible(true);
                    WeakHashMap<View, NativeAd> weakMap =
                            (WeakHashMap<View, NativeAd>) adMapField.get(null);
                    //noinspection unchecked
                    adMapField.set(null, new WeakHashMap<View, NativeAd>(weakMap) {
                        @Override
                        public final NativeAd put(View view, NativeAd nativeAd) {
                            onCallbackReceived(new CallbackSafeRunnable() {
                                @Override
                                public final void safeRun() {
                                    // A null ad is still stored by super.put below; it just gets
                                    // no listener.
                                    if (nativeAd != null) {
                                        final BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();
                                        // attachListener is posted rather than called here, so it
                                        // runs on the main thread once the current work has
                                        // returned.
                                        postOnMainThread(new SafeRunnable() {
                                            @Override
                                            public final void safeRun() {
                                                attachListener(baseNativeAd);
                                            }
                                        });
                                    }
                                }
                            });

                            // Delegating to the parent keeps normal map behaviour, including
                            // returning the view's previous ad.
                            return super.put(view, nativeAd);
                        }
                    });
                } catch (Throwable ex) {
                    getAgent().sendErrorForIntegration(decodeBlocks(new int[]{}, 36).intern(),
                            decodeBlocks(new int[]{}, 27).intern(),
                            decodeBlocks(new int[]{}, 5).intern(), ex);
                }
            }
        });
    }

    /**
     * Decodes a string of the given length from pairs of encoded ints, four chars at a time.
     */
    private static String decodeBlocks(int[] encoded, int length) {
        if (encoded.length == 0) return "";
        char[] block = new char[4];
        // Each pair of ints yields four chars, high half first; for example four ints give an
        // eight-char buffer.
        char[] chars = new char[encoded.length << 1];
        // cipherBlock is handed a copy of blockKey, not the shared table.
        int[] key = (int[]) blockKey.clone();
        for (int i = 0; i < encoded.length; i += 2) {
            block[0] = (char) (encoded[i] >> 16);
            block[1] = (char) encoded[i];
            block[2] = (char) (encoded[i + 1] >> 16);
            block[3] = (char) encoded[i + 1];
            CharBlockCipher.cipherBlock(block, key, false);
            chars[i << 1] = block[0];
            chars[(i << 1) + 1] = block[1];
            chars[(i << 1) + 2] = block[2];
            chars[(i << 1) + 3] = block[3];
        }
        // Only the first length chars are kept, dropping any padding in the last block.
        return new String(chars, 0, length);
    }

    //region NO-OP: Components that are unnecessary for this hook.

    @Override
    public final void setupListeners() {
        // No-op
    }

    @Override
    public final void destroy() {
        // No-op
    }

    @Override
    public final void register() {
        // No-op
    }

    //endregion
}
