/*
 * Keeps one mutable CacheItem per source URL in a HashMap and implements AudioCacheStore over it.
 * Reads go through getItem, which answers a fresh empty item for an unknown key without storing
 * it. Every setter goes through track, which stores one first, so isTracked turns true on the
 * first set of any field. Only setStatus notifies the single listener, and only on a real change.
 * writeToParcel and CREATOR must agree on the order: entry count, then per entry the key, status
 * name, progress, file path and downloaded as 1 or 0.
 */
package com.garvolia.lgunhabndlnkp;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache itself: a CacheItem for each source URL. A setter on an untracked key starts tracking
 * it, and a getter on one answers the empty default. It travels between services as a Parcelable.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * A shared map that is never written to.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private AudioCacheStore.StatusListener statusListener;

    /**
     * Callers write straight into the returned object, which is the one held in the map, so a
     * change needs no put afterwards.
     */
    private CacheItem track(String src) {
        CacheItem item = items.get(src);
        if (item == null) {
            item = CacheItem.empty();
            items.put(src, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String src) {
        final CacheItem item = items.get(src);
        // The default is a new object on each call, so writing into it changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's external cache folder. The map has no Context, so it is built from Environment.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.garvolia.lgunhabndlnkp/cache").getPath();
    }

    @Override
    public void setStatusListener(AudioCacheStore.StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void setProgress(String src, int progress) {
        track(src).progress = progress;
    }

    @Override
    public void setProgressStatus(String src, int progress, CacheItem.CacheStatus status) {
        setProgress(src, progress);
        setStatus(src, status);
    }

    @Override
    public void setStatus(String src, CacheItem.CacheStatus status) {
        final CacheItem item = track(src);
        // Setting QUEUED twice in a row stores it once and calls the listener once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(src, status);
        }
    }

    @Override
    public void setFilePath(String src, String filePath) {
        track(src).filePath = filePath;
    }

    @Override
    public void setDownloaded(String src, boolean downloaded) {
        track(src).downloaded = downloaded;
    }

    @Override
    public boolean isTracked(String src) {
        return items.containsKey(src);
    }

    @Override
    public boolean isCached(String src) {
        return getItem(src).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String src) {
        return getItem(src).status;
    }

    @Override
    public String getFilePath(String src) {
        return getItem(src).filePath;
    }

    @Override
    public String getFileName(String src) {
        // With no path set, the default empty path gives an empty name.
        return new File(getFilePath(src)).getName();
    }

    /**
     * A new path in the cache folder on every call, so a second download of the same URL never
     * meets the first file.
     */
    @Override
    public String createFilePath(String src) {
        return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            // The status goes out by enum name, so renaming or removing a CacheStatus constant
            // makes files saved before that fail to load in valueOf.
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeString(item.filePath);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // Entries are read back in the order they were written, one per counted entry. The
            // rebuilt map has no status listener, because the listener is not part of the parcel.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.track(in.readString());
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
