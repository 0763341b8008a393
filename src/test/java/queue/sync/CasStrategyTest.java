/*
 * Runs the same compare-and-set checks against a lock-based strategy and a field-updater strategy,
 * each on fresh QueueState, Waiter and QueueNode objects. A swap must happen only when the field
 * holds the very object expected, compared by identity rather than equals, and a failed swap must
 * leave the field unchanged.
 */
package queue.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import atomics.CasStrategy;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import org.junit.Test;

public class CasStrategyTest {
    @Test public void bothStrategiesSwapOnlyOnExpectedValue() {
        // newUpdater resolves each field by name and type when this array is built, so renaming or
        // retyping thread, next, tail, head or state in those classes fails here before any check
        // runs.
        CasStrategy[] strategies = {new SynchronizedCasStrategy(), new UpdaterCasStrategy(
                AtomicReferenceFieldUpdater.newUpdater(QueueNode.class, Thread.class, "thread"),
                AtomicReferenceFieldUpdater.newUpdater(QueueNode.class, QueueNode.class, "next"),
                AtomicReferenceFieldUpdater.newUpdater(QueueState.class, QueueNode.class, "tail"),
                AtomicReferenceFieldUpdater.newUpdater(QueueState.class, Waiter.class, "head"),
                AtomicReferenceFieldUpdater.newUpdater(QueueState.class, Object.class, "state"))};
        for (CasStrategy cas : strategies) {
            QueueState s = new QueueState();
            Waiter w = new Waiter();
            QueueNode n = new QueueNode();
            String a = "a";
            // head starts null, so expecting w fails and head stays null.
            assertFalse(cas.compareAndSetHead(s, w, w));
            assertNull(s.head);
            assertTrue(cas.compareAndSetHead(s, null, w));
            assertSame(w, s.head);
            assertFalse(cas.compareAndSetTail(s, n, n));
            assertTrue(cas.compareAndSetTail(s, null, n));
            assertSame(n, s.tail);
            assertTrue(cas.compareAndSetState(s, null, a));
            // An equal but distinct value is not the expected one.
            assertFalse(cas.compareAndSetState(s, new String("a"), "b"));
            assertSame(a, s.state);
        }
    }
}
