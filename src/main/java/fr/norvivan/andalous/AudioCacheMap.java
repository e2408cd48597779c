package fr.norvivan.andalous;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory cache of one cache file, keyed by the remote uri. Thread-safe: the helper services
 * read and write it from their worker threads.
 */
public class AudioCacheMap {

    /** Told when the map deletes a cached file. */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteCallback deleteCallback;
    public AudioCacheController.StatusListener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback cb) {
        deleteCallback = cb;
    }

    /** Copies other's entries into this map; entries already here are kept. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Creates the entry if absent, sets the state and tells the status listener. */
    public void setStatus(String key, CacheItem.CacheState s) {
        item(key).state = s;
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, s);
        }
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setDownloaded(String key, boolean d) {
        item(key).downloaded = d;
    }

    /** Downloaded and with a file path. */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName != null;
    }

    /**
     * Never null: the stored path of a known key, an absolute path unchanged, or else the name
     * taken as a file of the cache directory.
     */
    public String getPath(String keyOrFile) {
        CacheItem item = items.get(keyOrFile);
        if (item != null && item.fileName != null) {
            return item.fileName;
        }
        if (new File(keyOrFile).isAbsolute()) {
            return keyOrFile;
        }
        return new File(getDirectory(), keyOrFile).getPath();
    }

    public void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /** A file in the cache directory named after the uri, made unique against files and entries. */
    public String createPath(String key) {
        String name = URLUtil.guessFileName(key, null, "audio/*");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isUsed(file.getPath(), key); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/fr.norvivan.andalous/files/audio_cache").getAbsolutePath();
    }

    /** Stores the playback position. */
    public void setProgress(String key, int ms) {
        item(key).progress = ms;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Writes the entries as JSON {key: {fileName, downloaded, state, progress}} to the private file
     * filename, through a temp file. The map is the lock: the saver and the updater may write the
     * same file.
     */
    synchronized void writeFile(Context context, String filename) throws IOException {
        File tmpFile = File.createTempFile(filename, ".tmp", context.getFilesDir());
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject o = new JSONObject();
                o.put("fileName", item.fileName);
                o.put("downloaded", item.downloaded);
                o.put("state", item.state.name());
                o.put("progress", item.progress);
                json.put(entry.getKey(), o);
            }
            try (OutputStream out = new FileOutputStream(tmpFile)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            if (!tmpFile.renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to replace " + filename);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        } finally {
            tmpFile.delete();
        }
    }

    /** Reads what writeFile wrote into a new map without callbacks. */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = o.optString("fileName", null);
                item.downloaded = o.optBoolean("downloaded");
                item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                item.progress = o.optInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file: " + e.getMessage());
        }
        return map;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    private boolean isUsed(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }
}
