/*
 * Models a playlist and its JSON form, and builds playlists either from packaged track arrays or
 * by expanding remote playlists. PlaylistBuilder and Expander produce a Playlist directly.
 * PlaylistFile reads the saved JSON and checks it by parsing it once; the Playlist constructor
 * then parses the same JSON again into the real object. next and previous move currentIndex
 * through either the item order or shuffleOrder, and shuffleOrder is redrawn whenever it no longer
 * fits the item count. PlaylistFile and Expander each keep a volatile state in which CANCELLED,
 * once set, is never overwritten.
 */
package com.torbero.JustinBieber.SongMusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a play cursor. {@link #tracks} holds the entries as built (remote playlists
 * included), {@link #items} the playable list; the cursor indexes {@link #items}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum LoadType { AUTOMATIC, MANUAL }

    public String id, name, source, folder, genre, description, artwork;
    public List<AudioItem> tracks = new ArrayList<>();
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices 0..size()-1: play position p plays items[shuffleOrder[p]], so
     * the order [2, 0, 1] plays item 2 first.
     */
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadType loadType = LoadType.AUTOMATIC;
    public long lastModified;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * An index into items, not a play position; -1 means no track is selected.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist a {@link PlaylistFile} has loaded. */
    public Playlist(PlaylistFile file, Context context) {
        try {
            read(file.json);
        } catch (JSONException e) {
            throw new IllegalStateException(e); // load() has parsed the same data already
        }
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public int previous() {
        // On an empty list this returns -1 and leaves the cursor alone. With no current track,
        // position() is -1, so the move goes to the last track. Sequential with 3 items and
        // current 0 also gives index 2.
        int n = size();
        if (n == 0) return -1;
        int pos = position();
        return currentIndex = indexAt(pos <= 0 ? n - 1 : pos - 1);
    }

    /**
     * Moves to the next track in play order. AUTOMATIC (a track ended) keeps the track with
     * ONE_TRACK and returns -1 after the last one with OFF; otherwise the list wraps.
     */
    public int next(AdvanceMode mode) {
        int n = size();
        if (n == 0) return -1;
        boolean automatic = mode == AdvanceMode.AUTOMATIC;
        // Repeating one track keeps the cursor and returns it, but only for an automatic advance;
        // a manual next still moves on.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return currentIndex;
        int pos = position() + 1;
        if (pos >= n) {
            // At the end of the list with repeat off, this returns -1 and leaves currentIndex on
            // the last track, for example sequential with 3 items and current 2.
            if (automatic && repeatMode == RepeatMode.OFF) return -1;
            pos = 0;
        }
        return currentIndex = indexAt(pos);
    }

    /** Position of the current track in play order (-1 when none). */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
        // A missing order, or one drawn for a different item count, is redrawn; indexOf then gives
        // -1 when currentIndex is not in the order.
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
        return shuffleOrder.indexOf(currentIndex);
    }

    private int indexAt(int pos) {
        // Depends on position() having run first in the same move, because that call is what makes
        // shuffleOrder match size().
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(pos) : pos;
    }

    /** Draws a new random play order. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    public boolean isSameAs(Playlist other) {
        // Playlists without an id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** Nothing to check globally: each Playlist keeps its cursor and play order valid itself. */
    public static void validate() {
    }

    /** True when the packaged track types name a remote playlist, which must be expanded. */
    public static boolean isExpandable(Context context) {
        // Locale.ROOT keeps the lower-casing of PLAYLIST the same in every device locale,
        // including the dotted and dotless i of Turkish.
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio550584_track_types))
                .contains(AudioItem.Type.PLAYLIST.name().toLowerCase(Locale.ROOT));
    }

    private JSONObject toJson() throws JSONException {
        JSONArray order = new JSONArray();
        if (shuffleOrder != null) for (int i : shuffleOrder) order.put(i);
        // org.json's put drops a key whose value is null, and read() restores such keys as null
        // through optString; lastModified is stored under "created".
        return new JSONObject().put("created", lastModified).put("id", id).put("name", name)
                .put("source", source).put("folder", folder).put("genre", genre)
                .put("description", description).put("artwork", artwork)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("loadType", loadType.name()).put("shuffleOrder", order).put("currentIndex", currentIndex)
                .put("tracks", toJson(tracks)).put("items", toJson(items));
    }

    private static JSONArray toJson(List<AudioItem> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (AudioItem t : list) {
            a.put(new JSONObject().put("uri", t.uri).put("title", t.title).put("description", t.description)
                    .put("type", t.type.name()).put("album", t.album).put("artist", t.artist).put("year", t.year));
        }
        return a;
    }

    private void read(JSONObject o) throws JSONException {
        // created, the three mode names, shuffleOrder, tracks and items are required. A missing
        // key throws JSONException, and an unknown mode name throws IllegalArgumentException from
        // valueOf.
        lastModified = o.getLong("created");
        id = o.optString("id", null);
        name = o.optString("name", null);
        source = o.optString("source", null);
        folder = o.optString("folder", null);
        genre = o.optString("genre", null);
        description = o.optString("description", null);
        artwork = o.optString("artwork", null);
        shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        loadType = LoadType.valueOf(o.getString("loadType"));
        JSONArray order = o.getJSONArray("shuffleOrder");
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < order.length(); i++) shuffleOrder.add(order.getInt(i));
        tracks = readItems(o.getJSONArray("tracks"));
        items = readItems(o.getJSONArray("items"));
        // A missing currentIndex reads as -1, meaning no selection.
        currentIndex = o.optInt("currentIndex", -1);
    }

    private static List<AudioItem> readItems(JSONArray a) throws JSONException {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.getJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                    t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
            item.album = t.optString("album", null);
            item.artist = t.optString("artist", null);
            item.year = t.optString("year", null);
            list.add(item);
        }
        return list;
    }

    /** Builds a playlist from the packaged track arrays; its id and asset folder are {@link #path}. */
    public static class PlaylistBuilder {

        public enum BuilderSource { RESOURCES, EXPANDER }

        public String path;
        public BuilderSource source;
        public LoadType loadType = LoadType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** One track per entry; types are lower-case {@link AudioItem.Type} names. */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are parallel and indexed up to files.length, so the others must be
            // at least as long; each call replaces any earlier tracks.
            tracks = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(types[i].toUpperCase(Locale.ROOT))));
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = path;
            p.folder = path;
            p.source = source == null ? null : source.name();
            // tracks and items get separate copies, so changing one list affects neither the other
            // nor the builder.
            p.tracks = new ArrayList<>(tracks);
            p.items = new ArrayList<>(tracks);
            p.loadType = loadType;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.lastModified = System.currentTimeMillis();
            // A shuffled playlist starts with an order already drawn; otherwise position() draws
            // one if shuffle mode is switched on later.
            if (shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
            return p;
        }
    }

    /** The playlist file: JSON text in the app's private files. */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long createdMillis;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void setState(State s) {
            // Never overwrites CANCELLED, so a cancel stays final even if load then finishes or
            // fails.
            if (!isCancelled()) state = s;
        }

        /** Reads the named private file; a missing file throws FileNotFoundException. */
        public void load(Context context, String name) throws IOException {
            // The outcome is left in state: COMPLETED with json and createdMillis set, FAILED, or
            // CANCELLED with json still null. Only read failures are also thrown.
            setState(State.RUNNING);
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8)) {
                char[] buf = new char[8192];
                for (int n; (n = in.read(buf)) > 0; text.append(buf, 0, n)) {
                    if (isCancelled()) return;
                }
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
            try {
                JSONObject o = new JSONObject(text.toString());
                // Parsing into a throwaway Playlist checks every required key and enum name before
                // json is kept.
                new Playlist().read(o);
                json = o;
                createdMillis = o.getLong("created");
                setState(State.COMPLETED);
            } catch (JSONException | IllegalArgumentException e) {
                // Bad content is reported only through FAILED; no exception reaches the caller.
                setState(State.FAILED);
            }
        }

        /**
         * Needs an instance built with a playlist; writes its JSON as UTF-8 bytes and leaves the
         * stream open.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the playlist with each remote-playlist entry (.pls or .m3u, fetched over HTTP)
     * replaced by the streams it lists. build() gives null unless every fetch succeeded.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        private static final Pattern PLS_FILE = Pattern.compile("(?i)File\\d+=(.*)");

        public volatile State state = State.PENDING;
        public String name, genre, description, artwork;
        private final String id;
        private List<AudioItem> tracks;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set only while fetch has a request open, so cancel() on another thread can disconnect
         * it.
         */
        private volatile HttpURLConnection connection;

        public Expander(String id, List<AudioItem> tracks) {
            this.id = id;
            this.tracks = tracks;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Disconnecting makes a blocked read in fetch throw. expand then tries to set FAILED,
         * which setState ignores, so the state stays CANCELLED.
         */
        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        private void setState(State s) {
            if (!isCancelled()) state = s;
        }

        /** Expands the given tracks (or, with no arrays, those passed to the constructor). */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Given arrays replace the constructor's tracks; fetched streams and plain entries are
            // appended to items in the original entry order.
            if (files != null) tracks = new PlaylistBuilder(null).setTracks(files, titles, descriptions, types).tracks;
            setState(State.RUNNING);
            try {
                for (AudioItem t : tracks) {
                    // Cancellation is checked between entries, so expand returns with only the
                    // items gathered so far.
                    if (isCancelled()) return this;
                    if (t.type == AudioItem.Type.PLAYLIST) items.addAll(fetch(t));
                    else items.add(t);
                }
                setState(State.COMPLETED);
            } catch (IOException e) {
                setState(State.FAILED);
            }
            return this;
        }

        public Playlist build() {
            if (state != State.COMPLETED) return null;
            PlaylistBuilder b = new PlaylistBuilder(null);
            b.path = id;
            b.source = PlaylistBuilder.BuilderSource.EXPANDER;
            // The builder uses items for both of its lists; tracks is then reset to the unexpanded
            // entries, so the remote-playlist entries stay visible there. The builder defaults
            // give sequential play, repeat off and automatic loading.
            b.tracks = items;
            Playlist p = b.build();
            p.tracks = new ArrayList<>(tracks);
            p.name = name;
            p.genre = genre;
            p.description = description;
            p.artwork = artwork;
            return p;
        }

        /**
         * The STREAM entries of one remote playlist: .pls "FileN=" lines, or .m3u address lines.
         * Each keeps the title and description of the entry it replaces.
         */
        private List<AudioItem> fetch(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // The connection is published before the state is checked, which closes the gap with
            // cancel(): either cancel sees the connection and disconnects it, or this check sees
            // CANCELLED.
            connection = c;
            if (isCancelled()) throw new IOException("cancelled");
            // Connecting and reading each give up after 5 s with an IOException, which fails the
            // expansion.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            List<AudioItem> streams = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    Matcher m = PLS_FILE.matcher(line);
                    String address = m.matches() ? m.group(1).trim() : line.isEmpty() || line.startsWith("#")
                            || line.startsWith("[") || line.matches("\\w+=.*") ? null : line;
                    if (address != null) {
                        streams.add(new AudioItem(new URL(url, address).toString(), entry.title,
                                entry.description, AudioItem.Type.STREAM));
                    }
                }
            } finally {
                // Clearing connection once the request ends keeps cancel() from disconnecting a
                // finished request.
                c.disconnect();
                connection = null;
            }
            return streams;
        }
    }
}
