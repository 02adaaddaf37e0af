/*
 * Checks Playlist's file format and its two workers. PlaylistLoader writes a header with a
 * timestamp and reads the playlist back, rejects bad headers on open, and honours cancellation;
 * PlaylistExpander stops adding tracks once cancelled. show turns a playlist into one string so
 * whole playlists compare with assertEquals, and PlaylistManagersTest uses it too.
 */
package com.nordeto.gidlealbumtop;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Writes null as ~ and other values in angle brackets, so null and "" (shown as <>) stay
     * distinct.
     */
    private static String q(String s) {
        return s == null ? "~" : "<" + s + ">";
    }

    static String show(Playlist p) {
        String s = q(p.id) + q(p.name) + q(p.artist) + q(p.genre) + q(p.album) + q(p.year);
        for (AudioItem t : p.tracks) {
            s += " | " + q(t.title) + q(t.description) + q(t.fileName);
        }
        return s;
    }

    /**
     * Opens file f; the header check and the timestamp come from this step, and read follows it.
     */
    private Playlist.PlaylistLoader open() throws Exception {
        Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
        l.open(c, "f");
        return l;
    }

    @Test
    public void writeStampsTimeAndReadGivesSamePlaylist() throws Exception {
        // An umlaut, a newline and quotes in the name, plus null fields in a track, check that the
        // file keeps each value exactly, nulls included.
        Playlist p = new Playlist("p1", "N\u00e4me\n\"2\"");
        p.artist = "A";
        p.album = "B";
        p.tracks.add(new AudioItem("t", null, "/x/t.mp3"));
        p.tracks.add(new AudioItem(null, "d\n", null));
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).write(c, "f");
        long after = System.currentTimeMillis();
        Playlist.PlaylistLoader l = open();
        assertFalse(l.hasFailed());
        // The stamp must fall between the clock readings taken around the write.
        assertTrue(l.timestamp >= before && l.timestamp <= after);
        assertEquals(show(p), show(l.read(c)));
    }

    @Test
    public void badHeaderIsReadError() throws Exception {
        // An empty file, a non-numeric stamp and a wrong keyword must each make open throw
        // IOException and mark the loader failed.
        for (String h : new String[] {"", "playlist x\n{}", "list 5\n{}"}) {
            try (OutputStream o = c.openFileOutput("f", 0)) {
                o.write(h.getBytes());
            }
            Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
            try {
                l.open(c, "f");
                fail(h);
            } catch (IOException e) {
                assertTrue(h, l.hasFailed());
            }
        }
    }

    @Test
    public void cancelStopsBetweenTracks() throws Exception {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p", "n");
        // Cancelling before expand means no track is added, although two are given.
        e.cancel();
        String[] f = {"a", "b"};
        assertEquals(0, e.expand(f, f, f, f).toPlaylist().tracks.size());
        assertTrue(e.isCancelled());
        Playlist p = new Playlist("p", "n");
        p.tracks.add(new AudioItem("t", "d", "f"));
        new Playlist.PlaylistLoader(p).write(c, "f");
        Playlist.PlaylistLoader l = open();
        // In CANCEL mode, read gives null instead of the stored playlist.
        l.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        assertNull(l.read(c));
    }
}
