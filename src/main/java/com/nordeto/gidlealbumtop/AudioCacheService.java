/*
 * Keeps one in-memory AudioCacheMap for the current cache file. It drives separate worker services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) by intents and listens
 * for their local broadcasts to update item status, then re-announces results as AudioCache
 * broadcasts. The static caches registry hands maps between this service and the workers by
 * filename. Dirty tracking compares lastChangeTime with lastSaveTime, and saves start when the
 * last active download ends or the service is destroyed. activeDownloads and pendingDownloads
 * decide when the foreground download notification is shown and removed.
 */
package com.nordeto.gidlealbumtop;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both bound, through a ServiceBinder wrapping this instance, and started, through the action
 * intents handled in onStartCommand; both routes share the same fields.
 */
public class AudioCacheService extends Service implements AudioCacheCallback {

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads handed to FileDownloader by download(). Each decrement path clamps it at
     * zero, and reaching zero triggers a save check and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Set in onCreate; every broadcast method and receiver registration depends on it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name of the file the loader is working on. startLoader drops a second request for the same
     * name until a loader reply resets this to an empty string.
     */
    private String loadingFilename;
    /**
     * Name of the file the saver is working on. startSaver drops repeated requests for it until a
     * saver reply resets this to an empty string.
     */
    private String savingFilename;

    /**
     * Static, so registrations outlive any single service instance. It is created on the first
     * putCache call. Null values are never stored, because putCache removes the key instead, which
     * ConcurrentHashMap requires.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * An empty string means no file has been chosen yet. In that case switchFile carries the
     * current map over to the first file named instead of saving it.
     */
    private String currentFilename = "";
    /**
     * A file whose load waits for a running save to finish. Saver replies start its loader and
     * clear it, and startLoader clears it when it loads that name directly.
     */
    private String pendingFilename = "";
    /**
     * Set on every status change and after each load or merge. With lastSaveTime it makes up the
     * dirty test in isDirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Captured when a save starts, then copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long saveStartTime;

    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast when it
     * is not null.
     */
    private StatusCallback listener;

    /**
     * Keys whose download is in flight. It is created on the first add and set back to null once
     * emptied, so isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Attached as eventListener to each map the service adopts. It turns a map's delete results
     * into a DELETED broadcast or an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.CacheEventListener cacheCallback =
            new AudioCacheMap.CacheEventListener() {

                @Override
                public final void onDeleteResult(String key, String path, boolean deleted) {

                    if (deleted) {
                        broadcastDeleted(key, path);
                    } else {
                        // The message formats unable_to_delete_file with the path, while the FILE
                        // extra carries the key.
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The map for currentFilename. switchCache, switchFile and merge replies replace it, and
     * onDestroy sets it to null, which is why the public methods check it before use.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheCallback);

    /**
     * Attached as statusCallback to each map the service adopts, so every item status change in
     * the current map reaches this service.
     */
    private StatusCallback statusCallback =
            new StatusCallback() {

                @Override
                public final void onStatusChanged(String key, CacheItem.Status status) {

                    // Stamping the time first marks the cache dirty, so a later saveIfChanged or
                    // ONLY_IF_CHANGED save request picks up this change.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.nordeto.gidlealbumtop.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is sent by enum name, so listeners must parse it back with
                    // CacheItem.Status.valueOf or compare names.
                    intent.putExtra("com.nordeto.gidlealbumtop.extra.STATUS", status.name());
                    intent.putExtra("com.nordeto.gidlealbumtop.extra.FILE", key);
                    broadcaster.sendBroadcast(intent);
                    if (listener != null) {
                        listener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * Registers or unregisters a map under a filename. A null or empty filename does nothing, and
     * a null map removes the entry; for example, putCache("a", null) drops "a".
     */
    public static void putCache(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before the first putCache, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {

        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Runs when the last active download ends and during onDestroy. It saves under
     * currentFilename, so nothing is saved while that name is empty.
     */
    private void saveIfChanged() {

        if (isDirty()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Stores a per-file flag under the key "notfound_" plus the filename. loadAndMerge reads it to
     * skip files already merged or known to be missing. apply() writes in the background, so the
     * flag reaches memory at once but reaches disk later.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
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
     * Registers the map under the filename before starting the saver, so the map can be fetched by
     * that name through getCache while the save runs. The request is dropped when the name or map
     * is missing, or when a save of the same name is already running.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        if (filename != null && filename.length() > 0 && map != null) {
            // For example, two SAVE_CACHE requests for "x" in a row start only one save, because
            // savingFilename stays "x" until the saver replies.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, map);
                intent.putExtra("com.nordeto.gidlealbumtop.extra.FILENAME", filename);
                savingFilename = filename;
                // Recording the start time before launching means any change made during the save
                // has a later lastChangeTime, so the cache stays dirty after SAVED arrives.
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service, so on newer Android versions the saver has to
                // call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Always saves the current map, under whatever filename is given, so the caller picks the name
     * under which it is saved.
     */
    private void saveCache(String filename) {

        startSaver(filename, cache);
    }

    /**
     * Strictly greater: equal times count as clean. For example, lastChangeTime 1000 with
     * lastSaveTime 1000 gives false, and 1001 with 1000 gives true.
     */
    private boolean isDirty() {

        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Every broadcast below adds CATEGORY_DEFAULT, so a listener's IntentFilter has to list that
     * category to match them.
     */
    final void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.gidlealbumtop.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.gidlealbumtop.extra.FROM_URI", key);
        intent.putExtra("com.nordeto.gidlealbumtop.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.gidlealbumtop.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.gidlealbumtop.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the generic error with an empty FILE extra and no message, so listeners cannot tell
     * which item failed.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.gidlealbumtop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.gidlealbumtop.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.gidlealbumtop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.gidlealbumtop.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.nordeto.gidlealbumtop.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.gidlealbumtop.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.gidlealbumtop.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.gidlealbumtop.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.gidlealbumtop.extra.FROM_URI", key);
        intent.putExtra("com.nordeto.gidlealbumtop.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * False for a null key or when no download is pending, since an emptied set is stored as null.
     */
    final boolean isPending(String key) {

        return (pendingDownloads != null && key != null
                && pendingDownloads.contains(key));
    }

    /**
     * ArraySet keeps one entry per key, so adding a key twice still needs only one removal to
     * clear it.
     */
    private void addPending(String key) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * If no map is registered under filename, a fresh one, or with loadOlder the map held until
     * now, is registered and filled by the loader asynchronously. Otherwise the registered map is
     * rewired to this service, and with loadOlder the entries of the map held until now are
     * merged into it. currentFilename changes only at the end, after cache already points at the
     * new map.
     */
    private void switchCache(String filename, boolean loadOlder) {

        AudioCacheMap tmpCache = getCache(filename);
        if (tmpCache == null) {
            // With loadOlder, the map held until now is kept and only registered under the new
            // name. Otherwise a new map gets the delete callback.
            cache = (loadOlder && cache != null) ? cache : new AudioCacheMap(cacheCallback);
            // Attaching the callback before putCache and startLoader means status changes made
            // while the loader fills the map already mark it dirty.
            cache.statusCallback = statusCallback;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            tmpCache.eventListener = cacheCallback;
            tmpCache.statusCallback = statusCallback;
            if (loadOlder) {
                if (cache != null && tmpCache != cache) {
                    tmpCache.merge(cache);
                }
            }
            cache = tmpCache;
        }
        currentFilename = filename;
    }

    /**
     * Runs the loader as a plain started service, unlike the saver. Requests with a null or empty
     * name, or with the name already loading, are dropped.
     */
    final void startLoader(String filename) {

        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.nordeto.gidlealbumtop.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A direct load of the waiting file means no saver reply has to start it later.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Builds one shared builder lazily and reuses it for the start notification and every progress
     * update. It uses the "audio_cache" channel that onCreate registers on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Asks the loader to read another cache file so that its entries can be merged into the
     * current cache. The filename must not be null. Files flagged by markNotFound and the current
     * file are skipped. The reply is handled in the MERGE_AND_DELETE branch of
     * AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(String filename) {

        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.nordeto.gidlealbumtop.extra.FILENAME", filename);
                // This flag comes back in the loader's reply and picks the merge path there
                // instead of the plain load path.
                intent.putExtra("com.nordeto.gidlealbumtop.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Moves the service to another cache file. The filename must not be null, and an empty one
     * does nothing. For example, with currentFilename "" and items in cache, switchFile("a") calls
     * switchCache("a", true), so those items become the cache for "a". With currentFilename "b",
     * the map is saved as "b" and the service then switches to a new or registered map for "a".
     */
    public final void switchFile(String filename) {

        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Registering the outgoing map under its old name keeps it reachable by that
                    // name after cache is replaced below.
                    putCache(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            // Also reached when cache is null, for example after onDestroy, which then starts from
            // a new or registered map without merging.
            switchCache(filename, false);
        }
    }

    /**
     * The three setters below delegate to the current map and do nothing once cache is null.
     * Status changes reach statusCallback and so mark the cache dirty.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {

        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int progress) {

        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {

        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Sends a CANCEL to FileDownloader only for items that are QUEUED or DOWNLOADING. The
     * CANCELLED status is set later, when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String uri) {

        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.Status status = cache.getStatus(uri);
                if (status == CacheItem.Status.QUEUED
                        || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.nordeto.gidlealbumtop.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.nordeto.gidlealbumtop.extra.FROM_URI", uri);
                    intent.putExtra("com.nordeto.gidlealbumtop.extra.TIMESTAMP", System.currentTimeMillis());
                    // Passes the current cache filename so the reply can be matched against
                    // currentFilename in FileDownloaderReceiver.
                    intent.putExtra("com.nordeto.gidlealbumtop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Shorthand for download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean enqueueDownload(String fromUrl) {

        return download(fromUrl, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false when cache is null, the URL is empty, or
     * ConnectionUtil reports no connection. A repeated call for a pending URL returns true at
     * once, without a second download.
     */
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {

        if (isPending(fromUrl)) {
            return true;
        }

        String cacheFile;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache == null) {
            return false;
        }

        if (fromUrl != null && fromUrl.length() > 0) {
            // A cached entry whose file is gone from disk falls through and is downloaded again.
            // overwrite skips this check entirely.
            if (!overwrite && cache.isCached(fromUrl)) {
                cacheFile = cache.getCachePath(fromUrl);
                if (new File(cacheFile).exists()) {
                    // Setting READY goes through statusCallback, so it marks the cache dirty and
                    // broadcasts STATUS_CHANGE before ALREADY_IN_CACHE is sent.
                    cache.setStatus(fromUrl, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.nordeto.gidlealbumtop.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.nordeto.gidlealbumtop.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.nordeto.gidlealbumtop.extra.TO_PATH", cacheFile);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            if (ConnectionUtil.isConnected()) {
                cache.setStatus(fromUrl, CacheItem.Status.QUEUED);
                // The cache directory is created before a file name is chosen. The result of
                // mkdirs is not checked.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // The new name is stored in the map first, so the getCachePath call below returns
                // the path the downloader writes to.
                cacheFile = cache.newFileName(fromUrl);
                cache.setFileName(fromUrl, cacheFile);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.nordeto.gidlealbumtop.extra.FROM_URI", fromUrl);
                intent.putExtra("com.nordeto.gidlealbumtop.extra.TO_PATH", cache.getCachePath(fromUrl));
                intent.putExtra("com.nordeto.gidlealbumtop.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.nordeto.gidlealbumtop.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, and FileDownloaderReceiver compares it
                // with currentFilename to tell whether the reply belongs to the cache held now.
                intent.putExtra("com.nordeto.gidlealbumtop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.nordeto.gidlealbumtop.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.nordeto.gidlealbumtop.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.nordeto.gidlealbumtop.extra.OVERWRITE", false);
                // text/html is listed as an unacceptable response type for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.nordeto.gidlealbumtop.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // The counter is raised and the foreground notification shown only for a download
                // handed to FileDownloader. Its DOWNLOADED, ERROR or CANCELLED broadcast, or an
                // updater reply for it, lowers the counter again.
                activeDownloads++;
                // Uses the same notification id as the progress updates, so those replace this
                // notification's content instead of adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Recorded as pending only after the downloader starts. The isPending check at the
                // top then makes repeated requests return true early.
                addPending(fromUrl);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the URI is tracked as cached, and false when cache is null, the URI is
     * empty, ConnectionUtil reports no connection, or the entry is not cached. An existing file is
     * deleted asynchronously, with the result broadcast later. A missing file only resets the
     * entry, with no broadcast, and an empty path returns true with no change.
     */
    public final boolean deleteCache(final String fromUri) {

        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0 && ConnectionUtil.isConnected()) {
                if (cache.isCached(fromUri)) {
                    final String filename = cache.getCachePath(fromUri);
                    if (filename != null && filename.length() > 0) {
                        final File file = new File(filename);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public final void onDeleted(boolean success) {

                                            if (success) {
                                                // Clearing downloaded and setting READY lets a later
                                                // download fetch the file again instead of reporting
                                                // ALREADY_IN_CACHE.
                                                cache.setDownloaded(fromUri, false);
                                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                                broadcastDeleted(fromUri, filename);
                                            } else {
                                                broadcastErrorMessage(fromUri, getString(
                                                        R.string.unable_to_delete_file,
                                                        filename));
                                            }
                                        }
                                    });
                            task.execute(filename);
                            return true;
                        } else {
                            // The file is already gone, so the entry is reset at once, without a
                            // DELETED broadcast.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns an empty item instead of null after onDestroy, so callers need no null check.
     */
    public final CacheItem getCacheItem(String fromUri) {

        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.createEmpty();
        }
    }

    /**
     * isTracked, isCached and getCachePath answer false or an empty string once cache is null.
     */
    public final boolean isTracked(String uri) {

        return cache != null && cache.hasItem(uri);
    }

    public final boolean isCached(String uri) {

        return cache != null && cache.isCached(uri);
    }

    public final String getCachePath(String uri) {

        return (cache != null ? cache.getCachePath(uri) : "");
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcaster first, because receiver registration needs it. The channel is
     * created before any startForeground call can use it. cache is replaced when it is null or the
     * AudioCacheMap.EMPTY instance, and statusCallback is attached so changes mark the cache
     * dirty.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        IntentFilter intentFilter;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, hidden on the lock screen, and has no badge, lights
            // or vibration, so the ongoing download notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheCallback);
        }
        cache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            intentFilter =
                    new IntentFilter("com.nordeto.gidlealbumtop.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.nordeto.gidlealbumtop.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.nordeto.gidlealbumtop.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.nordeto.gidlealbumtop.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.gidlealbumtop.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            intentFilter =
                    new IntentFilter("com.nordeto.gidlealbumtop.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.nordeto.gidlealbumtop.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.gidlealbumtop.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Resetting the in-flight name means no earlier save can block the first
                // startSaver call.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            intentFilter =
                    new IntentFilter("com.nordeto.gidlealbumtop.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.nordeto.gidlealbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.nordeto.gidlealbumtop.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.gidlealbumtop.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Resetting the in-flight name means no earlier load can block the first
                // startLoader call.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            intentFilter =
                    new IntentFilter("com.nordeto.gidlealbumtop.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.nordeto.gidlealbumtop.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.nordeto.gidlealbumtop.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches action intents to the same methods the bound API uses. SAVE_CACHE and LOAD_CACHE
     * fall back to currentFilename when no FILENAME is given. DOWNLOAD and DELETE ignore the
     * results of download and deleteCache.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.nordeto.gidlealbumtop.AudioCache.action.START")) {
            // Starting needs no further work.
        } else if (action.equals("com.nordeto.gidlealbumtop.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
            // If the extra and currentFilename are both empty, filename stays null or empty and
            // startSaver then does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.nordeto.gidlealbumtop.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED limits the save to a dirty cache; without it the save always starts,
            // subject to startSaver's own checks.
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.nordeto.gidlealbumtop.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                } else {
                    // Nothing can be loaded without a name.
                    return START_NOT_STICKY;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.nordeto.gidlealbumtop.AudioCache.action.SET_ITEM")) {
            // Setting an item is not handled here.
        } else if (action.equals("com.nordeto.gidlealbumtop.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FROM_URI"),
                    intent.getBooleanExtra("com.nordeto.gidlealbumtop.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.nordeto.gidlealbumtop.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.nordeto.gidlealbumtop.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.nordeto.gidlealbumtop.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FROM_URI"));
        }

        // START_NOT_STICKY: the system does not restart the service after killing it, so unsaved
        // changes survive only through the save in onDestroy.
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers and clears the in-flight names, runs a final save check, then
     * detaches both callbacks. Maps left in the static caches registry then no longer call into
     * this instance after it is destroyed.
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
        // Runs before cache is set to null, because startSaver needs the map to register and save.
        saveIfChanged();
        if (cache != null) {
            cache.statusCallback = null;
            cache.eventListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Handles FileDownloader events. Each one changes the current map only when the reply names
     * currentFilename or the map already tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.AUDIO_CACHE_FILENAME");
            // True when the broadcast names the cache currently held. Events for other cache files
            // change the current cache only if it already tracks the key.
            boolean selectedFilename = (cacheFilename != null
                    && cacheFilename.equals(currentFilename));

            if ("com.nordeto.gidlealbumtop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // When the key is tracked but the reply names another cache file, this block
                    // and the updater forward below both run: the current map and the other file's
                    // cache are each updated.
                    if (selectedFilename || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.nordeto.gidlealbumtop.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.nordeto.gidlealbumtop.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the rest of the
                                    // completion handling goes on.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }
                        // Computed before the key is removed, since isPending would return false
                        // afterwards.
                        boolean wasPending = (selectedFilename || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // Set back to null when empty so that isPending and addPending
                                // treat it as a new set.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            // Clamped to zero, so extra replies cannot drive the count negative.
                            // The last finished download saves a dirty cache and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply for another cache file is forwarded to AudioCacheUpdater with all
                    // its original extras plus KEY and PATH. The updater's SAVED, CANCELLED or
                    // ERROR reply then releases the pending key in AudioCacheUpdaterReceiver.
                    if (!selectedFilename) {
                        String toPath = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.nordeto.gidlealbumtop.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.nordeto.gidlealbumtop.extra.AUDIO_CACHE_FILENAME",
                                    cacheFilename);
                            updaterIntent.putExtra("com.nordeto.gidlealbumtop.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.nordeto.gidlealbumtop.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.nordeto.gidlealbumtop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (selectedFilename || cache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.nordeto.gidlealbumtop.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.nordeto.gidlealbumtop.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.TO_PATH");
                    // Only the last path segment is shown. For example, "/data/files/song.mp3"
                    // becomes "song.mp3". A path with only backslashes is split at the last
                    // backslash, and a path with no separator is shown whole.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int index = filename.lastIndexOf('/');
                        if (index < 0) {
                            index = filename.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = filename.substring(index + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground id replaces the notification started in
                    // download() instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.nordeto.gidlealbumtop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (selectedFilename || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks downloads announced by FileDownloader as pending even when they were
                    // not started through download() here.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.nordeto.gidlealbumtop.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.nordeto.gidlealbumtop.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.nordeto.gidlealbumtop.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            } else if ("com.nordeto.gidlealbumtop.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (selectedFilename || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.ERROR_MESSAGE");
                    // A specific message goes out with its URI; otherwise the generic error
                    // without a file is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
                // A download started for another cache file still holds a count and a pending key.
                if (selectedFilename || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.nordeto.gidlealbumtop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (selectedFilename || cache.hasItem(fromUri))) {
                    // Status is set only for tracked items, while the pending and count release
                    // below uses the same rule as the ERROR branch.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
                if (selectedFilename || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply naming savingFilename counts. Each counted
     * reply clears savingFilename and starts a waiting load, if there is one, so that load runs
     * only after the save has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.nordeto.gidlealbumtop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
                // Replies for a file other than the one being saved are ignored. Only a successful
                // save advances lastSaveTime, to the time the save started, so changes made while it
                // ran, and cancelled or failed saves, leave the cache dirty.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.nordeto.gidlealbumtop.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.nordeto.gidlealbumtop.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // Loading the waiting file only after the save keeps the loader from reading a
                    // file the saver is still writing.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.nordeto.gidlealbumtop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty and
                    // the next save check retries.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.nordeto.gidlealbumtop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies for two request kinds: plain loads started by startLoader,
     * and merges started by loadAndMerge. The MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.nordeto.gidlealbumtop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.nordeto.gidlealbumtop.extra.MERGE_AND_DELETE", false);
                boolean merged;
                if (mergeAndDelete) {
                    merged = false;
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFilename)) {
                            // The map the loader registered under the merged file's name. The
                            // current map's entries are merged into it, and it then becomes the
                            // map for currentFilename.
                            AudioCacheMap tmpCache = getCache(filename);
                            if (tmpCache != null) {
                                tmpCache.eventListener = cacheCallback;
                                tmpCache.statusCallback = statusCallback;
                                if (tmpCache != cache && cache != null) {
                                    tmpCache.merge(cache);
                                }
                                cache = tmpCache;
                                // Registered under the current name, so a later save of
                                // currentFilename writes the merged content.
                                putCache(currentFilename, cache);
                                // Resolved in the app's private files directory, the same place
                                // the loaded file name is looked up in.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onDeleted(boolean success) {
                                                    // The merged file's removal result is ignored.
                                                }
                                            });
                                    task.execute(path);
                                }
                                // Flagging the file makes later loadAndMerge calls skip it, and
                                // removing it from the registry drops the loaded map's old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null && filename != null && filename.length() > 0) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                    }
                    if (merged) {
                        // Stamping the change time marks the merged cache dirty, so it is saved by
                        // the next save check.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename != null && filename.length() > 0
                        && filename.equals(currentFilename)) {
                    switchCache(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // A fresh load counts as a change, so the next save check writes it back out.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("com.nordeto.gidlealbumtop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.nordeto.gidlealbumtop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.nordeto.gidlealbumtop.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is flagged so it is not requested again, with no
                // error broadcast. A plain load reports an error only for the file being loaded.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.nordeto.gidlealbumtop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.nordeto.gidlealbumtop.extra.MERGE_AND_DELETE", false);
                // Merge failures are silent. Only a failed plain load of the file in flight is
                // reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were forwarded because they belonged to
     * another cache file. Every reply releases a still-pending key and its count, but only SAVED
     * also sends the autoplay intent and a DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.nordeto.gidlealbumtop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.PATH");
                    if (intent.getBooleanExtra("com.nordeto.gidlealbumtop.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.nordeto.gidlealbumtop.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    // The count is released only when the key is still pending, so a key already
                    // cleared by the FileDownloader path is not counted down twice.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Listeners get DOWNLOADED even when the key was no longer pending.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.nordeto.gidlealbumtop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update sends no broadcast; it only releases the
                    // pending key and its count.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.nordeto.gidlealbumtop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Clamped at zero like the other release paths, with a save check and
                        // notification removal when the count runs out.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
