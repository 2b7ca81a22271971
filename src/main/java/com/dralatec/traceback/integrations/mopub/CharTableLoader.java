package com.dralatec.traceback.integrations.mopub;
import com.dralatec.traceback.DralatecConnector;

import java.nio.ByteBuffer;

class CharTableLoader extends DralatecConnector {
    private static long decodeKey;
    private static char[] charTable;
    private static int index;

    static void initDecodeTables() {
        try {
            char[] workingCharTable = new char[12472];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(workingCharTable, 0, 12472);
            charTable = workingCharTable;
            decodeKey = 2652914372268989042L;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
