package com.nordeto.gidlealbumtop;

/**
 * Keeps the playlist that a playlist manager last handed over after loading or expanding.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {

        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {

        playlist = expanded;
    }
}
