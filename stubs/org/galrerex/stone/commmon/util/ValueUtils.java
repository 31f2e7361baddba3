/*
 * Stand-in for the maker's common library (org.galrerex.stone.commmon), which no registry serves:
 * only the members that this project calls.
 */
package org.galrerex.stone.commmon.util;

public class ValueUtils {

    /** true for null or blank text */
    public static boolean isNull(Object value) {
        return value == null || value.toString().isBlank();
    }

    /** "" for null, else the value's text */
    public static String isStringNull(Object value) {
        return value == null ? "" : value.toString();
    }

    /** 0 for null or blank, else the number that the value's text holds */
    public static long isLongNull(Object value) {
        return isNull(value) ? 0L : Long.parseLong(value.toString().trim());
    }
}
