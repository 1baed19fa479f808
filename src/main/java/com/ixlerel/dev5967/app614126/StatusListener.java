/*
 * Implementers receive the item's id together with its new status on each change.
 */
package com.ixlerel.dev5967.app614126;

/**
 * Told when the cache status of an item changes.
 */
public interface StatusListener {
    void onStatusChanged(String id, CacheItem.Status status);
}
