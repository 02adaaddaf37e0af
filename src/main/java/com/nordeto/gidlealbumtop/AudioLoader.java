package com.nordeto.gidlealbumtop;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's details off the main thread and answers its listener on the main thread:
 * a missing file gives onError(message, -1) then onResult with code -1; an unreadable one
 * onError(message, -3) then onResult with code -3; otherwise onResult with code 0.
 */
class AudioLoader {
    interface AudioCallbackListener {
        void onResult(LoadResult result);

        void onError(String message, int code);
    }

    private final AudioCallbackListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    AudioLoader(AudioCallbackListener listener) {
        this.listener = listener;
    }

    void load(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                if (!file.exists()) {
                    answer("File not found: " + path, new LoadResult(-1, null));
                    return;
                }
                try {
                    answer(null, new LoadResult(0, TrackDetails.read(file)));
                } catch (IOException e) {
                    answer("Unable to read " + path + ": " + e.getMessage(), new LoadResult(-3, null));
                }
            }
        }, "AudioLoader").start();
    }

    /** Posts the error (when there is one) and then the result to the main thread. */
    private void answer(final String message, final LoadResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (message != null)
                    listener.onError(message, result.code);
                listener.onResult(result);
            }
        });
    }
}
