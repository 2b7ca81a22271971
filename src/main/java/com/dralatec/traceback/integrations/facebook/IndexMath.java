package com.dralatec.traceback.integrations.facebook;

public final class IndexMath
{

    /**
     * Integer division.
     *
     * @param a dividend
     * @param b divisor
     * @return a / b
     */
    public static int divide(int a, int b)
    {
        return a / b;
    }

    /**
     * Remainder helper.
     *
     * @param a dividend
     * @param b divisor
     * @return a % b
     */
    public static int remainder(int a, int b)
    {

        return a % b;
    }

    /**
     * Calculation is of the form (a * base) + b
     */
    public static int multiplyAdd(int a, int b, int base)
    {
        return (a * base) + b;
    }

    /**
     * Get previous index, with wrap-around.
     *
     * @param index current index
     * @param size  size of array
     * @return index previous to current, wrapped around array size if necessary
     */
    public static int previousIndex(int index, int size)
    {
        return (index + size - 1) % size;
    }
}
