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
 * The album screen paired with Audio472461_PlaylistManager. It lists the album's tracks and, when
 * one is touched, shows what the track's file tells of it: dialog 3 while the file is read, then
 * dialog 2.
 */
public class Audio472461 extends ListActivity {
	private static final String PLAYLIST_ID = "Audio472461";
	private static final String PLAYLIST_FILENAME = "Audio472461.playlist";
	private static final String EXTRA_PREFIX = "com.nordeto.gidlealbumtop.PlaylistManager.extra.";

	/** The message of the last -1 or -3 loader error, kept by Audio472461$16. */
	String lastError;

	// The details dialog 2 shows, filled by Audio472461$17 and Audio472461$18.
	String detailsName = "";
	String detailsArtist = "";
	String detailsAlbum = "";
	String detailsYear = "";
	String detailsExtra = "";
	String detailsPath = "";
	boolean showingDetails;

	/** Dialog 2's text, as the last apply made it. */
	private String detailsText = "";
	private AlertDialog detailsDialog;

	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	private final ArrayList<String> titles = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private PlaylistReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
		setListAdapter(adapter);

		String prefix = Audio472461_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter();
		filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new PlaylistReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		startService(Audio472461_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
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
		new AudioLoader(new Audio472461$16(this, item)).load(item.fileName);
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
	 * The loader's answer for the touched item (Audio472461$16): details read go to $17, a missing
	 * file to $18, any other failure to $19.
	 */
	void handleLoadResult(AudioItem item, LoadResult result) {
		switch (result.code) {
			case 0:
				new Audio472461$17(this, item).onDetails(result.details);
				break;
			case -1:
				runOnUiThread(new Audio472461$18(this, item));
				break;
			default:
				runOnUiThread(new Audio472461$19(this));
				break;
		}
	}

	/** Clears the details and the shown flag. */
	void resetDetails() {
		detailsName = "";
		detailsArtist = "";
		detailsAlbum = "";
		detailsYear = "";
		detailsExtra = "";
		detailsPath = "";
		showingDetails = false;
	}

	/** Puts the details into dialog 2's text, and into dialog 2 itself once it exists. */
	void applyDetails() {
		detailsText = getString(R.string.track_details_year, detailsName, detailsArtist, detailsAlbum,
				detailsYear, detailsExtra, detailsPath);
		if (detailsDialog != null)
			detailsDialog.setMessage(detailsText);
	}

	/** Refreshes the list. */
	void refreshViews() {
		adapter.notifyDataSetChanged();
	}

	/** Sets a new playlist of the album and asks the manager to expand and save it. */
	private void expandPlaylist() {
		Audio472461_PlaylistManager.setCurrentPlaylist(
				new Playlist(PLAYLIST_ID, getString(R.string.album_name)));
		Intent intent = new Intent(Audio472461_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
				Audio472461_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/** Lists the tracks of the manager's current playlist. */
	private void listTracks() {
		items.clear();
		titles.clear();
		for (AudioItem item : Audio472461_PlaylistManager.getCurrentPlaylist().tracks) {
			items.add(item);
			titles.add(item.title);
		}
		refreshViews();
	}

	/** Receives the manager's PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED. */
	private class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
				expandPlaylist();
			else
				listTracks();
		}
	}
}
