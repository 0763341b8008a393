/*
 * The wait queue's shared state: head waiter, tail node and state value, volatile so that an
 * AtomicReferenceFieldUpdater can reach them.
 */
package queue.sync;

public final class QueueState {
    public volatile Waiter head;
    public volatile QueueNode tail;
    public volatile Object state;
}
