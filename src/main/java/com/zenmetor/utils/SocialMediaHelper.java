/*
 * Builds a social page URL from either a page name or a full URL.
 */
package com.zenmetor.utils;

import android.content.Context;

/**
 * Turns a social media setting, a page name or a full URL, into the page's URL.
 */
public class SocialMediaHelper {

    public static String getFacebookPageURL(Context context, String value) {
        return PageUrl("https://www.facebook.com/", value);
    }

    public static String getTwitterPageUrl(Context context, String value) {
        return PageUrl("https://twitter.com/", value);
    }

    public static String getInstagramPageUrl(Context context, String value) {
        return PageUrl("https://www.instagram.com/", value);
    }

    public static String getSnapchatPageUrl(Context context, String value) {
        return PageUrl("https://www.snapchat.com/add/", value);
    }

    public static String getYouTubePageUrl(Context context, String value) {
        return PageUrl("https://www.youtube.com/", value);
    }

    /**
     * A null value throws NullPointerException at startsWith.
     */
    private static String PageUrl(String site, String value) {
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        return site + value;
    }
}
