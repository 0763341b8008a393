/*
 * Holds a reflected field. NativeCrmActivity reads cachedField and does not use it; nothing sets
 * it, so it stays null.
 */
package compat;

import java.lang.reflect.Field;

public final class ViewFields {
    public static Field cachedField;

    private ViewFields() {
    }
}
