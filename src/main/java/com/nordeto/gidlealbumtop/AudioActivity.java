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
 * The album screen paired with AudioPlaylistManager. It lists the album's tracks and, when
 * one is touched, shows what the track's file tells of it: dialog 3 while the file is read, then
 * dialog 2.
 */
public class AudioActivity extends ListActivity {
	private static final String PLAYLIST_ID = "Audio472452";
	private static final String PLAYLIST_FILENAME = "Audio472452.playlist";
	private static final String EXTRA_PREFIX = "com.nordeto.gidlealbumtop.PlaylistManager.extra.";

	/** The message of the last -1 or -3 loader error, kept by AudioActivity$16. */
	String lastErrorMessage;

	// The details dialog 2 shows, filled by AudioActivity$17 and AudioActivity$18.
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoExtra = "";
	String infoDescription = "";
	boolean infoAvailable;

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

		String prefix = AudioPlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter();
		filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new PlaylistReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		startService(AudioPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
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
		new AudioLoader(new AudioActivity$16(this, item)).load(item.fileName);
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
	 * The loader's answer for the touched item (AudioActivity$16): details read go to $17, a missing
	 * file to $18, any other failure to $19.
	 */
	static void access$3300(AudioActivity audio, AudioItem item, LoadResult result) {
		switch (result.code) {
			case 0:
				new AudioActivity$17(audio, item).onDetails(result.details);
				break;
			case -1:
				audio.runOnUiThread(new AudioActivity$18(audio, item));
				break;
			default:
				audio.runOnUiThread(new AudioActivity$19(audio));
				break;
		}
	}

	/** Clears the details and the shown flag. */
	static void access$5300(AudioActivity audio) {
		audio.infoTitle = "";
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoExtra = "";
		audio.infoDescription = "";
		audio.infoAvailable = false;
	}

	/** Puts the details into dialog 2's text, and into dialog 2 itself once it exists. */
	static void access$5100(AudioActivity audio) {
		audio.detailsText = audio.getString(R.string.track_details_genre,
				audio.infoTitle, audio.infoArtist, audio.infoAlbum,
				audio.infoGenre, audio.infoExtra, audio.infoDescription);
		if (audio.detailsDialog != null)
			audio.detailsDialog.setMessage(audio.detailsText);
	}

	/** Refreshes the list. */
	static void access$5500(AudioActivity audio) {
		audio.adapter.notifyDataSetChanged();
	}

	/** Sets a new playlist of the album and asks the manager to expand and save it. */
	private void expandPlaylist() {
		AudioPlaylistManager.setCurrentPlaylist(
				new Playlist(PLAYLIST_ID, getString(R.string.album_name)));
		Intent intent = new Intent(AudioPlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
				AudioPlaylistManager.class);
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
		for (AudioItem item : AudioPlaylistManager.getCurrentPlaylist().tracks) {
			items.add(item);
			titles.add(item.title);
		}
		access$5500(this);
	}

	/** Receives the manager's PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED. */
	private class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((AudioPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
				expandPlaylist();
			else
				listTracks();
		}
	}
}
