/*
 * The waiter held at the head of a QueueState.
 */
package queue.sync;

public final class Waiter {
}
