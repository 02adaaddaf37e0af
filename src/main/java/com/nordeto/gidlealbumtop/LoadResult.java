package com.nordeto.gidlealbumtop;

/**
 * What AudioLoader hands back: code 0 (details read), -1 (file missing) or -3 (read error), and
 * the details, which are null unless the code is 0 and the file carries a tag.
 */
final class LoadResult {
    public final int code;
    public final TrackDetails details;

    LoadResult(int code, TrackDetails details) {
        this.code = code;
        this.details = details;
    }
}
