/*
 * Groups the enums of ad kinds, advertiser id kinds and creative kinds. Each constant carries a
 * fixed int code that getValue exposes. The private constructor keeps the class from being
 * instantiated, so it serves only as a namespace.
 */
package com.dralatec.traceback;

/**
 * The kinds of ads, advertiser ids and creatives that the SDK reports.
 */
public final class Advertising {

    private Advertising() {
    }

    public enum AdType {
        INTERSTITIAL(0),
        BANNER(1),
        NATIVE(2),
        NATIVE_HTML(3),
        REWARDED_VIDEO(4),
        VIDEO(5),
        EXTERNAL(6);

        /**
         * Fixed code for each constant, running 0 to 6 in declaration order; fromInt depends on
         * these codes being unique.
         */
        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search of values() that maps a code back to its constant, so 4 gives
         * REWARDED_VIDEO. Any code outside 0 to 6 returns null, so callers must check the result
         * before using it.
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AdvertiserIdType {
        PACKAGE_NAME(0),
        DOMAIN(1),
        AMAZON_ID(2);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CreativeType {
        IMAGE(0),
        VIDEO(1),
        HTML(2);

        private final int value;

        CreativeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
