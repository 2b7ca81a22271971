package com.dralatec.traceback.integrations.mopub;

import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.LogUtils;

/**
 * This provider is used to correctly instantiate a functional adapter regardless of the presence of MoPub classes in
 * the developer's application build.
 *
 * @private
 */
abstract class ClassSetProvider {
    private static int slot = 0;
    private static int offset = 1;
    private static char[] table = {};
    private static long seed = 5190261413034593418L;
	
	// interstitial
    abstract Class interstitialClass() throws ClassNotFoundException;
    abstract Class rewardedVideosClass() throws ClassNotFoundException;
    abstract Class bannerWebViewClass() throws ClassNotFoundException;
    abstract Class nativeAdClass() throws ClassNotFoundException;
    abstract Class mediaLayoutClass() throws ClassNotFoundException;

    /**
     * Pick adapter ({@link ClassSetProvider}) according to mopub class presence.
     * <p>
     * 
     * @param direct whether the MoPub classes are named directly rather than looked up by name
     */
    static ClassSetProvider create(boolean direct) {
        ClassSetProvider provider;
        if (direct) {
            provider = new MopubClassSet();
            int n = offset + 17;
            slot = n % 128;
        } else {
            provider = new ReflectedClassSet();
            int n = offset + 81;
            slot = n % 128;
        }
        return provider;
    }

    /**
     * Check if Interstitial MoPub class is present in the application build.
     * <p>
     * 
     * @return a boolean indicating if Interstitial MoPub class is present in the application build
     */
    final boolean verifyInterstitial() {
        try {
            int n = offset + 87;
            slot = n % 128;
            interstitialClass();
            LogUtils.LogDebug(decodeString((char) 0, 0, 30).intern(), decodeString((char) 0, 30, 28).intern());
            return true;
        } catch (Throwable ex) {
            LogUtils.LogDebug(decodeString((char) 0, 0, 30).intern(), decodeString((char) 0, 58, 33).intern());
            return false;
        }
    }

    /**
     * Check if RewardedVideos MoPub class is present in the application build.
     * <p>
     * 
     * @return a boolean indicating if RewardedVideos MoPub class is present in the application build
     */
    final boolean verifyRewardedVideos() {
        boolean retValue;
        try {
            int n = offset + 33;
            slot = n % 128;
            rewardedVideosClass();
            LogUtils.LogDebug(decodeString((char) 0, 0, 30).intern(), decodeString((char) 33189, 91, 30).intern());
            retValue = true;
        } catch (Throwable ignore) {
            LogUtils.LogDebug(decodeString((char) 0, 0, 30).intern(), decodeString((char) 0, 121, 35).intern());
            return false;
        }
        int next = slot + 69;
        offset = next % 128;
        return retValue;
    }

    /**
     * Check if BannerWebView MoPub class is present in the application build.
     * <p>
     * 
     * @return a boolean indicating if BannerWebView class is present in the application build
     */
    final boolean verifyBannerWebView() {
        try {
            int n = slot + 119;
            offset = n % 128;
            bannerWebViewClass();
            LogUtils.LogDebug(decodeString((char) 0, 0, 30).intern(), decodeString((char) 0, 156, 22).intern());
            return true;
        } catch (Throwable ex) {
            LogUtils.LogDebug(decodeString((char) 0, 0, 30).intern(), decodeString((char) 451, 178, 27).intern());
            return false;
        }
    }

    /**
     * Check if NativeAd MoPub class is present in the application build.
     * <p>
     * 
     * @return a boolean indicating if NativeAd class is present in the application build
     */
    final boolean verifyNativeAd() {
        boolean retValue = false;
        try {
            int n = slot + 85;
            offset = n % 128;
            nativeAdClass();
            LogUtils.LogDebug(decodeString((char) 0, 0, 30).intern(), decodeString((char) 0, 205, 22).intern());
            int next = slot + 65;
            offset = next % 128;
            retValue = true;
        } catch (Throwable ex) {
            LogUtils.LogDebug(decodeString((char) 0, 0, 30).intern(), decodeString((char) 40679, 227, 27).intern());
        }
        return retValue;
    }

    /**
     * Check if MediaLayout MoPub class is present in the application build.
     * <p>
     * 
     * @return a boolean indicating if MediaLayout class is present in the application build
     */
    final boolean verifyMediaLayout() {
        boolean retValue = false;
        try {
            int n = offset + 79;
            slot = n % 128;
            mediaLayoutClass();
            LogUtils.LogDebug(decodeString((char) 0, 0, 30).intern(), decodeString((char) 10457, 254, 30).intern());
            retValue = true;
        } catch (Throwable ex) {
            LogUtils.LogDebug(decodeString((char) 0, 0, 30).intern(), decodeString((char) 37746, 284, 34).intern());
        }
        return retValue;
    }

    // Decodes a slice of the static table using the given key.
    private static String decodeString(char key, int start, int length) {
        int n = offset + 7;
        slot = n % 128;
        if (table.length == 0) return "";
        char[] chars = new char[length];
        int i = 0;
        while (i < length) {
            int step = offset + 101;
            slot = step % 128;
            chars[i] = (char) (int) (table[start + i] ^ i * seed ^ key);
            i++;
        }
        String result = new String(chars);
        int last = slot + 37;
        offset = last % 128;
        return result;
    }

    //HELPER CLASSES

    static final class MopubClassSet extends ClassSetProvider {
        @Override
        protected final Class interstitialClass() {
            return MoPubInterstitial.class;
        }

        @Override
        protected final Class rewardedVideosClass() {
            return MoPubRewardedVideos.class;
        }

        @Override
        protected final Class bannerWebViewClass() {
            return HtmlBannerWebView.class;
        }

        @Override
        protected final Class nativeAdClass() {
            return NativeAd.class;
        }

        @Override
        protected final Class mediaLayoutClass() {
            return MediaLayout.class;
        }
    }

    static final class ReflectedClassSet extends ClassSetProvider {
        private static int index = 0;
        private static int cursor = 1;
        private static int phase = 0;
        private static long salt = 0;
        private static char mask = 9843;

        @Override
        protected final Class interstitialClass() throws ClassNotFoundException {
            int n = cursor + 47;
            index = n % 128;
            Class<?> clazz1 = Class.forName(decodeClassName("\0\0\0\0", "", 865699425, (char) 0, "").intern());
            return clazz1;
        }

        @Override
        protected final Class rewardedVideosClass() throws ClassNotFoundException {
            int n = cursor + 71;
            index = n % 128;
            Class<?> clazz = Class.forName(decodeClassName("\0\0\0\0", "", 1941520363, (char) 45900, "").intern());
            int next = index + 97;
            cursor = next % 128;
            return clazz;
        }

        @Override
        protected final Class bannerWebViewClass() throws ClassNotFoundException {
            int n = cursor + 35;
            index = n % 128;
            Class<?> clazz = Class.forName(decodeClassName("\0\0\0\0", "", 658609088, (char) 0, "").intern());
            int next = index + 65;
            cursor = next % 128;
            return clazz;
        }

        @Override
        protected final Class nativeAdClass() throws ClassNotFoundException {
            int n = index + 45;
            cursor = n % 128;
            Class<?> clazz = Class.forName(decodeClassName("\0\0\0\0", "", 0, (char) 14345, "").intern());
            int next = cursor + 93;
            index = next % 128;
            return clazz;
        }

        @Override
        protected final Class mediaLayoutClass() throws ClassNotFoundException {
            int n = index + 69;
            cursor = n % 128;
            Class<?> clazz = Class.forName(decodeClassName("\0\0\0\0", "", -297640253, (char) 16307, "").intern());
            int next = cursor + 71;
            index = next % 128;
            return clazz;
        }

        private static String decodeClassName(String secret, String buffer, int cipher, char alias, String marker) {
            char[] markerChars = (char[])(marker != null ? marker.toCharArray() : marker);
            if (markerChars.length == 0) return "";
            char[] bufferChars = (char[])(buffer != null ? buffer.toCharArray() : buffer);
            char[] caesarChars = (char[])(secret != null ? secret.toCharArray() : (Object)secret);
            char[] bufferCopy = (char[])bufferChars.clone();
            char[] caesarCopy = (char[])caesarChars.clone();
            bufferCopy[0] = (char)(bufferCopy[0] ^ alias);
            caesarCopy[2] = (char)(caesarCopy[2] + cipher);
            int length = markerChars.length;
            char[] decoded = new char[length];
            int i = 0;
            int state = cursor + 35;
            index = state % 128;
            while (i < length) {
                int step = cursor + 19;
                index = step % 128;
                StateMixer.mixState(bufferCopy, caesarCopy, i);
                decoded[i] = (char)(markerChars[i] ^ bufferCopy[(i + 3) % 4] ^ (int)salt ^ phase ^ (int)mask);
                ++i;
                int nextStep = index + 79;
                cursor = nextStep % 128;
                switch (nextStep % 2 != 0 ? 18 : 86) {
                    case 18:
                }
            }
            String result = new String(decoded);
            int finalState = index + 85;
            cursor = finalState % 128;
            return result;
        }

        private ReflectedClassSet() {
        }
    }
}
