/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each request sets a status that is kept in a
 * volatile field and also committed to private shared preferences, so activities can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers, while error and failure
 * broadcasts carry the same status name. A load reads a saved file and may reject it as too old.
 * An expand builds a new playlist from string-array resources using the metadata of the last
 * playlist, and may then save it. The static lastPlaylist links these steps, since load and expand
 * replace it and expand and save read it; a cancel intent is caught in onStartCommand, which flags
 * the running loader or expander and stops the service.
 */
package com.nordeto.gidlealbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
    private static final String PLAYLISTMANAGER_ACTION_PREFIX = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager.";
    private static final String PLAYLISTMANAGER_PREFS_NAME = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager";
    private static final String PLAYLISTMANAGER_PREF_STATUS = "STATUS";

    private static final String PLAYLISTMANAGER_ACTION_LOAD = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager.action.LOAD";
    private static final String PLAYLISTMANAGER_ACTION_EXPAND = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager.action.EXPAND";
    private static final String PLAYLISTMANAGER_ACTION_SAVE = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager.action.SAVE";
    private static final String PLAYLISTMANAGER_ACTION_CANCEL = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager.action.CANCEL";

    private static final String PLAYLISTMANAGER_BROADCAST_SAVED = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLISTMANAGER_BROADCAST_ERROR = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLISTMANAGER_BROADCAST_LOADED = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLISTMANAGER_BROADCAST_LOAD_FAIL = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLISTMANAGER_BROADCAST_EXPANDED = "com.nordeto.gidlealbumtop.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLISTMANAGER_EXTRA_FILENAME = "com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME";
    private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = "com.nordeto.gidlealbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLISTMANAGER_EXTRA_STATUS = "com.nordeto.gidlealbumtop.PlaylistManager.extra.STATUS";
    private static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.gidlealbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent has no max-age extra; intents from createLoadIntent always
     * carry 0 instead.
     */
    private static final long PLAYLISTMANAGER_DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError reads this field, so saveStatus must run before
     * any error broadcast for the intent to carry the new status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared in this class, so once set it makes every
     * later intent to the same service instance end as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Static so it outlives a single service instance and can be read or replaced by other
     * components through getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * Passing 0 as the max age makes loadPlaylist skip its age test, so a saved playlist is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(PLAYLISTMANAGER_ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        loadIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        loadIntent.putExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null on every failure path and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader reports itself cancelled or failed after open, status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        Playlist loadedPlaylist = null;

        try {
            long loadStartTimestamp = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }
            // Age is measured from when this load started, not from when reading ends.
            long loadAge = loadStartTimestamp - loader.timestamp;
            // With the default one-day limit of 86,400,000 ms, a file stamped 172,800,000 ms
            // before the load gives that age and is rejected as STALE. A negative age means the
            // stored timestamp is later than now, which is also rejected.
            if (maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs)) {
                saveStatus(PlaylistStatus.STALE);
                return null;
            }
            loadedPlaylist = loader.read(this);
            saveStatus(PlaylistStatus.FRESH);
            // The audio service is told about the playlist before the caller's cancel check and
            // broadcast in onHandleIntent, so it can receive a playlist whose load is then
            // reported as cancelled.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException fnfe) {
            saveStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return loadedPlaylist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. The stored string is always written
     * by saveStatus with name(), so valueOf maps it back; a string that is not a PlaylistStatus
     * name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLISTMANAGER_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLISTMANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() { return PLAYLISTMANAGER_ACTION_PREFIX; }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at once as ERROR_SAVING and broadcasts an
     * error; otherwise the status moves from SAVING to either ERROR_SAVING or SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        saveStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The saved broadcast is sent only after the write returned without an IOException and the
        // status is committed, so a receiver that calls readStatus sees SAVED.
        saveStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field is assigned first so that later broadcasts read the new value even if preferences
     * are unavailable. commit writes synchronously, so a readStatus call from another component
     * right after sees the change.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PLAYLISTMANAGER_PREF_STATUS, status.name());
        editor.commit();
    }

    /**
     * Either argument may be null and is then left out of the intent; the status extra is always
     * present and reflects the most recent saveStatus call.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistID);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper activity) {
        PlaylistStatus currentStatus = readStatus(activity);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Expansion counts as loading as well, so a caller checking isLoading also waits for an
     * expand.
     */
    static boolean isLoading(ContextWrapper activity) {
        PlaylistStatus currentStatus = readStatus(activity);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    // Expansion may end with a save, so it counts as saving too
    static boolean isSaving(ContextWrapper activity) {
        PlaylistStatus currentStatus = readStatus(activity);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The status is checked first so that a save still in progress can complete its write
        // while the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancel the loader if it still has an active request, unless a save is in progress.
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
            // The status becomes LOADING before the filename is validated, so an empty request
            // still passes briefly through LOADING before ERROR_LOADING.
            saveStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS,
                    PLAYLISTMANAGER_DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // Any cancel signal overrides the result, so even a successfully read playlist is
            // reported as CANCELLED_LOADING and is not stored in lastPlaylist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                saveStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcastLoadSuccess = new Intent();
                    broadcastLoadSuccess.setAction(PLAYLISTMANAGER_BROADCAST_LOADED);
                    broadcastLoadSuccess.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so a receiver that calls
                    // getLastPlaylist on the loaded broadcast gets this playlist.
                    lastPlaylist = loadedPlaylist;

                    broadcastLoadSuccess.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                    broadcastLoadSuccess.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                    localBroadcastManager.sendBroadcast(broadcastLoadSuccess);
                }
            } else {
                Intent broadcastLoadFail = new Intent();
                broadcastLoadFail.setAction(PLAYLISTMANAGER_BROADCAST_LOAD_FAIL);
                broadcastLoadFail.addCategory(Intent.CATEGORY_DEFAULT);

                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the loader reported a failure.
                broadcastLoadFail.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                broadcastLoadFail.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(broadcastLoadFail);
            }
        } else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
            saveStatus(PlaylistStatus.EXPANDING);

            // The expander runs on the last loaded playlist.
            Playlist expandPlaylist = lastPlaylist;
            if (expandPlaylist == null) {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept in a local so that the cancel and failure broadcasts below can name the source
            // playlist.
            String expandPlaylistID = expandPlaylist.id;
            // Each resource id defaults to 0 when its extra is absent; getStringArray throws
            // Resources.NotFoundException for an id that does not resolve.
            int filesResID = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
            // A null filename still passes the empty-string test. For example, with no filename
            // extra and the save flag set to true, saveAfterExpanding is true and savePlaylist
            // then ends with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            // Checks a cancel flag that was already set before the expander is created, so no
            // expansion work starts.
            if (cancelled) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandPlaylist.id);
                return;
            } else {

                Resources playlistResources = getResources();
                if (playlistResources != null) {
                    expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);
                    if (expander != null) {
                        String[] files = playlistResources.getStringArray(filesResID);
                        String[] titles = playlistResources.getStringArray(titlesResID);
                        String[] descriptions = playlistResources.getStringArray(descriptionsResID);
                        String[] trackTypes = playlistResources.getStringArray(trackTypesResID);

                        expander.year = expandPlaylist.year;
                        expander.album = expandPlaylist.album;
                        expander.artist = expandPlaylist.artist;
                        expander.genre = expandPlaylist.genre;

                        // The new playlist keeps the source playlist's id, name, year, album,
                        // artist and genre, and takes its tracks from the four resource arrays.
                        expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }

            // Checked after expand returns, so a cancel that arrives during expansion discards the
            // result instead of publishing it.
            if (expander != null && expander.isCancelled()) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandPlaylistID);
                return;
            }

            if (expanded != null) {
                saveStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    Intent broadcastExpandSuccess = new Intent();
                    broadcastExpandSuccess.setAction(PLAYLISTMANAGER_BROADCAST_EXPANDED);
                    broadcastExpandSuccess.addCategory(Intent.CATEGORY_DEFAULT);

                    lastPlaylist = expanded;

                    broadcastExpandSuccess.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, expanded.id);

                    localBroadcastManager.sendBroadcast(broadcastExpandSuccess);
                }
                // The save runs only after EXPANDED is committed and broadcast, so receivers see
                // the expanded broadcast before any saved or error broadcast from the save.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandPlaylistID);
            }
        } else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
            // Saves whatever lastPlaylist holds now, which is set by an earlier load, an earlier
            // expand or setLastPlaylist; if it is null, savePlaylist reports ERROR_SAVING.
            saveStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
            savePlaylist(lastPlaylist, filename);
        } else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request takes effect at once, before the queued intents are handled.
        if (intent != null && PLAYLISTMANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while the worker may be inside a load or an expand,
            // which is why the flag and the loader and expander fields are volatile.
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once start requests are handled, so intents still queued
            // behind the current one see the cancelled flag if they are handled.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
