/*
 * Adapts an ad SDK to the agent's connector framework. initialize hands three text slices to
 * loadWebViewJs and registers ad listeners, adding the error listener only when a class resolver
 * reports availability. The name, version and SDK-range getters return strings rebuilt by
 * decodeString from a static character table and key. That table and key must be filled by the
 * static initializer before any decode. getFullSdkVersion reads the SDK version through three
 * reflective fallbacks, and getSdkVersion trims that result.
 */
package com.dralatec.traceback.integrations.facebook;

import android.content.Context;

import com.facebook.ads.BuildConfig;
import com.facebook.ads.internal.settings.AdSdkVersion;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.DralatecConnector;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

class FacebookConnector extends DralatecConnector {
    /**
     * Holds every encoded string back to back; each caller picks its own offset and length within
     * it.
     */
    private static char[] decodedChars;
    private static long xorKey;
    private static int cursor = 0;
    private static int nextCursor = 1;

    // Loads the encoded character table and the key used by decodeString.
    static {
        try {
            CharBuffer table = ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer();
            // 807 is the end of the last slice read (offset 802 plus length 5), so every offset
            // and length pair used below fits.
            char[] chars = new char[table.hasRemaining() ? 807 : 0];
            table.get(chars, 0, chars.length);
            decodedChars = chars;
            xorKey = -1758261277334632548L;
        } catch (Throwable e) {
            // Declaring the result as a RuntimeException lets a checked exception leave the
            // initializer, which then fails class loading.
            throw rethrow(e);
        }
    }

    FacebookConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() {
        // The three slices are contiguous: 0 to 736, 736 to 755 and 755 to 758.
        loadWebViewJs(decodeString(0, 736, '.').intern(), decodeString(736, 19, '\0').intern(), decodeString(755, 3, '\0').intern());
        addAdListener(new FacebookAdIntegration(this));
        addAdListener(new FacebookBannerTracker(this));
        addAdListener(new FacebookAdImpressionListener(this));
        // The production flag picks how the resolver checks; when it reports unavailable, the
        // error listener is not registered.
        if (!ClassResolver.create(getAgent().isProduction()).isAvailable()) {
            return;
        }
        addAdListener(new FacebookAdErrorListener(this));
        int i = nextCursor + 121;
        cursor = i % 128;
    }

    @Override
    public String getConnectorName() {
        int i = nextCursor + 95;
        cursor = i % 128;
        String name = decodeString(758, 8, '\0').intern();
        int i2 = cursor + 91;
        nextCursor = i2 % 128;
        return name;
    }

    @Override
    public String getConnectorDisplayName() {
        int i = cursor + 85;
        nextCursor = i % 128;
        String displayName = decodeString(766, 8, '\u3a48').intern();
        int i2 = nextCursor + 11;
        cursor = i2 % 128;
        return displayName;
    }

    @Override
    public String getConnectorVersion() {
        int i = cursor + 69;
        nextCursor = i % 128;
        return decodeString(774, 5, '\u3149').intern();
    }

    @Override
    public String getSdkVersion() {
        int i = nextCursor + 89;
        cursor = i % 128;
        String fullSdkVersion = getFullSdkVersion();
        if (fullSdkVersion == null) {
            return null;
        }
        int i3 = cursor + 121;
        nextCursor = i3 % 128;
        // split treats the one-character separator as a regular expression, and index 0 is the
        // whole string when the separator is absent.
        return fullSdkVersion.split(decodeString(779, 1, '\u40f2').intern())[0];
    }

    @Override
    public String getFullSdkVersion() {
        String version;
        int i = cursor + 79;
        nextCursor = i % 128;
        // get(null) reads a static field; any Throwable, including a missing class, drops to the
        // next source, and null is returned once all three fail.
        try {
            version = (String) getAgent().getFirstFieldOfType(AdSdkVersion.class, String.class).get(null);
        } catch (Throwable unused) {
            try {
                return (String) getAgent().getFirstFieldOfType(com.facebook.ads.internal.AdSdkVersion.class, String.class).get(null);
            } catch (Throwable unused2) {
                try {
                    return getAgent().getFirstString(BuildConfig.class, decodeString(780, 11, '\u2a8d').intern());
                } catch (Throwable unused3) {
                    return null;
                }
            }
        }
        int i3 = nextCursor + 27;
        cursor = i3 % 128;
        return version;
    }

    @Override
    public String getMinAgentVersion() {
        int i = nextCursor + 9;
        cursor = i % 128;
        String minAgentVersion = decodeString(791, 5, '\0').intern();
        int i3 = nextCursor + 75;
        cursor = i3 % 128;
        return minAgentVersion;
    }

    @Override
    public String getMinSdkVersion() {
        int i = cursor + 33;
        nextCursor = i % 128;
        String minSdkVersion = decodeString(796, 6, '\ua23b').intern();
        int i2 = cursor + 39;
        nextCursor = i2 % 128;
        return minSdkVersion;
    }

    @Override
    public String getMaxSdkVersion() {
        int i = nextCursor + 15;
        cursor = i % 128;
        String maxSdkVersion = decodeString(802, 5, '\u4e84').intern();
        int i3 = cursor + 115;
        nextCursor = i3 % 128;
        return maxSdkVersion;
    }

    // XORs a slice of the character table with the position-scaled key and the given char.
    private static String decodeString(int offset, int length, char key) {
        if (decodedChars.length == 0) return "";
        int i = cursor + 63;
        nextCursor = i % 128;
        char[] chars = new char[length];
        int i2 = cursor + 97;
        nextCursor = i2 % 128;
        int i3 = 0;
        while (i3 < length) {
            // At index 0 the key term is zero, so the first char is just table[offset] XOR key;
            // the cast keeps only the low 16 bits of the long.
            chars[i3] = (char) ((int) ((((long) decodedChars[offset + i3]) ^ (((long) i3) * xorKey)) ^ ((long) key)));
            i3++;
        }
        return new String(chars);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so callers can write "throw
        // rethrow(e)" with no throws clause.
        throw (T) thrown;
    }

}
