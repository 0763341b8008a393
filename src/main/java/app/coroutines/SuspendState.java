/*
 * Enum holding a single marker constant and no behaviour.
 */
package app.coroutines;

public enum SuspendState {
    COROUTINE_SUSPENDED
}
