package com.cynovel.videapp;

/**
 * App-wide settings shared by the network, feed, search and avatar code.
 */
public class CommonDeff {

    /**
     * Sends the stored contacts hash with authorized requests.
     */
    public static final boolean HASH_PHONE_SCAN = true;

    /**
     * Minimal search query length; shorter non-empty queries start no search.
     */
    public static final Integer SEARCH_LEN = 3;

    /**
     * Feed page size.
     */
    public static final Integer FEED_LIMIT = 40;

    /**
     * Avatar sizes in pixels: small for sub-friend icons, medium for lists, big for details.
     */
    public static final int AVA_IMAGE_SMALL_SIZE = 60;
    public static final int AVA_IMAGE_MEDIUM_SIZE = 120;
    public static final int AVA_IMAGE_BIG_SIZE = 360;

    /**
     * JPEG quality (0-100) of cached avatars.
     */
    public static final int AVA_IMAGE_QUALITY = 90;

    /**
     * Time in milliseconds before another SMS code may be requested for the same phone.
     */
    public static final int SMS_TIME_OUT = 60000;
}
