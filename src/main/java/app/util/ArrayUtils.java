/*
 * Shared empty-array constants plus binary searches over the sorted leading part of an int or long
 * array. Both searches check the array for null, narrow a low/high window, and report a miss as
 * the bitwise complement of the insertion point, which is always negative.
 */
package app.util;

import runtime.NullChecks;

public abstract class ArrayUtils {

    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final int[]    EMPTY_INTS = new int[0];

    // Binary search over the first `size` elements: returns the index if the
    // key is found, otherwise the bitwise complement of the insertion point.
    public static final int binarySearchInt(int size, int key, int[] array) {
        NullChecks.checkParameterNotNull(array, "array");
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even when low + high overflows int, so
            // mid never goes negative.
            int mid = (low + high) >>> 1;
            int midVal = array[mid];
            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // Example: {1, 3, 5}, size 3, key 4 moves low to 2 and high to 1, so the result is ~2 =
        // -3.
        return ~low;
    }

    /**
     * Same contract as binarySearchInt with the array first; the first size elements must be
     * sorted ascending, and with duplicates any matching index may come back.
     */
    public static final int binarySearchLong(long[] array, int size, long key) {
        NullChecks.checkParameterNotNull(array, "array");
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midVal = array[mid];
            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return ~low;
    }
}
