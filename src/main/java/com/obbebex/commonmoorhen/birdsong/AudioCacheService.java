/*
 * Runs an Android service that keeps a map of birdsong audio clips keyed by source URI, starts
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services to do the work, and listens for
 * their broadcasts. It then republishes each outcome as an AudioCache broadcast restricted to the
 * app's own package. Requests come in two ways: as intents handled in onStartCommand, or as direct
 * calls on the bound instance through the CacheStore methods, which delegate to whichever map the
 * cache field holds. The cache field can be swapped by a finished load, and the saving, loading
 * and pending file names stop duplicate jobs and hold back a load of a file that is still being
 * saved. Receivers are registered in onCreate and removed in onDestroy, which then saves to the
 * last loaded file name and drops the map.
 */
package com.obbebex.commonmoorhen.birdsong;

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

/**
 * Used to download individual birdsong audio clips. Also saves and loads the cache.
 */
public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();
    /**
     * Optional outside listener set through setListener; every status change of the current map is
     * forwarded to it after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheStore.CacheListener listener;
    /**
     * Set only when a load finishes, and used by onDestroy as the save target; while it is empty,
     * saveCache returns without doing anything, so the map is not saved on destroy.
     */
    String loadedFileName = "";
    /**
     * File name of a load that was requested while the same file was being saved; the saver
     * receiver starts that load once the save ends, whatever its outcome.
     */
    String pendingFileName = "";
    /**
     * Name of the load now in flight; loader broadcasts for any other file name are ignored, and a
     * second loadCache call for this same name is skipped.
     */
    private String loadingFileName;
    private boolean loading;
    /**
     * Name of the save now in flight; saver broadcasts for any other name are ignored, and
     * saveCache skips a repeat request for this name.
     */
    private String savingFileName;
    private boolean saving;

    /**
     * Replaced wholesale when a load finishes and set to null in onDestroy; every delegate method
     * checks for null and returns a neutral default in that case.
     */
    CacheStore cache = new AudioCacheMap();

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Mirrors FileDownloader progress into the map and rebroadcasts it; events for a URI the
     * current map does not contain are dropped, for example after a load has swapped in a
     * different map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbebex.commonmoorhen.birdsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // The status is written before the broadcast goes out, so a receiver that
                    // queries the service on DOWNLOADING already sees that status.
                    if (cache.contains(from)) {
                        String to = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.TO_PATH");
                        cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        broadcastDownloading(from, to);
                    }
                }
            }
            if ("com.obbebex.commonmoorhen.birdsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.contains(from)) {
                        String to = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.TO_PATH");
                        // Marks the clip ready and DOWNLOADED, then passes the downloader's
                        // AUTOPLAY flag on so the receiving side can decide whether to start
                        // playback.
                        cache.setReady(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.obbebex.commonmoorhen.birdsong.extra.AUTOPLAY", false);
                        broadcastDownloaded(from, to, autoplay);
                    }
                }
            }
            else if ("com.obbebex.commonmoorhen.birdsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download only updates the status; no AudioCache broadcast of its own
                // is sent from here.
                String from = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.contains(from)) {
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                    }
                }
            }
            else if ("com.obbebex.commonmoorhen.birdsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.contains(from)) {
                        cache.setStatus(from, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.ERROR_MESSAGE");
                        // With a message, the message is rebroadcast; without one, the general
                        // error broadcast with an empty FILE extra is sent instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The error message is sent under the FILE extra
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.ERROR");
                            localIntent.setPackage(getPackageName());
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILE", errorMessage);
                            sendBroadcast(localIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    } // end Class FileDownloaderReceiver

    /**
     * Ends the save in flight on SAVED, CANCELLED or ERROR and then starts any load that was
     * waiting for it, so a waiting load runs after a failed save as well as a successful one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbebex.commonmoorhen.birdsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME");
                // The name must match savingFileName, so a late reply from an earlier save cannot
                // clear the state of the current one.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    // The saving state is cleared before loadCache is called; otherwise loadCache
                    // would see the same file still being saved and park it in pendingFileName
                    // again instead of starting it.
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.obbebex.commonmoorhen.birdsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.obbebex.commonmoorhen.birdsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    } // end Class AudioCacheSaverReceiver

    /**
     * Handles AudioCacheLoader replies; on LOADED it replaces the whole map with the one sent in
     * the broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbebex.commonmoorhen.birdsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME");
                // Replies for any file other than the load in flight are ignored, so only the most
                // recently started load can replace the map.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The parcelled map is a new object, so the listener attached to the old map
                    // does not carry over and must be set again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.obbebex.commonmoorhen.birdsong.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Same forwarding as in onCreate: broadcast STATUS_CHANGE, then call the
                    // outside listener if one is set.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(final String fileName, final CacheItem.Status status) {
                            onStatusChangedBroadcast(fileName, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    }); // end call to cache.setListener(...)
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.obbebex.commonmoorhen.birdsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.obbebex.commonmoorhen.birdsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    } // end Class AudioCacheLoaderReceiver

    /**
     * Each bind returns a ServiceBinder holding this service, so clients can call the CacheStore
     * methods and download or deleteItem directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    @Override
    public void onCreate() {
        // A null map or the shared EMPTY instance is replaced with a new map before the listener
        // is attached and any writes happen.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(final String fileName, final CacheItem.Status status) {
                onStatusChangedBroadcast(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        }); // end call to cache.setListener(...)

        // Register FileDownloader broadcast receiver:
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, so a receiver is never
            // registered twice.
            IntentFilter filter = new IntentFilter("com.obbebex.commonmoorhen.birdsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obbebex.commonmoorhen.birdsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obbebex.commonmoorhen.birdsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obbebex.commonmoorhen.birdsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        // Register AudioCacheSaver broadcast receiver:
        if (saverReceiver == null) {
            // Registering the saver receiver also resets the save state, so a name left behind
            // cannot block a later save.
            IntentFilter filter = new IntentFilter("com.obbebex.commonmoorhen.birdsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obbebex.commonmoorhen.birdsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obbebex.commonmoorhen.birdsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }
        // Register AudioCacheLoader broadcast receiver:
        if (loaderReceiver == null) {
            // Registering the loader receiver likewise resets the load state.
            IntentFilter filter = new IntentFilter("com.obbebex.commonmoorhen.birdsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obbebex.commonmoorhen.birdsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obbebex.commonmoorhen.birdsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    } // end onCreate()

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it; earlier versions use the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are removed first, so replies to the final save below are not handled by this
     * instance.
     */
    @Override
    public void onDestroy() {
        // Unregister FileDownloader broadcast receiver:
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister AudioCacheSaver broadcast receiver:
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        // Unregister AudioCacheLoader broadcast receiver:
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // savingFileName was just cleared, so this save is not skipped as a repeat; if no load
        // ever finished, loadedFileName is empty and nothing is saved.
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        // After this point every delegate returns its default, for example an empty string from
        // getPath or false from isCached.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; SET_ITEM and START do nothing beyond keeping the
        // service started.
        final String action = intent.getAction();
        if ("com.obbebex.commonmoorhen.birdsong.AudioCache.action.START".equals(action)) {
            // Nothing in particular
        }
        else if ("com.obbebex.commonmoorhen.birdsong.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when the
                // FILENAME extra is missing or empty.
                fileName = "com.obbebex.commonmoorhen.birdsong_cache.dat";
            }
            saveCache(fileName);
        }
        else if ("com.obbebex.commonmoorhen.birdsong.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.obbebex.commonmoorhen.birdsong_cache.dat";
            }
            loadCache(fileName);
        }
        else if ("com.obbebex.commonmoorhen.birdsong.AudioCache.action.SET_ITEM".equals(action)) {
            // Nothing to do
        }
        else if ("com.obbebex.commonmoorhen.birdsong.AudioCache.action.DOWNLOAD".equals(action)) { // Download file
            // read from the intent's data
            final String from = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            final boolean overwrite = intent.getBooleanExtra("com.obbebex.commonmoorhen.birdsong.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.obbebex.commonmoorhen.birdsong.extra.AUTOPLAY", false);
            download(from, overwrite, autoplay);
        } // end if/else Download file
        else if ("com.obbebex.commonmoorhen.birdsong.AudioCache.action.DELETE".equals(action)) {
            final String from = intent.getStringExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI");
            deleteItem(from);
        }
        // START_NOT_STICKY means Android does not restart the service after a kill unless intents
        // are still pending for it.
        return Service.START_NOT_STICKY;
    } // end onStartCommand(Intent intent, int flags, int startId)

    @Override
    public final CacheItem getItem(String fileName) {
        if (cache != null) {
            return cache.getItem(fileName);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final String getPath(String fileName) {
        if (cache != null) {
            return cache.getPath(fileName);
        }
        return "";
    }

    @Override
    public final String getFileName(String from) {
        if (cache != null) {
            return cache.getFileName(from);
        }
        return "";
    }

    @Override
    public final String generatePath(String from) {
        if (cache != null) {
            return cache.generatePath(from);
        }
        return "";
    }

    @Override
    public final boolean isCached(String fileName) {
        if (cache != null) {
            return cache.isCached(fileName);
        }
        return false;
    }

    @Override
    public final boolean contains(String fileName) {
        if (cache != null) {
            return cache.contains(fileName);
        }
        return false;
    }

    @Override
    public final CacheItem.Status getStatus(String fileName) {
        if (cache != null) {
            return cache.getStatus(fileName);
        }
        return CacheItem.Status.NONE;
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Stored here rather than on the map, so it keeps working after a load swaps the map.
        this.listener = listener;
    }

    @Override
    public final void setPath(String from, String path) {
        if (cache != null) {
            cache.setPath(from, path);
        }
    }

    @Override
    public final void setStatus(String from, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    @Override
    public final void setStatusAt(String from, int index, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusAt(from, index, status);
        }
    }

    @Override
    public final void setPriority(String from, int priority) {
        if (cache != null) {
            cache.setPriority(from, priority);
        }
    }

    @Override
    public final void setReady(String from, boolean isReady) {
        if (cache != null) {
            cache.setReady(from, isReady);
        }
    }

    /**
     * Starts AudioCacheSaver with the whole map and marks the save as in flight; the saver
     * receiver clears that mark when the matching reply arrives.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                // A second request for the file already being saved is skipped; a request for a
                // different file starts another save and overwrites savingFileName.
                if (!fileName.equals(savingFileName)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    // The cast assumes the field holds an AudioCacheMap, which every assignment
                    // shown in this class satisfies.
                    saverIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    saverIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME", fileName);
                    saving = true;
                    savingFileName = fileName;
                    startService(saverIntent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the file; the new map only takes effect when the LOADED
     * broadcast for that same name arrives.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                // Same rule as saveCache: a repeat of the load in progress is skipped. A load of
                // the file being saved waits in pendingFileName until that save ends.
                if (saving && fileName.equals(savingFileName)) {
                    pendingFileName = fileName;
                }
                else if (!fileName.equals(loadingFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME", fileName);
                    loading = true;
                    loadingFileName = fileName;
                    startService(loaderIntent);
                    // When a waiting load is started here, the pending slot is cleared so the
                    // saver receiver does not start it a second time.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns true when the clip is already on disk or a download has been queued. It returns
     * false for a null or empty URI, a null map, or no connection; in those cases the status is
     * left unchanged.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay) {
        if (cache != null && from != null && from.length() > 0) {
            // For example, with overwrite false, a cached entry whose file exists is marked READY
            // and reported with ALREADY_IN_CACHE, while a cached entry whose file is missing falls
            // through to a new download.
            if (!overwrite && cache.isCached(from)) {
                final String to = cache.getPath(from);
                if (new File(to).exists()) {
                    cache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, to, autoplay);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // QUEUED is set before the downloader starts, so the first status listeners see
                // comes before DOWNLOADING.
                cache.setStatus(from, CacheItem.Status.QUEUED);
                final File cacheDir = new File(cache.getCacheDirectory());
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();
                String filename = cache.generatePath(from);
                // The generated path is saved in the map before the intent is built, so TO_PATH
                // and later getPath calls refer to the same file.
                cache.setPath(from, filename);
                Intent i = new Intent(this, FileDownloader.class);
                // read from the intent's data
                i.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI", from);
                // write to the intent's path
                i.putExtra("com.obbebex.commonmoorhen.birdsong.extra.TO_PATH", cache.getPath(from));
                i.putExtra("com.obbebex.commonmoorhen.birdsong.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.obbebex.commonmoorhen.birdsong.extra.AUTOPLAY", autoplay);
                // The downloader is always told not to overwrite, whatever overwrite was passed
                // here; overwrite only decides whether the cached-file shortcut above is skipped.
                i.putExtra("com.obbebex.commonmoorhen.birdsong.extra.OVERWRITE", false);
                // Responses typed text/html are listed as unacceptable for the downloader,
                // alongside the audio Accept header.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                i.putStringArrayListExtra("com.obbebex.commonmoorhen.birdsong.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true once a cached URI with a connection is found, even if the path is empty or the
     * delete later fails; the outcome is reported through broadcasts and status changes.
     */
    public final boolean deleteItem(final String from) {
        if (cache != null && from != null && from.length() > 0 && ConnectivityChecker.isConnected()
                && cache.isCached(from)) {
            final String path = cache.getPath(from);
            // An empty stored path skips both branches, so the entry is left as it is.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is deleted in a DeleteTask, and the callback updates the map and
                    // broadcasts the result once the task ends.
                    new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                // On success the entry stays in the map with ready false and
                                // status READY, and DELETED carries the removed path in TO_PATH.
                                setReady(from, false);
                                setStatus(from, CacheItem.Status.READY);
                                broadcastDeleted(from, path);
                            }
                            else {
                                // On failure the error broadcast carries a formatted message and
                                // the source URI in the FILE extra.
                                broadcastError(getString(R.string.unable_to_delete_file, path), from);
                            }
                        }
                    }).execute(path);
                }
                else {
                    // A file that is already gone is handled at once: the entry is marked not
                    // ready and given status READY, with no DELETED broadcast.
                    cache.setReady(from, false);
                    cache.setStatus(from, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sent for each status change of the attached map, whether it comes from downloads, deletes or
     * direct setStatus calls.
     */
    final void onStatusChangedBroadcast(String fileName, CacheItem.Status status) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.setPackage(getPackageName());
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // CacheItem.Status.name() is a String
        // Status.valueOf(String name) returns Status
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.STATUS", status.name());
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILE", fileName);
        sendBroadcast(localIntent);
    } // end onStatusChangedBroadcast(...)

    /**
     * Tells receivers the clip is already on disk at the given path, passing the caller's AUTOPLAY
     * flag through.
     */
    private void broadcastAlreadyInCache(String from, String to, boolean autoplay) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.setPackage(getPackageName());
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI", from);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.TO_PATH", to);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.AUTOPLAY", autoplay);
        sendBroadcast(localIntent);
    } // end broadcastAlreadyInCache(...)

    /**
     * Reports a download the map knows about, with its source URI and target path.
     */
    private void broadcastDownloading(String from, String to) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.DOWNLOADING");
        localIntent.setPackage(getPackageName());
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI", from);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.TO_PATH", to);
        sendBroadcast(localIntent);
    } // end broadcastDownloading(...)

    /**
     * Reports a finished download; the AUTOPLAY value is the one sent back by the downloader.
     */
    private void broadcastDownloaded(String from, String to, boolean autoplay) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.DOWNLOADED");
        localIntent.setPackage(getPackageName());
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI", from);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.TO_PATH", to);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.AUTOPLAY", autoplay);
        sendBroadcast(localIntent);
    } // end broadcastDownloaded(...)

    /**
     * Reports a deleted clip; TO_PATH holds the path of the file that was removed.
     */
    private void broadcastDeleted(String from, String to) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.DELETED");
        localIntent.setPackage(getPackageName());
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FROM_URI", from);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.TO_PATH", to);
        sendBroadcast(localIntent);
    } // end broadcastDeleted(...)

    /**
     * General error with an empty FILE extra and no message, used for saver and loader errors and
     * for downloader errors sent without a message.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.setPackage(getPackageName());
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILE", "");
        // Broadcasts general ERROR status
        sendBroadcast(localIntent);
    } // end broadcastError()

    /**
     * Error carrying both a message and the related file, as used by the delete callback.
     */
    private void broadcastError(String msg, String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.setPackage(getPackageName());
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.ERROR_MESSAGE", msg);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILE", filename);
        // Broadcasts ERROR status
        sendBroadcast(localIntent);
    } // end broadcastError(String msg, String filename)

    /**
     * Shared by save and load cancels; the intent carries only the file name, so receivers cannot
     * tell which of the two was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.CANCELLED");
        localIntent.setPackage(getPackageName());
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME", filename);
        // Broadcasts CANCELLED status
        sendBroadcast(localIntent);
    } // end broadcastCancelled(String filename)

    /**
     * Sent only for the save that matched savingFileName.
     */
    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.SAVED");
        localIntent.setPackage(getPackageName());
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME", filename);
        // Broadcasts disk save status
        sendBroadcast(localIntent);
    } // end broadcastSaved(String filename)

    /**
     * Sent after the new map is in place and has its listener attached, so receivers that query
     * the service see the loaded data.
     */
    private void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obbebex.commonmoorhen.birdsong.AudioCache.broadcast.LOADED");
        localIntent.setPackage(getPackageName());
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obbebex.commonmoorhen.birdsong.extra.FILENAME", filename);
        // Broadcasts disk load status
        sendBroadcast(localIntent);
    } // end broadcastLoaded(String filename)

} // end Class AudioCacheService
