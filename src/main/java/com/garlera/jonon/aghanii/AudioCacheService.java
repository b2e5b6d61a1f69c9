/*
 * Runs an Android service that keeps a map of downloaded audio files keyed by source URI. It
 * answers CacheStore calls by delegating to that map, and turns start commands into work for three
 * helper services: a saver, a loader and a file downloader. Each helper reports back by broadcast
 * to one of three inner receivers registered in onCreate. These receivers update the map or the
 * save and load state, then send this service's own AudioCache broadcasts. Status changes in the
 * map go to a STATUS_CHANGE broadcast and to an optional listener. A load requested while a save
 * runs waits until the saver answers, and onDestroy unregisters the receivers before asking for
 * the last loaded file to be saved.
 */
package com.garlera.jonon.aghanii;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.garlera.jonon.aghanii.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself, so a bound client can treat the service as the cache. Almost every
 * interface call is forwarded to the cache field and returns an empty default when that field is
 * null; setListener is the one exception.
 */
public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose contents last replaced cache through a LOADED reply. onDestroy saves
     * the cache back under this name, and while it stays empty that save is skipped.
     */
    String loadedFileName = "";
    /**
     * A load request parked while a save is in flight; an empty string means nothing is waiting.
     */
    String pendingFileName = "";
    /**
     * Starts as an empty map, is replaced wholesale by the map parcelled back from the loader, and
     * is set to null in onDestroy, which is why every delegate checks it for null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Only saving is read, by loadCache, to decide whether a load must wait.
     */
    private boolean saving, loading;
    /**
     * Names of the save and load currently running, empty when idle. Replies from the helpers are
     * dropped unless their FILENAME matches, and saveCache or loadCache refuse to start a second
     * job under the same name.
     */
    private String savingFileName, loadingFileName;
    /**
     * Outside listener, kept on the service rather than on the map so it survives the map being
     * swapped after a load.
     */
    private StatusListener listener;

    @Override
    public void onCreate() {
        // Rebuilds the map only if it is null or the NULL sentinel; otherwise the map created at
        // field initialisation is kept.
        if (cache == null || cache == AudioCacheMap.NULL) {
            cache = new AudioCacheMap();
        }
        // Each status change is broadcast first and then passed to the outside listener. The same
        // wiring is repeated after a load, because the loaded map is a different object.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(final String fromUri, final Status status) {
                AudioCacheService.this.broadcastStatus(fromUri, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // The null checks keep each receiver held in these fields from being registered twice.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garlera.jonon.aghanii.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garlera.jonon.aghanii.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garlera.jonon.aghanii.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garlera.jonon.aghanii.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garlera.jonon.aghanii.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garlera.jonon.aghanii.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garlera.jonon.aghanii.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            // A newly registered saver receiver starts with no save in flight, so replies for
            // older saves cannot match.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garlera.jonon.aghanii.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garlera.jonon.aghanii.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garlera.jonon.aghanii.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED exists only from TIRAMISU on and limits delivery to broadcasts from
     * this app; earlier versions use the plain two-argument registration.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the action string; an action matching none of the branches does nothing
        // but return.
        final String action = intent.getAction();
        if (action.equals("com.garlera.jonon.aghanii.AudioCache.action.START")) {
        } else if (action.equals("com.garlera.jonon.aghanii.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file name; the
                // load branch below applies the same default.
                fileName = "com.garlera.jonon.aghanii_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.garlera.jonon.aghanii.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.garlera.jonon.aghanii_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.garlera.jonon.aghanii.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garlera.jonon.aghanii.AudioCache.action.DOWNLOAD")) {
            final boolean overwrite = intent.getBooleanExtra("com.garlera.jonon.aghanii.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.garlera.jonon.aghanii.extra.AUTOPLAY", false);
            final String fromUri = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FROM_URI");
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.garlera.jonon.aghanii.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it while it
        // has no pending commands.
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra. The request is ignored when
     * the name is empty, the cache is null, or a save under the same name is still running. A save
     * under a different name overwrites savingFileName, so replies for the earlier name are
     * dropped from then on.
     */
    final void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.garlera.jonon.aghanii.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.garlera.jonon.aghanii.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the named file; the parsed map comes back later in the LOADED
     * broadcast, not as a return value. Apart from the saving check, it has the same guards as
     * saveCache, using loadingFileName for the duplicate check.
     */
    final void loadCache(final String fileName) {
        // A load that arrives while a save runs waits in pendingFileName until the save ends.
        if (saving) {
            pendingFileName = fileName;
            return;
        }
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlera.jonon.aghanii.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // Clears the parked name once that very load has started, so it is not issued again.
            // Example: a save of a.dat runs and loadCache("b.dat") parks b.dat. SAVED for a.dat
            // then clears saving and calls loadCache("b.dat"), which starts the loader and empties
            // pendingFileName.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the file is already on disk or a download was handed to FileDownloader.
     * Returns false for a null cache or an empty URI, or when NetworkState.isAvailable() is false.
     */
    public boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() == 0){
            return false;
        }

        // File already exists in map
        if (!overwrite && cache.isCached(fromUri)) {
            final String toPath = cache.getPath(fromUri);
            // An entry whose file has gone from disk falls through to a fresh download, even when
            // overwrite is false.
            if (new File(toPath).exists()) {
                // The entry goes back to READY, and ALREADY_IN_CACHE carries the stored path and
                // the caller's autoplay flag.
                cache.setStatus(fromUri, Status.READY);
                // Broadcast the fact that it is already
                // within the cache (not quite an error)
                final Intent intent = new Intent();
                intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.garlera.jonon.aghanii.extra.FROM_URI", fromUri);
                intent.putExtra("com.garlera.jonon.aghanii.extra.TO_PATH", toPath);
                intent.putExtra("com.garlera.jonon.aghanii.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (NetworkState.isAvailable()) {
            // Queue the entry and hand the transfer to the downloader
            final String cacheDir = cache.getCacheDirectory();
            // The entry's status and path are recorded before FileDownloader starts, because the
            // receiver below drops reports for URIs the map does not contain.
            cache.setStatus(fromUri, Status.QUEUED);
            // mkdirs creates any missing parent folders and does nothing if the directory already
            // exists.
            new File(cacheDir).mkdirs();
            String toPath = cache.createTargetPath(fromUri);
            cache.setPath(fromUri, toPath);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.garlera.jonon.aghanii.extra.FROM_URI", fromUri);
            // The path is read back from the map after setPath, so the downloader writes to
            // whatever the map stored.
            intent.putExtra("com.garlera.jonon.aghanii.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.garlera.jonon.aghanii.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.garlera.jonon.aghanii.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.garlera.jonon.aghanii.extra.OVERWRITE", overwrite);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.garlera.jonon.aghanii.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);

            return true;
        }
        return false;
    }

    /**
     * Deletes an entry's downloaded file but keeps the entry, marking it incomplete and READY.
     * Returns false for a null cache, an empty URI, no network or an uncached URI. Otherwise it
     * returns true, even when the stored path is empty or before the deletion has finished.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0){
            return false;
        }
        if (NetworkState.isAvailable() && cache.isCached(fromUri)) {
            final String toPath = cache.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    // The file is deleted by DeleteFileTask. Its callback either resets the entry
                    // and broadcasts DELETED, or sends an ERROR whose message is formatted from
                    // unable_to_delete_file with the path.
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cache.setComplete(fromUri, false);
                                cache.setStatus(fromUri, Status.READY);
                                broadcastFileDeleted(fromUri, toPath);
                            } else {
                                broadcastDeleteError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                } else {
                    // A file already missing from disk counts as deleted: the entry is reset the
                    // same way, but no DELETED broadcast is sent.
                    cache.setComplete(fromUri, false);
                    cache.setStatus(fromUri, Status.READY);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    // Delegate CacheStore's methods
    @Override
    public final String getCacheDirectory() {
        // Each delegate here returns an empty default once onDestroy has set cache to null.
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(final String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean contains(final String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(final String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final void setComplete(final String fromUri, final boolean isComplete) {
        if (cache != null) {
            cache.setComplete(fromUri, isComplete);
        }
    }

    @Override
    public final void setSize(final String fromUri, final int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    @Override
    public final Status getStatus(final String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : Status.NONE;
    }

    @Override
    public final void setStatus(final String fromUri, final Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setSizeAndStatus(
        final String fromUri, final int size, final Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(fromUri, size, status);
        }
    }

    @Override
    public final void setPath(final String fromUri, final String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final String getPath(final String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(final String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String createTargetPath(final String fromUri) {
        return cache != null ? cache.createTargetPath(fromUri) : "";
    }

    @Override
    public final void setListener(final StatusListener listener) {
        // Stores the listener on the service instead of passing it to the map; the map's own
        // listener, set in onCreate or after a load, hands changes on to it.
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this service hears no reply to that
        // save.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was just reset, so this save starts even if one under the same name was
        // running. It is skipped when no file was ever loaded, because loadedFileName is then
        // empty.
        saveCache(loadedFileName);
        if (cache != null) {
            // Clearing the map's listener before dropping the reference keeps status changes from
            // reaching this destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    final void broadcastStatus(final String fromUri, final Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers match on Status names.
        intent.putExtra("com.garlera.jonon.aghanii.extra.STATUS", status.name());
        intent.putExtra("com.garlera.jonon.aghanii.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    private void broadcastFileDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlera.jonon.aghanii.extra.FROM_URI", fromUri);
        intent.putExtra("com.garlera.jonon.aghanii.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlera.jonon.aghanii.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastDeleteError and broadcastErrorMessage but carries an
     * empty FILE extra; receivers can tell the three apart only by their extras.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlera.jonon.aghanii.extra.FILE", "");
        sendBroadcast(intent);
    }

    private void broadcastDeleteError(final String fromUri, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlera.jonon.aghanii.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garlera.jonon.aghanii.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlera.jonon.aghanii.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlera.jonon.aghanii.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlera.jonon.aghanii.extra.FROM_URI", fromUri);
        intent.putExtra("com.garlera.jonon.aghanii.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlera.jonon.aghanii.extra.FROM_URI", fromUri);
        intent.putExtra("com.garlera.jonon.aghanii.extra.TO_PATH", toPath);
        intent.putExtra("com.garlera.jonon.aghanii.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    // The message is carried in the FILE extra
    private void broadcastErrorMessage(final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.garlera.jonon.aghanii.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlera.jonon.aghanii.extra.FILE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    /**
     * Handles the saver's three outcomes the same way apart from the broadcast it sends on: it
     * clears the save state and starts any parked load. Replies whose FILENAME differs from
     * savingFileName are dropped, including those for a save overtaken by a later call.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.garlera.jonon.aghanii.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Runs only after saving is false, since loadCache would otherwise just
                        // park the name again.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garlera.jonon.aghanii.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garlera.jonon.aghanii.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FILENAME");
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
    }

    /**
     * On LOADED, the parcelled map replaces the current cache entirely, so entries that are not in
     * the file are gone. CANCELLED and ERROR leave the cache untouched and only clear the load
     * state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.garlera.jonon.aghanii.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Remembered so that onDestroy writes the cache back to the file it came from.
                    loadedFileName = fileName;
                    // The new map needs its own listener, set below, for status changes to reach
                    // the broadcast and the outside listener.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.garlera.jonon.aghanii.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String fromUri, final Status status) {
                            AudioCacheService.this.broadcastStatus(fromUri, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.garlera.jonon.aghanii.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.garlera.jonon.aghanii.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Maps FileDownloader reports onto entry statuses. A report is ignored unless its FROM_URI is
     * in the current map, so entries removed, or lost when a load replaced the map, stay
     * unchanged.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.garlera.jonon.aghanii.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.garlera.jonon.aghanii.extra.TO_PATH");
                    cache.setStatus(fromUri, Status.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // This starts a new if rather than an else-if, but the actions are distinct strings,
            // so at most one branch runs.
            if ("com.garlera.jonon.aghanii.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.garlera.jonon.aghanii.extra.TO_PATH");
                    // Complete is set before the DOWNLOADED status, and both come before the
                    // broadcast, so a receiver of DOWNLOADED finds the entry complete.
                    cache.setComplete(fromUri, true);
                    cache.setStatus(fromUri, Status.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.garlera.jonon.aghanii.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.garlera.jonon.aghanii.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Only the status changes here; unlike the saver and loader paths, no
                    // CANCELLED broadcast is sent.
                    cache.setStatus(fromUri, Status.CANCELLED);
                }
            } else if ("com.garlera.jonon.aghanii.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.garlera.jonon.aghanii.extra.ERROR_MESSAGE");
                    // A non-empty message goes out in the FILE extra; otherwise a bare ERROR with
                    // an empty FILE is sent. Neither broadcast carries the failing URI.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
}
