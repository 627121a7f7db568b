package com.vellano.g.ade.offline;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The offline cache's entries by url. Entries are made on demand by the setters. All methods are
 * safe to call from any thread; the status listener is told of every state set, outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told of a cached file the map deleted, and whether the delete succeeded.
     */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared placeholder; it is never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener mapListener;
    public AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        final CacheItem copy = CacheItem.empty();
        copy.state = item.state;
        copy.available = item.available;
        copy.path = item.path;
        copy.progress = item.progress;
        return copy;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setAvailable(String key, boolean available) {
        entry(key).available = available;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    /**
     * True when the map has an entry for the key.
     */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry's file is usable: it is marked available and has a path.
     */
    public synchronized boolean isReady(String key) {
        final CacheItem item = items.get(key);
        return (item != null) && item.available && (item.path.length() > 0);
    }

    public synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Takes other's entries. On a clash other's entry (the live one) wins, unless it has no file
     * path and this map's entry has one.
     */
    public void merge(AudioCacheMap other) {
        final Map<String, CacheItem> taken = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                taken.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : taken.entrySet()) {
                final CacheItem mine = items.get(e.getKey());
                if ((mine == null) || (e.getValue().path.length() > 0) || (mine.path.length() == 0)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * The folder for cached audio files, under the app's cache folder.
     */
    public String getDirectory() {
        return new File(AndromoApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /**
     * A path under getDirectory() named after the url's last path segment, with "-1", "-2"... put
     * before the extension while that name is taken on disk or by an entry.
     */
    public synchronized String makePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) name = "audio";
        final int dot = name.lastIndexOf('.');
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || hasPath(file.getPath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) return true;
        }
        return false;
    }

    public synchronized String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            final JSONObject entry = new JSONObject();
            entry.put("state", item.state.name());
            entry.put("available", item.available);
            entry.put("path", item.path);
            entry.put("progress", item.progress);
            json.put(e.getKey(), entry);
        }
        return json.toString();
    }

    /**
     * An entry whose file is gone (the system may clear the app's cache folder) is read as not
     * available.
     */
    public static AudioCacheMap fromJson(String text) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final JSONObject json = new JSONObject(text);
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final JSONObject entry = json.getJSONObject(key);
            final CacheItem item = map.entry(key);
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.path = entry.getString("path");
            item.available = entry.getBoolean("available") && new File(item.path).exists();
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
