/*
 * One url's cache entry as plain mutable fields, which AudioCacheMap fills, reads and writes in
 * order.
 */
package com.velvalin.ringtonessamsung;

/**
 * One url's entry in the audio cache: its status, whether its file is downloaded, the path of
 * that file and the saved play position.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    /**
     * Starts empty rather than null, so hasFile and write() work on a new item.
     */
    String filePath = "";
    int progress;

    /** The item of a url the cache doesn't hold. */
    public static CacheItem empty() {
        // A new item on every call, so changing it never affects another caller.
        return new CacheItem();
    }
}
