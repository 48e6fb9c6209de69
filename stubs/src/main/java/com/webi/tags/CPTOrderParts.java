/*
 * Stand-in for the webi tags library, which no registry serves: only the members this
 * application calls.
 */
package com.webi.tags;

import java.util.regex.Pattern;

public class CPTOrderParts {

    /** A CPT code: five digits, or four digits and a letter. */
    private static final Pattern CPT_CODE = Pattern.compile("\\b(?:\\d{5}|\\d{4}[A-Za-z])\\b");

    private CPTOrderParts() {
    }

    public static int findCtpCodesCount(String text) {
        return (int) CPT_CODE.matcher(text).results().count();
    }
}
