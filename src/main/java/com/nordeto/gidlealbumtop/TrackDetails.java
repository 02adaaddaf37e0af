package com.nordeto.gidlealbumtop;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The details of one track as its file's ID3v1 tag gives them (the last 128 bytes, starting
 * "TAG"). Strings are ISO-8859-1 with NULs and spaces trimmed; the genre byte becomes its name.
 */
final class TrackDetails {
    /** The standard ID3v1 genres, 0 to 79. */
    private static final String[] GENRES = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop",
        "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap",
        "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks",
        "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance",
        "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
        "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock",
        "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream",
        "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle",
        "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi",
        "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"
    };

    private static final int TAG_SIZE = 128;

    public String artist;
    public String album;
    public String genre;
    public String year;
    public String comment;

    /**
     * Reads the ID3v1 tag at the end of the file. Returns null when the file has no tag; an
     * unreadable file (a directory, say) throws.
     */
    static TrackDetails read(File file) throws IOException {
        byte[] tag = new byte[TAG_SIZE];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long length = in.length();
            if (length < TAG_SIZE)
                return null;
            in.seek(length - TAG_SIZE);
            in.readFully(tag);
        } finally {
            in.close();
        }
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
            return null;

        // Title 3-32 is not kept; artist 33-62, album 63-92, year 93-96, comment 97-126, genre 127.
        TrackDetails details = new TrackDetails();
        details.artist = text(tag, 33, 30);
        details.album = text(tag, 63, 30);
        details.year = text(tag, 93, 4);
        // ID3v1.1 puts a NUL and a track number at the end of the comment: stop at the first NUL.
        int commentLength = 0;
        while (commentLength < 30 && tag[97 + commentLength] != 0)
            commentLength++;
        details.comment = text(tag, 97, commentLength);
        int genre = tag[127] & 0xff;
        details.genre = genre < GENRES.length ? GENRES[genre] : "";
        return details;
    }

    private static String text(byte[] bytes, int offset, int length) {
        int start = offset;
        int end = offset + length;
        while (start < end && (bytes[start] == 0 || bytes[start] == ' '))
            start++;
        while (end > start && (bytes[end - 1] == 0 || bytes[end - 1] == ' '))
            end--;
        return new String(bytes, start, end - start, StandardCharsets.ISO_8859_1);
    }
}
