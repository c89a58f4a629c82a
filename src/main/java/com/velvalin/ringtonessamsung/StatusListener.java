/*
 * One call per change, keyed by the item's url, with its new status.
 */
package com.velvalin.ringtonessamsung;

/** Told of every status change of an item in the audio cache. */
public interface StatusListener {
    void setStatus(String url, CacheItem.Status status);
}
