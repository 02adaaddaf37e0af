/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to the rest of the app with local broadcasts. Progress is kept as a
 * PlaylistStatus in both a field and shared preferences, so the static helpers can check it from
 * elsewhere without binding to the service. The static currentPlaylist links the steps: a
 * successful load sets it, expand reads and then replaces it, and save writes whatever it holds.
 * Cancel requests are handled in onStartCommand before the request is queued, so they can stop
 * work that is already running.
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

public class Audio472461_PlaylistManager extends IntentService {

	/**
	 * Request actions, handled in onHandleIntent; CANCEL also takes effect in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts; each one carries the default category plus extras describing the outcome.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Audio472461 part, so getActionPrefix matches only the
	 * action and broadcast names, not these.
	 */
	private static final String EXTRA_FILENAME = "com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.gidlealbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.nordeto.gidlealbumtop.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.gidlealbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.gidlealbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager";
	/**
	 * The status is stored under this key as the enum constant's name and turned back into a
	 * constant by readStatus.
	 */
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	// Default maximum playlist age: 24 hours
	private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so the playlist outlives a single service instance and callers in the same process
	 * can reach it through the accessors.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing zero skips the age check in loadPlaylist, which only applies a limit when
		// maxAgeInMillis > 0; if this extra is absent, the limit falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Ensure we always load any valid existing playlist

		return intent;
	}

	// Load the specified playlist and return the Playlist object, or null if none
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		// The loader is kept in a field so that cancel and onDestroy can reach it while open or
		// read is in progress.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured from the start of the
				// load.
				long loadTimeInMillis = System.currentTimeMillis();
				loader.open(this, filename);
				// The status is left unchanged here, so on a failure the caller still sees LOADING
				// when it builds the not-loaded broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				long ageInMillis = loadTimeInMillis - loader.timestamp;
				// Example: a limit of 86,400,000 ms and a file stamped 90,000,000 ms ago gives
				// STALE and no playlist; a timestamp in the future gives a negative age, which is
				// also STALE.
				if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService receives the playlist before onHandleIntent broadcasts it and
				// stores it in currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Read playlist status from preferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum
		// constant makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
										PREFS_NAME,
										Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
			String statusName = prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.nordeto.gidlealbumtop.Audio472461.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist covers a save request that arrives before any load; the error broadcast
		// then carries ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The field now refers to a loader that wraps the playlist; while status is SAVING,
		// onDestroy leaves it alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast playlist saved
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			// Receivers get the filename so they can tell which file was written.
			broadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Write status value to shared preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
												Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				// commit writes synchronously, so the static status helpers see the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which step failed; the filename and playlist id
		// are added only when known.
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

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		// These helpers read the persisted status rather than the field, because a caller holds no
		// service instance.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this; Android calls onCreate before any intent reaches
		// onStartCommand.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// NOTE: The loader is not cancelled while the playlist is being saved.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Cancel loader
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		// The loader is only flagged through cancelMode, while the expander is cancelled directly.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel expander
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is one day when the caller gives no age.
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				// Cancellation is checked before the result, so a cancelled load is reported as an
				// error, not as loaded or not loaded.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Broadcast playlist loaded
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed without a status.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());

					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at the moment this request runs, whether
				// loaded or expanded.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand currentPlaylist
				final Playlist playlist;
				final Playlist expandedPlaylist;

				// Expansion needs an earlier successful load or expand, otherwise it ends in
				// ERROR_EXPANDING with no id.
				playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when the extra is missing, so callers must
					// supply all four string arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks saving here; a null filename passes this check
					// and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Check that we have a valid playlist and resources
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and name, and
							// then copies its artist, genre, album and year.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								expander.album = playlist.album;
								expander.year = playlist.year;
								// The four arrays are handed over as parallel lists, and the
								// expander's result is turned back into a Playlist.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// Cancellation is checked first so that a cancelled expansion is never
					// published or saved.
					if (expander != null && expander.isCancelled()) {
						// Cancelled expanding playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before the broadcast and
						// before it replaces currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast playlist expanded
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						// Saving runs after the expanded broadcast, so the final persisted status
						// becomes SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							// Save playlist
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Expanding playlist has failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancellation itself was already done in onStartCommand; by the time this
				// queued copy runs, nothing is left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a loader
		// or expander that the worker is still using.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for the life of this instance, so any later load or expand
				// handled by it reports cancellation.
				cancelled = true;
				if (loader != null) {
					// Cancel loader and expander
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation for any
				// loader or expander still pending or running.
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, including CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
