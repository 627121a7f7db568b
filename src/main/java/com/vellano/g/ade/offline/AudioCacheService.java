/*
 * Keeps a cache of downloaded audio files and tracks each one's state in an AudioCacheMap, keyed
 * by the source URI handed to the download service. Requests arrive through the AudioCacheApi
 * methods or as start intents. The work itself runs in other services: FileDownloader fetches
 * files, AudioCacheSaver and AudioCacheLoader write and read maps by filename, and
 * AudioCacheUpdater records downloads that belong to a cache file other than the current one. Each
 * of those services answers with local broadcasts, which four inner receivers turn into map
 * updates and into BROADCAST_* intents for the rest of the app. The shared state is cacheMap,
 * currentFilename, the pending key set and activeDownloads: the service stays in the foreground
 * while that count is above zero and saves the map when it drops back to zero.
 */
package com.vellano.g.ade.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi query and setter passes straight to cacheMap and returns false, an empty
 * path or CacheItem.empty() when cacheMap is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Actions handled by onStartCommand. ACTION_START does nothing beyond starting the service, so
     * any command that needs a live instance can begin with it.
     */
    public static final String ACTION_DOWNLOAD = "com.vellano.g.ade.offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.vellano.g.ade.offline.AudioCache.action.DELETE";
    public static final String ACTION_START = "com.vellano.g.ade.offline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.vellano.g.ade.offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.vellano.g.ade.offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.vellano.g.ade.offline.AudioCache.action.SET_ITEM";

    /**
     * Extra keys used in incoming commands, in the broadcasts this service sends, and in the
     * intents it passes to the helper services.
     */
    public static final String EXTRA_OVERWRITE = "com.vellano.g.ade.offline.extra.OVERWRITE";
    public static final String EXTRA_FROM_URI = "com.vellano.g.ade.offline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.vellano.g.ade.offline.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.vellano.g.ade.offline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.vellano.g.ade.offline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILENAME = "com.vellano.g.ade.offline.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.vellano.g.ade.offline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.vellano.g.ade.offline.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ERROR_MESSAGE = "com.vellano.g.ade.offline.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.vellano.g.ade.offline.extra.STATUS";
    public static final String EXTRA_FILE = "com.vellano.g.ade.offline.extra.FILE";


    /**
     * Result actions sent through the LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BROADCAST_DOWNLOADING = "com.vellano.g.ade.offline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.vellano.g.ade.offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.vellano.g.ade.offline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.vellano.g.ade.offline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.vellano.g.ade.offline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.vellano.g.ade.offline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.vellano.g.ade.offline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.vellano.g.ade.offline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.vellano.g.ade.offline.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Holds the keys of downloads this service waits on. It is created lazily by addPending and
     * set back to null whenever it empties, so null and "no pending keys" mean the same thing.
     */
    private Set<String> pendingFiles;
    /**
     * Set when the saver reports SAVED; hasChanged compares it against lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on every map status change and after a load or merge, so the next saveCurrent writes
     * the map.
     */
    private long lastChangeTime;
    /**
     * Name of the file with a save in flight, or empty. saveFile refuses a second save of the same
     * name, and the saver receiver only acts on replies for this name.
     */
    private String savingFilename;
    private String currentFilename = "";
    /**
     * A filename waiting to load. Whichever way the in-flight save ends, the saver receiver loads
     * it; loadFile and a plain LOADED reply for the same name clear it.
     */
    private String queuedFilename = "";
    /**
     * Name of the file with a plain load in flight. loadFile will not start it twice, and the
     * loader's CANCELLED and ERROR replies only count when they match it.
     */
    private String loadingFilename;
    /**
     * Incremented by download() and decremented when a pending key finishes, is cancelled or
     * fails. Each decrement clamps at zero, and reaching zero saves the map and leaves the
     * foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheApi.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns the map's file-deletion results into a DELETED broadcast, or into an ERROR broadcast
     * whose message names the path that could not be removed.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                sendDeleted(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentFilename. setCurrent and the merge branch of the loader receiver replace it,
     * and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastChangeTime, so hasChanged becomes true, then broadcasts the
     * key with the state's enum name and passes the change on to the optional external listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            final AudioCacheService service = AudioCacheService.this;
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            service.broadcaster.sendBroadcast(intent);
            if (service.listener != null) {
                service.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Static, so maps registered here outlive any one service instance. The ConcurrentHashMap is
     * created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename is ignored. A null map removes that filename's entry, and any other
     * map replaces it.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and for any name before
     * the first registration.
     */
    public static AudioCacheMap getMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Starts a save only when something changed after the last completed save. For example,
     * lastChangeTime 5000 and lastSaveTime 4000 gives a save; once SAVED sets lastSaveTime to a
     * later time, further calls do nothing until the next change.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            System.currentTimeMillis();
            saveFile(currentFilename, cacheMap);
        }

    }

    /**
     * Stores a flag under "notfound_" plus the filename in the service's private preferences.
     * loadIfNeeded reads the same key, so a file flagged here is never loaded that way again; for
     * example "a.map" is stored as "notfound_a.map".
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Setters and queries below pass straight to cacheMap and do nothing when it is null.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setAvailable(String key, boolean available) {
        if (cacheMap != null) cacheMap.setAvailable(key, available);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setState(key, status);
    }

    public final boolean isDownloaded(String key) {
        return (cacheMap != null) ? cacheMap.isDownloaded(key) : false;
    }

    public final boolean isReady(String key) {
        return (cacheMap != null) ? cacheMap.isReady(key) : false;
    }

    public final String getFilePath(String key) {
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }

    public final CacheItem getCacheItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Same as download with overwrite off, autoplay off and no autoplay intent.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only a key in QUEUED or DOWNLOADING state produces a cancel request. FileDownloader gets the
     * key, a timestamp and the current cache filename, and its CANCELLED broadcast later updates
     * the map in FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null) return;
        if ((key == null) || (key.length() == 0)) return;
        CacheItem.CacheState status = cacheMap.getState(key);
        if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
            Intent cancelIntent = new Intent("com.vellano.g.ade.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra(EXTRA_FROM_URI, key);
            cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false when there is no map, the key is empty, there is no network, or the map does
     * not report the key as ready. Otherwise it returns true, even though a file that exists is
     * deleted later on a FileDeleteTask and its outcome arrives through the callback.
     */
    public final boolean deleteCachedFile(final String key) {
        if ((cacheMap == null) || (key == null) || (key.length() == 0)) return false;
        if (!NetworkState.isConnected()) return false;
        if (!cacheMap.isReady(key)) return false;
        final String path = cacheMap.getFilePath(key);
        // With no recorded path there is nothing on disk to delete, and the map state is left
        // unchanged.
        if ((path == null) || (path.length() == 0)) return true;
        File file = new File(path);
        if (file.exists()) {
            // On success the entry is marked unavailable, set back to READY and announced with
            // DELETED. On failure an ERROR broadcast carries a message with the path.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean deleted) {
                    if (deleted) {
                        cacheMap.setAvailable(key, false);
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                        sendDeleted(key, path);
                    } else {
                        sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(path);
            return true;
        } else {
            // The file is already gone, so the map is updated at once and no DELETED broadcast is
            // sent.
            cacheMap.setAvailable(key, false);
            cacheMap.setState(key, CacheItem.CacheState.READY);
            return true;
        }
    }

    /**
     * Requests a load that merges the named file's map into the current one and then deletes that
     * file; the loader receiver's merge branch handles the reply. Filename must be non-null, and
     * an empty name does nothing.
     */
    public final void loadIfNeeded(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            // The not-found flag is written by markNotFound after a merge or a FILE_NOT_FOUND
            // reply, so each file is merged at most once. The current file is never merged into
            // itself.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Does nothing for an empty name or for the file already current. When no file was current
     * before, the new map takes over the entries gathered so far. Otherwise the old map is
     * registered and saved under its old name before the switch, and nothing is merged.
     */
    public final void setCurrentFile(String filename) {

        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) return;
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    setCurrent(filename, true);
                } else {
                    registerMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                    setCurrent(filename, false);
                }
            } else {
                setCurrent(filename, false);
            }
        }
    }

    /**
     * A map already in the registry is reused, and the listeners are attached again so its status
     * changes reach this service. A new map takes the current map's entries when asked to merge,
     * and is registered before its load starts, so getMap(filename) returns it while the load runs.
     */
    private void setCurrent(String filename, boolean merge) {

        AudioCacheMap newMap = getMap(filename);
        if (newMap == null) {
            newMap = new AudioCacheMap(mapListener);
            if (merge && (cacheMap != null)) newMap.merge(cacheMap);
            cacheMap = newMap;
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            // Starts an asynchronous load. When its LOADED reply arrives for a name that is still
            // current, the loader receiver calls setCurrent again with merge true, and that call
            // takes the registry branch because the map is already registered.
            loadFile(filename);
        } else {
            newMap.mapListener = mapListener;
            newMap.statusListener = statusListener;
            if (merge && (cacheMap != null) && (newMap != cacheMap)) newMap.merge(cacheMap);
            cacheMap = newMap;
        }
        // Set last, so download() tags new downloads with this name only once the map is in place.
        currentFilename = filename;

    }

    // True when the map changed after the last completed save.
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast applies to the map when its cache filename
     * equals currentFilename, or when the current map already reports the key as downloaded;
     * otherwise only the DOWNLOADED case acts, by passing it to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String intentFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Computed once per broadcast and reused by every action branch below.
            boolean currentFile = ((intentFilename != null) && (intentFilename.equals(currentFilename)));
            if ("com.vellano.g.ade.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {

                    // Marks the key DOWNLOADING and adds it to the pending set, so the later
                    // DOWNLOADED, CANCELLED or ERROR reply counts activeDownloads down. The clamp
                    // at zero keeps the count from going below zero for a key that download() did
                    // not count.
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPending(key);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, key);
                        broadcast.putExtra(EXTRA_TO_PATH, path);
                        broadcaster.sendBroadcast(broadcast);

                    }
                }
            }
            if ("com.vellano.g.ade.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {

                    // pending is true when the download was tagged with the current file or its
                    // key is in the pending set. Only then does this reply count activeDownloads
                    // down.
                    boolean pending = false;
                    if (!currentFile && !isPending(key)) {

                    } else {
                        pending = true;
                    }

                    if (currentFile || cacheMap.isDownloaded(key)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the file as present on disk before the state change, so listeners
                        // reacting to DOWNLOADED see it as available.
                        cacheMap.setAvailable(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent travels with the download request and comes
                        // back in this broadcast. An intent that was cancelled meanwhile is
                        // skipped silently.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // The set is dropped to null once it empties, which keeps the rule that
                        // null means no pending keys.
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) pendingFiles = null;
                        }

                        sendDownloaded(key, path);
                        // When the last counted download ends, the map is saved if it changed, and
                        // stopForeground(true) removes the download notification.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file by the updater.
                    if (!currentFile) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // All four values must be non-empty. The updater gets every extra of the
                        // downloader's broadcast plus the cache filename, key and path under its
                        // own extra names, and it answers through AudioCacheUpdaterReceiver.
                        if ((intentFilename != null) && (intentFilename.length() > 0) && (key != null) && (key.length() > 0) && (path != null) && (path.length() > 0)) {
                            Intent updaterIntent = new Intent("com.vellano.g.ade.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intentFilename);
                            updaterIntent.putExtra(EXTRA_KEY, key);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            // ContextCompat starts it as a foreground service on API 26 and later,
                            // and as a plain service before that.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            }
            // Updates the single download notification; the map itself does not change here.
            if ("com.vellano.g.ade.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {

                    if (currentFile || cacheMap.isDownloaded(key)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String name = "";
                        if (path != null) {
                            // The shown name is the text after the last '/', or after the last '\'
                            // when there is no '/'. For example "/data/cache/x.mp3" gives sepIndex
                            // 11, base 12 and the name "x.mp3". A path with no separator is shown
                            // whole.
                            int sepIndex = path.lastIndexOf('/');
                            if (sepIndex < 0) sepIndex = path.lastIndexOf('\\');
                            int base = 0;
                            if (sepIndex >= 0) base = sepIndex + 1;
                            name = path.substring(base);
                        }
                        // Reuses the shared builder and the same notification id that
                        // startForeground uses, so the foreground notification is updated in
                        // place. Both byte counts are narrowed to int for setProgress.
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Sets the state to CANCELLED. The count goes down for a current-file download or a
            // pending key, with the same save and foreground handling as a finished download.
            if ("com.vellano.g.ade.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {

                    if (currentFile || cacheMap.isDownloaded(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                        if (currentFile || isPending(key)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(key);
                                if (pendingFiles.isEmpty()) pendingFiles = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Sets the state to ERROR. The downloader's message is passed on with the key when it
            // is present; otherwise the generic error broadcast goes out with an empty file extra.
            if ("com.vellano.g.ade.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {

                    if (currentFile || cacheMap.isDownloaded(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcast.putExtra(EXTRA_FILE, key);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            sendError();
                        }
                        // Same pending-set and counter handling as the cancel branch.
                        if (currentFile || isPending(key)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(key);
                                if (pendingFiles.isEmpty()) pendingFiles = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. Only keys still in the pending set count activeDownloads down, but SAVED
     * broadcasts DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellano.g.ade.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay fires here, after the updater has recorded the file, not when the
                    // downloader first reports it.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) pendingFiles = null;
                        }
                        sendDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            }
            // A cancelled or failed update only settles the counter; nothing is broadcast for
            // either case.
            if ("com.vellano.g.ade.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) pendingFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.vellano.g.ade.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) pendingFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Replies with the merge flag come from loadIfNeeded and
     * fold another file's map into the current one; replies without it come from loadFile and
     * finish a switch to that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellano.g.ade.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    boolean loaded = false;
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded map into the current one, then delete its file.
                        AudioCacheService service = AudioCacheService.this;
                        // A reply for the current file itself, or one with no map registered under
                        // its name, changes nothing and sends no LOADED.
                        if ((filename.length() > 0) && !filename.equals(service.currentFilename)) {
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                map.mapListener = service.mapListener;
                                map.statusListener = service.statusListener;
                                // The loaded map absorbs the current map's entries, then replaces
                                // it and is registered under the current filename, so the current
                                // file's registry entry points at the merged result.
                                if ((map != service.cacheMap) && (service.cacheMap != null)) {
                                    map.merge(service.cacheMap);
                                }
                                service.cacheMap = map;
                                registerMap(service.currentFilename, service.cacheMap);

                                // The source file is looked up in app-private file storage,
                                // deleted in the background, flagged as not found and removed from
                                // the registry, so a later loadIfNeeded will not merge it again.
                                File file = service.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        // The deletion result is not used; the not-found flag is
                                        // set whether or not the delete succeeds.
                                        @Override
                                        public final void onResult(boolean deleted) {

                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(service, filename);
                                if (cacheMaps != null) cacheMaps.remove(filename);
                                loaded = true;
                            }
                        }

                        if (loaded) {
                            // Stamping the change time makes hasChanged true, so the merged map is
                            // written by the next saveCurrent or change-only save.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still current; a reply for a
                        // file that was switched away from is dropped and loadingFilename is left
                        // as it is.
                        if (filename.equals(currentFilename)) {
                            setCurrent(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.vellano.g.ade.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancels are reported only for the load this service is waiting on.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.vellano.g.ade.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during a merge load is flagged so loadIfNeeded does not ask
                // again. During a plain load it ends the load with a generic error broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.vellano.g.ade.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge loads are ignored and leave no flag, so a later loadIfNeeded
                // will try that file again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver replies for the save in flight. SAVED, CANCELLED and ERROR all clear
     * savingFilename and then start any queued load, so a queued load never runs alongside a save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.vellano.g.ade.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // The time is taken when the reply arrives, so any change stamped before this
                    // moment counts as saved. For example, a change at 1000 during a save that
                    // reports back at 1200 leaves hasChanged false.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.vellano.g.ade.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.vellano.g.ade.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFilename))) {
                    sendError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public AudioCacheService() {
    }

    /**
     * Clients that bind get a ServiceBinder wrapping this instance. Returning true from onUnbind
     * asks the system to call onRebind when clients bind again.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * broadcaster must be set first, because every send helper and receiver registration uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // This channel id must match the one getNotificationBuilder uses. On API 26 and later the
        // channel is created with low importance, hidden on the lock screen, with no badge, lights
        // or vibration.
        final String CHANNEL_ID = "audio_cache";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        IntentFilter intentFilter;
        // Replaces a null map or the shared EMPTY placeholder with a fresh map before the status
        // listener is attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only if it is not already present, and each
        // filter includes CATEGORY_DEFAULT because every broadcast sent here adds that category.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.vellano.g.ade.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.vellano.g.ade.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.vellano.g.ade.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.vellano.g.ade.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.vellano.g.ade.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.vellano.g.ade.offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.vellano.g.ade.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.vellano.g.ade.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Clears the save marker so the first save is not refused as a duplicate.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.vellano.g.ade.offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.vellano.g.ade.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.vellano.g.ade.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.vellano.g.ade.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Clears the load marker so the first loadFile is not refused as a duplicate.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.vellano.g.ade.offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.vellano.g.ade.offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.vellano.g.ade.offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters every receiver first, so no reply can reach this instance once teardown has
     * started.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save is started but its SAVED reply will not be received here, so lastSaveTime
        // is not updated for it.
        saveCurrent();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;


        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Assumes a non-null intent with an action. SAVE_CACHE and LOAD_CACHE fall back to the current
     * filename when none is given, and ONLY_IF_CHANGED skips the save when hasChanged is false.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanged()) saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Local broadcast manager set in onCreate and used for every broadcast and receiver
     * registration.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Tells listeners a key's file is on disk, with its path.
     */
    void sendDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    void sendDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error broadcast with no message and an empty file extra, used when no key or message is
     * available.
     */
    void sendError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error broadcast that carries both a readable message and the key it concerns.
     */
    void sendErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, key);
        broadcaster.sendBroadcast(intent);
    }

    void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * False for a null key and whenever the set is null.
     */
    final boolean isPending(String key) {
        return ((pendingFiles != null) && (key != null) && pendingFiles.contains(key));
    }

    /**
     * Creates the set on first use, and adding a key that is already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingFiles == null)
            pendingFiles = new android.support.v4.util.ArraySet<String>();
        pendingFiles.add(key);
    }

    /**
     * Returns true without a new request when the key is already pending, or when its cached file
     * exists and overwrite is false; in that case the state is set to READY and ALREADY_IN_CACHE
     * is broadcast. Returns false with no map, an empty key or no network. Otherwise it queues the
     * download and returns true.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) return true;
        if (cacheMap == null) return false;
        if ((key == null) || (key.length() == 0)) return false;

        if (!overwrite && cacheMap.isReady(key)) {
            String path = cacheMap.getFilePath(key);
            // A map entry that reports ready while its file is gone falls through and downloads
            // again.
            if ((new File(path)).exists()) {
                cacheMap.setState(key, CacheItem.CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, key);
                broadcast.putExtra(EXTRA_TO_PATH, path);
                broadcaster.sendBroadcast(broadcast);
                return true;
            }
        }

        if (!NetworkState.isConnected()) return false;

        // The path is created and stored in the map before the downloader starts, so getFilePath
        // already returns it while the download runs.
        cacheMap.setState(key, CacheItem.CacheState.QUEUED);
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        String path = cacheMap.makePath(key);
        cacheMap.setPath(key, path);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, key);
        downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the request with the current cache filename. The downloader's replies carry it
        // back, and FileDownloaderReceiver uses it to tell current-file downloads from others.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        // The downloader always receives false here; the caller's overwrite flag only decides
        // whether the already-in-cache check above is skipped.
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        // Responses of type text/html are refused, so an HTML page served in place of audio is not
        // stored.
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter is raised before startForeground, which shares its notification id with the
        // progress updates, so the later finish, cancel or error reply can bring it back to zero
        // and leave the foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloadIntent);
        // The key is marked pending after the downloader starts. The DOWNLOADING reply adds it
        // again, which changes nothing because the set ignores duplicates.
        addPending(key);
        return true;
    }

    /**
     * Builds the notification builder once and reuses it, so progress updates change the same
     * ongoing, silent download notification. The "audio_cache" channel it uses is created in
     * onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Starts a plain load, with no merge flag, so its LOADED reply goes through setCurrent. An
     * empty name or the name already loading is ignored, and a matching queued name is cleared
     * because it is now being loaded.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    private void saveCache(String filename) {
        saveFile(filename, cacheMap);
    }
    
    /**
     * Extra keys shared only with the helper services, not part of the public API of this class.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.vellano.g.ade.offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.vellano.g.ade.offline.extra.TOTAL_BYTES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.vellano.g.ade.offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.vellano.g.ade.offline.extra.TIMESTAMP";
    private static final String EXTRA_KEY = "com.vellano.g.ade.offline.extra.KEY";
    private static final String EXTRA_PATH = "com.vellano.g.ade.offline.extra.PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.vellano.g.ade.offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.vellano.g.ade.offline.extra.UNACCEPTABLE_MIME_TYPES";

    
    /**
     * Registers the map under the filename before starting the saver, so getMap(filename) returns
     * it while the save runs. A second save of the same name is refused while one is in flight. A
     * save for another name replaces savingFilename, and the saver receiver then ignores the
     * earlier save's reply.
     */
    private void saveFile(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }
}
