package com.nordeto.gidlealbumtop;

import android.app.Application;

/**
 * The app's Application. It hands its context to ConnectionUtil, which reads the network state
 * through it.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();
        ConnectionUtil.context = getApplicationContext();
    }
}
