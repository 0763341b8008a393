/*
 * Implements the CasStrategy operations with caller-supplied AtomicReferenceFieldUpdater
 * instances, one per field of the nodes and the queue state. Writes to a node's next and thread
 * use lazySet, an ordered store that other threads may see slightly later, with no full fence. The
 * three compare-and-set methods on QueueState share one retry pattern.
 */
package queue.sync;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class UpdaterCasStrategy extends atomics.CasStrategy {
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater tailUpdater;
    public final AtomicReferenceFieldUpdater headUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;

    public UpdaterCasStrategy(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater tailUpdater, AtomicReferenceFieldUpdater headUpdater, AtomicReferenceFieldUpdater stateUpdater) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.tailUpdater = tailUpdater;
        this.headUpdater = headUpdater;
        this.stateUpdater = stateUpdater;
    }

    @Override
    public void setNext(QueueNode queueNode, QueueNode next) {
        this.nextUpdater.lazySet(queueNode, next);
    }

    @Override
    public void setThread(QueueNode queueNode, Thread thread) {
        this.threadUpdater.lazySet(queueNode, thread);
    }

    @Override
    public boolean compareAndSetHead(QueueState queueState, Waiter expected, Waiter update) {
        // A failed compareAndSet is retried while the field still holds expected, so a failure
        // that is not due to a real change is not reported. False is returned only after another
        // value has been read. For example, if another thread swapped head first, get no longer
        // equals expected and the method gives up.
        while (!this.headUpdater.compareAndSet(queueState, expected, update)) {
            if (this.headUpdater.get(queueState) != expected) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean compareAndSetState(QueueState queueState, Object expected, Object update) {
        while (!this.stateUpdater.compareAndSet(queueState, expected, update)) {
            if (this.stateUpdater.get(queueState) != expected) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean compareAndSetTail(QueueState queueState, QueueNode expected, QueueNode update) {
        while (!this.tailUpdater.compareAndSet(queueState, expected, update)) {
            if (this.tailUpdater.get(queueState) != expected) {
                return false;
            }
        }
        return true;
    }
}
