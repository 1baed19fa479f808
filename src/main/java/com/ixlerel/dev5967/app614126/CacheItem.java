/*
 * A plain mutable record whose public fields callers set directly. A new item starts with an empty
 * path and name, downloaded false, status NONE and progress 0.
 */
package com.ixlerel.dev5967.app614126;

/**
 * One entry of an {@link AudioCacheMap}: where the item's file lives in the cache, whether it
 * has been downloaded there, its status and its saved playback progress.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Built once when the class loads and returned by every empty() call, so empty() never
     * allocates.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Full path of the cached file, empty while none is set.
     */
    public String filePath = "";
    /**
     * Name of the cached file inside the cache directory, empty while none is set.
     */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    public int progress;

    /**
     * The shared item returned for ids that are not tracked.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
