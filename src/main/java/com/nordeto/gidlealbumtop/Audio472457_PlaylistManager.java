/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through in-app local broadcasts. Every step records a PlaylistStatus both
 * in memory and in shared preferences, so the static isLoading, isSaving and isExpanding queries
 * can read it from any Context. A static currentPlaylist carries the result of a load or expand
 * into later expand and save requests, so a load normally comes first. Cancel requests are handled
 * on the main thread in onStartCommand, which flags the service and the running loader or expander
 * while the worker thread keeps checking them.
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

public class Audio472457_PlaylistManager extends IntentService {
  /**
   * Name of the preferences file whose PREF_STATUS entry holds the last recorded status; the entry
   * outlives the service, so static readers still see it after the service is destroyed.
   */
  private final static String PREFS_NAME = "com.nordeto.gidlealbumtop.Audio472457.PlaylistManager";

  private final static String ACTION_LOAD = "com.nordeto.gidlealbumtop.Audio472457.PlaylistManager.action.LOAD";
  private final static String ACTION_SAVE = "com.nordeto.gidlealbumtop.Audio472457.PlaylistManager.action.SAVE";
  private final static String ACTION_EXPAND = "com.nordeto.gidlealbumtop.Audio472457.PlaylistManager.action.EXPAND";
  private final static String ACTION_CANCEL = "com.nordeto.gidlealbumtop.Audio472457.PlaylistManager.action.CANCEL";

  private final static String BROADCAST_PLAYLIST_LOADED = "com.nordeto.gidlealbumtop.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.gidlealbumtop.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.gidlealbumtop.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private final static String BROADCAST_PLAYLIST_SAVED = "com.nordeto.gidlealbumtop.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private final static String BROADCAST_ERROR = "com.nordeto.gidlealbumtop.Audio472457.PlaylistManager.broadcast.ERROR";

  private final static String EXTRA_FILENAME = "com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME";
  private final static String EXTRA_PLAYLIST_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.PLAYLIST_ID";

  private final static String EXTRA_FILES_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.gidlealbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private final static String EXTRA_STATUS = "com.nordeto.gidlealbumtop.PlaylistManager.extra.STATUS";

  private final static String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.gidlealbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private final static String PREF_STATUS = "STATUS";


  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status;
  private volatile boolean cancelled;

  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Static, so it is shared with the static accessors and outlives this service instance; a
   * successful load or expand replaces it, and ACTION_EXPAND and ACTION_SAVE read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio472457_PlaylistManager() {
    super("Audio472457_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }



  /**
   * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra would
   * instead get the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns the parsed playlist only when the file opens, is not cancelled or failed, and passes
   * the age check; otherwise it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    // Kept in the field so onStartCommand and onDestroy can set its cancel mode while open or read
    // is still running.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before open, so time spent opening the file does not count toward the age.
        long now = System.currentTimeMillis();

        loader.open(this, filename);

        // This early return skips setStatus, so onHandleIntent reports a cancel itself, and a
        // failure goes out as NOT_LOADED with the LOADING status still set.
        if (loader.isCancelled() || loader.hasFailed())
        {
          return playlist;
        }
        else
        {
          // For example, a 90,000,000 ms age with a maxAgeMillis of 86,400,000 is STALE, and a
          // timestamp after now gives a negative age, which is also STALE.
          long ageMillis = now - loader.timestamp;

          // a positive maxAgeMillis rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
            result = PlaylistStatus.STALE;
          } else {
            playlist = loader.read(this);

            result = PlaylistStatus.FRESH;

            // AudioService learns of the playlist before onHandleIntent stores it as current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught before IOException, its superclass, so a missing file
        // becomes NOT_FOUND rather than ERROR_LOADING.
        result = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();

        result = PlaylistStatus.ERROR_LOADING;
      }

      setStatus(result);
    }

    return playlist;
  }

  /**
   * Reads the persisted status rather than the in-memory field, so it works from any Context; it
   * returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if ((preferences != null) && preferences.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  public static String getPrefix() {
    return PREFS_NAME + ".";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the write and goes straight to ERROR_SAVING
   * with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      // While the status is SAVING, onDestroy leaves the loader's cancel mode alone, so the write
      // is not cut short.
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }

      try {
        loader.write(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

        // Returning here keeps a successful save from falling through to the error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Reached on invalid input or when the write throws an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a static getStatus call made after this method returns already
   * sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor prefsEd = preferences.edit();

      if (prefsEd != null) {
        prefsEd.putString(PREF_STATUS, status.name());
        prefsEd.commit();
      }
    }
  }

  /**
   * The current status name tells receivers which kind of failure happened, for example
   * ERROR_SAVING or CANCELLED_EXPANDING; the filename and playlist id extras are added only when
   * they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);

    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading as well as saving, since an expand can end with a save.
   */
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Every broadcast in this class goes through this manager, so it must be set before any intent
    // is handled, and the broadcasts stay inside the app.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running or pending expander is always cancelled, but a loader is only flagged when no save
    // is in progress.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
      }
    }

    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent; createLoadIntent always sends 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);

          return;
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Checked before the playlist result, so a cancel reported during the load wins even
          // when a playlist was read.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = playlist;

              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here tells why nothing loaded, for example STALE or NOT_FOUND.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
          }

          return;
        }
      }

      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Takes a snapshot of the static field, so a change to it during the expand does not
        // affect this request.
        Playlist initialPlaylist = currentPlaylist;

        if (initialPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

          return;
        } else {
          // Kept separately so that the error broadcasts below carry the id of the playlist that
          // was being expanded.
          String initialPlaylistId = initialPlaylist.id;

          int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String filename = intent.getStringExtra(EXTRA_FILENAME);

          // An empty filename turns saving off; for example, with the save extra true and filename
          // "", save is false. A null filename still allows saving, and savePlaylist then reports
          // ERROR_SAVING.
          boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist expandedPlaylist = null;

          // A cancel that arrived before this request reaches the worker stops it before any
          // resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, initialPlaylist.id);
            return;
          } else if (initialPlaylist != null) {
            Resources res = getResources();

            if (res != null) {
              // Kept in the field so a cancel from onStartCommand or onDestroy can reach it while
              // expand runs.
              expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);

              if (expander != null) {
                String[] files = res.getStringArray(playlistFilesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                expander.year = initialPlaylist.year;
                expander.artist = initialPlaylist.artist;
                expander.genre = initialPlaylist.genre;
                expander.album = initialPlaylist.album;

                // The expander keeps the original id and name, gets the album metadata copied
                // above, and builds the new tracks from the four resource string arrays.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
            }
          }

          // A cancel during expand wins over any result it returned.
          if (((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, initialPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is told first, then the expanded playlist becomes current and is
            // broadcast, and only after that is it saved.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = expandedPlaylist;

              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // A failed save sets ERROR_SAVING and sends an error broadcast after the EXPANDED
            // broadcast has already gone out.
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, initialPlaylistId);
          }

          return;
        }
      }

      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again; setting it here marks the request as started before the
        // current playlist is read.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);

        return;
      }

      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, so a cancel reaches a loader or
    // expander still working on the worker thread.
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }

        if (expander != null) {
          expander.cancel();
        }

        stopSelf();
      }
    }

    // The parent call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where
    // its branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
