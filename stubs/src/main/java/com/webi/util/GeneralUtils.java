/*
 * Stand-in for the webi utility library, which no registry serves: only the members this
 * application calls.
 */
package com.webi.util;

import java.io.File;

public class GeneralUtils {

    private GeneralUtils() {
    }

    public static boolean nullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Both kinds of slash become the platform separator, and runs of them fold into one.
     */
    public static String normalizePath(String path) {
        return path.replace('\\', '/').replaceAll("/+", "/").replace("/", File.separator);
    }
}
