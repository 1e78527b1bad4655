package com.mivorio.dev378700.app440170;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's items by track URL, least recently used first. Past maxSize items the
 * eldest is dropped and its downloaded file deleted; deleteCallback hears the result. Every status
 * change is reported to listener. All methods are synchronized, because screens read the map from
 * background tasks.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where the downloaded files are kept; AudioCacheService sets it in onCreate.
     */
    static String directory = "";

    AudioCacheCallback.Listener listener;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                if (eldest.getValue().pinned) {
                    deleteFile(eldest.getKey(), getPath(eldest.getValue().fileName));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String url, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (deleteCallback != null) {
                        deleteCallback.onDeleteResult(url, path, success);
                    }
                }
            }).execute(path);
        }
    }

    String getDirectory() {
        return directory;
    }

    private static String getPath(String fileName) {
        return fileName == null || fileName.length() == 0 ? "" : new File(directory, fileName).getAbsolutePath();
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * The item itself, so later changes show in it; CacheItem.empty() for an unknown URL.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onItemStatusChanged(url, status);
            }
        }
    }

    synchronized void setProgress(String url, int progress) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    synchronized void setProgress(String url, int progress, CacheItem.Status status) {
        item(url).progress = progress;
        setStatus(url, status);
    }

    synchronized boolean isDownloaded(String url) {
        return getItem(url).pinned;
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).pinned = downloaded;
    }

    synchronized void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    /**
     * The track's file name behind the hex hash of its whole URL, so that two tracks of the same
     * name on different paths keep apart: "http://host/a/tone.mp3" gives "<hash>_tone.mp3".
     */
    String createFileName(String url) {
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    /**
     * Takes a URL held in the map, or else a file name, as the screens pass one, and gives the
     * file's path under the cache directory; "" when there is no file name.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return getPath(item != null ? item.fileName : key);
    }

    /**
     * The URL of the item whose file has the given name; "" when none has.
     */
    synchronized String getItemKey(String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(fileName)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Takes in the other map's items. One of them replaces an item here unless this one is
     * downloaded and the other's is not.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || ! mine.pinned || entry.getValue().pinned) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the items as a JSON array, eldest first.
     */
    synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("status", item.status.name())
                        .put("pinned", item.pinned)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = json.getString("fileName");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.pinned = json.getBoolean("pinned");
                item.progress = json.getInt("progress");
                map.items.put(json.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
