/*
 * Null-or-empty test, and joining of values as text.
 */
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Stand-in for the platform's string helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String join(Collection<?> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
