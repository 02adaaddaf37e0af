package com.nordeto.gidlealbumtop;

/**
 * One track of a playlist. fileName is the absolute path of the track's file.
 */
public class AudioItem {

    public final String title;
    public final String description;
    public final String fileName;

    public AudioItem(String title, String description, String fileName) {

        this.title = title;
        this.description = description;
        this.fileName = fileName;
    }
}
