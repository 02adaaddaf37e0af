/*
 * Checks the four album screens under Robolectric against one track file, track01.mp3 in the
 * external tracks folder. A fresh screen lists the resource track titles and leaves a playlist
 * file, and the next start lists an edited copy of that file instead. Touching the first row reads
 * the file's ID3v1 tag into dialog 2, with blanks when the tag or the file is missing. An
 * unreadable file gives a toast and an error message instead.
 */
package com.nordeto.gidlealbumtop;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

    /** Screen, its third field and that field's value in tag(), its last line (null: the file). */
    private static final Object[][] SCREENS = {
            {AudioActivity.class, "Genre", "Pop", "The album's first track"},
            {Audio472457.class, "Year", "1999", null},
            {Audio472459.class, "Comment", "Com", null},
            {Audio472461.class, "Year", "1999", null}};

    private final Host host = new Host();
    private File track;

    @Before
    public void setUp() {
        // Static state outlives each activity, so every manager's current playlist is set to null
        // before each test.
        AudioPlaylistManager.setCurrentPlaylist(null);
        Audio472457_PlaylistManager.setCurrentPlaylist(null);
        Audio472459_PlaylistManager.setCurrentPlaylist(null);
        Audio472461_PlaylistManager.setCurrentPlaylist(null);
        track = new File(Environment.getExternalStorageDirectory(), Playlist.TRACKS_FOLDER + "/track01.mp3");
        track.getParentFile().mkdirs();
    }

    @SuppressWarnings("unchecked")
    private ListActivity start(Object screen) {
        ListActivity a = (ListActivity) Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
        host.run();
        return a;
    }

    private static List<String> titles(ListActivity a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < a.getListAdapter().getCount(); i++) {
            titles.add((String) a.getListAdapter().getItem(i));
        }
        return titles;
    }

    /**
     * Dialog 3 must be showing straight after the click, and the test then waits until it is gone
     * before any result is read.
     */
    private static void touch(ListActivity a) throws Exception {
        shadowOf(a.getListView()).performItemClick(0);
        assertTrue(shadowOf(a).getDialogById(3).isShowing());
        Host.waitFor(() -> shadowOf(a).getDialogById(3) == null);
    }

    private static String shown(ListActivity a) {
        return shadowOf((AlertDialog) shadowOf(a).getDialogById(2)).getMessage().toString();
    }

    /**
     * Example: for Audio472457 with artist Åke, album Alb and 1999 this gives Title: Track 1,
     * Artist: Åke, Album: Alb, Year: 1999 on separate lines, a blank line, then File: and the
     * track's path.
     */
    private String expected(Object[] screen, String artist, String album, String third) {
        return "Title: Track 1\nArtist: " + artist + "\nAlbum: " + album + "\n" + screen[1] + ": " + third
                + "\n\n" + (screen[3] != null ? screen[3] : "File: " + track);
    }

    private static String error(Activity a) {
        return a instanceof AudioActivity ? ((AudioActivity) a).lastErrorMessage
                : a instanceof Audio472457 ? ((Audio472457) a).errorMessage
                : a instanceof Audio472459 ? ((Audio472459) a).statusMessage : ((Audio472461) a).lastError;
    }

    /**
     * The file is five bytes of audio, then TAG, then title, artist, album, year and comment
     * padded to 30, 30, 30, 4 and 30 characters, then the genre byte: 133 bytes, whose last 128
     * start at TAG. Padding never truncates, so the comment must stay at most 30 characters.
     */
    private void writeTag(String comment, char genre) throws Exception {
        Files.write(track.toPath(), ("audio" + String.format("TAG%-30s%-30s%-30s%-4s%-30s", "Tagged", "\u00c5ke",
                "Alb", "1999", comment) + genre).getBytes(ISO_8859_1));
    }

    @Test
    public void listsTheAlbumThenTheSavedPlaylist() throws Exception {
        for (Object[] s : SCREENS) {
            ListActivity a = start(s[0]);
            assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.track_titles)), titles(a));
            // AudioActivity's file is named Audio472452.playlist and the others' after their
            // class; the first start must have written it, or readAllBytes throws.
            Path saved = a.getFileStreamPath((s[0] == AudioActivity.class ? "Audio472452"
                    : ((Class<?>) s[0]).getSimpleName()) + ".playlist").toPath();
            Files.write(saved, new String(Files.readAllBytes(saved), UTF_8).replace("Track 1", "Saved").getBytes(UTF_8));
            assertEquals(Arrays.asList("Saved", "Track 2", "Track 3", "Track 4"), titles(start(s[0])));
        }
    }

    @Test
    public void showsTheTagOrBlanks() throws Exception {
        for (Object[] s : SCREENS) {
            ListActivity a = start(s[0]);
            // The comment is Com, 25 spaces, a NUL and track number 5, so the NUL cuts it to Com;
            // genre byte 13 is Pop.
            writeTag(String.format("%-28s\0\5", "Com"), '\r');
            touch(a);
            assertEquals(expected(s, "\u00c5ke", "Alb", (String) s[2]), shown(a));
            // The last 128 of these 200 zero bytes do not start with TAG, so no tag is read and
            // artist, album and the third field show empty.
            Files.write(track.toPath(), new byte[200]);
            touch(a);
            assertEquals(expected(s, "", "", ""), shown(a));
        }
    }

    @Test
    public void missingFileShowsTitleAndFile() throws Exception {
        for (Object[] s : SCREENS) {
            ListActivity a = start(s[0]);
            touch(a);
            assertEquals(expected(s, "", "", ""), shown(a));
            assertEquals("File not found: " + track, error(a));
        }
    }

    @Test
    public void unreadableFileToasts() throws Exception {
        // A directory at the track's path cannot be opened for reading; mkdir succeeds because
        // setUp made only the parent folder.
        assertTrue(track.mkdir());
        for (Object[] s : SCREENS) {
            ShadowToast.reset();
            ListActivity a = start(s[0]);
            touch(a);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getDialogById(2));
            assertTrue(error(a).startsWith("Unable to read " + track));
        }
    }

    @Test
    public void tagRules() throws Exception {
        // Genre 255 is past the 80 names and gives an empty genre; 30 comment bytes with no NUL
        // are all kept.
        writeTag("c".repeat(30), '\u00ff');
        TrackDetails details = TrackDetails.read(track);
        assertEquals("", details.genre);
        assertEquals("c".repeat(30), details.comment);
        // 127 bytes is shorter than a tag, so read returns null.
        Files.write(track.toPath(), new byte[127]);
        assertNull(TrackDetails.read(track));
    }
}
