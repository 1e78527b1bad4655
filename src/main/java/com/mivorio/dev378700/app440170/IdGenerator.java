package com.mivorio.dev378700.app440170;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call. The count starts from the
 * clock, so codes of PendingIntents left from an earlier run of the app are not handed out again.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
