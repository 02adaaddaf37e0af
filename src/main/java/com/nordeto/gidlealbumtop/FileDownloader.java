package com.nordeto.gidlealbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time on the IntentService worker
 * thread, and answers by local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. CANCEL is acted on in onStartCommand on the main thread, so it reaches a transfer
 * that is running.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.nordeto.gidlealbumtop.extra.";
    private static final String BROADCAST = "com.nordeto.gidlealbumtop.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.nordeto.gidlealbumtop.FileDownloader.action.CANCEL";
    /**
     * The extras every reply carries as the request gave them.
     */
    private static final String[] REPLY_EXTRAS =
            {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME", "AUTOPLAY", "AUTOPLAY_INTENT"};
    /**
     * Bytes between two PROGRESS broadcasts when the reply gives no length. With a length, one is
     * sent per percent.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * URI to the TIMESTAMP of its latest CANCEL. A transfer is cancelled by a CANCEL for its URI
     * stamped at or after its own TIMESTAMP, so an old CANCEL never stops a later download. Static,
     * so a CANCEL reaches the running transfer whichever instance of the service received it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {

        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri,
                        intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand
            return;
        }
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);

        if (isCancelled(fromUri, timestamp)) {
            broadcaster.sendBroadcast(reply(intent, BROADCAST + "CANCELLED", REPLY_EXTRAS));
            return;
        }
        broadcaster.sendBroadcast(reply(intent, BROADCAST + "DOWNLOADING", REPLY_EXTRAS));

        // The bytes go to a ".part" file beside TO_PATH, renamed to TO_PATH once complete, so a
        // failed or cancelled transfer leaves nothing at TO_PATH.
        File part = null;
        HttpURLConnection connection = null;
        try {
            if (fromUri == null || toPath == null || toPath.length() == 0) {
                throw new IOException("FROM_URI or TO_PATH missing");
            }
            URLConnection urlConnection = new URL(fromUri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + fromUri);
            }
            connection = (HttpURLConnection) urlConnection;
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + fromUri);
            }
            String type = connection.getContentType();
            List<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                int semicolon = type.indexOf(';');
                String mimeType = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
                for (String refused : unacceptable) {
                    if (refused != null && refused.trim().equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType
                                + " from " + fromUri);
                    }
                }
            }

            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            part = new File(toPath + ".part");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (total > 0 ? (done * 100 / total != reported * 100 / total)
                            : (done - reported >= PROGRESS_STEP)) {
                        broadcaster.sendBroadcast(progress(intent, done, total));
                        reported = done;
                    }
                }
            }
            if (cancelled) {
                part.delete();
                broadcaster.sendBroadcast(reply(intent, BROADCAST + "CANCELLED", REPLY_EXTRAS));
                return;
            }
            // The last bytes are always reported, so every download sends at least one PROGRESS.
            if (reported != done || done == 0) {
                broadcaster.sendBroadcast(progress(intent, done, total));
            }
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to rename " + part + " to " + toPath);
            }
            broadcaster.sendBroadcast(reply(intent, BROADCAST + "DOWNLOADED", REPLY_EXTRAS));
        } catch (IOException e) {
            if (part != null) {
                part.delete();
            }
            String message = (e.getMessage() != null ? e.getMessage() : e.toString());
            broadcaster.sendBroadcast(reply(intent, BROADCAST + "ERROR", REPLY_EXTRAS)
                    .putExtra(EXTRA + "ERROR_MESSAGE", message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String fromUri, long timestamp) {

        Long cancelTime = (fromUri != null ? cancelTimes.get(fromUri) : null);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * total is the length the reply gave, or -1 when it gave none.
     */
    private static Intent progress(Intent request, long done, long total) {

        return reply(request, BROADCAST + "PROGRESS", REPLY_EXTRAS)
                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total);
    }

    /**
     * A local broadcast answering request: the action, category DEFAULT, and those of the
     * request's extras that names lists (names without the "com.nordeto.gidlealbumtop.extra."
     * prefix), as the request gave them. The cache services answer with it too.
     */
    static Intent reply(Intent request, String action, String... names) {

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras() returns a copy, so keys are dropped from it alone.
        Bundle extras = request.getExtras();
        if (extras != null) {
            List<String> kept = new ArrayList<>();
            for (String name : names) {
                kept.add(EXTRA + name);
            }
            for (String key : new ArrayList<>(extras.keySet())) {
                if (!kept.contains(key)) {
                    extras.remove(key);
                }
            }
            reply.putExtras(extras);
        }
        return reply;
    }
}
