/*
 * Parameter checks for public calls: refuses a null argument with an exception naming it.
 */
package runtime;

public abstract class NullChecks {
    public static void checkParameterNotNull(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
