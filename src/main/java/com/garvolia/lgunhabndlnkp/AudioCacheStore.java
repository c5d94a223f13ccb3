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
        void onStatusChanged(String filepath, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String filepath);

    String getCacheDirPath();

    void setStatusListener(StatusListener listener);

    void setProgress(String filepath, int progress);

    void setProgressStatus(String filepath, int progress, CacheItem.CacheStatus status);

    void setStatus(String filepath, CacheItem.CacheStatus status);

    void setFilePath(String filepath, String filePath);

    void setDownloaded(String filepath, boolean downloaded);

    boolean isTracked(String filepath);

    boolean isCached(String filepath);

    CacheItem.CacheStatus getStatus(String filepath);

    String getFilePath(String filepath);

    String getFileName(String filepath);

    String createFilePath(String filepath);
}
