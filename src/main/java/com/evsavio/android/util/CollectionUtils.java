/*
 * Joins the string forms of items with a separator; for example, [a, b, c] with ", " gives "a, b,
 * c".
 */
package com.evsavio.android.util;

public class CollectionUtils {

    public static String join(final Iterable<?> items, final String separator) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(final Object item : items) {
            // The separator goes only between items. An empty iterable gives "" and null items
            // appear as "null".
            if(!first) sb.append(separator);
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }
}
