package com.nordeto.gidlealbumtop;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService holds for FILENAME to the app file FILENAME, on the
 * IntentService worker thread, and answers by a local SAVED or ERROR broadcast with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    /**
     * Shows the "saving cache" notification and puts service in the foreground, as a service
     * started by startForegroundService must. AudioCacheUpdater uses it too.
     */
    static void startInForeground(Service service) {

        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {

        super.onCreate();
        startInForeground(this);
    }

    /**
     * No map registered under FILENAME, or a failed write, gives ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent,
                "com.nordeto.gidlealbumtop.AudioCacheSaver.broadcast." + result, "FILENAME"));
    }
}
