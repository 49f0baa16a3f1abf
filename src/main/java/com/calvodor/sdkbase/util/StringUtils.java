/*
 * Joins items with the separator only between them: {1, 2} with ", " gives "1, 2", and an empty
 * array gives "".
 */
package com.calvodor.sdkbase.util;

public class StringUtils {

    public static String join(Object[] items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(items[i]);
        }
        return builder.toString();
    }
}
