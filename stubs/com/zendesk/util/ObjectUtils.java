// A small replacement of the outside utility library: null-safe equality.
package com.zendesk.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equals(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
