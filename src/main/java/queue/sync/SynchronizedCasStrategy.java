/*
 * Provides the CasStrategy operations by locking on the QueueState object instead of using atomic
 * updaters. Each compare-and-set checks and writes inside that monitor, so it stays atomic only
 * against other callers that lock the same state. A node's next and thread are plain field writes
 * without a lock.
 */
package queue.sync;

public final class SynchronizedCasStrategy extends atomics.CasStrategy {

    @Override
    public void setNext(QueueNode queueNode, QueueNode next) {
        queueNode.next = next;
    }

    @Override
    public void setThread(QueueNode queueNode, Thread thread) {
        queueNode.thread = thread;
    }

    @Override
    public boolean compareAndSetHead(QueueState queueState, Waiter expected, Waiter update) {
        synchronized (queueState) {
            // Uses == (identity), as the updater version does, so an equal but distinct object
            // does not count as a match.
            if (queueState.head == expected) {
                queueState.head = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean compareAndSetState(QueueState queueState, Object expected, Object update) {
        synchronized (queueState) {
            if (queueState.state == expected) {
                queueState.state = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean compareAndSetTail(QueueState queueState, QueueNode expected, QueueNode update) {
        synchronized (queueState) {
            if (queueState.tail == expected) {
                queueState.tail = update;
                return true;
            }
            return false;
        }
    }
}
