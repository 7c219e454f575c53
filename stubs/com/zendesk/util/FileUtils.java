// A small replacement of the outside utility library: file name helpers.
package com.zendesk.util;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The text after the last dot of the name, "" when there is none.
     */
    public static String getFileExtension(String name) {
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
