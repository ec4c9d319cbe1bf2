/*
 * Tests Playlist, its builder, its JSON file, its expander and AudioItem directly, without the
 * manager service. build makes a three-track list (a bare asset name, a web file and a remote
 * playlist) shared by the navigation and file tests. The expander test serves an M3U body from a
 * loopback HttpServer on a port the system picks. The AudioItem test covers kind checks, address
 * sameness and a Parcel round trip.
 */
package com.torbero.JustinBieber.SongMusic;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import com.torbero.JustinBieber.SongMusic.Playlist.AdvanceMode;
import com.torbero.JustinBieber.SongMusic.Playlist.RepeatMode;
import com.torbero.JustinBieber.SongMusic.Playlist.ShuffleMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four arrays run in parallel (files, titles, descriptions, types), and the type string
     * "playlist" marks the third entry as a remote list. path becomes the playlist's folder.
     */
    private Playlist build(ShuffleMode shuffle) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(context);
        b.path = "Audio550584/list";
        b.shuffleMode = shuffle;
        b.setTracks(new String[] {"a.wav", "http://h/b.wav", "http://h/r.pls"}, new String[] {"A", "B", "R"},
                new String[] {"da", "db", "dr"}, new String[] {"file", "file", "playlist"});
        return b.build();
    }

    @Test
    public void sequentialNextAndPreviousFollowRepeatModes() {
        Playlist p = build(ShuffleMode.SEQUENTIAL);
        assertEquals("Audio550584/list", p.folder);
        // -1 means no track chosen yet, so the first next lands on 0.
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(0, p.next(AdvanceMode.AUTOMATIC));
        assertEquals(1, p.next(AdvanceMode.MANUAL));
        assertEquals(2, p.next(AdvanceMode.AUTOMATIC));
        assertEquals(-1, p.next(AdvanceMode.AUTOMATIC)); // OFF: no track after the last
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.next(AdvanceMode.MANUAL)); // manual always wraps
        // previous from index 0 wraps to the last index, 2.
        assertEquals(2, p.previous());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(AdvanceMode.AUTOMATIC));
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track on automatic advance, while a manual next still
        // moves on to 1.
        assertEquals(0, p.next(AdvanceMode.AUTOMATIC));
        assertEquals(1, p.next(AdvanceMode.MANUAL));
        assertTrue(p.isCurrentIndex(1));
        assertEquals("http://h/b.wav", p.getCurrentItem().uri);
        // Out-of-range indexes give false or null rather than throwing.
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(-1));
        assertNull(p.getTrackUri(3));
    }

    @Test
    public void shuffleFollowsShuffleOrder() {
        Playlist p = build(ShuffleMode.SHUFFLE);
        // The copy is sorted so the check proves shuffleOrder is a permutation of 0..2 without
        // depending on its random order.
        ArrayList<Integer> order = new ArrayList<>(p.shuffleOrder);
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), order);
        // A fixed order makes play deterministic: 2, then 0, then 1, then -1 once the last in play
        // order is passed under the repeat mode the list was built with.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(2, p.next(AdvanceMode.AUTOMATIC));
        assertEquals(0, p.next(AdvanceMode.AUTOMATIC));
        assertEquals(1, p.next(AdvanceMode.AUTOMATIC));
        assertEquals(-1, p.next(AdvanceMode.AUTOMATIC));
        // From current index 1, previous steps back one place in play order, to 0.
        assertEquals(0, p.previous());
        p.setCurrentIndex(2);
        assertEquals(1, p.previous()); // wraps to the last in play order
        p.shuffleOrder = null; // e.g. the mode set on a list built sequential
        assertTrue(p.isValidIndex(p.next(AdvanceMode.MANUAL)));
        // next rebuilds a full-length order when none is set.
        assertEquals(3, p.shuffleOrder.size());
    }

    @Test
    public void playlistFileRoundTripAndLoadStates() throws Exception {
        Playlist p = build(ShuffleMode.SHUFFLE);
        // Non-default values are set so the round trip proves they are written and read.
        p.name = "N";
        p.items.get(0).album = "Al";
        p.lastModified = 12345L;
        try (OutputStream out = context.openFileOutput("pl.json", 0)) {
            new Playlist.PlaylistFile(p).write(new DataOutputStream(out));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "pl.json");
        assertEquals(Playlist.PlaylistFile.State.COMPLETED, file.state);
        // The file's createdMillis carries the playlist's lastModified.
        assertEquals(12345L, file.createdMillis);
        Playlist q = new Playlist(file, context);
        assertTrue(q.isSameAs(p));
        assertEquals(p.folder, q.folder);
        assertEquals("N", q.name);
        // genre was never set and comes back null.
        assertNull(q.genre);
        assertEquals(p.items, q.items);
        assertEquals(p.tracks, q.tracks);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(12345L, q.lastModified);

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // Setting CANCELLED before load makes load stop without completing, and isCancelled stays
        // true.
        cancelled.state = Playlist.PlaylistFile.State.CANCELLED;
        cancelled.load(context, "pl.json");
        assertTrue(cancelled.isCancelled());

        try (OutputStream out = context.openFileOutput("bad.json", 0)) {
            // Truncated JSON ends in the FAILED state rather than an exception, while a missing
            // file throws FileNotFoundException.
            out.write("{\"id\":".getBytes());
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.load(context, "bad.json");
        assertEquals(Playlist.PlaylistFile.State.FAILED, bad.state);
        try {
            new Playlist.PlaylistFile().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expanderReplacesM3uEntryWithItsStreams() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", e -> {
            // The body has M3U directive lines, a blank line, an absolute address and a relative
            // path. The relative path must resolve against the folder of x.m3u, giving base +
            // "live/two".
            byte[] body = "#EXTM3U\n#EXTINF:-1,One\nhttp://h/one\n\nlive/two\n".getBytes();
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/radio/";
            Playlist.Expander expander = new Playlist.Expander("id", null);
            expander.name = "N";
            Playlist p = expander.expand(new String[] {"a.wav", base + "x.m3u"}, new String[] {"A", "R"},
                    new String[] {"da", "dr"}, new String[] {"file", "playlist"}).build();
            assertEquals("N", p.name);
            assertEquals(2, p.tracks.size());
            // Worked count: 2 tracks (a.wav, x.m3u) become 3 items (a.wav plus the two streams).
            // The entry without an EXTINF line keeps the playlist track's title "R".
            assertEquals(3, p.size());
            assertEquals("http://h/one", p.getTrackUri(1));
            assertEquals(base + "live/two", p.getTrackUri(2));
            assertEquals(AudioItem.Type.STREAM, p.getItem(2).type);
            assertEquals("R", p.getItem(2).title);
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void shippedDataIsExpandable() {
        assertTrue(Playlist.isExpandable(context));
    }

    @Test
    public void audioItemKindsSamenessAndParcel() {
        AudioItem asset = new AudioItem("track1.wav", "T", "D", AudioItem.Type.FILE);
        AudioItem web = new AudioItem("HTTPS://h/x.wav/", "W", null, AudioItem.Type.FILE);
        AudioItem stream = new AudioItem("http://h/stream", "S", "D", AudioItem.Type.STREAM);
        // An asset is a bare relative name. A web URL matches http or https in any case and is
        // cacheable. Streams are not cacheable, and absolute paths and content URIs are not
        // assets.
        assertTrue(asset.isAsset() && !asset.isWebUrl() && !asset.isCacheable());
        assertTrue(web.isWebUrl() && web.isCacheable() && !web.isAsset());
        assertFalse(stream.isCacheable() || new AudioItem("/sd/x.wav", "", "", AudioItem.Type.FILE).isAsset()
                || new AudioItem("content://x", "", "", AudioItem.Type.FILE).isAsset());
        assertTrue(stream.type.isLiveStream() && !web.type.isLiveStream());
        // Sameness here ignores case, surrounding spaces, a trailing slash, title and type, and is
        // false against null.
        assertTrue(AudioItem.isSameItem(web, new AudioItem(" https://h/X.wav ", "other", "", AudioItem.Type.STREAM)));
        assertFalse(AudioItem.isSameItem(web, null));
        // An empty item's album is "" rather than null.
        assertEquals("", AudioItem.empty().album);

        // year is set so the round trip covers it. setDataPosition(0) rewinds before reading, and
        // recycle returns the parcel to the pool.
        web.year = "2001";
        Parcel parcel = Parcel.obtain();
        web.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(web, copy);
        // Equal items must also have equal hash codes.
        assertEquals(web.hashCode(), copy.hashCode());
        assertNotEquals(web, stream);
        parcel.recycle();
    }
}
