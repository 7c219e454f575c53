// A small replacement of the outside utility library: string checks.
package com.zendesk.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean hasLength(String value) {
        return !isEmpty(value);
    }
}
