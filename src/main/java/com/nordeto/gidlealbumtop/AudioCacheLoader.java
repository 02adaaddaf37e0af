package com.nordeto.gidlealbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap, on the IntentService worker thread,
 * registers it with AudioCacheService.putCache, and answers by a local LOADED, FILE_NOT_FOUND or
 * ERROR broadcast with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    /**
     * Nothing is registered unless the whole file was read.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.nordeto.gidlealbumtop.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent,
                "com.nordeto.gidlealbumtop.AudioCacheLoader.broadcast." + result,
                "FILENAME", "MERGE_AND_DELETE"));
    }
}
