/*
 * Drives AudioService directly under Robolectric, without any screen. Each test starts the service
 * with action intents, then checks three things: the broadcasts it sent, the playlist state it
 * shares, and the media player shadow it created. Host delivers those intents and runs the main
 * looper until the service leaves Preparing. setUp must run before every test. It captures the
 * newest ShadowMediaPlayer, registers one receiver for the five service broadcasts, and gives the
 * service a four-track playlist: two local files, a web file and a live stream. Events pile up in
 * order, so tests clear them before the part they check.
 */
package com.torbero.JustinBieber.SongMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The service's rules: broadcasts, advancing at a track's end, positions, cached files, errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of the service's actions ("audio.action."), extras ("extra.") and broadcasts
     * ("broadcast."), so every name in the tests is built from it.
     */
    private static final String APP = "com.torbero.JustinBieber.SongMusic.";
    /**
     * The web track's address; the cached-file and error tests compare data sources and register
     * an exception against it.
     */
    private static final String WEB = "http://localhost:8765/audio/song3.wav";
    /**
     * Host must exist first, since the two service fields below are created through it; they are
     * the same single instances that receive the intents Host delivers.
     */
    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    /** Broadcasts as "NAME value". */
    private final List<String> events = new ArrayList<>();
    /**
     * Replaced by the create listener each time the service builds a new MediaPlayer, so tests
     * read it only after the play they care about.
     */
    private ShadowMediaPlayer player;
    private Playlist list;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(APP + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, e.g. an action ending in
                // "broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
                String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                Bundle extras = intent.getExtras();
                // Each extra's value is appended after a space, in the bundle's key order, except
                // keys ending in PLAYER_TYPE. So "STATE_CHANGED Playing" carries only the state,
                // and an intent with no other extras leaves the bare name, as TRACK_CHANGED does.
                for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                    event += key.endsWith("PLAYER_TYPE") ? "" : " " + extras.get(key);
                }
                events.add(event);
            }
        }, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.path = "Audio550584/playlist_992972_781143_550584";
        // Titles become the now-playing text ("One" for index 0); only index 3 is typed "stream",
        // and it is the source Host's media info makes endless.
        list = builder.setTracks(new String[] { "track1.wav", "track2.wav", WEB, "http://localhost:8765/stream" },
                new String[] { "One", "Two", "Web", "Radio" }, new String[] { "", "", "", "" },
                new String[] { "file", "file", "file", "stream" }).build();
        service.setPlaylist(list);
    }

    /**
     * Starts the service the way a client would, then waits until the service is no longer
     * Preparing. Callers pass -1 when the action needs no track index.
     */
    private void send(String action, int index) {
        host.app.startService(new Intent(APP + "audio.action." + action, null, host.app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", index));
        host.await(() -> service.getState() != AudioService.PlaybackState.Preparing);
    }

    /**
     * Ends the current track as the player would, then waits the same way, since the service may
     * prepare a following track.
     */
    private void complete() {
        player.invokeCompletionListener();
        host.await(() -> service.getState() != AudioService.PlaybackState.Preparing);
    }

    @Test
    public void stateBroadcastsFollowTheCommands() {
        send("PLAY", 0);
        // Playing index 0 reports the track change first, then Preparing, the now-playing text and
        // Playing, in that order.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED One",
                "STATE_CHANGED Playing"), events);
        // The playlist's playerState follows the service's state.
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        events.clear();
        send("PAUSE", -1);
        send("PLAY", -1);
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), events);
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
        // After a stop both duration and position read -1.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getPosition());
        // Index 9 lies beyond the four tracks, and the service stays stopped.
        send("PLAY", 9);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackEndGoesOnPerRepeatAndShuffle() {
        send("PLAY", 3);
        // The stream ends before any repeat mode is set, which leaves the service stopped.
        complete();
        assertTrue(service.isStopped());
        // With ONE_TRACK, 3000 ms of clock lets the 3000 ms file end; it starts over, so the index
        // stays 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        host.advance(3000);
        host.await(service::isPlaying);
        assertEquals(1, list.getCurrentIndex());
        // With ALL_TRACKS, the end of the last track, index 3, wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 3);
        complete();
        assertEquals(0, list.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
        // Under shuffle the end follows shuffleOrder: started at its first entry, playback goes on
        // at its second entry rather than the next index.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        send("PLAY", list.shuffleOrder.get(0));
        complete();
        assertEquals(list.shuffleOrder.get(1).intValue(), list.getCurrentIndex());
    }

    @Test
    public void positionsAreKeptAndResumed() {
        send("PLAY", 0);
        // Pausing after 1200 ms saves the position in the cache item of track1.wav; the delta of
        // 50 ms allows for clock steps.
        host.advance(1200);
        send("PAUSE", -1);
        int stored = cache.getItem("track1.wav").progress;
        assertEquals(1200, stored, 50);
        send("STOP", -1);
        events.clear();
        // Playing the same track again seeks to the saved position and broadcasts it.
        send("PLAY", 0);
        assertEquals(stored, service.getPosition());
        assertTrue(events.contains("POSITION_CHANGED " + stored));
        // Letting the track play to its 3000 ms end resets the saved progress to 0.
        host.advance(3000);
        assertEquals(0, cache.getItem("track1.wav").progress);
    }

    @Test
    public void aCachedFileIsPlayedInsteadOfTheAddress() {
        // Before any download, track 2 plays from its address and counts as streaming.
        send("PLAY", 2);
        assertEquals(DataSource.toDataSource(WEB), player.getDataSource());
        assertTrue(service.isStreaming());
        // Once the cache marks it downloaded with a local path, a fresh play after the stop takes
        // the file and no longer streams.
        cache.setDownloadedFlag(WEB, true);
        cache.cache.setFilePath(WEB, "/sdcard/song3.wav");
        send("STOP", -1);
        send("PLAY", 2);
        assertEquals(DataSource.toDataSource("/sdcard/song3.wav"), player.getDataSource());
        assertFalse(service.isStreaming());
    }

    @Test
    public void errorsStopAndAreBroadcastAfterStreamRetries() {
        // The exception registered for the web address makes preparing fail. The service stops and
        // broadcasts the title with the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB), new IOException("no route"));
        send("PLAY", 2);
        assertTrue(service.isStopped());
        assertEquals("ERROR Unable to play Web (no route)", events.get(events.size() - 1));
        // On the stream, each of the first three player errors restarts playback and raises
        // retryCount by one, so the loop waits for Playing after every error.
        send("PLAY", 3);
        for (int i = 1; i <= 3; i++) {
            player.invokeErrorListener(1, 0);
            host.await(service::isPlaying);
            assertEquals(i, service.retryCount);
        }
        // The fourth error stops the service, and the message carries the error's what and extra
        // codes.
        player.invokeErrorListener(1, 0);
        host.await(service::isStopped);
        assertEquals("ERROR Unable to play Radio (1, 0)", events.get(events.size() - 1));
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItFirst() {
        // No playlist is set, so this request carries the playlist id and a PendingIntent to load
        // it. onStartCommand is called directly with start id 1, and sending the PendingIntent
        // shows up as the next started service.
        service.setPlaylist(null);
        host.pump();
        Intent load = Audio550584_PlaylistManager.createLoadIntent(host.app, "Audio550584_playlist.json");
        service.onStartCommand(new Intent(APP + "audio.action.PLAY").putExtra(APP + "extra.TRACK_INDEX", 1)
                .putExtra(APP + "extra.PLAYLIST_ID", list.id)
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(load.getAction(), shadowOf(host.app).getNextStartedService().getAction());
        // Handing the loaded playlist to playlistLoaded lets the held play of index 1 go ahead.
        AudioService.playlistLoaded(list);
        host.await(service::isPlaying);
        assertSame(list, service.getPlaylist());
        assertEquals("Two", service.getNowPlayingText());
    }
}
