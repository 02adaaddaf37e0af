package com.nordeto.gidlealbumtop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves out: started service intents are only recorded there, so
 * this hands each on to its service (one instance per class) and lets the services' threads run.
 */
final class Host {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Hands every recorded start on to its service until none is left, idling in between. */
    void run() {

        idle();
        for (Intent intent = next(); intent != null; intent = next()) {
            start(intent);
            idle();
        }
    }

    private static Intent next() {

        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Delivers one intent to its service's onStartCommand, creating the service the first time. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {

        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /** Runs what the IntentService threads and then the main thread have queued. */
    static void idle() {

        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                        && looper.getThread().getName().startsWith("IntentService[")) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main thread until a plain background thread's answer has made condition true. */
    static void waitFor(Callable<Boolean> condition) throws Exception {

        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
