/*
 * Small int helpers. wrapIndex gives the previous index cyclically: index 0 with length 5 gives 4,
 * and index 3 gives 2.
 */
package com.dralatec.traceback.ads;

public final class IntMath {
    public static int divide(int x, int y) {
        return x / y;
    }

    public static int remainder(int x, int y) {
        return x % y;
    }

    /**
     * x is multiplied by z, not y, before y is added.
     */
    public static int multiplyAdd(int x, int y, int z) {
        return x * z + y;
    }

    public static int wrapIndex(int index, int length) {
        return (index + length - 1) % length;
    }
}
