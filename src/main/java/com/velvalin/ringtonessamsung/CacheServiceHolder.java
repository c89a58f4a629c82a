/*
 * Lists the per-url reads and writes of the cache index, a single StatusListener slot for status
 * changes, and the mapping from a url to a file path in the cache folder. AudioCacheMap implements
 * it.
 */
package com.velvalin.ringtonessamsung;

/** The audio cache's index, as AudioCacheMap holds it and AudioCacheService hands it on. */
public interface CacheServiceHolder {
    CacheItem getCacheItem(String url);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String url, int progress);

    void setProgressAndStatus(String url, int progress, CacheItem.Status status);

    void setStatus(String url, CacheItem.Status status);

    void setFilePath(String url, String filePath);

    void setDownloaded(String url, boolean downloaded);

    boolean containsItem(String url);

    boolean hasFile(String url);

    CacheItem.Status getStatus(String url);

    String getFilePath(String url);

    String getFileName(String url);

    String generateFileName(String url);
}
