/*
 * Static list helpers; the private constructor keeps the class from being instantiated.
 */
package collections;

import java.util.List;

/**
 * List helpers.
 */
public final class ListUtils {
    private ListUtils() {}

    /** Index of the last element; -1 for an empty list. */
    public static int lastIndex(List<?> list) {
        return list.size() - 1;
    }
}
