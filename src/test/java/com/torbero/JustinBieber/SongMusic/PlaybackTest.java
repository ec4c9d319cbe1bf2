/*
 * Exercises playback end to end through the Audio550584 screen. Each test launches it through
 * Host, which waits until the list has rows. It then acts through views, menu items and the seek
 * bar listener, and checks both the screen and the single AudioService that Host hands out. Every
 * helper wraps its action in host.await, so started intents reach the service and the main looper
 * runs before assertions. tap goes further and waits for playback. setUp installs a create
 * listener that keeps player on the newest ShadowMediaPlayer, so errors and completions go to the
 * current track.
 */
package com.torbero.JustinBieber.SongMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 3's jobs, each through Audio550584 as the app joins it to the running AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    private ShadowMediaPlayer player;
    private Audio550584 activity;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    /**
     * Fetched after launch; Host keeps one instance per class, so this is the service the screen's
     * intents reached.
     */
    private void launch(Intent extras) {
        activity = host.launch(extras).get();
        service = host.service(AudioService.class);
    }

    private void tap(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(row);
        // Scrolling first and idling through Host.rows makes the row's ViewHolder exist; for a row
        // never laid out findViewHolderForAdapterPosition would give null.
        Host.rows(activity).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.await(service::isPlaying);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // A condition that always holds makes await run exactly one round: deliver intents, idle
        // the looper, reap.
        host.await(() -> true);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.await(() -> true);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The screen keeps shuffle and repeat modes in this preferences file under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("com.torbero.JustinBieber.SongMusic.AudioActivity", 0);
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() {
        launch(null);
        tap(0);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // Host's media info gives every file 3000 ms, shown as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        // After 2500 ms the time shows 0:02, so seconds are cut, not rounded, while the seek bar
        // counts milliseconds.
        host.advance(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        RecyclerView rows = Host.rows(activity);
        // Only the playing row shows its state view; the others keep its space as INVISIBLE.
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_state).getVisibility());
        // The web file and the live stream are played by their addresses.
        tap(2);
        assertEquals(DataSource.toDataSource("http://localhost:8765/audio/song3.wav"), player.getDataSource());
        // The stream has no length, so the service counts it as streaming.
        tap(3);
        assertEquals(DataSource.toDataSource("http://localhost:8765/stream"), player.getDataSource());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseBlinksPlayResumesAndStopEnds() {
        launch(null);
        tap(0);
        host.advance(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused the current time blinks: 500 ms later its visibility differs.
        int shown = visibility(R.id.time_current);
        host.advance(500);
        assertNotEquals(shown, visibility(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming keeps the paused position within 50 ms, and the blinking time is shown again.
        assertEquals(position, service.getPosition(), 50);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveThroughTheService() {
        launch(null);
        tap(0);
        // Next and prev each start a new track, so the test waits for Playing before reading the
        // title.
        click(R.id.next);
        host.await(service::isPlaying);
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        host.await(service::isPlaying);
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch(null);
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true, as a drag would, seeks the service to 1500 ms,
        // which the screen shows as 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.await(() -> true);
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleIsSharedWithTheServiceAndKept() {
        launch(null);
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // A second launch reads the stored mode, and after a new tap the service still shuffles.
        launch(null);
        tap(1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void repeatButtonCyclesAndTheMenuChecksTheMode() {
        launch(null);
        // The repeat button cycles ONE_TRACK, ALL_TRACKS, OFF; each click shows the matching toast
        // and stores the enum's name under REPEAT_MODE.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
        }
        // The menu sets the mode directly, and onPrepareOptionsMenu then checks the item that
        // matches it.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsWhatPlaysAndGoToCurrentTrackToasts() {
        launch(null);
        tap(1);
        menu(R.id.share);
        // Share starts an ACTION_SEND activity whose text names the playing title.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Evening Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRebuiltScreenPlaysTheSameTrackAgain() {
        ActivityController<Audio550584> screen = host.launch(null);
        activity = screen.get();
        service = host.service(AudioService.class);
        tap(1);
        // Two recreations in a row show the current track survives more than one rebuild; each
        // rebuilt screen must have its adapter before the next step.
        for (int i = 0; i < 2; i++) {
            // A rotation: the new screen gets its list back from the playlist file.
            Audio550584 rebuilt = screen.recreate().get();
            host.await(() -> Host.rows(rebuilt).getAdapter() != null);
            activity = rebuilt;
        }
        click(R.id.pause);
        click(R.id.play);
        host.await(service::isPlaying);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
    }

    @Test
    public void aTrackThatStartedWhileAwayGoesOnAfterReturning() {
        ActivityController<Audio550584> screen = host.launch(null);
        activity = screen.get();
        service = host.service(AudioService.class);
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio550584_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio550584_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        // DEFAULT is added so that broadcasts carrying that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        tap(0);
        // Two rounds: the first expects track 1 after track 0 ends, the second track 2 after track
        // 1. broadcasts is cleared so each wait sees only this round's save and load.
        for (String next : new String[] { "Evening Tone", "Web Song" }) {
            // Away from the screen: the list is saved, and the track ends so that the next starts.
            broadcasts.clear();
            screen.stop();
            host.await(() -> broadcasts.contains("PLAYLIST_SAVED"));
            player.invokeCompletionListener();
            host.await(service::isPlaying);
            screen.restart();
            host.await(() -> broadcasts.contains("PLAYLIST_LOADED"));
            click(R.id.pause);
            click(R.id.play);
            host.await(service::isPlaying);
            // After pause and play on the restarted screen, the service must still hold the track
            // that began while away.
            assertEquals(next, service.getCurrentItem().title);
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The AutoPlayTrack extra on the launcher intent starts row 1 without a tap.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        host.await(service::isPlaying);
        assertEquals("Evening Tone", text(R.id.track_title));
    }

    @Test
    public void aPlayerErrorShowsInTheTitle() {
        launch(null);
        tap(0);
        // An error with what 1 and extra -1004 stops the service. The title then shows the track
        // name with both codes.
        player.invokeErrorListener(1, -1004);
        host.await(() -> true);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning Tone (1, -1004)", text(R.id.track_title));
    }
}
