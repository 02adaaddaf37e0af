/*
 * Starts each of the four album list screens under Robolectric and prints one line per screen: its
 * simple class name, then the items of its list adapter. The Host is run after each start, before
 * the items are read.
 */
package com.nordeto.gidlealbumtop;

import android.app.ListActivity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The start command (mvn -q test -Dtest=AlbumScreens): starts each album screen and prints its tracks. */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreens {

    @Test
    public void start() {
        Host host = new Host();
        for (Class<? extends ListActivity> screen : Arrays.asList(AudioActivity.class, Audio472457.class,
                Audio472459.class, Audio472461.class)) {
            ListAdapter list = Robolectric.buildActivity(screen).setup().get().getListAdapter();
            host.run();
            StringBuilder line = new StringBuilder(screen.getSimpleName() + ":");
            for (int i = 0; i < list.getCount(); i++) {
                // Only the first item is preceded by a plain space, so a line reads "Name: a, b,
                // c".
                line.append(i == 0 ? " " : ", ").append(list.getItem(i));
            }
            System.out.println(line);
        }
    }
}
