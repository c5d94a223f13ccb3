/*
 * Keeps a cache of downloaded audio files as an Android service and exposes it as an
 * AudioCacheStore by forwarding each store method to the held map. Downloads, saves and loads of
 * the cache are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services by
 * intent. Three inner receivers registered in onCreate take those services' result broadcasts,
 * update the store and announce them again under AudioCache actions. The saving, loading and
 * filename fields order these jobs, so a load asked for during a save starts once the save reports
 * back. onDestroy unregisters the receivers, requests a save to the last loaded file and drops the
 * store.
 */
package com.garvolia.lgunhabndlnkp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    private final Handler handler = new Handler();
    /**
     * Backing store that every AudioCacheStore method forwards to. The loader receiver swaps in a
     * new instance on LOADED, and onDestroy sets it to null. Each delegate therefore checks for
     * null and falls back to an empty item, an empty string, false or NONE.
     */
    AudioCacheStore cache;
    private AudioCacheStore.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading = false;
    private String loadingFilename;
    /**
     * True from startSave until the saver reports SAVED, CANCELLED or ERROR for savingFilename.
     * While it is true, LOAD_CACHE requests are parked in pendingFilename instead of starting.
     */
    private boolean saving = false;
    private String savingFilename;
    /**
     * Name of the file the current store came from, set only on a matching LOADED broadcast.
     * onDestroy saves back to it, and while it is still empty that save request does nothing.
     */
    String loadedFilename = "";
    /**
     * Holds a single deferred load. A second LOAD_CACHE during the same save overwrites it, so
     * only the latest name is loaded afterwards.
     */
    String pendingFilename = "";

    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    @Override
    public final CacheItem getItem(String src) {
        return cache != null ? cache.getItem(src) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setStatusListener(final AudioCacheStore.StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public final void setProgress(String src, int progress) {
        if (cache != null) cache.setProgress(src, progress);
    }

    @Override
    public final void setProgressStatus(String src, int progress, CacheItem.CacheStatus status) {
        if (cache != null) cache.setProgressStatus(src, progress, status);
    }

    @Override
    public final void setStatus(String src, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(src, status);
    }

    @Override
    public final void setFilePath(String src, String filePath) {
        if (cache != null) cache.setFilePath(src, filePath);
    }

    @Override
    public final void setDownloaded(String src, boolean downloaded) {
        if (cache != null) cache.setDownloaded(src, downloaded);
    }

    /**
     * Returns false when the cache is null, src is null or empty, or a fetch is needed and there
     * is no connectivity; otherwise returns true. With overwrite false, a cached entry whose file
     * still exists is answered at once with an ALREADY_IN_CACHE broadcast. A cached entry whose
     * file is missing goes on to a fresh download, as does every call with overwrite true.
     */
    public final boolean download(String src, boolean overwrite, boolean autoplay) {
        if (cache != null && src != null && src.length() > 0) {
            // Already downloaded: report it instead of fetching again
            if (!overwrite && cache.isCached(src)) {
                final String cachedPath = cache.getFilePath(src);
                // isCached alone is not taken as proof: the path must also exist on disk, or the
                // entry is downloaded again.
                if (new File(cachedPath).exists()) {
                    cache.setStatus(src, CacheItem.CacheStatus.READY);
                    final Intent inCache = new Intent();
                    inCache.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    inCache.addCategory(Intent.CATEGORY_DEFAULT);
                    inCache.putExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI", src);
                    inCache.putExtra("com.garvolia.lgunhabndlnkp.extra.TO_PATH", cachedPath);
                    inCache.putExtra("com.garvolia.lgunhabndlnkp.extra.AUTOPLAY", autoplay);
                    sendBroadcast(inCache);
                    return true;
                }
            }
            // Offline requests are not queued; the entry keeps its earlier status and the caller
            // gets false.
            if (ConnectivityUtil.isAvailable()) {
                // QUEUED is set before the downloader starts. The downloader's DOWNLOADING,
                // DOWNLOADED, CANCELLED or ERROR broadcasts then move the status on through
                // FileDownloaderReceiver.
                cache.setStatus(src, CacheItem.CacheStatus.QUEUED);
                final File dir = new File(cache.getCacheDirPath());
                dir.mkdirs();
                // The path is generated from src and stored before the intent is built, so TO_PATH
                // below reads back the same value the store keeps.
                final String filepath = cache.createFilePath(src);
                cache.setFilePath(src, filepath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI", src);
                downloadIntent.putExtra("com.garvolia.lgunhabndlnkp.extra.TO_PATH", cache.getFilePath(src));
                downloadIntent.putExtra("com.garvolia.lgunhabndlnkp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.garvolia.lgunhabndlnkp.extra.AUTOPLAY", autoplay);
                // The downloader is always told not to overwrite, whatever the overwrite argument
                // was. That argument only decides whether the cache check above is skipped.
                downloadIntent.putExtra("com.garvolia.lgunhabndlnkp.extra.OVERWRITE", false);
                final ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.garvolia.lgunhabndlnkp.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for download errors
     * without a message and for failed saves and loads, so receivers cannot tell from it which
     * source failed.
     */
    final void broadcastError() {
        final Intent error = new Intent();
        error.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.garvolia.lgunhabndlnkp.extra.FILE", "");
        sendBroadcast(error);
    }

    final void broadcastStatus(String src, CacheItem.CacheStatus statusIn) {
        final Intent status = new Intent();
        status.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.STATUS_CHANGE");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so a receiver needs CacheStatus.valueOf to get the
        // constant back. Renaming a constant changes what receivers get.
        status.putExtra("com.garvolia.lgunhabndlnkp.extra.STATUS", statusIn.name());
        status.putExtra("com.garvolia.lgunhabndlnkp.extra.FILE", src);
        sendBroadcast(status);
    }

    @Override
    public final boolean isTracked(String src) {
        return cache != null ? cache.isTracked(src) : false;
    }

    @Override
    public final boolean isCached(String src) {
        return cache != null ? cache.isCached(src) : false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String src) {
        return cache != null ? cache.getStatus(src) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String src) {
        return cache != null ? cache.getFilePath(src) : "";
    }

    @Override
    public final String getFileName(String src) {
        return cache != null ? cache.getFileName(src) : "";
    }

    @Override
    public final String createFilePath(String src) {
        return cache != null ? cache.createFilePath(src) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        ConnectivityUtil.setContext(this);
        // The constructor already made a fresh map. This replaces it only if it was cleared or is
        // the EMPTY_CACHE instance, and otherwise keeps the store it holds.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Each status change reported by the store becomes a STATUS_CHANGE broadcast and is then
        // passed to the listener set through setStatusListener, if any. That field is read at call
        // time, so a listener set later still takes effect.
        cache.setStatusListener(new AudioCacheStore.StatusListener() {
            @Override
            public void onStatusChanged(String src, CacheItem.CacheStatus status) {
                broadcastStatus(src, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(src, status);
                }
            }
        });
        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters it and nulls the field. This keeps a repeated onCreate from registering the
        // same receiver twice.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garvolia.lgunhabndlnkp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvolia.lgunhabndlnkp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvolia.lgunhabndlnkp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvolia.lgunhabndlnkp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garvolia.lgunhabndlnkp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvolia.lgunhabndlnkp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvolia.lgunhabndlnkp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            // Save tracking starts cleared along with the receiver that ends save jobs; the loader
            // block below does the same for loads.
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garvolia.lgunhabndlnkp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvolia.lgunhabndlnkp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvolia.lgunhabndlnkp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFilename = "";
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps are not delivered to them. Earlier releases lack that flag and use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing, and unmatched actions
        // only reach the return.
        final String action = intent.getAction();
        if (action.equals("com.garvolia.lgunhabndlnkp.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.garvolia.lgunhabndlnkp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default name, so a save and a
                // load sent without FILENAME refer to one file.
                filename = "com.garvolia.lgunhabndlnkp_cache.dat";
            }
            startSave(filename);
        } else if (action.equals("com.garvolia.lgunhabndlnkp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.garvolia.lgunhabndlnkp_cache.dat";
            }
            // A load asked for during a save waits for it: the saver receiver starts it.
            if (saving) {
                pendingFilename = filename;
            } else {
                startLoad(filename);
            }
        } else if (action.equals("com.garvolia.lgunhabndlnkp.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.garvolia.lgunhabndlnkp.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garvolia.lgunhabndlnkp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garvolia.lgunhabndlnkp.extra.AUTOPLAY", false)
            );
        } else if (action.equals("com.garvolia.lgunhabndlnkp.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI"));
        }
        // With START_NOT_STICKY the system does not restart the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Returns false unless the cache exists, src is non-empty, connectivity is available and src
     * is cached. It returns true even when the stored path is empty and nothing is done. Deleting
     * an existing file runs asynchronously, so true only means the request was accepted; the
     * outcome arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String src) {
        if (cache != null && src != null && src.length() > 0 && ConnectivityUtil.isAvailable() && cache.isCached(src)) {
            final String path = cache.getFilePath(src);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback reads the cache field when it runs, not when the task was
                    // created.
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(src, false);
                                // The entry stays tracked; only its downloaded flag and status
                                // change. The deleted path is reported as TO_PATH.
                                cache.setStatus(src, CacheItem.CacheStatus.READY);
                                final Intent deleted = new Intent();
                                deleted.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.DELETED");
                                deleted.addCategory(Intent.CATEGORY_DEFAULT);
                                deleted.putExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI", src);
                                deleted.putExtra("com.garvolia.lgunhabndlnkp.extra.TO_PATH", path);
                                sendBroadcast(deleted);
                            } else {
                                // The error text comes from a string resource, with the path
                                // filled in as its format argument.
                                final String message = getString(R.string.unable_to_delete_file, path);
                                final Intent error = new Intent();
                                error.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.ERROR");
                                error.addCategory(Intent.CATEGORY_DEFAULT);
                                error.putExtra("com.garvolia.lgunhabndlnkp.extra.ERROR_MESSAGE", message);
                                error.putExtra("com.garvolia.lgunhabndlnkp.extra.FILE", src);
                                sendBroadcast(error);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // A cached entry whose file is already gone is reset the same way as after a
                    // successful delete. Here the reset happens at once and sends no DELETED
                    // broadcast.
                    cache.setDownloaded(src, false);
                    cache.setStatus(src, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void startSave(String filename) {
        // Skips a request for the file already being saved. A save to a different file while one
        // is running starts a second saver job and takes over savingFilename. The saver receiver
        // then ignores results for the first file.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The cast needs the held store to be an AudioCacheMap, which is sent to the saver as
            // an intent extra.
            saverIntent.putExtra("com.garvolia.lgunhabndlnkp.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saverIntent.putExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME", filename);
            // The flags are set before startService, so a LOAD_CACHE that arrives next is already
            // deferred.
            this.saving = true;
            this.savingFilename = filename;
            startService(saverIntent);
        }
    }

    final void startLoad(String filename) {
        // Uses the same duplicate guard as startSave, keyed on loadingFilename. startLoad does not
        // check saving, so callers that must wait for a save check it themselves, as
        // onStartCommand does.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.loadingFilename)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFilename = filename;
            startService(loaderIntent);
            // Clears a deferral that this call now satisfies. The saver receiver also clears
            // pendingFilename after calling this, which covers a call the guard rejected.
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    final void broadcastCancelled(String filename) {
        final Intent cancelled = new Intent();
        cancelled.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME", filename);
        sendBroadcast(cancelled);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the store is dropped below, so no later job result
        // reaches it. Each receiver's tracking state is reset along with it.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // Requests a save of the current store to the file it was loaded from. savingFilename was
        // just cleared, so the duplicate guard does not block this. If no load ever completed,
        // loadedFilename is empty and nothing is saved. The saver's reply can no longer reach this
        // instance.
        this.startSave(this.loadedFilename);
        if (cache != null) cache.setStatusListener(null);
        // From here on every delegate returns its default value, and download and deleteCachedFile
        // return false.
        cache = null;
    }

    /**
     * Applies FileDownloader broadcasts to the store and announces them again under AudioCache
     * actions. Broadcasts whose FROM_URI is missing, empty or not tracked by the store are
     * dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvolia.lgunhabndlnkp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.isTracked(key)) {
                    final String filePath = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    final Intent downloading = new Intent();
                    downloading.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI", key);
                    downloading.putExtra("com.garvolia.lgunhabndlnkp.extra.TO_PATH", filePath);
                    sendBroadcast(downloading);
                }
            }
            // This is a separate if rather than an else-if, but the action matches only one
            // string, so at most one branch runs per broadcast.
            if ("com.garvolia.lgunhabndlnkp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.isTracked(key)) {
                    final String filePath = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.TO_PATH");
                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    // AUTOPLAY is read from the downloader's broadcast, defaulting to false, and
                    // forwarded unchanged.
                    final boolean autoplay = intent.getBooleanExtra("com.garvolia.lgunhabndlnkp.extra.AUTOPLAY", false);
                    final Intent downloaded = new Intent();
                    downloaded.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.DOWNLOADED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI", key);
                    downloaded.putExtra("com.garvolia.lgunhabndlnkp.extra.TO_PATH", filePath);
                    downloaded.putExtra("com.garvolia.lgunhabndlnkp.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloaded);
                }
            } else if ("com.garvolia.lgunhabndlnkp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.isTracked(key)) {
                    // A cancel only updates the status; no AudioCache broadcast of its own is
                    // sent.
                    cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.garvolia.lgunhabndlnkp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI");
                if (key != null && key.length() > 0 && cache.isTracked(key)) {
                    cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                    final String message = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.ERROR_MESSAGE");
                    // With a message, the error names the source. Without one, the generic
                    // broadcastError is sent, which carries an empty FILE.
                    if (message != null && message.length() > 0) {
                        final Intent error = new Intent();
                        error.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.garvolia.lgunhabndlnkp.extra.ERROR_MESSAGE", message);
                        error.putExtra("com.garvolia.lgunhabndlnkp.extra.FILE", key);
                        sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ends a save job. SAVED, CANCELLED and ERROR are each acted on only when FILENAME equals
     * savingFilename, so replies for a superseded file are ignored. Each outcome clears the saving
     * state and then starts any deferred load. Example: SAVE_CACHE for a.dat, then LOAD_CACHE for
     * b.dat during the save, sets pendingFilename to b.dat. SAVED for a.dat then broadcasts SAVED,
     * clears savingFilename and calls startLoad with b.dat.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvolia.lgunhabndlnkp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        final Intent saved = new Intent();
                        saved.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.SAVED");
                        saved.addCategory(Intent.CATEGORY_DEFAULT);
                        saved.putExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME", filename);
                        sendBroadcast(saved);
                        // Cleared before the deferred load starts, so a LOAD_CACHE that arrives
                        // after this runs at once rather than being parked.
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoad(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.garvolia.lgunhabndlnkp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoad(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.garvolia.lgunhabndlnkp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        saving = false;
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoad(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a load job, matching FILENAME against loadingFilename the way the saver receiver does.
     * Only LOADED changes the store; CANCELLED and ERROR leave the current store in place and only
     * report.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvolia.lgunhabndlnkp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        // Recorded so onDestroy later saves back to the same file.
                        loadedFilename = filename;
                        // The held store is replaced by the map carried in the broadcast. The
                        // previous instance, and anything recorded in it since the load began, is
                        // no longer used.
                        cache = intent.getParcelableExtra("com.garvolia.lgunhabndlnkp.extra.AUDIO_CACHE");
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // The listener set in onCreate belongs to the old instance, so the same
                        // bridge is attached to the new one. Without it, status changes would stop
                        // producing STATUS_CHANGE broadcasts and listener calls.
                        cache.setStatusListener(new AudioCacheStore.StatusListener() {
                            @Override
                            public void onStatusChanged(String src, CacheItem.CacheStatus status) {
                                broadcastStatus(src, status);
                                if (statusListener != null) {
                                    statusListener.onStatusChanged(src, status);
                                }
                            }
                        });
                        final Intent loaded = new Intent();
                        loaded.setAction("com.garvolia.lgunhabndlnkp.AudioCache.broadcast.LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        loaded.putExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME", filename);
                        sendBroadcast(loaded);
                        loading = false;
                        loadingFilename = "";
                    }
                }
            } else if ("com.garvolia.lgunhabndlnkp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME");
                if (filename != null) {
                    // A cancelled or failed load keeps loadedFilename unchanged, so onDestroy
                    // still saves to the file of the last successful load.
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loading = false;
                        loadingFilename = "";
                    }
                }
            } else if ("com.garvolia.lgunhabndlnkp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loading = false;
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
