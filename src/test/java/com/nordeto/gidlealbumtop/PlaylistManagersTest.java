/*
 * Drives each playlist manager service through Host and checks four things: the local broadcasts
 * it sends, the playlist it keeps, the files it writes and the STATUS it stores in shared
 * preferences. Each manager's static methods are reached by reflection from the names in M. A test
 * first calls listen, so the receiver fills log, then sends intents built from that manager's
 * prefix and compares log with the expected sequence. Each row of M names a class, its prefix
 * getter and its playlist accessor stem, so the same helpers serve all five rows.
 */
package com.nordeto.gidlealbumtop;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Common start of the extra keys read and written here; each key is this plus a name such as
     * STATUS or FILENAME.
     */
    private static final String X = "com.nordeto.gidlealbumtop.PlaylistManager.extra.";
    /**
     * Each row holds the class name, the name of its prefix method, and the stem that get and set
     * are put before to reach that manager's playlist.
     */
    private static final String[][] M = {
            {"AudioPlaylistManager", "getActionPrefix", "CurrentPlaylist"},
            {"Audio472455_PlaylistManager", "getActionPrefix", "LastPlaylist"},
            {"Audio472457_PlaylistManager", "getPrefix", "CurrentPlaylist"},
            {"Audio472459_PlaylistManager", "getActionPrefix", "CurrentPlaylist"},
            {"Audio472461_PlaylistManager", "getActionPrefix", "CurrentPlaylist"}};
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> log = new ArrayList<>();
    private String prefix;

    /**
     * Invokes the first declared method whose name starts with name, passing a null receiver, so
     * only static methods can be reached; set plus CurrentPlaylist thus finds setCurrentPlaylist.
     * If nothing matches, the test fails with the name.
     */
    private static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Class.forName("com.nordeto.gidlealbumtop." + cls).getDeclaredMethods()) {
            if (m.getName().startsWith(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError(name);
    }

    @Before
    public void reset() throws Exception {
        // Clears every manager's playlist through its static setter before each test, so no test
        // starts with a playlist left by another. The (Object) cast passes null as the single
        // argument rather than as the varargs array.
        for (String[] m : M) {
            call(m[0], "set" + m[2], (Object) null);
        }
    }

    private static String prefs(String[] m) throws Exception {
        // The shared-preferences file name is the prefix without its last character.
        String p = (String) call(m[0], m[1]);
        return p.substring(0, p.length() - 1);
    }

    private void listen(String[] m) throws Exception {
        // The receiver below reads this field when a broadcast arrives, not when it is registered,
        // so it cuts whatever prefix was set last.
        prefix = (String) call(m[0], m[1]);
        IntentFilter f = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            f.addAction(prefix + "broadcast." + a);
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Skips the prefix plus the 10 characters of "broadcast." and appends STATUS,
                // PLAYLIST_ID and FILENAME, absent ones as null; a save to f thus logs
                // "PLAYLIST_SAVED null null f".
                log.add(i.getAction().substring(prefix.length() + 10) + " " + i.getStringExtra(X + "STATUS")
                        + " " + i.getStringExtra(X + "PLAYLIST_ID") + " " + i.getStringExtra(X + "FILENAME"));
            }
        }, f);
    }

    private Intent intent(String[] m, String action) throws Exception {
        // An explicit intent naming the manager class, which Host.start needs in order to create
        // and find the service.
        return new Intent(prefix + "action." + action, null, app, Class.forName("com.nordeto.gidlealbumtop." + m[0]));
    }

    private void send(Intent... intents) {
        // Every intent reaches onStartCommand, in order, before the single Host.idle runs the
        // queued work, so a CANCEL listed first is delivered before any later load or expand
        // works.
        for (Intent i : intents) {
            host.start(i);
        }
        Host.idle();
    }

    private String status(String[] m) throws Exception {
        // Null when the manager has stored no status yet.
        return app.getSharedPreferences(prefs(m), 0).getString("STATUS", null);
    }

    private void file(String name, long age) throws Exception {
        try (OutputStream o = app.openFileOutput(name, 0)) {
            // The header is "playlist" and a stamp of now minus age, so age 10000 dates the file
            // 10 s back and -60000 dates it 60 s ahead.
            o.write(("playlist " + (System.currentTimeMillis() - age) + "\n{\"id\":\"p2\",\"tracks\":[]}").getBytes());
        }
    }

    private static Playlist album(String id) {
        // Fills every metadata field so that show compares them all after a round trip.
        Playlist p = new Playlist(id, "Album");
        p.artist = "Ar";
        p.genre = "Ge";
        p.album = "Al";
        p.year = "2024";
        return p;
    }

    private void expandLoadAndSave(String[] m) throws Exception {
        String c = m[0];
        listen(m);
        // The expand works on the playlist already set, whose id p1 appears in the EXPANDED
        // broadcast.
        call(c, "set" + m[2], album("p1"));
        // SAVE_AFTER_EXPANDING makes this one intent give both an EXPANDED and a SAVED broadcast,
        // the latter naming file f.
        send(intent(m, "EXPAND").putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(X + "FILENAME", "f").putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertEquals(c, "[PLAYLIST_EXPANDED null p1 null, PLAYLIST_SAVED null null f]", log.toString());
        Playlist want = album("p1");
        String[] f = app.getResources().getStringArray(R.array.track_files);
        String[] t = app.getResources().getStringArray(R.array.track_titles);
        String[] d = app.getResources().getStringArray(R.array.track_descriptions);
        File music = new File(Environment.getExternalStorageDirectory(), Playlist.TRACKS_FOLDER);
        // Expected tracks pair each title and description with its file under the external
        // TRACKS_FOLDER; track types are not part of what show compares.
        for (int i = 0; i < f.length; i++) {
            want.tracks.add(new AudioItem(t[i], d[i], new File(music, f[i]).getPath()));
        }
        assertEquals(c, PlaylistTest.show(want), PlaylistTest.show((Playlist) call(c, "get" + m[2])));
        // The expanded playlist must be the very object AudioService holds, not an equal one.
        assertSame(c, call(c, "get" + m[2]), AudioService.playlist);
        assertTrue(c, app.getFileStreamPath("f").exists());

        // With the playlist cleared first, the loaded one can only come from file f.
        call(c, "set" + m[2], (Object) null);
        log.clear();
        send((Intent) call(c, "createLoadIntent", app, "f"));
        assertEquals(c, "[PLAYLIST_LOADED null p1 f]", log.toString());
        assertEquals(c, PlaylistTest.show(want), PlaylistTest.show((Playlist) call(c, "get" + m[2])));
        // A file written moments before is stored as FRESH after loading.
        assertEquals(c, "FRESH", status(m));

        log.clear();
        send(intent(m, "SAVE").putExtra(X + "FILENAME", "g"));
        assertEquals(c, "[PLAYLIST_SAVED null null g]", log.toString());
        assertTrue(c, app.getFileStreamPath("g").exists());
    }

    @Test
    public void audioExpandsLoadsAndSaves() throws Exception {
        expandLoadAndSave(M[0]);
    }

    @Test
    public void audio472455ExpandsLoadsAndSaves() throws Exception {
        expandLoadAndSave(M[1]);
    }

    @Test
    public void audio472457ExpandsLoadsAndSaves() throws Exception {
        expandLoadAndSave(M[2]);
    }

    @Test
    public void audio472459ExpandsLoadsAndSaves() throws Exception {
        expandLoadAndSave(M[3]);
    }

    @Test
    public void audio472461ExpandsLoadsAndSaves() throws Exception {
        expandLoadAndSave(M[4]);
    }

    @Test
    public void errorsAndStale() throws Exception {
        String[] m = M[0];
        listen(m);
        // No playlist is set yet and no resource extras are given, so this EXPAND gives
        // ERROR_EXPANDING.
        send(intent(m, "EXPAND"));
        call(m[0], "setCurrentPlaylist", album("p1"));
        file("old", 10000);
        file("new", -60000);
        // Expected in order: an empty file name is ERROR_LOADING, logged with that empty name, and
        // an unknown file is NOT_FOUND. A SAVE without a file name is ERROR_SAVING. Under a 5000
        // ms limit, both the file 10 s old and the one dated 60 s ahead are STALE.
        send(intent(m, "LOAD").putExtra(X + "FILENAME", ""),
                intent(m, "LOAD").putExtra(X + "FILENAME", "none"),
                intent(m, "SAVE"),
                intent(m, "LOAD").putExtra(X + "FILENAME", "old").putExtra(X + "MAX_AGE_MILLISECS", 5000L),
                intent(m, "LOAD").putExtra(X + "FILENAME", "new").putExtra(X + "MAX_AGE_MILLISECS", 5000L));
        assertEquals("[ERROR ERROR_EXPANDING null null, ERROR ERROR_LOADING null , PLAYLIST_NOT_LOADED NOT_FOUND null none,"
                + " ERROR ERROR_SAVING null null, PLAYLIST_NOT_LOADED STALE null old, PLAYLIST_NOT_LOADED STALE null new]",
                log.toString());
    }

    @Test
    public void cancelledLoadAndExpand() throws Exception {
        // Age 0 stamps the file with the current time; one file serves all five managers.
        file("old", 0);
        for (String[] m : M) {
            listen(m);
            log.clear();
            call(m[0], "set" + m[2], album("p1"));
            // CANCEL comes first, so the load and the expand after it both report cancellation and
            // the playlist keeps no tracks.
            send(intent(m, "CANCEL"), (Intent) call(m[0], "createLoadIntent", app, "old"), intent(m, "EXPAND"));
            assertEquals(m[0], "[ERROR CANCELLED_LOADING null old, ERROR CANCELLED_EXPANDING p1 null]", log.toString());
            assertEquals(m[0], "CANCELLED_EXPANDING", status(m));
            assertTrue(m[0], ((Playlist) call(m[0], "get" + m[2])).tracks.isEmpty());
        }
    }

    @Test
    public void damagedFileIsReadError() throws Exception {
        for (String[] m : M) {
            listen(m);
            log.clear();
            // The first line lacks the "playlist" header with a number, so loading fails.
            try (OutputStream o = app.openFileOutput("bad", 0)) {
                o.write("not a playlist\n{}".getBytes());
            }
            send((Intent) call(m[0], "createLoadIntent", app, "bad"));
            assertEquals(m[0], "[PLAYLIST_NOT_LOADED ERROR_LOADING null bad]", log.toString());
            // A failed load must leave the manager not loading.
            assertEquals(m[0], false, call(m[0], "isLoading", app));
        }
    }

    @Test
    public void statusReadsFollowStoredStatus() throws Exception {
        for (String[] m : M) {
            String s = "";
            // For each stored status the three readers are logged in order. The expected string
            // reads LOADING as loading only, SAVING as saving only, EXPANDING as true for all
            // three, and SAVED as none.
            for (String st : new String[] {"LOADING", "SAVING", "EXPANDING", "SAVED"}) {
                app.getSharedPreferences(prefs(m), 0).edit().putString("STATUS", st).commit();
                for (String r : new String[] {"isLoading", "isSaving", "isExpanding"}) {
                    s += call(m[0], r, app) + " ";
                }
            }
            assertEquals(m[0], "true false false false true false true true true false false false ", s);
        }
    }
}
