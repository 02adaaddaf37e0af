/*
 * Exercises AudioCacheMap on its own: saving to and loading from an app file, refusing bad files,
 * merging, status callbacks, cache file names and the deletion of a replaced file. The shared map
 * gets null where the last test passes a listener that records key, path and whether the delete
 * succeeded.
 */
package com.nordeto.gidlealbumtop;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheMap map = new AudioCacheMap(null);

    @Test
    public void savesAndLoadsBackAndRefusesBadData() throws Exception {
        // Non-ASCII letters, a space and double quotes in the key check that the saved text keeps
        // them intact.
        String u = "http://h/ä \"q\".mp3";
        map.setFileName(u, "f.mp3");
        map.setDownloaded(u, true);
        map.setProgress(u, 42);
        map.setStatus(u, CacheItem.Status.DOWNLOADED);
        map.setStatus("v", CacheItem.Status.ERROR);
        map.save(app, "f");
        AudioCacheMap back = AudioCacheMap.load(app, "f");
        CacheItem i = back.getItem(u);
        assertEquals("f.mp3 DOWNLOADED 42 true", i.fileName + " " + i.status + " " + i.progress + " " + i.downloaded);
        assertEquals(CacheItem.Status.ERROR, back.getStatus("v"));
        try {
            AudioCacheMap.load(app, "none");
            fail();
        } catch (FileNotFoundException e) {
        }
        // Malformed JSON, an item lacking status, progress and downloaded, and an unknown status
        // name must each raise an IOException that is not a FileNotFoundException; the subclass is
        // caught first so that it fails the test.
        for (String bad : new String[] {"{]", "{\"items\":{\"v\":{\"fileName\":\"\"}}}",
                "{\"items\":{\"v\":{\"fileName\":\"\",\"status\":\"GONE\",\"progress\":0,\"downloaded\":true}}}"}) {
            Files.write(app.getFileStreamPath("f").toPath(), bad.getBytes());
            try {
                AudioCacheMap.load(app, "f");
                fail(bad);
            } catch (FileNotFoundException e) {
                fail(bad);
            } catch (IOException e) {
            }
        }
    }

    @Test
    public void mergeTakesOtherOnSameKeyAndTellsStatusChanges() {
        // A status equal to the current one is not reported, so two READY settings of a give one
        // call.
        List<String> told = new ArrayList<>();
        map.statusCallback = (k, st) -> told.add(k + st);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("aREADY", "bREADY", "bQUEUED"), told);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("b", CacheItem.Status.ERROR);
        other.setStatus("c", CacheItem.Status.DOWNLOADED);
        // On a shared key the other map's status wins, keys only in this map keep theirs, and keys
        // only in the other are added.
        map.merge(other);
        assertEquals("READY ERROR DOWNLOADED", map.getStatus("a") + " " + map.getStatus("b") + " " + map.getStatus("c"));
    }

    @Test
    public void fileNamesAreDerivedUniqueAndInTheCacheFolder() throws Exception {
        // The extension comes from the path with its case kept, not from the query or fragment; a
        // suffix with a hyphen such as tar-gz gives none.
        String dir = map.getDirectory(), u = "http://h/p/Song.MP3?x=1.exe#y";
        assertTrue(dir.startsWith(Environment.getExternalStorageDirectory().getPath() + "/"));
        String n = map.newFileName(u);
        assertTrue(n, n.matches("[0-9a-f]+_\\d+\\.MP3"));
        assertTrue(map.newFileName("http://h/a.tar-gz").matches("[0-9a-f]+_\\d+"));
        assertFalse(n.startsWith(map.newFileName("http://h/q.MP3").split("_")[0]));
        new File(dir).mkdirs();
        String[] parts = n.split("[_.]");
        // All 1000 names from the number in n onward are taken, and a new name for the same URL
        // must still be free.
        for (long t = Long.parseLong(parts[1]), k = t; k < t + 1000; k++) {
            assertTrue(new File(dir, parts[0] + "_" + k + ".MP3").createNewFile());
        }
        assertFalse(new File(dir, map.newFileName(u)).exists());
        // A URL counts as cached only once it has both a file name and the downloaded flag; until
        // it has a name its path is empty, then it is the folder, a slash and the name.
        assertFalse(map.isCached(u));
        assertEquals("", map.getCachePath(u));
        map.setFileName(u, n);
        assertFalse(map.isCached(u));
        map.setDownloaded(u, true);
        assertTrue(map.isCached(u));
        assertEquals(dir + "/" + n, map.getCachePath(u));
    }

    @Test
    public void setFileNameDeletesReplacedFile() throws Exception {
        List<String> told = new ArrayList<>();
        AudioCacheMap m = new AudioCacheMap((k, path, deleted) -> told.add(k + " " + path + " " + deleted));
        File old = new File(m.getDirectory(), "old.mp3");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        m.setFileName("u", "old.mp3");
        m.setDownloaded("u", true);
        // Setting the same name again keeps the item cached and deletes nothing; a different name
        // makes it uncached and deletes the old file.
        m.setFileName("u", "old.mp3");
        assertTrue(m.isCached("u"));
        m.setFileName("u", "new.mp3");
        assertFalse(m.isCached("u"));
        Host.waitFor(() -> !told.isEmpty());
        assertFalse(old.exists());
        // A folder holding a file cannot be deleted, so clearing the name reports false for it;
        // the listener list is awaited rather than read at once.
        File dir = new File(m.getDirectory(), "dir.mp3");
        assertTrue(new File(dir, "x").mkdirs());
        m.setFileName("d", "dir.mp3");
        m.setFileName("d", "");
        Host.waitFor(() -> told.size() == 2);
        assertEquals(Arrays.asList("u " + old + " true", "d " + dir + " false"), told);
    }
}
