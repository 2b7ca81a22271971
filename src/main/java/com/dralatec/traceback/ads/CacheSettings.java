package com.dralatec.traceback.ads;

import com.dralatec.traceback.integrations.facebook.BlockMixer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CacheSettings {
    private static int phaseIndex = 0;
    private static int phaseSeed = 1;
    private static int xorSaltA = 0;
    private static long xorSaltB = 0L;
    private static char xorSaltChar = 18704;
    private int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(120);
    private int maxEntries = 40;
    private int limit = 9985;
    private long expiryTime = 0L;
    private long createdTime = 0L;
    private long serverTime = 0L;
    private List<String> pageTitles = new ArrayList<>();
    private List<String> pageUrls = new ArrayList<>();
    private List<String> pageIds = new ArrayList<>();
    private String cachePath = decodeString("", "\u0000\u0000\u0000\u0000", '\u0000', 1325998410, "").intern();
    private String cacheName = decodeString("", "\u0000\u0000\u0000\u0000", '\u0000', -132493590, "").intern();
    private boolean enabled = false;

    public final String getCachePath() {
        int i = phaseSeed + 41;
        phaseIndex = i % 128;
        String path = this.cachePath;
        int i1 = phaseIndex + 31;
        phaseSeed = i1 % 128;
        return path;
    }

    public final CacheSettings setCachePath(String path) {
        int i = phaseSeed + 19;
        phaseIndex = i % 128;
        this.cachePath = path;

        return this;
    }

    public final String getCacheName() {
        int i = phaseIndex + 63;
        phaseSeed = i % 128;
        String name = this.cacheName;
        int i1 = phaseSeed + 51;
        phaseIndex = i1 % 128;
        return name;
    }

    public final CacheSettings setCacheName(String name) {
        int i = phaseSeed + 123;
        phaseIndex = i % 128;
        this.cacheName = name;

        return this;
    }

    public final int getTimeoutMillis() {
        int i = phaseSeed + 71;
        phaseIndex = i % 128;
        int millis = this.timeoutMillis;
        int i2 = phaseSeed + 25;
        phaseIndex = i2 % 128;
        return millis;
    }

    public final CacheSettings setTimeoutMillis(int millis) {
        int i1 = phaseSeed + 5;
        phaseIndex = i1 % 128;
        this.timeoutMillis = millis;
        int i2 = phaseIndex + 25;
        phaseSeed = i2 % 128;
        return this;
    }

    public final int getMaxEntries() {
        int i = phaseIndex + 57;
        phaseSeed = i % 128;
        return this.maxEntries;
    }

    public final CacheSettings setMaxEntries(final int max) {
        int i1 = phaseIndex + 103;
        phaseSeed = i1 % 128;
        this.maxEntries = max;
        int i2 = phaseSeed + 55;
        phaseIndex = i2 % 128;
        return this;
    }

    public final int getLimit() {
        int i = phaseIndex + 77;
        phaseSeed = i % 128;
        int max = this.limit;
        int i3 = phaseIndex + 21;
        phaseSeed = i3 % 128;
        return max;
    }

    public final CacheSettings setLimit(int max) {
        int i1 = phaseSeed + 95;
        phaseIndex = i1 % 128;
        this.limit = max;
        return this;
    }

    public final long getExpiryTime() {
        int i = phaseSeed + 3;
        phaseIndex = i % 128;
        long expiry = this.expiryTime;
        int i2 = phaseIndex + 79;
        phaseSeed = i2 % 128;
        return expiry;
    }

    public final CacheSettings setExpiryTime(final long expiry) {
        int i = phaseIndex + 11;
        phaseSeed = i % 128;
        this.expiryTime = expiry;

        return this;
    }

    public final long getCreatedTime() {
        int i = phaseIndex + 75;
        phaseSeed = i % 128;
        return this.createdTime;
    }

    public final CacheSettings setCreatedTime(final long time) {
        int i = phaseIndex + 59;
        phaseSeed = i % 128;
        this.createdTime = time;
        int i1 = phaseSeed + 53;
        phaseIndex = i1 % 128;
        return this;
    }

    public final long getServerTime() {
        int i = phaseSeed + 75;
        phaseIndex = i % 128;
        long time = this.serverTime;
        int i2 = phaseSeed + 123;
        phaseIndex = i2 % 128;
        return time;
    }

    public final CacheSettings setServerTime(final long time) {
        int i = phaseIndex + 25;
        phaseSeed = i % 128;
        this.serverTime = time;
        int i1 = phaseSeed + 45;
        phaseIndex = i1 % 128;

        return this;
    }

    public final List<String> getPageTitles() {
        int i = phaseIndex + 67;
        phaseSeed = i % 128;
        List<String> list = this.pageTitles;
        int i2 = phaseSeed + 57;
        phaseIndex = i2 % 128;
        return list;
    }

    public final CacheSettings setPageTitles(final List<String> titles) {
        this.pageTitles = new ArrayList<>(titles);
        int i = phaseSeed + 73;
        phaseIndex = i % 128;

        return this;
    }

    public final List<String> getPageUrls() {
        int i = phaseSeed + 31;
        phaseIndex = i % 128;
        return this.pageUrls;
    }

    public final CacheSettings setPageUrls(final List<String> urls) {
        this.pageUrls = new ArrayList<>(urls);
        int i = phaseIndex + 75;
        phaseSeed = i % 128;

        return this;
    }

    public final List<String> getPageIds() {
        int i = phaseSeed + 83;
        phaseIndex = i % 128;
        return this.pageIds;
    }

    public final CacheSettings setPageIds(final List<String> ids) {
        this.pageIds = new ArrayList<>(ids);
        int i = phaseIndex + 67;
        phaseSeed = i % 128;
        return this;
    }

    public final boolean isEnabled() {
        int i = phaseIndex + 71;
        phaseSeed = i % 128;
        boolean value = this.enabled;
        int i2 = phaseSeed + 1;
        phaseIndex = i2 % 128;
        return value;
    }

    public final CacheSettings setEnabled(final boolean value) {
        int i = phaseIndex + 51;
        phaseSeed = i % 128;
        this.enabled = value;
        int i2 = phaseSeed + 15;
        phaseIndex = i2 % 128;
        return this;
    }

    // Decodes an obfuscated string constant using two key strings mixed per character.
    private static String decodeString(String keyTextA, String keyTextB, char code, int shift, String encoded) {
        Object x;
        switch (encoded != null ? 52 : 62) {
            case 52:
                int i1 = phaseIndex + 17;
                phaseSeed = i1 % 128;
                int l = i1 % 2;
                x = encoded.toCharArray();
                break;
            default:
                x = encoded;
                break;
        }
        final char[] encodedChars = (char[]) x;
        char[] stringChars;
        if (keyTextB != null) {
            int i1 = phaseSeed + 45;
            phaseIndex = i1 % 128;
            stringChars = keyTextB.toCharArray();
        }
        else {
            stringChars = null;
        }
        char[] keyB = stringChars;
        final Object string;
        switch (keyTextA != null ? 34 : 29) {
            case 29:
                string = keyTextA;
                break;
            default:
                string = keyTextA.toCharArray();
                break;
        }
        char[] keyA = (char[]) string;
        if (encodedChars.length == 0) return "";
        keyA = keyA.clone();
        keyB = keyB.clone();
        keyA[0] ^= code;
        keyB[2] += (char) shift;
        final char[] plain = new char[encodedChars.length];
        int j = 0;
        while (true) {
            switch (j < plain.length ? 0 : 1) {
                case 0:
                    int i1 = phaseSeed + 103;
                    phaseIndex = i1 % 128;
                    int i2 = i1 % 2;
                    BlockMixer.mixRound(keyA, keyB, j);
                    plain[j] = (char) (encodedChars[j] ^ keyA[(j + 3) % 4] ^ xorSaltB ^ (long) xorSaltA ^ (long) xorSaltChar);
                    j++;
                    continue;
                default:
                    return new String(plain);
            }
        }
    }
}
