/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks it through its
 * local broadcasts, its notification, its cache map and the files it leaves. The receiver turns
 * each broadcast into a short string in got, and broadcasts of the play intent count autoplays.
 * Tests drive the service by start commands through send or by direct calls, then run the Host
 * before asserting.
 */
package com.nordeto.gidlealbumtop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix shared by actions and extras; E prefixes every extra key.
     */
    static final String P = "com.nordeto.gidlealbumtop.", E = P + "extra.";
    /**
     * Every normal reply is SIZE bytes, sent as 30 writes of 1000.
     */
    static final int SIZE = 30000;
    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    final List<String> got = new ArrayList<>();
    final AtomicInteger hits = new AtomicInteger();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Strips the AudioCache broadcast prefix or else the package prefix, leaving names
            // such as DOWNLOADED or FileDownloader.broadcast.CANCELLED.
            String a = i.getAction().replace(P + "AudioCache.broadcast.", "").replace(P, "");
            String k = i.getStringExtra(E + "FROM_URI"), to = i.getStringExtra(E + "TO_PATH");
            // An error broadcast carrying a message is keyed by its FILE extra plus with message,
            // so its line reads ERROR, the URL, with message.
            if (i.getStringExtra(E + "ERROR_MESSAGE") != null) {
                k = i.getStringExtra(E + "FILE") + " with message";
            }
            if (!a.endsWith("PROGRESS")) {
                // Example: DOWNLOADED, the a.mp3 URL and its cache path; or SAVED c when only
                // FILENAME is set.
                got.add(a + " " + (k != null ? k : i.getStringExtra(E + "FILENAME")) + (to != null ? " " + to : ""));
                return;
            }
            Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            // Progress broadcasts are recorded only once the notification reports all SIZE bytes,
            // as NOTE and its text.
            if (n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == SIZE) {
                got.add("NOTE " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    };
    HttpServer server;
    String base, a, b;
    ServiceController<AudioCacheService> ctl;
    AudioCacheService s;
    PendingIntent play;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The cache for each file name used below is set to null through the service's static
        // putCache, as static state outlives the service instance.
        for (String f : new String[] {"c", "old", "other"}) {
            AudioCacheService.putCache(f, null);
        }
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits.incrementAndGet();
            String p = x.getRequestURI().getPath();
            // /404 answers 404 and writes no body; /slow writes 400 flushed blocks 10 ms apart,
            // about four seconds, long enough to cancel; anything else writes 30 blocks. Only
            // /page is sent as text/html.
            int n = p.startsWith("/404") ? -1 : p.startsWith("/slow") ? 400 : SIZE / 1000;
            x.getResponseHeaders().add("Content-Type", p.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            x.sendResponseHeaders(n < 0 ? 404 : 200, n * 1000L);
            try (OutputStream o = x.getResponseBody()) {
                for (int i = 0; i < n; i++) {
                    o.write(new byte[1000]);
                    if (n == 400) {
                        o.flush();
                        Thread.sleep(10);
                    }
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        a = base + "a.mp3";
        b = base + "b.ogg?x=1";
        // played() counts broadcasts of this intent, so it tells how many downloads triggered
        // autoplay.
        play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        ctl = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder, which hands back the service object itself for direct
        // calls.
        s = ((ServiceBinder<AudioCacheService>) ctl.get().onBind(new Intent())).getService();
        IntentFilter f = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        f.addAction(P + "FileDownloader.broadcast.CANCELLED");
        for (String x : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED CANCELLED".split(" ")) {
            f.addAction(P + "AudioCache.broadcast." + x);
        }
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
    }

    @After
    public void tearDown() {
        ctl.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    void send(String action, String extra, String value) {
        ctl.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(E + extra, value)
                .putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        host.run();
    }

    long played() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count();
    }

    @Test
    public void downloadsTracksIntoCacheThenAnswersAlreadyInCache() {
        s.switchFile("c");
        host.run();
        got.clear();
        List<String> want = new ArrayList<>();
        for (String u : new String[] {a, b}) {
            send("DOWNLOAD", "FROM_URI", u);
            File file = new File(s.getCachePath(u));
            assertEquals(SIZE, file.length());
            assertEquals(new AudioCacheMap(null).getDirectory(), file.getParent());
            assertEquals(CacheItem.Status.DOWNLOADED, s.getCacheItem(u).status);
            assertTrue(s.isCached(u));
            // The NOTE line is taken out wherever it landed, so want can check the other
            // broadcasts in order.
            assertTrue(got.remove("NOTE " + file.getName()));
            // Each download gives DOWNLOADING, DOWNLOADED and a save of cache file c, the first
            // two with URL and path.
            want.addAll(Arrays.asList("DOWNLOADING " + u + " " + file, "DOWNLOADED " + u + " " + file, "SAVED c"));
        }
        assertEquals(want, got);
        assertEquals(2, played());
        got.clear();
        send("DOWNLOAD", "FROM_URI", a);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE " + a + " " + s.getCachePath(a)), got);
        // Still two hits: the repeat for a made no request.
        assertEquals(2, hits.get());
        // After a third download the last broadcast is the save of c, and the download
        // notification is gone.
        send("DOWNLOAD", "FROM_URI", base + "c.mp3");
        assertEquals("SAVED c", got.get(got.size() - 1));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void errorRepliesAreNotKept() {
        // Both a 404 and an HTML page served as the track must end in ERROR with no file kept.
        for (String u : new String[] {base + "404.mp3", base + "page.mp3"}) {
            s.enqueueDownload(u);
            host.run();
            assertEquals(CacheItem.Status.ERROR, s.getCacheItem(u).status);
            assertFalse(s.isCached(u) || new File(s.getCachePath(u)).exists());
            assertTrue(got.contains("ERROR " + u + " with message"));
        }
    }

    @Test
    public void cancelStopsRunningTransfer() throws Exception {
        String u = base + "slow.mp3";
        s.enqueueDownload(u);
        // The service asks for a service start, which the test hands to host.start; the slow reply
        // keeps the transfer running while it waits for DOWNLOADING.
        host.start(shadowOf(app).getNextStartedService());
        Host.waitFor(() -> s.getCacheItem(u).status == CacheItem.Status.DOWNLOADING);
        s.cancelDownload(u);
        host.start(shadowOf(app).getNextStartedService());
        Host.waitFor(() -> s.getCacheItem(u).status == CacheItem.Status.CANCELLED);
        String path = s.getCachePath(u);
        assertEquals(Arrays.asList("DOWNLOADING " + u + " " + path,
                "FileDownloader.broadcast.CANCELLED " + u + " " + path), got);
        // Neither the finished path nor its .part file may remain after the cancel.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesFileAndDestroySavesTheChange() throws Exception {
        s.switchFile("c");
        send("DOWNLOAD", "FROM_URI", a);
        String path = s.getCachePath(a);
        assertTrue(AudioCacheMap.load(app, "c").isCached(a));
        send("DELETE", "FROM_URI", a);
        Host.waitFor(() -> got.contains("DELETED " + a + " " + path));
        assertFalse(new File(path).exists() || s.isCached(a));
        ctl.destroy();
        host.run();
        AudioCacheMap saved = AudioCacheMap.load(app, "c");
        // Destroying the service saves c again: the item is still there but no longer cached.
        assertTrue(saved.hasItem(a) && !saved.isCached(a));
    }

    @Test
    public void saveCacheThenNewInstanceLoadsIt() {
        s.switchFile("c");
        send("DOWNLOAD", "FROM_URI", a);
        String path = s.getCachePath(a);
        // The saved file is removed so that only the explicit SAVE_CACHE command can bring it
        // back.
        assertTrue(app.getFileStreamPath("c").delete());
        got.clear();
        send("SAVE_CACHE", "FILENAME", "c");
        ctl.destroy();
        host.run();
        // c is mapped to null again before the new instance switches to it, and a's path must come
        // back unchanged.
        AudioCacheService.putCache("c", null);
        ctl = Robolectric.buildService(AudioCacheService.class).create();
        s = ctl.get();
        s.switchFile("c");
        host.run();
        assertTrue(s.isCached(a));
        assertEquals(path, s.getCachePath(a));
        send("LOAD_CACHE", "FILENAME", "none");
        // The failed load of none is seen as ERROR null: no URI, file name or message extra is set
        // on it.
        assertEquals(Arrays.asList("SAVED c", "LOADED c", "ERROR null"), got);
    }

    @Test
    public void changeWhileSavingIsSavedAgain() throws Exception {
        s.switchFile("c");
        host.run();
        ctl.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        // The status change lands while the first save may still be running, and the
        // ONLY_IF_CHANGED save must still write it.
        Thread.sleep(5);
        s.setStatus(a, CacheItem.Status.READY);
        host.run();
        got.clear();
        ctl.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(E + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        host.run();
        assertEquals(Arrays.asList("SAVED c"), got);
        assertEquals(CacheItem.Status.READY, AudioCacheMap.load(app, "c").getItem(a).status);
    }

    @Test
    public void switchingFilesKeepsDownloadsAndCounts() {
        send("DOWNLOAD", "FROM_URI", a);
        s.switchFile("c");
        host.run();
        // Switching to c keeps a download made under the default file.
        assertTrue(s.isCached(a));
        String u = base + "404.mp3";
        s.enqueueDownload(u);
        s.switchFile("other");
        host.run();
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        s.enqueueDownload(u);
        // Queueing the same URL again after the switch still asks for a service start.
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void loadAndMergeJoinsOlderFileAndDeletesIt() throws Exception {
        String x = "http://old/x.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(x, "x.mp3");
        old.setDownloaded(x, true);
        old.save(app, "old");
        send("DOWNLOAD", "FROM_URI", a);
        s.loadAndMerge("old");
        host.run();
        // Merging loads the old file into the current map and then deletes that file.
        Host.waitFor(() -> !app.getFileStreamPath("old").exists());
        assertTrue(s.isCached(a) && s.isCached(x));
        assertTrue(got.contains("LOADED old"));
        s.loadAndMerge("old");
        // With old gone, a second merge starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        s.switchFile("other");
        host.run();
        // The download is started for cache file other, and the switch to c comes before the Host
        // runs it.
        s.download(a, false, true, play);
        s.switchFile("c");
        host.run();
        AudioCacheMap other = AudioCacheMap.load(app, "other");
        assertTrue(other.isCached(a));
        assertEquals(SIZE, new File(other.getCachePath(a)).length());
        assertTrue(got.contains("DOWNLOADED " + a + " " + other.getCachePath(a)));
        // The finished download is recorded in other's saved file, not in c's map, and autoplay
        // fires once.
        assertFalse(s.isTracked(a));
        assertEquals(1, played());
    }
}
