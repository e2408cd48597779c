/*
 * Hands out distinct increasing ints, starting at 1, from one atomic counter shared by all
 * threads.
 */
package fr.norvivan.andalous;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-unique request codes for PendingIntents. */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
