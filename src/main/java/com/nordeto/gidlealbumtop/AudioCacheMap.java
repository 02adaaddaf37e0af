package com.nordeto.gidlealbumtop;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache of one cache file: each URL (the key) to its CacheItem. The files live in
 * one folder of the device's storage (getDirectory). The map is thread-safe, since the saver,
 * loader and updater services read and write it on their worker threads. It is saved to an app
 * file as JSON: {"items": {URL: {"fileName", "status", "progress", "downloaded"}}}.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of a deletion of a replaced file (see setFileName), on the main thread.
     */
    public interface CacheEventListener {

        void onDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    StatusCallback statusCallback;
    CacheEventListener eventListener;

    public AudioCacheMap(CacheEventListener eventListener) {

        this.eventListener = eventListener;
    }

    /**
     * The entries of other join this map. On a key both hold, other's item wins.
     */
    public void merge(AudioCacheMap other) {

        items.putAll(other.items);
    }

    /**
     * Tracks key if it was not tracked. statusCallback is told when the status changes, and a key
     * that was not tracked before counts as changed.
     */
    public void setStatus(String key, CacheItem.Status status) {

        CacheItem item = items.get(key);
        boolean changed = (item == null || item.status != status);
        item = getOrCreate(key);
        item.status = status;
        StatusCallback callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progress) {

        getOrCreate(key).progress = progress;
    }

    public void setDownloaded(String key, boolean downloaded) {

        getOrCreate(key).downloaded = downloaded;
    }

    /**
     * Returns null for a key that is not tracked.
     */
    public CacheItem.Status getStatus(String key) {

        CacheItem item = getItem(key);
        return (item != null ? item.status : null);
    }

    /**
     * True when key is tracked, downloaded and has a file name. Whether the file still exists is
     * not checked.
     */
    public boolean isCached(String key) {

        CacheItem item = getItem(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    /**
     * The path of key's file in getDirectory(), or "" when key is not tracked or has no file name.
     */
    public String getCachePath(String key) {

        CacheItem item = getItem(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * The cache folder on the device's storage. It is computed at each call, since the storage
     * root may change (it does per test under Robolectric).
     */
    public String getDirectory() {

        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.nordeto.gidlealbumtop/cache/audio").getPath();
    }

    /**
     * A new file name for key: the hash of the URL in hex, the time in milliseconds and the
     * extension of the URL's last path segment (kept only if it is 1 to 8 letters or digits).
     * The time is counted up until no file of that name exists in getDirectory().
     */
    public String newFileName(String key) {

        String extension = "";
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,8}")) {
                extension = segment.substring(dot);
            }
        }
        String hash = Integer.toHexString(key.hashCode());
        long time = System.currentTimeMillis();
        String name = hash + "_" + time + extension;
        while (new File(getDirectory(), name).exists()) {
            time++;
            name = hash + "_" + time + extension;
        }
        return name;
    }

    /**
     * Sets the name of key's file, tracking key if it was not tracked. A different name means a
     * file not downloaded yet, so downloaded is cleared. The file under the replaced name, if it
     * exists, is deleted by a FileDeleteTask, and eventListener (if any by then) is told the
     * outcome.
     */
    public void setFileName(final String key, String fileName) {

        CacheItem item = getOrCreate(key);
        String oldName = item.fileName;
        item.fileName = (fileName != null ? fileName : "");
        if (!oldName.equals(item.fileName)) {
            item.downloaded = false;
            if (oldName.length() > 0) {
                final String oldPath = getDirectory() + "/" + oldName;
                if (new File(oldPath).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        @Override
                        public void onDeleted(boolean success) {

                            CacheEventListener listener = eventListener;
                            if (listener != null) {
                                listener.onDeleteResult(key, oldPath, success);
                            }
                        }
                    });
                    task.execute(oldPath);
                }
            }
        }
    }

    /**
     * Returns null for a key that is not tracked. The item is the map's own, not a copy.
     */
    public CacheItem getItem(String key) {

        return (key != null ? items.get(key) : null);
    }

    public boolean hasItem(String key) {

        return getItem(key) != null;
    }

    private CacheItem getOrCreate(String key) {

        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = CacheItem.createEmpty();
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    /**
     * Writes the entries as UTF-8 JSON. out is flushed, not closed.
     */
    void write(OutputStream out) throws IOException {

        try {
            JSONObject entries = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("fileName", item.fileName);
                json.put("status", item.status.name());
                json.put("progress", item.progress);
                json.put("downloaded", item.downloaded);
                entries.put(entry.getKey(), json);
            }
            JSONObject root = new JSONObject();
            root.put("items", entries);
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            writer.write(root.toString());
            writer.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads entries written by write into this map. Anything else, or an entry missing a field,
     * throws IOException. in is not closed.
     */
    void read(InputStream in) throws IOException {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONObject entries = new JSONObject(bytes.toString("UTF-8")).getJSONObject("items");
            Iterator<String> keys = entries.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject json = entries.getJSONObject(key);
                CacheItem item = CacheItem.createEmpty();
                item.fileName = json.getString("fileName");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                item.downloaded = json.getBoolean("downloaded");
                items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache data: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the map to the app file filename (Context.getFileStreamPath).
     */
    void save(Context context, String filename) throws IOException {

        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
            write(out);
        }
    }

    /**
     * Reads the app file filename into a new map with no listener. FileNotFoundException tells
     * that there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {

        AudioCacheMap map = new AudioCacheMap(null);
        try (FileInputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            map.read(in);
        }
        return map;
    }
}
