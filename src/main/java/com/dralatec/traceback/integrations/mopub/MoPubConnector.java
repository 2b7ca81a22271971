/*
 * Connects the MoPub ad SDK to the agent. The static initializer fills a char table and decodes
 * four version strings from fixed offsets, and each name or version getter returns one of those or
 * a newly decoded slice. initialize() loads two scripts through the base class, then asks a
 * ClassSetProvider which SDK classes exist and registers an ad listener for each supported ad
 * kind. SDK versions are read by reflection from the MoPub class, with a fallback search by field
 * type. The two static counters are shared by the methods, and calls overwrite them.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.Context;

import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;

import com.mopub.common.MoPub;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.DralatecConnector;

class MoPubConnector extends DralatecConnector {

    /**
     * Multiplied by the char position and XORed into each table char by decodeString; it is set
     * only in initCharTable.
     */
    private static long decodeKey;
    /**
     * Source chars for every decodeString call, so it must be filled before any decoding runs.
     */
    private static char[] charTable;

    /**
     * Both counters are rewritten by most methods and kept in 0..127 by % 128.
     */
    private static int stateIndex;
    private static int index;

    /**
     * Decoded once at class load and returned as-is by the matching getters.
     */
    public static String CONNECTOR_VERSION;
    public static String MIN_AGENT_VERSION;
    public static String SDK_MIN_SUPPORTED_VERSION;
    public static String SDK_MAX_SUPPORTED_VERSION;

    static {
        stateIndex = 0;
        index = 1;
        // Must run before the decodeString calls below, because they index into charTable.
        initCharTable();
        // The four version strings are consecutive five-char slices starting at 12452, 12457,
        // 12462 and 12467.
        CONNECTOR_VERSION = decodeString(12452, '\0', 5).intern();
        MIN_AGENT_VERSION = decodeString(12457, '\0', 5).intern();
        SDK_MIN_SUPPORTED_VERSION = decodeString(12462, '\0', 5).intern();
        SDK_MAX_SUPPORTED_VERSION = decodeString(12467, '\u3978', 5).intern();
        int counter = index + 39;
        stateIndex = counter % 128;
        if (counter % 2 != 0) {}
    }

    MoPubConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() {

        // Both script loads pass the same second and third arguments; only the first differs, a
        // 3691-char slice for the utils script and an 8721-char slice for the web view script.
        loadUtilsJs(decodeString(0, '\0', 3691).intern(), decodeString(3691, '\u038d', 14).intern(), decodeString(3705, '\0', 3).intern());
        loadWebViewJs(decodeString(3708, '\ufd87', 8721).intern(), decodeString(3691, '\u038d', 14).intern(), decodeString(3705, '\0', 3).intern());

        // The agent's production flag selects the provider, and its verify methods decide which of
        // the listeners below are registered.
        ClassSetProvider classSetProvider = ClassSetProvider.create(getAgent().isProduction());

        // The browser listener is added without any class check, before the conditional ones.
        addAdListener(new MoPubBrowserListener(this));

        if (classSetProvider.verifyInterstitial()) {
            addAdListener(new MoPubActivityIntegration(this));
        }

        if (classSetProvider.verifyRewardedVideos()) {
            addAdListener(new RewardedVideoIntegration(this));
        }

        if (classSetProvider.verifyBannerWebView()) {
            addAdListener(new MoPubBannerIntegration(this));
            int counter = index + 103;
            stateIndex = counter % 128;
            if (counter % 2 != 0) {}
        }

        if (classSetProvider.verifyNativeAd()) {
            addAdListener(new NativeAdTracker(this));
            // The native view tracker also receives whether a media layout class was found.
            addAdListener(new NativeAdViewTracker(this, classSetProvider.verifyMediaLayout()));
        }
    }

    @Override
    public String getConnectorName() {
        int counter = stateIndex + 7;
        index = counter % 128;
        if (counter % 2 == 0) {}
        String name = decodeString(12429, '\0', 5).intern();
        int counter2 = index + 69;
        stateIndex = counter2 % 128;
        if (counter2 % 2 != 0) {}
        return name;
    }

    @Override
    public String getConnectorDisplayName() {
        int counter = index + 37;
        stateIndex = counter % 128;
        return decodeString(12434, '\0', 5).intern();
    }

    @Override
    public String getConnectorVersion() {
        int counter = stateIndex + 79;
        index = counter % 128;
        String version = CONNECTOR_VERSION;
        int counter2 = stateIndex + 101;
        index = counter2 % 128;
        if (counter2 % 2 == 0) {}
        return version;
    }

    @Override
    public String getSdkVersion() {
        int counter = index + 119;
        stateIndex = counter % 128;
        if (counter % 2 != 0) {}
        String fullSdkVersion = getFullSdkVersion();
        String version;
        // A non-null full version takes the default branch; null is returned as null.
        switch (fullSdkVersion != null ? 7 : 74) {
            case 74:
                version = null;
                break;

            default:
                int counter2 = index + 109;
                stateIndex = counter2 % 128;
                if (counter2 % 2 != 0) {}
                // split treats the decoded two-char separator as a regular expression and index 0
                // keeps the text before its first match; if the separator does not occur, the
                // whole version is returned unchanged.
                version = fullSdkVersion.split(decodeString(12439, '\ua53b', 2).intern())[0];
                break;
        }
        return version;
    }

    @Override
    public String getFullSdkVersion() {
        int counter = stateIndex + 35;
        index = counter % 128;
        if (counter % 2 == 0) {}
        String version;
        try {
            // Reads a static field of MoPub named by the decoded 11-char string; get(null) works
            // because the field is static.
            version = (String) MoPub.class.getDeclaredField(
                    decodeString(12441, '\0', 11).intern()).get(null);
        } catch (Exception e) {

            // If the named lookup or read throws, the agent searches MoPub for a public static
            // final String field at index 0; an IllegalAccessException there yields null.
            try {
                return (String) getAgent().getFirstFieldOfType(MoPub.class, String.class, Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, 0).get(null);
            } catch (IllegalAccessException ex) {
                return null;
            }
        }
        int counter2 = stateIndex + 75;
        index = counter2 % 128;
        if (counter2 % 2 == 0) {}
        return version;
    }

    @Override
    public String getMinAgentVersion() {
        int counter = stateIndex + 13;
        index = counter % 128;
        if (counter % 2 == 0) {}
        String version = MIN_AGENT_VERSION;
        int counter2 = stateIndex + 5;
        index = counter2 % 128;
        if (counter2 % 2 == 0) {}
        return version;
    }

    @Override
    public String getMinSdkVersion() {
        int counter = stateIndex + 57;
        index = counter % 128;
        if (counter % 2 == 0) {}
        String version = SDK_MIN_SUPPORTED_VERSION;
        int counter2 = stateIndex + 9;
        index = counter2 % 128;
        return version;
    }

    @Override
    public String getMaxSdkVersion() {
        int counter = stateIndex + 65;
        index = counter % 128;
        return SDK_MAX_SUPPORTED_VERSION;
    }

    // Fills the char table that decodeString reads.
    static void initCharTable() {
        try {
            ByteBuffer data = ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1"));
            // 12472 chars exactly covers the highest slice read, 12467 plus 5; asCharBuffer reads
            // two bytes per char, big-endian by default.
            char[] workingCharTable = new char[data.hasRemaining() ? 12472 : 0];
            data.asCharBuffer().get(workingCharTable, 0, workingCharTable.length);
            charTable = workingCharTable;
            decodeKey = 2652914372268989042L;
        } catch (Throwable thrown) {
            // Any failure here escapes class initialization unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable pass without a throws clause; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    // Decodes length chars of the char table starting at offset, XORed with a position-based key and the given char.
    private static String decodeString(int offset, char key, int length) {
        int counter = stateIndex + 9;
        index = counter % 128;
        if (counter % 2 == 0) {}
        if (charTable.length == 0) return "";
        char[] chars = new char[length];
        int i = 0;
        while (true) {
            switch (i < length ? 0 : 1) {
                case 1:
                    return new String(chars);

                default:
                    int counter2 = stateIndex + 11;
                    index = counter2 % 128;
                    if (counter2 % 2 == 0) {}
                    // Each char is table char XOR (i * decodeKey) XOR key, cut to its low 16 bits;
                    // at i = 0 the product is zero, so only the table char and key remain.
                    chars[i] = (char) (int) (charTable[offset + i] ^ i * decodeKey ^ key);
                    i++;
                    continue;
            }
        }
    }
}
