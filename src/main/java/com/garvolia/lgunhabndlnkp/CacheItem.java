package com.garvolia.lgunhabndlnkp;

/**
 * One cached audio file: its status, download progress, path on disk and whether it is there.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    CacheStatus status = CacheStatus.NONE;
    int progress;
    String filePath = "";
    boolean downloaded;

    /**
     * The item of a key that is not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
