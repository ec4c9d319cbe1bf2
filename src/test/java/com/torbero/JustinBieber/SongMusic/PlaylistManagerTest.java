/*
 * Drives the playlist manager service under Robolectric by starting its LOAD, EXPAND, SAVE and
 * CANCEL intents and checking the local broadcasts it sends back. The constructor registers one
 * receiver for all five broadcast actions. The receiver cuts each broadcast down to its short
 * action name plus any STATUS extra and appends it to received. run clears that list, starts the
 * jobs, waits for the expected count and joins what arrived into one comma-separated string for
 * the assertions. The manager's loaded playlist is static state shared across jobs: expand
 * installs an empty baseline before each expansion, and tests read results back through
 * getLoadedPlaylist and readStatus.
 */
package com.torbero.JustinBieber.SongMusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 4: the manager's LOAD / EXPAND / SAVE / CANCEL jobs, as the activity starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name, so both follow whatever prefix the manager reports.
     */
    private static final String PREFIX = Audio550584_PlaylistManager.getActionPrefix();
    /**
     * Unlike PREFIX, the extra keys use a literal prefix, followed by FILENAME, STATUS,
     * MAX_AGE_MILLISECS and the other key names.
     */
    private static final String EXTRA = "com.torbero.JustinBieber.SongMusic.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The long literal keeps the product in long arithmetic.
     * It serves both as the LOAD age limit and as the amount used to push a saved list past that
     * limit.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Host host = new Host();
    /**
     * Short names of the broadcasts in arrival order. The receiver fills it, and run and the
     * refresh test clear it.
     */
    private final List<String> received = new ArrayList<>();

    public PlaylistManagerTest() {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        // An intent filter rejects an intent carrying a category the filter lacks, so DEFAULT is
        // added to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // "broadcast." is 10 characters, so cutting PREFIX.length() + 10 leaves just the
                // name. For example, PREFIX + "broadcast.ERROR" with STATUS ERROR_SAVING becomes
                // "ERROR ERROR_SAVING", and a broadcast without STATUS gives just
                // "PLAYLIST_SAVED".
                received.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /**
     * Every job names the same file, so within one test a LOAD reads back what an earlier SAVE or
     * EXPAND wrote.
     */
    private Intent job(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio550584_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio550584_playlist.json");
    }

    /** What the activity's expandPlaylist sends, after handing the manager its baseline list. */
    private Intent expand(int filesResId) {
        // The baseline has a path but no tracks. Later checks rely on its empty items to show that
        // a failed or cancelled expansion left it in place.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.path = "Audio550584/playlist_992972_781143_550584";
        Audio550584_PlaylistManager.setLoadedPlaylist(builder.build());
        // SAVE_AFTER_EXPANDING makes a successful expansion send both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED, which is why callers wait for 2.
        return job("EXPAND").putExtra(EXTRA + "FILES_RES_ID", filesResId)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550584_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550584_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550584_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the jobs and returns the broadcasts they send (the last job sends `count`). */
    private String run(int count, Intent... jobs) {
        // Cleared before starting so the count covers only this call's broadcasts.
        received.clear();
        for (Intent j : jobs) host.app.startService(j);
        // The wait uses >= rather than ==, so extra broadcasts cannot stall it. Any extras still
        // appear in the returned string, which is why the cancel test checks only the prefix.
        host.await(() -> received.size() >= count);
        return String.join(", ", received);
    }

    private PlaylistStatus status() {
        return Audio550584_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstLaunchExpandsAndSavesThenLoadsFreshOrStale() {
        // No file has been written yet in this test, so the first LOAD finds nothing and reports
        // NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(1, job("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(2, expand(R.array.Audio550584_track_files)));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio550584_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());
        // Item 3 was produced from track 3. The track keeps type PLAYLIST while the item it
        // expanded to is a STREAM with the remote entry's address and title.
        AudioItem stream = expanded.getItem(3);
        assertEquals("http://localhost:8765/stream", stream.uri);
        assertEquals(AudioItem.Type.STREAM, stream.type);
        assertEquals("Local Radio", stream.title);
        assertEquals(AudioItem.Type.PLAYLIST, expanded.tracks.get(3).type);

        // The file was saved moments ago, well within DAY, so it loads as FRESH.
        assertEquals("PLAYLIST_LOADED", run(1, job("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio550584_PlaylistManager.getLoadedPlaylist();
        // The load builds a new object from the file: a different instance with the same identity
        // and items.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.items, loaded.items);

        loaded.lastModified -= DAY + 60000; // expanded 24 h 1 min ago
        // SAVE writes the backdated time, which is 86,460,000 ms in the past. A LOAD with a limit
        // of 86,400,000 ms then sees an older list and reports STALE.
        assertEquals("PLAYLIST_SAVED", run(1, job("SAVE")));
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(1, job("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
        // The load intent of "download and play" has no age limit.
        assertEquals("PLAYLIST_LOADED", run(1, Audio550584_PlaylistManager.createLoadIntent(host.app, "Audio550584_playlist.json")));
    }

    @Test
    public void aPlayerWaitingForTheListPlaysFromTheExpandedOne() {
        AudioService player = host.service(AudioService.class);
        // expand must run before the PLAY intent is built, because it installs the baseline whose
        // id PLAY carries.
        Intent expand = expand(R.array.Audio550584_track_files);
        // PLAY reaches the player before the expansion has run, asking for track index 3 of the
        // baseline's id. The assertions below expect the player to switch to the expanded list and
        // play its fourth item.
        player.onStartCommand(new Intent(player.getActionPlay()).putExtra("com.torbero.JustinBieber.SongMusic.extra.TRACK_INDEX", 3)
                .putExtra("com.torbero.JustinBieber.SongMusic.extra.PLAYLIST_ID", Audio550584_PlaylistManager.getLoadedPlaylist().id), 0, 1);
        run(2, expand);
        // assertSame checks that the player holds the manager's own instance, not a copy.
        assertSame(Audio550584_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());
        host.await(player::isPlaying);
        assertEquals("Local Radio", player.getNowPlayingText());
    }

    @Test
    public void refreshSpinsWhileExpandingStopSavesRestartLoads() {
        ActivityController<Audio550584> screen = host.launch(null);
        // Launching the activity starts its own expand-and-save cycle. Waiting for SAVED keeps
        // that cycle's broadcasts out of the refresh assertions.
        host.await(() -> status() == PlaylistStatus.SAVED);
        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        received.clear();
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // While expansion runs the refresh item shows an action view, and it must be cleared once
        // PLAYLIST_SAVED arrives.
        assertNotNull(refresh.getActionView());
        host.await(() -> received.size() == 2);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        assertNull(refresh.getActionView());
        received.clear();
        // Stopping the screen is expected to send a SAVE, and restarting it a LOAD whose result is
        // FRESH.
        screen.stop();
        host.await(() -> received.contains("PLAYLIST_SAVED"));
        screen.restart();
        host.await(() -> received.contains("PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void failuresReportTheirErrorStatus() throws IOException {
        // With no loaded playlist, both SAVE and a bare EXPAND without resource ids fail and
        // report through ERROR.
        Audio550584_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR ERROR_SAVING", run(1, job("SAVE")));
        assertEquals("ERROR ERROR_EXPANDING", run(1, job("EXPAND")));
        // Mode 0 (MODE_PRIVATE) overwrites the playlist file with text that is not a playlist.
        // Load failures come on PLAYLIST_NOT_LOADED rather than ERROR.
        try (OutputStream out = host.app.openFileOutput("Audio550584_playlist.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(1, job("LOAD")));
        // After the failed load, the manager must not still report itself as busy.
        assertFalse(Audio550584_PlaylistManager.isLoadingOrExpanding(host.app));
        // Titles as addresses: the remote playlist entry ("Local Radio") cannot be fetched.
        assertEquals("ERROR ERROR_EXPANDING", run(1, expand(R.array.Audio550584_track_titles)));
        // The failed expansion leaves the empty baseline as the loaded playlist.
        assertTrue(Audio550584_PlaylistManager.getLoadedPlaylist().items.isEmpty()); // still the baseline
        for (String remote : new String[] {"http://localhost:1/radio.pls", "http://localhost:8765/none.pls"}) {
            List<AudioItem> tracks = Arrays.asList(new AudioItem(remote, "R", "", AudioItem.Type.PLAYLIST));
            // Passing null arrays makes expand use the tracks given to the constructor. When the
            // remote list cannot be fetched, build() returns null rather than a partial list.
            assertNull(new Playlist.Expander("id", tracks).expand(null, null, null, null).build());
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // CANCEL is started right after EXPAND. Only the first broadcast is awaited and only its
        // prefix is checked, since more may follow.
        String broadcasts = run(1, expand(R.array.Audio550584_track_files), job("CANCEL"));
        assertTrue(broadcasts, broadcasts.startsWith("ERROR CANCELLED_EXPANDING"));
        assertTrue(Audio550584_PlaylistManager.getLoadedPlaylist().items.isEmpty());
        // Cancelling while the remote list is being read (an endless stream stands in for it).
        List<AudioItem> tracks = Arrays.asList(new AudioItem("http://localhost:8765/stream", "S", "", AudioItem.Type.PLAYLIST));
        Playlist.Expander expander = new Playlist.Expander("id", tracks);
        // expand runs on its own thread because reading a response that never ends would block the
        // test.
        Thread worker = new Thread(() -> expander.expand(null, null, null, null));
        worker.start();
        // The pause lets the worker start reading before cancel. The 5-second join cap turns a
        // read that ignores cancel into a failed assertFalse instead of a hang.
        Thread.sleep(300);
        expander.cancel();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals(Playlist.Expander.State.CANCELLED, expander.state);
        assertNull(expander.build());
    }
}
