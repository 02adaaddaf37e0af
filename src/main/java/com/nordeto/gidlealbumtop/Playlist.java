package com.nordeto.gidlealbumtop;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * An album's playlist: its properties and its tracks. PlaylistExpander builds it from the album's
 * resource arrays, and PlaylistLoader keeps it in an app file.
 */
public class Playlist {

    /**
     * Where the album's track files lie, under the device's external storage.
     */
    static final String TRACKS_FOLDER = "Android/data/com.nordeto.gidlealbumtop/files/Music";

    private enum State { PENDING, RUNNING, DONE }

    public String id;
    public String name;
    public String artist;
    public String genre;
    public String album;
    public String year;
    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {

        this.id = id;
        this.name = name;
    }

    private static String getString(JSONObject json, String key) throws JSONException {

        return json.isNull(key) ? null : json.getString(key);
    }

    private static String getItem(String[] items, int index) {

        return (items != null && index < items.length) ? items[index] : "";
    }

    /**
     * Reads and writes a playlist file: a header line "playlist " plus the time of writing in ms,
     * then the playlist as JSON. open() reads the header and read() the rest; a file whose header
     * is not of that form fails the loader, and open() throws IOException for it.
     */
    public static class PlaylistLoader {

        public enum LoaderCancelMode { NONE, CANCEL }

        private static final String HEADER = "playlist ";

        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        public long timestamp;
        private volatile State state = State.PENDING;
        private boolean failed;
        private final Playlist playlist;
        private BufferedReader reader;

        public PlaylistLoader() {

            this(null);
        }

        public PlaylistLoader(Playlist playlist) {

            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when its first
         * line is not the header: a damaged or foreign file is a read error.
         */
        public void open(Context context, String filename) throws IOException {

            state = State.RUNNING;
            failed = true;
            try {
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                String header = reader.readLine();
                if (header != null && header.startsWith(HEADER)) {
                    timestamp = Long.parseLong(header.substring(HEADER.length()));
                    failed = false;
                }
            } catch (NumberFormatException e) {
                // A header without a time fails the loader.
            } finally {
                if (failed) {
                    close();
                } else {
                    state = State.PENDING;
                }
            }
            if (failed) {
                throw new IOException("Not a playlist file: " + filename);
            }
        }

        /**
         * Returns null when cancelled between tracks.
         */
        public Playlist read(Context context) throws IOException {

            state = State.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist(getString(json, "id"), getString(json, "name"));
                loaded.artist = getString(json, "artist");
                loaded.genre = getString(json, "genre");
                loaded.album = getString(json, "album");
                loaded.year = getString(json, "year");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(getString(track, "title"),
                            getString(track, "description"), getString(track, "fileName")));
                }
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                close();
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time of writing.
         */
        public void write(Context context, String filename) throws IOException {

            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("artist", playlist.artist);
                json.put("genre", playlist.genre);
                json.put("album", playlist.album);
                json.put("year", playlist.year);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("fileName", item.fileName);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(HEADER + System.currentTimeMillis() + "\n" + json.toString(1) + "\n");
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = State.DONE;
            }
        }

        private void close() throws IOException {

            state = State.DONE;
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }

        public boolean isRunning() {

            return state == State.RUNNING;
        }

        /**
         * True before the first step and between open() and read().
         */
        public boolean isPending() {

            return state == State.PENDING;
        }

        public boolean isCancelled() {

            return cancelMode == LoaderCancelMode.CANCEL;
        }

        public boolean hasFailed() {

            return failed;
        }
    }

    /**
     * Builds a playlist with one track per file of the album's resource arrays. Each file is
     * resolved against TRACKS_FOLDER. cancel() takes effect between tracks.
     */
    public static class PlaylistExpander {

        public String artist;
        public String genre;
        public String album;
        public String year;
        private final String id;
        private final String name;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {

            this.id = id;
            this.name = name;
        }

        /**
         * The track types are not kept: nothing reads them.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {

            state = State.RUNNING;
            File folder = new File(Environment.getExternalStorageDirectory(), TRACKS_FOLDER);
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(getItem(titles, i), getItem(descriptions, i),
                        new File(folder, files[i]).getPath()));
            }
            state = State.DONE;
            return this;
        }

        public Playlist toPlaylist() {

            Playlist playlist = new Playlist(id, name);
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.year = year;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public boolean isRunning() {

            return state == State.RUNNING;
        }

        public boolean isPending() {

            return state == State.PENDING;
        }

        public boolean isCancelled() {

            return cancelled;
        }

        public void cancel() {

            cancelled = true;
        }
    }
}
