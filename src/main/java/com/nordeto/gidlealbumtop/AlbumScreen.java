package com.nordeto.gidlealbumtop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * What the four album screens share. A screen lists the album's tracks from its own playlist
 * manager, which loads the screen's playlist file or, the first time, expands and saves it. When
 * a track is touched, dialog 3 shows while the track's file is read, then dialog 2 with its details.
 */
abstract class AlbumScreen extends ListActivity {
	private static final String EXTRA_PREFIX = "com.nordeto.gidlealbumtop.PlaylistManager.extra.";

	private final String actionPrefix;
	private final Class<?> manager;
	private final String playlistId;

	/** Dialog 2's text, as the last showDetails made it. */
	private String detailsText = "";
	private AlertDialog detailsDialog;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	private final ArrayList<String> titles = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private PlaylistReceiver receiver;

	/** The playlist file is named after the playlist id. */
	AlbumScreen(String actionPrefix, Class<?> manager, String playlistId) {
		this.actionPrefix = actionPrefix;
		this.manager = manager;
		this.playlistId = playlistId;
	}

	/** The paired manager's LOAD intent for filename. */
	abstract Intent createLoadIntent(String filename);

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract Playlist getCurrentPlaylist();

	/** The screen's own listener for the loader reading item's file. */
	abstract AudioLoader.AudioCallbackListener createListener(AudioItem item);

	private String getPlaylistFilename() {
		return playlistId + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
		setListAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new PlaylistReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		startService(createLoadIntent(getPlaylistFilename()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AudioItem item = items.get(position);
		showDialog(3);
		new AudioLoader(createListener(item)).load(item.fileName);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				detailsDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setMessage(detailsText)
						.setPositiveButton(android.R.string.ok, null)
						.create();
				return detailsDialog;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setIndeterminate(true);
				progress.setMessage(getString(R.string.reading_track_info));
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2)
			((AlertDialog) dialog).setMessage(detailsText);
	}

	/**
	 * The loader's answer for the touched item: details read go to details, a missing file to
	 * missing, any other failure to unreadable.
	 */
	void handleResult(LoadResult result, DetailsCallback details, Runnable missing, Runnable unreadable) {
		switch (result.code) {
			case 0:
				details.onDetails(result.details);
				break;
			case -1:
				runOnUiThread(missing);
				break;
			default:
				runOnUiThread(unreadable);
				break;
		}
	}

	/** Puts the details into dialog 2's text, and into dialog 2 itself once it exists. */
	void showDetails(int formatId, String title, String artist, String album, String third, String extra,
			String last) {
		detailsText = getString(formatId, title, artist, album, third, extra, last);
		if (detailsDialog != null)
			detailsDialog.setMessage(detailsText);
	}

	/** Refreshes the list. */
	void refreshViews() {
		adapter.notifyDataSetChanged();
	}

	/** Sets a new playlist of the album and asks the manager to expand and save it. */
	private void expandPlaylist() {
		setCurrentPlaylist(new Playlist(playlistId, getString(R.string.album_name)));
		Intent intent = new Intent(actionPrefix + "action.EXPAND", null, this, manager);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/** Lists the tracks of the manager's current playlist. */
	private void listTracks() {
		items.clear();
		titles.clear();
		for (AudioItem item : getCurrentPlaylist().tracks) {
			items.add(item);
			titles.add(item.title);
		}
		refreshViews();
	}

	/** Receives the manager's PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED. */
	private class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				expandPlaylist();
			else
				listTracks();
		}
	}
}
