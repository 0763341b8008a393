/*
 * A node of the wait queue: the next node and the waiting thread, volatile so that an
 * AtomicReferenceFieldUpdater can reach them.
 */
package queue.sync;

public final class QueueNode {
    public volatile QueueNode next;
    public volatile Thread thread;
}
