/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist file and
 * rejects it when it is older than a maximum age, EXPAND builds a fuller playlist from
 * string-array resources, and SAVE writes a playlist to a file. Results are kept in the static
 * currentPlaylist, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or setCurrentPlaylist
 * left there. Each step records its PlaylistStatus both in a field and in SharedPreferences, where
 * the static status queries read it. Outcomes go out as local broadcasts. CANCEL is caught in
 * onStartCommand, on the main thread, so it reaches the loader or expander already running.
 */
package com.nordeto.gidlealbumtop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlaylistManager extends IntentService {
	/**
	 * Set on the worker thread and read on the main thread by onDestroy and onStartCommand, hence
	 * volatile; savePlaylist also stores its writer in this field.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand when CANCEL arrives, and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance and stays reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public AudioPlaylistManager() {
		super("Audio472452_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is writing the file, so it is left to finish; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// We do not cancel saving, just all other operations being processed
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME");
			// 24 * 60 * 60 * 1000 gives 86,400,000 ms, used when the caller supplies no MAX_AGE
			// extra.
			final long defaultMaxAge = 24 * 60 * 60 * 1000; // 1 day
			final long maxAge = intent.getLongExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null/*playlistId*/);
				return;
			}

			// Load
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancelled
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null/*playlistId*/);
				return;
			}

			// Broadcast
			if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only on a successful load; after a failure
					// the previous one stays.
					currentPlaylist = playlist;
					i.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING after a failure in open.
				Intent i = new Intent();
				i.setAction("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			}
			return;
		}

		if ("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local that shadows the static field, so a later assignment to the
			// static does not change which playlist this expansion uses.
			final Playlist currentPlaylist = AudioPlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = currentPlaylist.id;
			// All four ids default to 0, which names no resource, so getStringArray throws
			// Resources.NotFoundException unless the caller supplies each one.
			final int filesResId = intent.getIntExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expanded = null;

			// Cancelled
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id/*playlistId*/);
				return;
			}

			// Expand
			else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field before expanding so a CANCEL or onDestroy on the main
					// thread can cancel it mid-expansion; artist, genre, album and year are copied
					// over from the current playlist.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.artist = currentPlaylist.artist;
						expander.genre = currentPlaylist.genre;
						expander.album = currentPlaylist.album;
						expander.year = currentPlaylist.year;
						expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}

			// Cancelled
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Broadcast
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist before the broadcast goes out
				// and before the static field is replaced.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent i = new Intent();
					i.setAction("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					AudioPlaylistManager.currentPlaylist = expanded;
					i.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(i);
				}

				// Saving runs after the EXPANDED broadcast, so listeners see status move on to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					this.savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if ("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; with none, or with no filename, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME"));
			return;
		}

		if ("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
			return;
		}
	}

	/**
	 * Returns the playlist only when the file opens, is fresh and reads without error; other paths
	 * return null and leave status as LOADING, STALE, NOT_FOUND or ERROR_LOADING for the caller's
	 * not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before open, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: with the default 86,400,000 ms and a timestamp 90,000,000 ms before
				// now, actualAge is 90,000,000, which exceeds the maximum, so the result is STALE.
				// A timestamp later than now gives a negative age and is treated as stale too; a
				// maximum of 0 skips the check.
				long actualAge = now - loader.timestamp;
				// if Max Age has been specified, then make sure we don't use a stale Playlist file
				if (maxAgeMillisecs > 0 && (actualAge < 0 || actualAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the caller broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The writer is stored in loader while status is SAVING, which is why onDestroy leaves it
		// running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			catch (IOException e) {
				// A failed write falls through to the ERROR_SAVING report below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the field first so broadcastError, which most callers invoke right after, sends the new
	 * name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously so readStatus sees the value at
		// once, even after the service ends. A process killed mid-operation leaves the last
		// status, such as LOADING, stored.
		final SharedPreferences prefs = getSharedPreferences("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it reflects the last value written even when no service is
	 * running; with nothing stored it returns UNKNOWN, and a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Sends the current status name with the ERROR broadcast, so callers set the status first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns the prefix that every action and broadcast name in this class begins with.
	 */
	public static String getActionPrefix() {
		return "com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Both LOADING and EXPANDING count as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		switch (readStatus(context)) {
			case LOADING:
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}

	/**
	 * EXPANDING counts here as well, so during an expansion isLoading, isSaving and isExpanding
	 * all return true.
	 */
	static boolean isSaving(ContextWrapper context) {
		switch (readStatus(context)) {
			case SAVING:
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		switch (readStatus(context)) {
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Sets MAX_AGE to 0, which turns off the staleness check in loadPlaylist because that check
	 * needs a positive maximum.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.nordeto.gidlealbumtop.Audio472452.PlaylistManager.action.LOAD", null, context, AudioPlaylistManager.class);
		intent.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.nordeto.gidlealbumtop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
