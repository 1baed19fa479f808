/*
 * One thread calls cancel(), and the working code reads isCancelled() to stop early.
 */
package com.ixlerel.dev5967.app614126;

/**
 * Lets a long load, save or transfer be stopped from another thread.
 */
public interface CancellationToken {
    void cancel();

    boolean isCancelled();
}
