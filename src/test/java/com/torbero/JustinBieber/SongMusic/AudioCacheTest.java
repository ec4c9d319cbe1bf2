/*
 * Exercises the audio cache end to end under Robolectric. It sends context-menu commands to
 * Audio550584 by group and item id, sends intents to AudioCacheService and FileDownloader, and
 * drives AudioCacheMap directly. A receiver records every cache broadcast into seen, adding the
 * download notification's progress after each PROGRESS. A media info provider logs into played
 * each source the player opens. Tests then assert on the order of events and on what was played.
 * Host supplies the application, services and launching, and its await waits for a condition.
 */
package com.torbero.JustinBieber.SongMusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;
import java.io.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.torbero.JustinBieber.SongMusic.CacheItem.CacheState;

/** Issue 7: the audio cache, driven through the activity's context items 11-19 and the service's intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes every action and extra name. SONG is the web track at row 2, on a localhost URL
     * at port 8765.
     */
    static final String P = "com.torbero.JustinBieber.SongMusic.", SONG = "http://localhost:8765/audio/song3.wav";
    Host host;
    AudioCacheService cache;
    /**
     * Copy-on-write lists can be streamed and printed by the test thread while broadcasts and the
     * player append to them.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();
    final List<DataSource> played = new CopyOnWriteArrayList<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            // Each entry is the action with P stripped, plus any error message, e.g.
            // "FileDownloader.broadcast.ERROR Unacceptable content type text/html".
            seen.add(intent.getAction().substring(P.length()) + (error != null ? " " + error : ""));
            if (intent.getAction().endsWith("PROGRESS")) {
                // The notification is read while the PROGRESS broadcast is handled, so the log
                // shows its progress right after each PROGRESS entry.
                Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                seen.add("notified " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }
    };

    @Before
    public void setUp() {
        host = new Host();
        // Every data source the player sets passes through here before Host.mediaInfo answers for
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return Host.mediaInfo(source);
        });
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.SAVED"}) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    static void select(Audio550584 activity, int group, int index) {
        // The item id is the row and the group id the command. onContextItemSelected is called
        // directly, without opening a menu.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Uses the map's own write and read formats to seed and inspect cache files on disk.
     */
    static void writeMap(File file, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            map.write(out);
        }
    }

    static AudioCacheMap readMap(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void bindingMovesToSharedFileMergesActivityFileAndSyncs() throws IOException {
        AudioCacheMap shared = new AudioCacheMap(null), old = new AudioCacheMap(null);
        // SONG is flagged downloaded with a file name, but no file is written. track2 is marked
        // PLAYING before anything has played. The await below expects both to be undone after the
        // merge.
        shared.setDownloaded(SONG, true);
        shared.setFilePath(SONG, "song3.wav");
        shared.setStatus("track2.wav", CacheState.PLAYING);
        AudioCacheService.putCacheMap("audio_cache.dat", shared);
        old.setProgress("track1.wav", 1234);
        // The older per-activity file carries only a progress of 1234 for track1, which must
        // survive the move into the shared map.
        File oldFile = host.app.getFileStreamPath("Audio550584_cache.dat");
        writeMap(oldFile, old);

        host.launch(null);
        // The old file's deletion marks the move into audio_cache.dat, and wasNotFound below
        // confirms it is recorded as gone.
        host.await(() -> !oldFile.exists());
        // The sync waits for the playlist, which arrives after the first connect.
        host.await(() -> cache.getItem("track1.wav").progress == 1234
                && !cache.isCached(SONG) && cache.cache.getState("track2.wav") == CacheState.STOPPED);
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio550584_cache.dat"));
    }

    @Test
    public void downloadFetchesTrackIntoCacheDirectory() {
        select(host.launch(null).get(), 12, 2);
        // Checked straight after the menu call, with no wait.
        assertEquals(CacheState.QUEUED, cache.cache.getState(SONG));
        host.await(() -> cache.isCached(SONG));
        File file = new File(cache.getFilePath(SONG));
        assertEquals(new File(cache.cache.getDirectory(), "song3.wav"), file);
        assertEquals(new File("stubs/server/audio/song3.wav").length(), file.length());
        assertEquals(CacheState.DOWNLOADED, cache.cache.getState(SONG));
        // Loader broadcasts are dropped before comparing. The rest must open with DOWNLOADING and
        // PROGRESS and close with the full-size notification and DOWNLOADED.
        String log = seen.stream().filter(s -> !s.contains("Loader")).collect(Collectors.toList()).toString();
        assertTrue(log, log.startsWith("[FileDownloader.broadcast.DOWNLOADING, FileDownloader.broadcast.PROGRESS")
                && log.endsWith("notified 24126/24126, FileDownloader.broadcast.DOWNLOADED]"));
    }

    @Test
    public void downloadAndPlayStartsPlayerOnDownloadedFile() {
        select(host.launch(null).get(), 11, 2);
        AudioService audio = host.service(AudioService.class);
        host.await(() -> audio.isPlaying() && SONG.equals(audio.getCurrentItem().uri));
        // The player received the cached file's path, not the web URL, so group 11 plays the
        // download itself.
        assertTrue(played.contains(DataSource.toDataSource(cache.getFilePath(SONG))));
    }

    /** The titles of a row's context menu, closed again. */
    static List<String> entries(Audio550584 activity, int row) {
        ListView list = TrackInfoTest.menu(activity, row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((MenuItem) list.getItemAtPosition(i)).getTitle().toString());
        }
        // The menu is dismissed so that each call starts with no menu open.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    @Test
    public void contextMenuOffersTheCacheEntriesThatFit() {
        Audio550584 activity = host.launch(null).get();
        // Row 3 becomes a live stream only once the remote entry has expanded, so its menu is read
        // after that.
        host.await(() -> TrackInfoTest.item(activity, 3).type.isLiveStream());
        String common = "Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, ";
        // The first five entries are common to every row. Only the web track at row 2 adds the
        // download entries.
        assertEquals("[" + common + "Download and play, Download, Rewind]", entries(activity, 2).toString());
        assertEquals("[" + common + "Rewind]", entries(activity, 0).toString());
        assertFalse(entries(activity, 3).contains("Rewind"));

        TrackInfoTest.pick(activity, 2, R.string.audio_context_menu_download);
        assertTrue(entries(activity, 2).containsAll(List.of("Cancel download", "Rewind")));
        host.await(() -> cache.isCached(SONG));
        List<String> cached = entries(activity, 2);
        assertTrue(cached.toString(), cached.contains("Delete download") && !cached.contains("Download"));
        File file = new File(cache.getFilePath(SONG));
        TrackInfoTest.pick(activity, 2, R.string.audio_context_menu_delete_download);
        // Delete download removes both the file and the cached flag, after which Download is
        // offered again.
        host.await(() -> !file.exists() && !cache.isCached(SONG));
        assertTrue(entries(activity, 2).contains("Download"));

        // Rewind on row 0 resets track1's stored progress from 900 to 0 synchronously, with no
        // await.
        cache.setProgress("track1.wav", 900);
        TrackInfoTest.pick(activity, 0, R.string.audio_context_menu_rewind);
        assertEquals(0, cache.getItem("track1.wav").progress);
    }

    @Test
    public void onlyAStartedDownloadHoldsTheForegroundAndTheSave() {
        select(host.launch(null).get(), 12, 2);
        host.await(() -> seen.contains("AudioCache.broadcast.SAVED"));
        cache.downloadDefault(SONG); // already in the cache
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download refuses and returns false, and the service must not stay
        // in the foreground.
        assertFalse(cache.download(SONG, true, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // seen is cleared so the await below waits for a new SAVED, not the one from the first
        // download.
        seen.clear();
        cache.download(SONG, true, false, null);
        host.await(() -> seen.contains("AudioCache.broadcast.SAVED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDeleteRewindAndPlayControls() {
        Audio550584 activity = host.launch(null).get();
        select(activity, 12, 2);
        select(activity, 13, 2);
        // Group 12 queues the download and group 13 cancels it, so the entry ends CANCELLED and
        // not cached.
        host.await(() -> cache.cache.getState(SONG) == CacheState.CANCELLED);
        assertFalse(cache.isCached(SONG));

        select(activity, 12, 2);
        host.await(() -> cache.isCached(SONG));
        File file = new File(cache.getFilePath(SONG));
        // Group 19 deletes the downloaded file, and DELETED is broadcast once it is gone.
        select(activity, 19, 2);
        host.await(() -> seen.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists() || cache.isCached(SONG));

        AudioService audio = host.service(AudioService.class);
        // On row 0, group 14 starts playback, 18 rewinds, 16 pauses, 15 resumes and 17 stops, each
        // confirmed by awaiting the player state.
        select(activity, 14, 0);
        host.await(audio::isPlaying);
        // Advancing the clock one second moves the position off 0, so the rewind check below is
        // meaningful.
        host.advance(1000);
        cache.setProgress("track2.wav", 900);
        select(activity, 18, 0);
        // Rewinding rows 0 and 1 clears both tracks' progress; track2 was given 900 just above.
        select(activity, 18, 1);
        host.await(() -> audio.getPosition() == 0);
        assertEquals(0, cache.getItem("track1.wav").progress);
        assertEquals(0, cache.getItem("track2.wav").progress);
        select(activity, 16, 0);
        host.await(audio::isPaused);
        select(activity, 15, 0);
        host.await(audio::isPlaying);
        select(activity, 17, 0);
        host.await(audio::isStopped);
    }

    @Test
    public void cacheFileSurvivesRestartAndOtherFileGetsItsDownload() throws IOException {
        // Registers the live map under audio_cache.dat and makes that file current, then seeds
        // SONG with a path and progress 777.
        AudioCacheService.putCacheMap("audio_cache.dat", cache.cache);
        cache.setCurrentFile("audio_cache.dat", false);
        cache.setDownloadedFlag(SONG, true);
        cache.cache.setFilePath(SONG, "song3.wav");
        cache.setProgress(SONG, 777);
        // SAVE_CACHE writes the map, and the SAVED broadcast marks the write as done.
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.await(() -> seen.contains("AudioCache.broadcast.SAVED"));

        host.services.remove(AudioCacheService.class).destroy();
        // With the service destroyed and the registered map cleared, the restarted service can get
        // SONG only by reading the file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.setCurrentFile("audio_cache.dat", false);
        host.await(() -> restarted.isCached(SONG));
        assertEquals(777, restarted.getItem(SONG).progress);
        seen.clear();
        // A file that does not exist produces the loader's FILE_NOT_FOUND broadcast.
        restarted.setCurrentFile("missing.dat", false);
        host.await(() -> seen.contains("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));

        restarted.setCurrentFile("other.dat", false);
        // The download starts while other.dat is current and finishes after the switch back. The
        // updater still records it in other.dat, as the file read below shows.
        restarted.downloadDefault(SONG);
        restarted.setCurrentFile("audio_cache.dat", false);
        host.await(() -> seen.contains("AudioCacheUpdater.broadcast.SAVED"));
        AudioCacheMap other = readMap(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.isCached(SONG));
        assertTrue(new File(other.getFilePath(SONG)).exists());
    }

    @Test
    public void downloaderErrorPathsAndCancel() {
        String html = "http://localhost:8765/index.html", dead = "http://localhost:1/song.wav", stream = "http://localhost:8765/stream";
        // An HTML page is rejected by its content type, and port 1 on localhost is expected to
        // refuse the connection. Both end in ERROR with no file left behind.
        cache.downloadDefault(html);
        cache.downloadDefault(dead);
        host.await(() -> cache.cache.getState(html) == CacheState.ERROR && cache.cache.getState(dead) == CacheState.ERROR);
        assertFalse(new File(cache.getFilePath(html)).exists());
        assertTrue(seen.toString(), seen.toString().contains("FileDownloader.broadcast.ERROR Unacceptable content type text/html"));

        cache.downloadDefault(stream);
        // The stream download is cancelled while still DOWNLOADING, through FileDownloader's
        // CANCEL intent naming it in FROM_URI, and the partial file is removed.
        host.await(() -> cache.cache.getState(stream) == CacheState.DOWNLOADING);
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", stream));
        host.await(() -> cache.cache.getState(stream) == CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(stream)).exists());
    }

    @Test
    public void mapRules() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        List<String> changes = new CopyOnWriteArrayList<>();
        // The listener sees only real changes, so the repeated QUEUED adds no second entry.
        map.statusListener = (uri, state) -> changes.add(uri + " " + state);
        assertEquals(CacheState.NONE, map.getState(SONG));
        map.setStatus(SONG, CacheState.QUEUED);
        map.setStatus(SONG, CacheState.QUEUED);
        map.setStatus(SONG, CacheState.DOWNLOADING);
        assertEquals("[" + SONG + " QUEUED, " + SONG + " DOWNLOADING]", changes.toString());

        File dir = new File(map.getDirectory()), first = new File(dir, "song3.wav");
        // A saving path is the cache directory plus the URL's last segment. Another URL with the
        // same name gets "song3-1.wav", while SONG keeps its own path.
        assertEquals(first.getPath(), map.getSavingPath(SONG));
        map.setFilePath(SONG, first.getPath());
        map.setDownloaded(SONG, true);
        // The entry stores only the base name even though a full path was given. getFilePath finds
        // the entry by that name as well as by URL.
        assertEquals("song3.wav", map.getItem(SONG).filename);
        assertEquals(first.getPath(), map.getFilePath(SONG));
        assertEquals(first.getPath(), map.getFilePath("song3.wav"));
        assertEquals(new File(dir, "song3-1.wav").getPath(), map.getSavingPath("http://other/song3.wav"));
        assertEquals(first.getPath(), map.getSavingPath(SONG));

        other.setStatus(SONG, CacheState.PLAYING);
        other.setProgress(SONG, 5);
        other.setProgress("b", 7);
        map.setProgress("c", 9);
        // Merging keeps map's download and path, takes other's PLAYING state and combines
        // progress: SONG 5 and b 7 from other, c 9 from map, totalling 21.
        map.mergeFrom(other);
        assertTrue(map.isCached(SONG));
        assertEquals(first.getPath(), map.getFilePath(SONG));
        assertEquals(CacheState.PLAYING, map.getState(SONG));
        assertEquals(5 + 7 + 9, map.getItem(SONG).progress + map.getItem("b").progress + map.getItem("c").progress);

        File file = File.createTempFile("map", ".dat");
        // The written map reads back with all three entries, and SONG's filename, state and
        // progress of 5 are intact.
        writeMap(file, map);
        AudioCacheMap back = readMap(file);
        assertTrue(back.isCached(SONG) && back.hasEntry("b") && back.hasEntry("c"));
        assertEquals(map.getItem(SONG).filename + map.getState(SONG) + 5, back.getItem(SONG).filename + back.getState(SONG) + back.getItem(SONG).progress);
    }
}
