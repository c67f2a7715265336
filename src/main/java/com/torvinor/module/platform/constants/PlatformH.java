/*
 * Chooses the CDN base URL and resource file names by build environment. It checks H.isDev()
 * before H.isOS() and otherwise falls back to the default base.
 */
package com.torvinor.module.platform.constants;

import com.torvinor.framework.base.H;

public class PlatformH {
    public static final String BASE =
            "https://webstatic.cdn.example/admin/mi18n/bh3_usa/20190628_5d15ba66cd922/";


    public static final String BASE_OS =
            "https://webstatic-sea.cdn.example/admin/mi18n/bh3_usa/20190628_5d15ba66cd922/";

    public static final String BASE_TEST =
            "https://webstatic-test.cdn.example/admin/mi18n/bh3_usa/20190628_5d15ba66cd922/";

    /**
     * Order matters. When both checks hold, the isDev branch wins and BASE_TEST is returned.
     */
    public static String getBase() {
        if (H.isDev()) {
            return BASE_TEST;
        } else if (H.isOS()) {
            return BASE_OS;
        } else {
            return BASE;
        }
    }

    public static String getVersionPath() {
        // Every branch assigns the same name, so as written the result does not depend on the
        // environment.
        String path = "";
        if (H.isDev()) {
            path = "20190628_5d15ba66cd922-version.json";
        } else if (H.isOS()) {
            path = "20190628_5d15ba66cd922-version.json";
        } else {
            path = "20190628_5d15ba66cd922-version.json";
        }
        return path;
    }

    public static String getLangPath() {
        // The pattern holds one %s slot for String.format, filled by the caller, and every branch
        // returns the same pattern.
        String path = "";
        if (H.isDev()) {
            path = "20190628_5d15ba66cd922-%s.json";
        } else if (H.isOS()) {
            path = "20190628_5d15ba66cd922-%s.json";
        } else {
            path = "20190628_5d15ba66cd922-%s.json";
        }
        return path;
    }
}
