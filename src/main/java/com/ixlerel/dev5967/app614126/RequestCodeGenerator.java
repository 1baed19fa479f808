/*
 * Keeps one counter for the whole process; next() raises it atomically, so each call, from any
 * thread, gets its own value, starting at 1.
 */
package com.ixlerel.dev5967.app614126;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so two PendingIntents made
 * with equal intents do not replace each other.
 */
public final class RequestCodeGenerator {
    /**
     * Starts at 0. After Integer.MAX_VALUE, incrementAndGet wraps round to negative values.
     */
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
