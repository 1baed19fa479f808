/*
 * Once cancel() has been called the flag stays set; volatile makes the write visible to a worker
 * polling isCancelled() on another thread.
 */
package com.ixlerel.dev5967.app614126;

/**
 * A cancellation flag shared between the thread doing the work and the one cancelling it.
 */
public class SimpleCancellationToken implements CancellationToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
