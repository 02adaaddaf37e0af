package com.nordeto.gidlealbumtop;

/**
 * One cached URL: the name of its file in the cache folder, its status, its download progress and
 * whether that file has been downloaded.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, ERROR, CANCELLED }

    /**
     * The file's name inside the cache folder, or "" when the URL has no file yet.
     */
    public String fileName = "";
    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;

    /**
     * An item with no file, status READY, no progress and nothing downloaded.
     */
    public static CacheItem createEmpty() {

        return new CacheItem();
    }
}
