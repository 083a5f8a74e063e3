package com.lorralio.chebhossam;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so no two PendingIntents replace each other.
 */
public final class PendingIntentIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private PendingIntentIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
