/*
 * Implementers record the given status for the item named by id.
 */
package com.ixlerel.dev5967.app614126;

/**
 * Takes the cache status of an item, as the screens report playback and download states.
 */
public interface StatusReporter {
    void setStatus(String id, CacheItem.Status status);
}
