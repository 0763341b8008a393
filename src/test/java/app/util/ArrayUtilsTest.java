/*
 * Checks the two binary searches: a hit returns the key's index, a miss returns the bitwise
 * complement of its insertion point, only the first size elements count, and a null array throws.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ArrayUtilsTest {
    @Test public void searchesFindKeysAndComplementMisses() {
        int[] ints = {1, 3, 5, 9};
        assertEquals(1, ArrayUtils.binarySearchInt(3, 3, ints));
        // 4 lies between 3 and 5, so it would insert at index 2 and the result is ~2, that is -3.
        assertEquals(~2, ArrayUtils.binarySearchInt(3, 4, ints));
        assertEquals(~0, ArrayUtils.binarySearchInt(3, 0, ints));
        // Only the first size elements are searched.
        assertEquals(~3, ArrayUtils.binarySearchInt(3, 9, ints));
        // binarySearchLong takes the array first, then size and key, while binarySearchInt takes
        // size, key, array.
        long[] longs = {2L, 4L, 6L};
        assertEquals(2, ArrayUtils.binarySearchLong(longs, 3, 6L));
        assertEquals(~1, ArrayUtils.binarySearchLong(longs, 3, 3L));
    }

    @Test public void nullArrayIsRefused() {
        assertThrows(NullPointerException.class, () -> ArrayUtils.binarySearchInt(0, 1, null));
        assertThrows(NullPointerException.class, () -> ArrayUtils.binarySearchLong(null, 0, 1L));
    }
}
