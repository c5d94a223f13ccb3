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

    private CacheItem track(String filepath) {
        CacheItem item = items.get(filepath);
        if (item == null) {
            item = CacheItem.empty();
            items.put(filepath, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String filepath) {
        final CacheItem item = items.get(filepath);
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
    public void setProgress(String filepath, int progress) {
        track(filepath).progress = progress;
    }

    @Override
    public void setProgressStatus(String filepath, int progress, CacheItem.CacheStatus status) {
        setProgress(filepath, progress);
        setStatus(filepath, status);
    }

    @Override
    public void setStatus(String filepath, CacheItem.CacheStatus status) {
        final CacheItem item = track(filepath);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(filepath, status);
        }
    }

    @Override
    public void setFilePath(String filepath, String filePath) {
        track(filepath).filePath = filePath;
    }

    @Override
    public void setDownloaded(String filepath, boolean downloaded) {
        track(filepath).downloaded = downloaded;
    }

    @Override
    public boolean isTracked(String filepath) {
        return items.containsKey(filepath);
    }

    @Override
    public boolean isCached(String filepath) {
        return getItem(filepath).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String filepath) {
        return getItem(filepath).status;
    }

    @Override
    public String getFilePath(String filepath) {
        return getItem(filepath).filePath;
    }

    @Override
    public String getFileName(String filepath) {
        return new File(getFilePath(filepath)).getName();
    }

    /**
     * A new path in the cache folder on every call, so a second download of the same URL never
     * meets the first file.
     */
    @Override
    public String createFilePath(String filepath) {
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
