package fr.norvivan.andalous;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A list of {@link AudioItem}s in list order, with a current index, the repeat and shuffle modes
 * and a play order that {@link #next} and {@link #previous} follow. Items are never reordered:
 * shuffling only changes the play order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** "playlist" rows are expanded by the manager. */
    public enum ExpansionMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Identity: the owner activity's class name. */
    public String id;
    /** The playlist key, i.e. the asset folder string. */
    public String name;
    /** Asset folder of the asset tracks. */
    public String folder;
    public String description, creator, author, image;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** Play order used in SHUFFLE mode: list indexes. */
    private int[] order = new int[0];

    private Playlist() {
    }

    /** Sets the items and a sequential play order. */
    private void setItems(List<AudioItem> list) {
        items = new ArrayList<>(list);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    /** Item in list order, or null when i is out of range. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    /** Current index, or -1. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An invalid index sets -1. */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex && i != -1;
    }

    /** The item's uri (the cache key), or null. */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    /** First index whose item is the same as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** First index with an equal uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** One step back in play order; at the start it wraps with ALL_TRACKS and stays otherwise. */
    public void previous() {
        step(-1);
    }

    /** One step forward in play order; at the end it wraps with ALL_TRACKS and stays otherwise. */
    public void next(AdvanceReason reason) {
        step(1);
    }

    private void step(int delta) {
        int n = size();
        if (n == 0) {
            return;
        }
        int pos = -1;
        for (int p = 0; p < n; p++) {
            if (playIndex(p) == currentIndex) {
                pos = p;
            }
        }
        if (pos == -1) {
            pos = 0;
        } else if (pos + delta >= 0 && pos + delta < n) {
            pos += delta;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            pos = (pos + delta + n) % n;
        }
        currentIndex = playIndex(pos);
    }

    /** List index at play position p. */
    private int playIndex(int p) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[p] : p;
    }

    /** Makes a new random play order that starts at the current item. */
    public void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list);
        if (currentIndex != -1) {
            list.remove(Integer.valueOf(currentIndex));
            list.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    /** The same playlist (same id). */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same object, or a playlist with the same id and the same uris in the same order. */
    public boolean isEqualTo(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist) || !isSameAs((Playlist) o) || ((Playlist) o).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!Objects.equals(getUri(i), ((Playlist) o).getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same id and the same shuffled play order. */
    public boolean hasSameOrder(Playlist other) {
        return isSameAs(other) && Arrays.equals(order, other.order);
    }

    /** Hook run before isEqualTo; nothing to prepare. */
    public static void prepare() {
    }

    /** True if any row's type (rows beyond the shorter array ignored) is "playlist". */
    public static boolean isExpandable(Context c, int trackTypesRes, int trackFilesRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (typeOf(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The type named by a track-type string; an unknown one is URL with a scheme, else ASSET. */
    private static AudioItem.TrackType typeOf(String type, String file) {
        for (AudioItem.TrackType t : AudioItem.TrackType.values()) {
            if (typeName(t).equals(type)) {
                return t;
            }
        }
        return hasScheme(file) ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
    }

    private static String typeName(AudioItem.TrackType t) {
        return t.name().toLowerCase(Locale.ROOT);
    }

    private static boolean hasScheme(String s) {
        return s != null && s.indexOf("://") > 0;
    }

    /** Reads and writes the playlist JSON file in the app's private files. */
    public static class PlaylistLoader {

        public enum PlaylistFileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread while the worker runs. */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /** The file's saved time (ms since the epoch), valid after load. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** For saving p. */
        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /**
         * Throws FileNotFoundException when the file is absent. A parse error sets FAILED; a
         * cancel while reading leaves CANCELLED.
         */
        public void load(Context c, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (state == PlaylistFileState.CANCELLED) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                state = PlaylistFileState.IDLE;
                throw e;
            }
            PlaylistFileState result;
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.folder = string(json, "folder");
                p.description = string(json, "description");
                p.creator = string(json, "creator");
                p.author = string(json, "author");
                p.image = string(json, "image");
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    String uri = string(o, "uri");
                    AudioItem item = new AudioItem(uri, string(o, "title"), string(o, "description"),
                            typeOf(string(o, "type"), uri));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    list.add(item);
                }
                p.setItems(list);
                p.setCurrentIndex(json.getInt("currentIndex"));
                lastModified = json.getLong("savedAt");
                playlist = p;
                result = PlaylistFileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                result = PlaylistFileState.FAILED;
            }
            if (state != PlaylistFileState.CANCELLED) {
                state = result;
            }
        }

        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /** The last load failed without an exception. */
        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        /** The loaded playlist; non-null after a successful load. */
        public Playlist toPlaylist(Context c) {
            return playlist;
        }

        /** Writes the playlist with savedAt = now, through a temp file that is then renamed. */
        public void save(Context c, String filename) throws IOException {
            state = PlaylistFileState.SAVING;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("creator", playlist.creator);
                json.put("author", playlist.author);
                json.put("image", playlist.image);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", typeName(item.type));
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    array.put(o);
                }
                json.put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            File file = new File(c.getFilesDir(), filename);
            File tmp = new File(c.getFilesDir(), filename + ".tmp");
            try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                out.write(text);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            if (!tmp.renameTo(file)) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Cannot rename " + tmp + " to " + file);
            }
            state = PlaylistFileState.DONE;
        }
    }

    /**
     * Builds Playlists: on the activity side from the resource arrays, on the manager side by
     * expanding the "playlist" rows (M3U lists) into their entries.
     */
    public static class PlaylistExpander {

        /** Kept by the activity-side constructor; the manager side reads asset lists with it. */
        private static Context appContext;

        /** Asset folder / name, e.g. "Audio46329/playlist_384734_266178_46329". */
        public String key;
        /** The activity's class name; build() makes it the playlist id. */
        public String ownerClassName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, creator, author, image;

        private String id;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        private boolean failed;

        /** Activity side; keeps the application context. */
        public PlaylistExpander(Context c) {
            appContext = c.getApplicationContext();
        }

        /** Manager side: id is the result's id, name its key. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.key = name;
        }

        /** Queues one row per entry of the four parallel arrays; no expansion, no network. */
        public PlaylistExpander addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i], files[i])));
            }
            return this;
        }

        /**
         * Manager side, may block on the network: one item per row, and a "playlist" row is
         * replaced by the entries of its M3U list. A failed row makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !isCancelled() && !failed; i++) {
                    AudioItem.TrackType type = typeOf(trackTypes[i], files[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        try {
                            addList(files[i], titles[i], descriptions[i]);
                        } catch (IOException e) {
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Reads an M3U list over HTTP, or from the asset folder when it has no scheme. */
        private void addList(String list, String title, String description) throws IOException {
            boolean remote = hasScheme(list);
            InputStream stream;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(list).openConnection();
                if (connection.getResponseCode() / 100 != 2) {
                    connection.disconnect();
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + list);
                }
                stream = connection.getInputStream();
            } else {
                stream = appContext.getAssets().open(key == null || key.isEmpty() ? list : key + "/" + list);
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                int duration = 0;
                String text = null;
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        try {
                            duration = (int) Double.parseDouble(seconds.trim());
                        } catch (NumberFormatException e) {
                            duration = 0;
                        }
                        text = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        AudioItem item;
                        if (remote || hasScheme(line)) {
                            String uri = remote ? new URL(new URL(list), line).toString() : line;
                            String path = new URL(uri).getPath().toLowerCase(Locale.ROOT);
                            boolean file = duration > 0 || path.matches(".*\\.(mp3|m4a|aac|ogg|opus|wav|flac)");
                            item = new AudioItem(uri, title, description,
                                    file ? AudioItem.TrackType.URL : AudioItem.TrackType.STREAM);
                        } else {
                            item = new AudioItem(line, title, description, AudioItem.TrackType.ASSET);
                        }
                        if (text != null && !text.isEmpty()) {
                            int dash = text.indexOf(" - ");
                            item.title = dash < 0 ? text : text.substring(dash + 3);
                            item.artist = dash < 0 ? null : text.substring(0, dash);
                        }
                        items.add(item);
                        duration = 0;
                        text = null;
                    }
                }
            }
        }

        /**
         * The playlist, or null after a failed or cancelled expand. With no rows it is an empty
         * seed playlist.
         */
        public Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            Playlist p = new Playlist();
            p.setItems(items);
            p.id = ownerClassName != null ? ownerClassName : id != null ? id : key;
            p.name = key;
            p.folder = key;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.description = description;
            p.creator = creator;
            p.author = author;
            p.image = image;
            return p;
        }

        /** Thread-safe; stops expand between rows. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Constructed, expand not started. */
        public boolean isPending() {
            return !started;
        }

        /** expand in progress. */
        public boolean isRunning() {
            return running;
        }
    }
}
