package com.nordeto.gidlealbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService holds, on the
 * IntentService worker thread: SET_DOWNLOADED marks KEY as downloaded at PATH in the cache of
 * AUDIO_CACHE_FILENAME, writes that cache to its app file, and answers by a local SAVED or ERROR
 * broadcast with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as given.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.nordeto.gidlealbumtop.extra.";

    public AudioCacheUpdater() {

        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    /**
     * The cache is the map registered under AUDIO_CACHE_FILENAME if there is one, else the one
     * read from its app file, else a new map. The file name recorded is PATH's last segment, taken
     * to be in the cache folder.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null || !"com.nordeto.gidlealbumtop.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent,
                "com.nordeto.gidlealbumtop.AudioCacheUpdater.broadcast." + result,
                "KEY", "PATH", "AUTOPLAY", "AUTOPLAY_INTENT"));
    }
}
