/*
 * Holds one set of ad settings, with defaults filled in by the constructor, plain getters, and
 * setters that store the value and return this so calls can be chained. Lists are stored and
 * returned as given, without copying. Every getter and setter also advances the two static
 * counters.
 */
package com.dralatec.traceback.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdSettings2 {
    private List<String> names;
    private int count;
    private List<String> items;
    private int limit;
    private boolean enabled;
    private boolean active;
    // Counters driving the opaque branch predicates below.
    private static int opIndex = 0;
    private static int opSeed = 1;
    private static char[] charTable = {};
    private static long xorKey = -1452495721434409688L;

    public AdSettings2() {
        // Arrays.asList gives a fixed-size list, so adding to or removing from the default names
        // throws until setNames replaces it. The two decoded entries read charTable positions 0–19
        // and 20–34, and the third entry is empty.
        this.names = Arrays.asList(new String[]{decodeString(0, '\ufa69', 20).intern(), decodeString(20, '\u5afb', 15).intern(), ""});
        this.count = 7;
        // Unlike the default names list, the default items list can grow.
        this.items = new ArrayList<>();
        this.limit = 2;
        this.enabled = true;
        this.active = true;
    }

    public final List<String> getNames() {
        int i = opIndex + 79;
        opSeed = i % 128;
        return this.names;
    }

    public final AdSettings2 setNames(List<String> list) {
        int i = opSeed + 115;
        opIndex = i % 128;
        // The list is kept by reference, so later changes the caller makes to it show through
        // getNames.
        this.names = list;
        int i1 = opSeed + 21;
        opIndex = i1 % 128;
        return this;
    }

    public final int getCount() {
        int i = opIndex + 99;
        opSeed = i % 128;
        return this.count;
    }

    public final AdSettings2 setCount(int count) {
        int i = opIndex + 55;
        opSeed = i % 128;
        this.count = count;
        int i1 = opIndex + 7;
        opSeed = i1 % 128;
        return this;
    }

    public final List<String> getItems() {
        int i = opIndex + 15;
        opSeed = i % 128;
        List<String> list = this.items;
        int i1 = opSeed + 41;
        opIndex = i1 % 128;
        return list;
    }

    public final AdSettings2 setItems(List<String> list) {
        int i = opSeed + 53;
        opIndex = i % 128;
        this.items = list;
        int i1 = opSeed + 67;
        opIndex = i1 % 128;
        return this;
    }

    public final int getLimit() {
        int i = opSeed + 89;
        opIndex = i % 128;
        int value = this.limit;
        int i2 = opSeed + 59;
        opIndex = i2 % 128;
        return value;
    }

    public final AdSettings2 setLimit(int limit) {
        int i1 = opSeed + 45;
        opIndex = i1 % 128;
        this.limit = limit;
        int i2 = opIndex + 11;
        opSeed = i2 % 128;
        return this;
    }

    public final boolean isEnabled() {
        int i = opSeed + 71;
        opIndex = i % 128;
        boolean value = this.enabled;
        int i1 = opIndex + 31;
        opSeed = i1 % 128;
        return value;
    }

    public final AdSettings2 setEnabled(boolean enabled) {
        int i = opIndex + 73;
        opSeed = i % 128;
        this.enabled = enabled;
        int i1 = opSeed + 51;
        opIndex = i1 % 128;
        return this;
    }

    public final boolean isActive() {
        int i = opSeed + 93;
        opIndex = i % 128;
        boolean value = this.active;
        int i2 = opSeed + 93;
        opIndex = i2 % 128;
        return value;
    }

    public final AdSettings2 setActive(boolean active) {
        int i = opSeed + 95;
        opIndex = i % 128;
        this.active = active;
        int i2 = opSeed + 51;
        opIndex = i2 % 128;
        return this;
    }

    /**
     * Each output char is the charTable entry at offset + index, XORed with index times xorKey and
     * with key. At index 0 the xorKey term is zero, so the first char is charTable[offset] XOR
     * key, and each later char mixes in a different multiple of xorKey. An empty charTable makes
     * every call return an empty string; otherwise offset + length must stay within charTable.
     */
    private static String decodeString(int offset, char key, int length) {
        if (charTable.length == 0) return "";
        char[] chars = new char[length];
        int index = 0;
        while (true) {
            switch (index < length ? 1 : 0) {
                case 0:
                    String result = new String(chars);
                    int i4 = opSeed + 49;
                    opIndex = i4 % 128;
                    return result;
                default:
                    int i5 = opIndex + 65;
                    opSeed = i5 % 128;
                    // The XOR is done in long arithmetic; the casts to int and then char keep only
                    // the low 16 bits.
                    chars[index] = (char) ((int) ((((long) charTable[offset + index]) ^ (((long) index) * xorKey)) ^ ((long) key)));
                    index++;
                    break;
            }
        }
    }
}
