package com.mitavex.settings;

/**
 * Stubs of original R.java file to avoid compile errors in AndroidStudio
 */
public final class R {

    /**
     * Stub for string values that used as global settings
     */
    public static final class string {

        public static final int app_name = 0x7f08004f;

        /**
         * Package name of the application.
         */
        public static final int bundleIdentifier = 0x7f080052;

        /**
         * Google Analytics tracking id of the application.
         */
        public static final int ga_trackingId = 0x7f08005a;

        /**
         * Identifier of the application in the Hockey-App service.
         */
        public static final int hockeyAppIdentifier = 0x7f08005d;

        /**
         * Unique identifier of the hotel.
         */
        public static final int hotelIdentifier = 0x7f08005e;

        public static final int sourceSelectionURL = 0x7f080063;

    }

    /**
     * Stub for boolean values that used as global settings
     */
    public static final class bool {
        /**
         * Set "true" for debug builds of the application.
         */
        public static final int inDev = 0x7f0b0009;

        /**
         * Set "false" to disable anti-copy protection.
         */
        public static final int isCopyProtectionEnabled = 0x7f0b000a;

        /**
         * Set "true" for lite versions of the application.
         */
        public static final int isLiteApplication = 0x7f0b000b;

        /**
         * Keyword enable flag. true is keyword enable, false is Keyword disable.
         */
        public static final int keywordScreen = 0x7f0b000c;

        /**
         * Set true enable to write output into LogCat
         */
        public static final int logEnabled = 0x7f0b000d;

        /**
         * Set "true" for push notifications enabled and "false" for disabled.
         */
        public static final int pushEnabled = 0x7f0b000e;

    }
}
