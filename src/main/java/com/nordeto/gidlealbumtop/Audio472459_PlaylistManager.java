/*
 * Runs load, expand and save requests for a single playlist one at a time on the IntentService
 * worker thread. The current playlist is kept in a static field that the request handlers and the
 * static accessors share. Each step records a status both in a volatile field and in private
 * SharedPreferences, so other components can query it through readStatus and its helpers. Outcomes
 * go out as local broadcasts carrying the file name, the playlist id or the status name. Expand
 * and save work on whatever playlist is current, so a successful load or setCurrentPlaylist must
 * come before them.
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

/**
 * IntentService that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio472459_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix, which getActionPrefix exposes; extra keys use
	 * EXTRA_PREFIX instead.
	 */
	private static final String PREFIX = "com.nordeto.gidlealbumtop.Audio472459.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.nordeto.gidlealbumtop.PlaylistManager.extra.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Static, so the playlist outlives a single service instance within the process; each handler
	 * reads or replaces it, and getCurrentPlaylist hands it to other code.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	private static final String PREFERENCES_NAME = "com.nordeto.gidlealbumtop.Audio472459.PlaylistManager";
	private static final String STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so an in-progress write can finish; a running
		// or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Builds an intent that asks this service to load the given playlist file.
     */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent always
		// reads the file; an intent without the extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			stat = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.playlist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = readStatus(cw);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat = readStatus(cw);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is updated first, and commit writes synchronously, so a readStatus on another
	 * thread right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null when loading is cancelled or fails, the file is stale or missing, or reading
	 * throws; the status set here tells these cases apart. Example: with maxAgeMillis 86,400,000
	 * and a timestamp 25 hours old, delta is 90,000,000, which exceeds the maximum, so the status
	 * is STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before open so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {	// stop if loading was cancelled or aborted
					return(playlist);
				}
				long delta = now - loader.timestamp;
				// A negative delta means the stored timestamp lies in the future, and that also
				// counts as stale.
				if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller sends its LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name fails at once with ERROR_SAVING, and the error
		// broadcast carries whatever name was given.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the new loader in the field while status is SAVING keeps onDestroy from
			// cancelling this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio472459_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio472459_PlaylistManager.EXTRA_FILE_NAME, fileName);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The current status name is always attached; the file name and playlist id only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
	   				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after the load returns, because a cancel arriving
					// mid-load shows up only through these flags.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist == null) {
							Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentToBroadcast.putExtra(EXTRA_FILE_NAME, fileName);
							broadcastManager.sendBroadcast(intentToBroadcast);
						} else if (playlist != null) {
	                    	Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before broadcasting, so receivers
							// can fetch it through getCurrentPlaylist.
							Audio472459_PlaylistManager.playlist = playlist;
							intentToBroadcast.putExtra(EXTRA_FILE_NAME, fileName);
							intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentToBroadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio472459_PlaylistManager.playlist;
				if (playlist != null) {
					String playlistId = playlist.id;
	                // Each id is passed to getStringArray, so all four must name string array
	                // resources.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
					// A missing extra gives null here, which counts as having a name; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean hasFileName = !"".equals(fileName);
					final boolean saveAfterExpanding = hasFileName && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// An early cancel returns without expanding, leaving status
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander is built from only the id and name, so the
								// remaining metadata is copied across from the source playlist.
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								expander.album = playlist.album;
								expander.year = playlist.year;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// Cancellation is tested before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later save or
							// expand works on it.
							Audio472459_PlaylistManager.playlist = expandedPlaylist;
							intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentToBroadcast);
						}
						// Saving follows the EXPANDED broadcast, so status moves on from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when the
				// playlist or name is missing.
				setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(Audio472459_PlaylistManager.playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
            // Runs on the main thread while the worker may be busy, so the flag and the cancel
            // requests reach the loader or expander in use. stopSelf ends the service once the
            // queued work is done, and onDestroy cancels any task still running or pending.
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
        // The superclass queues every intent, cancel included, for onHandleIntent, which does
        // nothing more for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
