package com.nordeto.gidlealbumtop;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes one file on a thread of its own and reports the outcome to its DeleteCallback on the
 * main thread.
 */
public class FileDeleteTask {

    public interface DeleteCallback {

        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {

        this.callback = callback;
    }

    /**
     * success is false when the file could not be deleted or did not exist.
     */
    public void execute(final String path) {

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {

            @Override
            public void run() {

                final boolean success = new File(path).delete();
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (callback != null) {
                            callback.onDeleted(success);
                        }
                    }
                });
            }
        }, "FileDeleteTask").start();
    }
}
