package com.garvolia.lgunhabndlnkp;

/**
 * The audio cache as bound clients and AudioCacheService see it. Each key is the source URL of
 * an item.
 */
public interface AudioCacheStore {
    /**
     * Told of every status change of an item.
     */
    interface StatusListener {
        void onStatusChanged(String src, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String src);

    String getCacheDirPath();

    void setStatusListener(StatusListener listener);

    void setProgress(String src, int progress);

    void setProgressStatus(String src, int progress, CacheItem.CacheStatus status);

    void setStatus(String src, CacheItem.CacheStatus status);

    void setFilePath(String src, String filePath);

    void setDownloaded(String src, boolean downloaded);

    boolean isTracked(String src);

    boolean isCached(String src);

    CacheItem.CacheStatus getStatus(String src);

    String getFilePath(String src);

    String getFileName(String src);

    String createFilePath(String src);
}
