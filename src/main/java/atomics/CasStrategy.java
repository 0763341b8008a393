/*
 * The field writes and compare-and-set operations a wait queue needs on its nodes and state, with
 * the implementation left to subclasses.
 */
package atomics;

import queue.sync.QueueNode;
import queue.sync.QueueState;
import queue.sync.Waiter;

public abstract class CasStrategy {
    public abstract void setNext(QueueNode queueNode, QueueNode next);

    public abstract void setThread(QueueNode queueNode, Thread thread);

    public abstract boolean compareAndSetHead(QueueState queueState, Waiter expected, Waiter update);

    public abstract boolean compareAndSetState(QueueState queueState, Object expected, Object update);

    public abstract boolean compareAndSetTail(QueueState queueState, QueueNode expected, QueueNode update);
}
