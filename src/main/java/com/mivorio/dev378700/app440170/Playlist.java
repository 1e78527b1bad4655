package com.mivorio.dev378700.app440170;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen's playlist, with its current track and the shuffle and repeat modes by
 * which it moves on. A playlist is named by its screen (id, the activity's class name) and its key
 * within that screen, for example "Audio55739/playlist_4".
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked for it, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The mode the screens give the lists they build; AUTOMATIC is the only one they name. */
    public enum LoadMode { AUTOMATIC }

    /** The track type of an entry that is a playlist file on the web, to be expanded. */
    static final String TRACK_TYPE_PLAYLIST = "playlist";

    private static Random random = new Random();

    public String id;
    public String key;
    /** Asset folder of the tracks; an asset's path is folder + "/" + url when it is set. */
    public String folder;
    public String coverUrl;
    public String artist;
    public String description;
    public String sortOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Item indices in shuffled play order; null until the list is first shuffled. */
    private int[] order;

    Playlist(String id, String key, List<AudioItem> items) {
        this.id = id;
        this.key = key;
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * True when an entry of the arrays is a playlist file on the web, which PlaylistExpander.expand
     * must fetch, off the UI thread, to get its tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesId);
        String[] files = res.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isPlaylistEntry(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistEntry(String type, String file) {
        return type != null && TRACK_TYPE_PLAYLIST.equals(type.trim()) && AudioItem.isWebUrl(file);
    }

    /** Starts a new random sequence for the shuffles that follow. */
    public static void reset() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem current() {
        return itemAt(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; item != null && i < items.size(); i++) {
            if (item.isSameAs(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this URL, or -1. */
    public int indexOf(String url) {
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and says whether there is one to play. When a track
     * ends, ONE_TRACK stays on it; past the last track only a repeat mode wraps to the first. From
     * no current track it goes to the first.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int position = 0;
        if (currentIndex != -1) {
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            position = positionOf(currentIndex) + 1;
            if (position >= items.size()) {
                if (repeatMode == RepeatMode.OFF) {
                    return false;
                }
                position = 0;
            }
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order and says whether there is one. Before
     * the first track only a repeat mode wraps to the last. From no current track it goes to the
     * first.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Draws a new play order for SHUFFLE. The current track leads it, so playback goes on from it. */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        for (int i = newOrder.length - 1; i > 0; i--) {
            swap(newOrder, i, random.nextInt(i + 1));
        }
        for (int i = 0; isValidIndex(currentIndex) && i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                swap(newOrder, 0, i);
            }
        }
        order = newOrder;
    }

    private static void swap(int[] values, int i, int j) {
        int value = values[i];
        values[i] = values[j];
        values[j] = value;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if (order == null) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (order == null) {
            shuffle();
        }
        return order[position];
    }

    /** The same playlist: the same screen and key, whatever its tracks and state. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(key, other.key);
    }

    /** The same playlist with the same tracks and the same current track. */
    public boolean isEqualTo(Playlist other) {
        return other == this || (isSameAs(other) && hasSameItems(other) && currentIndex == other.currentIndex);
    }

    /** The same playlist with the same tracks in the same shuffled play order. */
    public boolean matches(Playlist other) {
        return other == this || (isSameAs(other) && hasSameItems(other) && Arrays.equals(order, other.order));
    }

    private boolean hasSameItems(Playlist other) {
        if (items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves a playlist with the time of saving to a file in the app's private files, and loads it
     * back. A manager sets state to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistLoader {
        public enum State { READY, LOADING, PARSING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state = State.READY;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isParsing() {
            return state == State.PARSING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. Stops early when cancelled. */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    for (String line; (line = in.readLine()) != null && !isCancelled(); ) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                state = State.PARSING;
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = fromJson(json);
                timestamp = json.getLong("timestamp");
                if (!isCancelled()) {
                    playlist = loaded;
                    state = State.DONE;
                }
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            } catch (IOException | JSONException | RuntimeException e) {
                state = State.FAILED;
                throw new IOException("Cannot read playlist " + filename, e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = State.SAVING;
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", System.currentTimeMillis());
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id).put("key", playlist.key).put("folder", playlist.folder);
            json.put("coverUrl", playlist.coverUrl).put("artist", playlist.artist);
            json.put("description", playlist.description).put("sortOrder", playlist.sortOrder);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex);
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("stream", item.stream.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "title"), text(o, "description"), text(o, "url"),
                        AudioItem.StreamType.valueOf(o.getString("stream")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "key"), items);
            playlist.folder = text(json, "folder");
            playlist.coverUrl = text(json, "coverUrl");
            playlist.artist = text(json, "artist");
            playlist.description = text(json, "description");
            playlist.sortOrder = text(json, "sortOrder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            JSONArray order = json.optJSONArray("order");
            if (order != null && order.length() == items.size()) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            return playlist;
        }

        /** A member left out of the JSON (org.json drops null values) reads back as null. */
        private static String text(JSONObject json, String name) throws JSONException {
            return json.has(name) ? json.getString(name) : null;
        }
    }

    /**
     * Builds a playlist from a screen's four resource arrays (files, titles, descriptions, track
     * types). Each entry is a track, except an entry of type "playlist", a playlist file (M3U or
     * PLS) on the web, which expand fetches and puts its tracks in its place. A manager cancels it
     * from another thread.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

        public String id;
        public String key;
        public String folder;
        public String coverUrl;
        public String artist;
        public String description;
        public String sortOrder;
        /** Set by the screens; the lists do not depend on it. */
        public LoadMode mode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        /** For a screen, which sets id, key and the modes itself. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String key) {
            this.id = id;
            this.key = key;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops an expansion, also one waiting on the network. */
        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /**
         * Adds the tracks of the arrays in the screen's resources. For the UI thread: it is used for
         * a list that isExpandable says has no playlist file to fetch.
         */
        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId,
                int trackTypesId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(trackTypesId));
        }

        /** Adds the entries' tracks, fetching each playlist file over HTTP. A failed fetch fails it. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    String type = entry(trackTypes, i);
                    if (isPlaylistEntry(type, files[i])) {
                        items.addAll(fetch(files[i], entry(titles, i), entry(descriptions, i)));
                    } else {
                        items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                                AudioItem.StreamType.fromTrackType(type, files[i])));
                    }
                }
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            } catch (RuntimeException e) {
                // A connection that cancel() drops from another thread can end the read with a
                // RuntimeException instead of an IOException.
                if (state != State.CANCELLED) {
                    throw e;
                }
            }
            return this;
        }

        private static String entry(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /** The playlist built so far; null after a failed or cancelled expansion. */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, key, items);
            playlist.folder = folder;
            playlist.coverUrl = coverUrl;
            playlist.artist = artist;
            playlist.description = description;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Reads an M3U or PLS playlist file. Its tracks take the entry's title where the file gives
         * none, and the entry's description. A length of -1 marks a live stream.
         */
        private List<AudioItem> fetch(String location, String title, String description) throws IOException {
            URL base = new URL(location);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            connection = http;
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            SortedMap<Integer, AudioItem> plsTracks = new TreeMap<Integer, AudioItem>();
            try {
                if (state != State.RUNNING) {
                    return tracks;
                }
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + location);
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                boolean pls = false;
                String infoTitle = null;
                boolean infoLive = false;
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    Matcher m = PLS_LINE.matcher(line);
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (pls && m.matches()) {
                        int number = Integer.parseInt(m.group(2));
                        AudioItem track = plsTracks.get(number);
                        if (track == null) {
                            track = new AudioItem(title, description, null, AudioItem.StreamType.FILE);
                            plsTracks.put(number, track);
                        }
                        String name = m.group(1).toLowerCase(java.util.Locale.US);
                        String value = m.group(3).trim();
                        if (name.equals("file")) {
                            track.url = new URL(base, value).toString();
                        } else if (name.equals("title") && value.length() > 0) {
                            track.title = value;
                        } else if (name.equals("length") && value.equals("-1")) {
                            track.stream = AudioItem.StreamType.LIVE;
                        }
                    } else if (!pls && line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        infoLive = line.substring(8).trim().startsWith("-1");
                        infoTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(TextUtils.isEmpty(infoTitle) ? title : infoTitle, description,
                                new URL(base, line).toString(),
                                infoLive ? AudioItem.StreamType.LIVE : AudioItem.StreamType.FILE));
                        infoTitle = null;
                        infoLive = false;
                    }
                }
                in.close();
            } finally {
                connection = null;
                http.disconnect();
            }
            for (AudioItem track : plsTracks.values()) {
                if (track.url != null) {
                    tracks.add(track);
                }
            }
            return tracks;
        }
    }
}
