/*
 * Checks whether a native-ad listener class can be loaded at runtime. The check uses one of two
 * strategies chosen by create. DirectResolver names the class literally, while ReflectiveResolver
 * loads it with Class.forName using a name decoded from a character table. isAvailable calls
 * resolveClass, logs a debug message and returns true; any Throwable, including
 * ClassNotFoundException or NoClassDefFoundError, is logged and turned into false.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.NativeAdListener;
import com.dralatec.traceback.LogUtils;

abstract class ClassResolver
{
    private static char[] stringData = {};
    private static long stringKey = -5986204252741558666L;

    static ClassResolver create(boolean direct)
    {
        return direct ? new DirectResolver() : new ReflectiveResolver();
    }

    final boolean isAvailable()
    {
        boolean result = true;

        try
        {
            // The returned class is ignored; only whether resolving it throws matters.
            resolveClass();
            LogUtils.LogDebug(decodeString('\u3688', 0, 33).intern(), decodeString('\0', 33, 35).intern());
        }
        catch (Throwable e)
        {
            LogUtils.LogDebug(decodeString('\u3688', 0, 33).intern(), decodeString('\u16b3', 68, 40).intern());
            result = false;
        }

        return result;
    }

    /**
     * Decodes an obfuscated string from the packed character data.
     */
    private static String decodeString(char mask, int offset, int length)
    {
        // The argument order here is mask, offset, length, unlike the listener's decodeString.
        // Each char is packed[offset + i] XOR (i * stringKey) XOR mask.
        if (stringData.length == 0) return "";
        char[] chars = new char[length];

        for (int index = 0; index < length; index++)
        {
            chars[index] = (char) (int) (stringData[offset + index] ^ index * stringKey ^ mask);
        }

        return new String(chars);
    }

    abstract Class resolveClass() throws ClassNotFoundException;

    private static final class DirectResolver extends ClassResolver
    {
        @Override
        final Class resolveClass()
        {
            // If the library is absent, evaluating this literal throws NoClassDefFoundError, which
            // isAvailable catches.
            return NativeAdListener.class;
        }
    }

    private static final class ReflectiveResolver extends ClassResolver
    {
        private static int charShift = 132;
        private static char[] charTable = {};
        /**
         * With both flags true, the byte path is always taken. The char path runs only when
         * decodeFromBytes is false, and encodedCodes only when both flags are false.
         */
        private static boolean decodeFromChars = true;
        private static boolean decodeFromBytes = true;

        @Override
        final Class resolveClass() throws ClassNotFoundException
        {
            // With the current flags, only the bytes argument is read, so the null chars and codes
            // are never touched.
            String className = decodeTableString(null, null, 127, "").intern();

            return Class.forName(className);
        }

        /**
         * Decodes an obfuscated string by reading the encoded values in reverse
         * and looking them up in the character table.
         */
        private static String decodeTableString(String encodedChars, int[] encodedCodes, int offset, String encodedBytes)
        {
            try
            {
                // ISO-8859-1 maps each char 0–255 to one byte. Java bytes are signed, so a char of
                // 0xC8 becomes -56, and with offset 127 it reads table[71].
                byte[] bytes = encodedBytes == null ? null : encodedBytes.getBytes("ISO-8859-1");
                char[] chars = encodedChars == null ? null : encodedChars.toCharArray();
                char[] table = charTable;
                int shift = charShift;

                if (decodeFromBytes)
                {
                    int length = bytes.length;
                    char[] result = new char[length];
                    for (int i = 0; i < length; i++)
                    {
                        // The input is read backwards: result[0] comes from the last byte, and
                        // each table value is lowered by charShift.
                        result[i] = (char) (table[bytes[length - 1 - i] + offset] - shift);
                    }
                    return new String(result);
                }

                if (decodeFromChars)
                {
                    int length = chars.length;
                    char[] result = new char[length];
                    for (int i = 0; i < length; i++)
                    {
                        result[i] = (char) (table[chars[length - 1 - i] - offset] - shift);
                    }
                    return new String(result);
                }

                int length = encodedCodes.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++)
                {
                    result[i] = (char) (table[encodedCodes[length - 1 - i] - offset] - shift);
                }
                return new String(result);
            }
            catch (Throwable thrown)
            {
                // Any failure is rethrown, including UnsupportedEncodingException or an
                // out-of-range table index.
                throw rethrowUnchecked(thrown);
            }
        }

        /**
         * Rethrows any throwable without wrapping it, checked or not.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
        {
            // The cast to T is erased, so the original throwable, even a checked one, is thrown
            // unwrapped; the return type only lets callers write throw.
            throw (T) thrown;
        }
    }
}
