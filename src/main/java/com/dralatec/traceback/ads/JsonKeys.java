/*
 * Builds string keys at class load by XOR-decoding back-to-back slices of one packed character
 * table, and exposes them as public static fields, along with named keys that are set to "" or
 * copied from EventKeys. initCharTable runs in the first static block and fills charTable and
 * decodeKey. Each field initialiser after it calls decodeString with an offset, a key char and a
 * length, so that block must stay ahead of every decoding field. flowState and flowToggle are
 * shared counters that each decode advances, but they never enter the decoded characters.
 */
package com.dralatec.traceback.ads;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Every key field is public, static and non-final, so any code can reassign it after
 * initialisation, and readers see whatever was stored last.
 */
public final class JsonKeys {

    /**
     * Per-position multiplier for the XOR mask in decodeString; it is set only inside
     * initCharTable.
     */
    private static long decodeKey;
    /**
     * Packed source that decodeString reads by offset; initCharTable sizes it to either 0 or 1760
     * chars.
     */
    private static char[] charTable;

    // Opaque control-flow counters; they only decide the check at the end of class initialisation
    private static int flowState = 0;
    private static int flowToggle = 1;

    /**
     * Called once, from the static block, before any field that decodes.
     */
    static void initCharTable() {
        try {
            // asCharBuffer reads the bytes in big-endian order, two bytes per char, and ISO-8859-1
            // gives one byte per char in the range 0 to 255, so a full table needs 3520 bytes.
            CharBuffer data = ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer();
            // With no remaining data the table has zero length; otherwise exactly 1760 chars are
            // taken, which is where the last slice, 1753 plus 7, ends.
            char[] chars = new char[data.remaining() == 0 ? 0 : 1760];
            // If fewer than 1760 chars remain, get throws BufferUnderflowException, and the catch
            // below rethrows it.
            data.get(chars, 0, chars.length);
            charTable = chars;
            decodeKey = -6526539909055592607L;
        } catch (Throwable thrown) {
            // getBytes declares a checked UnsupportedEncodingException, so the catch is required;
            // any failure here escapes the static block as an ExceptionInInitializerError, and the
            // class becomes unusable.
            throw sneakyThrow(thrown);
        }
    }

    private static String decodeString(int offset, char keyChar, int length) {
        // With an empty table, every call returns "" before indexing, so no field initialiser
        // throws ArrayIndexOutOfBoundsException.
        if (charTable.length == 0) return "";
        // The counter updates use % 128, so both counters stay in 0 to 127 while they start
        // non-negative, e.g. flowState 0 gives flowToggle 65.
        int next = flowState + 65;
        flowToggle = next % 128;

        char[] decoded = new char[length];
        int k = 0;
        while (k < length) {
            // Each character moves the counters twice: from flowToggle 65, flowState becomes 88
            // and then flowToggle becomes 141 % 128 = 13.
            int step = flowToggle + 23;
            flowState = step % 128;
            // Multiplication binds tighter than XOR, so the mask is (k * decodeKey) ^ keyChar,
            // computed as a long and cut to its low 16 bits by the casts. At k = 0 the product is
            // 0, so the first char is the table char XOR keyChar alone.
            decoded[k] = (char) (int) (charTable[offset + k] ^ k * decodeKey ^ keyChar);
            k++;
            int after = flowState + 53;
            flowToggle = after % 128;
        }
        return new String(decoded);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }

    static {
        // Static initialisers run in source order, so this block must precede every field below;
        // otherwise decodeString reads a null charTable and throws NullPointerException.
        initCharTable();
    }

    /**
     * intern returns the pooled instance, so equal keys decoded here share one reference with any
     * equal string literal.
     */
    public static String decodedString1 = decodeString(0, '\u6f7d', 47).intern();

    public static String decodedString2 = decodeString(47, '\0', 48).intern();

    public static String decodedString3 = decodeString(95, '\0', 48).intern();

    public static String decodedString4 = decodeString(143, '\u6c7b', 48).intern();

    public static String decodedString5 = decodeString(191, '\0', 48).intern();

    public static String decodedString6 = decodeString(239, '\0', 50).intern();

    public static String decodedString7 = decodeString(289, '\0', 58).intern();

    public static String decodedString8 = decodeString(347, '\0', 44).intern();

    public static String decodedString9 = decodeString(391, '\ufc9a', 49).intern();

    public static String decodedString10 = decodeString(440, '\0', 43).intern();

    public static String decodedString11 = decodeString(483, '\u1a9f', 42).intern();

    public static String decodedString12 = decodeString(525, '\u703e', 41).intern();

    public static String decodedString13 = decodeString(566, '\u8c9f', 48).intern();

    public static String decodedString14 = decodeString(614, '\u8234', 48).intern();

    public static String decodedString15 = decodeString(662, '\u2144', 48).intern();

    public static String decodedString16 = decodeString(710, '\0', 13).intern();

    public static String decodedString17 = decodeString(723, '\0', 8).intern();

    public static String decodedString18 = decodeString(731, '\ua972', 10).intern();

    public static String decodedString19 = decodeString(741, '\0', 8).intern();

    public static String decodedString20 = decodeString(749, '\0', 11).intern();

    public static String decodedString21 = decodeString(760, '\u5f09', 4).intern();

    public static String decodedString22 = decodeString(764, '\0', 4).intern();

    public static String decodedString23 = decodeString(768, '\0', 4).intern();

    public static String decodedString24 = decodeString(772, '\uf332', 2).intern();

    public static String decodedString25 = decodeString(774, '\u45c7', 3).intern();

    public static String decodedString26 = decodeString(777, '\0', 13).intern();

    public static String decodedString27 = decodeString(790, '\0', 13).intern();

    public static String decodedString28 = decodeString(803, '\u660f', 9).intern();

    public static String clickUrlKey = decodeString(812, '\0', 8).intern();

    public static String decodedString30 = decodeString(820, '\udd33', 7).intern();

    public static String decodedString31 = decodeString(827, '\0', 8).intern();

    public static String decodedString32 = decodeString(835, '\0', 8).intern();

    public static String decodedString33 = decodeString(843, '\u33b5', 9).intern();

    public static String decodedString34 = decodeString(852, '\u9b4c', 6).intern();

    public static String decodedString35 = decodeString(858, '\0', 7).intern();

    public static String decodedString36 = decodeString(865, '\uceed', 6).intern();

    public static String decodedString37 = decodeString(871, '\u8e85', 7).intern();

    public static String decodedString38 = decodeString(878, '\u27ab', 6).intern();

    public static String decodedString39 = decodeString(884, '\uebed', 7).intern();

    public static String decodedString40 = decodeString(891, '\0', 6).intern();

    public static String decodedString41 = decodeString(897, '\uf1e7', 7).intern();

    public static String decodedString42 = decodeString(904, '\uec2e', 6).intern();

    public static String decodedString43 = decodeString(910, '\0', 6).intern();

    public static String decodedString44 = decodeString(916, '\u7bf3', 6).intern();

    public static String decodedString45 = decodeString(922, '\0', 6).intern();

    public static String decodedString46 = decodeString(928, '\0', 14).intern();

    public static String decodedString47 = decodeString(942, '\0', 14).intern();

    public static String decodedString48 = decodeString(956, '\0', 11).intern();

    public static String decodedString49 = decodeString(967, '\0', 2).intern();

    public static String decodedString50 = decodeString(969, '\ud7a4', 6).intern();

    public static String originalUrlKey = decodeString(975, '\0', 6).intern();

    public static String hyperlinkKey = decodeString(981, '\0', 8).intern();

    public static String decodedString53 = decodeString(989, '\u399f', 6).intern();

    public static String decodedString54 = decodeString(995, '\0', 6).intern();

    public static String decodedString55 = decodeString(1001, '\0', 5).intern();

    public static String decodedString56 = decodeString(1006, '\0', 5).intern();

    public static String decodedString57 = decodeString(1011, '\u05b9', 5).intern();

    public static String decodedString58 = decodeString(1016, '\0', 5).intern();

    public static String decodedString59 = decodeString(1021, '\0', 9).intern();

    public static String decodedString60 = decodeString(1030, '\ua03f', 7).intern();

    public static String decodedString61 = decodeString(1037, '\0', 6).intern();

    public static String decodedString62 = decodeString(1043, '\u6ae4', 4).intern();

    public static String decodedString63 = decodeString(1047, '\0', 4).intern();

    public static String decodedString64 = decodeString(1051, '\udd8d', 10).intern();

    public static String decodedString65 = decodeString(1061, '\0', 5).intern();

    public static String decodedString66 = decodeString(1066, '\0', 7).intern();

    public static String decodedString67 = decodeString(1073, '\ubd07', 7).intern();

    public static String visibleKey = decodeString(1080, '\0', 3).intern();

    public static String decodedString69 = decodeString(1083, '\0', 17).intern();

    public static String decodedString70 = decodeString(1100, '\0', 23).intern();

    public static String decodedString71 = decodeString(1123, '\0', 17).intern();

    public static String decodedString72 = decodeString(1140, '\0', 23).intern();

    public static String decodedString73 = decodeString(1163, '\0', 22).intern();

    public static String decodedString74 = decodeString(1185, '\u3744', 14).intern();

    public static String decodedString75 = decodeString(1199, '\u44f2', 15).intern();

    public static String decodedString76 = decodeString(1214, '\0', 18).intern();

    public static String decodedString77 = decodeString(1232, '\0', 17).intern();

    public static String decodedString78 = decodeString(1249, '\u6f01', 16).intern();

    public static String decodedString79 = decodeString(1265, '\0', 14).intern();

    // Decoded but not kept; the call still advances the flow counters
    static {
        decodeString(1279, '\ueb41', 13).intern();
    }

    public static String decodedString81 = decodeString(1292, '\0', 16).intern();

    public static String decodedString82 = decodeString(1308, '\0', 14).intern();

    public static String decodedString83 = decodeString(1322, '\u1340', 16).intern();

    public static String decodedString84 = decodeString(1338, '\u325e', 16).intern();

    // Decoded but not kept; the calls still advance the flow counters
    static {
        decodeString(1354, '\0', 18).intern();
        decodeString(1372, '\0', 18).intern();
    }

    public static String decodedString87 = decodeString(1390, '\0', 18).intern();

    public static String decodedString88 = decodeString(1408, '\0', 18).intern();

    public static String decodedString89 = decodeString(1426, '\uce44', 20).intern();

    public static String decodedString90 = decodeString(1446, '\0', 16).intern();

    public static String decodedString91 = decodeString(1462, '\u33ae', 21).intern();

    public static String decodedString92 = decodeString(1483, '\uc484', 18).intern();

    /**
     * Same offset, key char and length as decodedString89, so it holds the same text, and after
     * intern it is the same object.
     */
    public static String decodedString93 = decodeString(1426, '\uce44', 20).intern();

    public static String decodedString94 = decodeString(1501, '\0', 22).intern();

    public static String decodedString95 = decodeString(1523, '\u053a', 20).intern();

    public static String decodedString96 = decodeString(1543, '\0', 19).intern();

    public static String decodedString97 = decodeString(1562, '\u4576', 10).intern();

    public static String decodedString98 = decodeString(1572, '\0', 11).intern();

    public static String decodedString99 = decodeString(1583, '\0', 11).intern();

    public static String decodedString100 = decodeString(1594, '\0', 11).intern();

    public static String decodedString101 = decodeString(1605, '\u83f4', 11).intern();

    public static String decodedString102 = decodeString(1616, '\0', 13).intern();

    public static String decodedString103 = decodeString(1629, '\0', 14).intern();

    public static String decodedString104 = decodeString(1643, '\0', 5).intern();

    public static String decodedString105 = decodeString(1648, '\0', 12).intern();

    public static String decodedString106 = decodeString(1660, '\ubb45', 3).intern();

    public static String decodedString107 = decodeString(1663, '\0', 8).intern();

    public static String decodedString108 = decodeString(1671, '\0', 19).intern();

    public static String decodedString109 = decodeString(1690, '\u4688', 9).intern();

    public static String decodedString110 = decodeString(1699, '\u9e73', 20).intern();

    public static String decodedString111 = decodeString(1719, '\u61d1', 4).intern();

    public static String decodedString112 = decodeString(1723, '\0', 5).intern();

    public static String decodedString113 = decodeString(1728, '\0', 4).intern();

    public static String decodedString114 = decodeString(1732, '\ub2ef', 5).intern();

    public static String decodedString115 = decodeString(1737, '\0', 12).intern();

    public static String decodedString116 = decodeString(1749, '\0', 4).intern();

    /**
     * Final slice: offsets and lengths run contiguously from 0, and this one ends at 1760,
     * matching the table size chosen in initCharTable.
     */
    public static String decodedString117 = decodeString(1753, '\u8f94', 7).intern();

    // Named keys and names the SDK uses elsewhere. They are hidden names whose encoded data is not in this table,
    // so, like every emptied string above, they read "".
    public static String EXCLUDED_KEY = "";
    public static String TITLE = "";
    public static String DETAIL = "";
    public static String EVENT_TITLE = "";
    public static String DISPLAY_TITLE = "";
    public static String EVENT_TIME = "";
    public static String TIMESTAMP = "";
    public static String SESSION_KEY = "";
    public static String TIMESTAMP_DOWNLOAD = "";
    public static String STORE_FLAG = "";
    public static String ASSET_ID = "";
    public static String KEY_CREATIVE_TYPE = "";
    public static String KEY_SOURCE_URLS = "";
    public static String KEY_DEST_URL = "";
    public static String KEY_DEST_URLS = "";
    public static String KEY_FINAL_URL = "";
    public static String KEY_FINAL_URLS = "";
    public static String KEY_IMAGE_URLS = "";
    public static String KEY_END_CARD_IMAGE_URLS = "";
    public static String KEY_ICON_URLS = "";
    public static String KEY_VIDEO_URLS = "";
    // the cross-promotion event keys are the ones AdTracker reads
    public static String objectIdKey = EventKeys.adKey;
    public static String adTypeKey = EventKeys.adType;
    public static String sourceKey = "";
    public static String primaryUrlKey = EventKeys.primaryUrl;
    public static String advertiserIdTypeKey = EventKeys.advertiserIdType;
    public static String extraKeyA = "";
    public static String extraKeyB = "";
    public static String FIRST_EXTRA_KEY = "";
    public static String SECOND_EXTRA_KEY = "";
    public static String FIRST_TRACKED_KEY = "";
    public static String SECOND_TRACKED_KEY = "";
    public static String THIRD_TRACKED_KEY = "";
    public static String FOURTH_TRACKED_KEY = "";
    public static String FIFTH_TRACKED_KEY = "";
    public static String SIXTH_TRACKED_KEY = "";
    public static String SEVENTH_TRACKED_KEY = "";
    public static String OS_VERSION = "";
    public static String TENANT = "";
    public static String USER_ID = "";
    public static String ADVERTISING_ID_MODE = "";
    public static String CONSENT = "";
    public static String COUNTRY_CODE = "";
    public static String ERROR_TAG = "";
    public static String ERROR_MESSAGE = "";
    public static String ERROR_DETAIL = "";
    public static String ERROR_TRACE = "";
    public static String STORED_VALUE = "";

    /** Action of the local broadcast that re-posts each event in debug mode (hidden, reads ""). */
    public static String LOCAL_EVENT = "";

}
