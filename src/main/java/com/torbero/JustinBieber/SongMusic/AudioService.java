/*
 * Plays the tracks of a Playlist through one reused MediaPlayer, driven by start commands (PLAY,
 * PAUSE, STOP, PREVIOUS, NEXT) and by the player's prepared, completion and error callbacks. A
 * PLAY for a playlist that is not loaded is parked in pendingPlay until playlistLoaded delivers
 * that playlist on the main thread. startTrack picks a cached file, an asset or the raw uri and
 * prepares it asynchronously. onPrepared then seeks to the progress saved in the cache service and
 * starts. Every state change is copied into the playlist and broadcast locally.
 */
package com.torbero.JustinBieber.SongMusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with a MediaPlayer and reports its state to the screen through
 * local broadcasts. Positions of paused or stopped tracks are kept by the audio cache service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.torbero.JustinBieber.SongMusic.";
    private static final String ACTION = PACKAGE + "audio.action.";
    private static final String BROADCAST = PACKAGE + "broadcast.";
    private static final String EXTRA = PACKAGE + "extra.";
    /** Times a failing live stream is started again before the error is shown. */
    private static final int MAX_RETRIES = 3;

    /** The running instance, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /** Stream restarts since the last explicit command; the screen resets it. */
    int retryCount;
    /**
     * Main-thread handler that moves playlist deliveries off the manager's worker thread onto the
     * thread that handles start commands and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next reset; position, duration and seek calls check it
     * because the player is not ready before then.
     */
    private boolean prepared;
    private boolean streaming;
    /** Set when focus was lost for a while during playback: playback resumes on regaining it. */
    private boolean resumePlayback;
    /**
     * Taken from the last PLAY command (kept when the extra is absent) and sent with every
     * STATE_CHANGED.
     */
    private int playerType;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** A PLAY request waiting for its playlist to be loaded. */
    private Intent pendingPlay;
    /**
     * null until the binding connects and again after it drops; every use tests for null, and
     * without the cache no cached file is used and no position is restored or saved.
     */
    private AudioCacheApi cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = (AudioCacheApi) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts the cache service if needed; the connection arrives later, so
        // the first tracks may start while cache is still null.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (player != null) {
            player.release();
            player = null;
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getActionPlay().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Example: while playlist "A" is loaded, a PLAY for "B" is parked; a PLAY with no id,
            // or with "A", plays at once.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // Played once the manager delivers that playlist through playlistLoaded.
                pendingPlay = intent;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    if (load != null) {
                        // With no load intent the request waits until some delivery of that
                        // playlist arrives.
                        load.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent cannot deliver the playlist, so the parked request
                    // is dropped.
                    pendingPlay = null;
                }
            } else {
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            }
        } else if (getActionPause().equals(action)) {
            pause();
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (playlist != null && getActionPrevious().equals(action)) {
            startTrack(playlist.previous());
        } else if (playlist != null && getActionNext().equals(action)) {
            startTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        return START_NOT_STICKY;
    }

    String getActionPlay() {
        return ACTION + "PLAY";
    }

    String getActionPause() {
        return ACTION + "PAUSE";
    }

    String getActionStop() {
        return ACTION + "STOP";
    }

    String getActionPrevious() {
        return ACTION + "PREVIOUS";
    }

    String getActionNext() {
        return ACTION + "NEXT";
    }

    /** The playlist manager loaded a playlist (on its worker thread). */
    static void playlistLoaded(final Playlist loaded) {
        // The volatile field is read once so the posted task acts on that same instance;
        // deliveries made while no service is running are dropped.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(loaded);
                }
            });
        }
    }

    /** The playlist manager expanded a playlist (on its worker thread). */
    static void playlistExpanded(Playlist expanded) {
        playlistLoaded(expanded);
    }

    private void onPlaylistArrived(Playlist loaded) {
        // Only a playlist whose id matches the parked request replaces the current one; other
        // deliveries are ignored.
        if (pendingPlay != null && ObjectUtils.equal(loaded.id, pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
            int index = pendingPlay.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            pendingPlay = null;
            setPlaylist(loaded);
            play(index);
        }
    }

    /** Plays track index (-1: the playlist's current one); a paused current track resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: with no current index (any negative value), track 0 is played.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Both the index and the uri must match, so a different item now at that index starts
        // fresh. A paused current track resumes, a playing or preparing one is left alone, and any
        // other case restarts through startTrack.
        boolean current = index == playlist.getCurrentIndex() && AudioItem.isSameItem(currentItem, playlist.getItem(index));
        if (current && state == PlaybackState.Paused) {
            start();
        } else if (!current || state == PlaybackState.Stopped) {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item stops playback, and nothing is prepared.
        if (item == null) {
            stop();
            return;
        }
        // The index and currentItem change before preparing, so the broadcasts below, onPrepared
        // and onError all refer to the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        prepared = false;
        if (player == null) {
            // Created once and reused; reset returns an existing player to its idle state, which
            // setDataSource requires.
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        boolean cached = cache != null && cache.isCached(item.uri);
        // Example: an uncached web file or an uncached live stream counts as streaming; a cached
        // file, an asset or a local path does not.
        streaming = !cached && (item.type.isLiveStream() || item.isWebUrl());
        // Listeners get TRACK_CHANGED first, then the Preparing state, then the new title.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (cached) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; openFd works only on
                // assets stored uncompressed.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps what it needs once setDataSource returns, so the descriptor is
                // closed here.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later through the player's callbacks.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to open or set the source becomes an ERROR broadcast; a null exception
            // message is shown as "null".
            fail(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Live streams always start at 0; other tracks resume at the progress stored in the cache.
        int position = cache != null && !currentItem.type.isLiveStream() ? cache.getItem(currentItem.uri).progress : 0;
        // Example: 30000 ms saved in a 200000 ms track seeks there and broadcasts the position; a
        // saved value at or past the end starts the track from the beginning.
        if (position > 0 && position < mp.getDuration()) {
            mp.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track's saved progress goes back to 0 so it next starts from the top; nothing
        // is written when it is already 0.
        if (cache != null && cache.getItem(currentItem.uri).progress != 0) {
            cache.setProgress(currentItem.uri, 0);
        }
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        // -1 means no track follows, so playback ends in Stopped on the finished track.
        if (next == -1) {
            prepared = false;
            setState(PlaybackState.Stopped);
        } else {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: with retryCount at 0, a live stream's first three errors each restart the same
        // track and the fourth is reported; file tracks fail on their first error.
        if (currentItem.type.isLiveStream() && retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack(playlist.getCurrentIndex());
        } else {
            fail(what + ", " + extra);
        }
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    /** Stops and sends ERROR, whose message the screen shows as its title. */
    private void fail(String reason) {
        // Reached only after startTrack has created the player, so player is not null here.
        player.reset();
        prepared = false;
        setState(PlaybackState.Stopped);
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, getNowPlayingText(), reason)));
    }

    @Override
    public void onAudioFocusChange(int change) {
        // Regained focus resumes only a track that a temporary loss paused; the flag is cleared in
        // either case.
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumePlayback && state == PlaybackState.Paused) {
                start();
            }
            resumePlayback = false;
        } else if (state == PlaybackState.Playing) {
            pause();
            // A permanent loss pauses for good; a transient loss, ducking included, pauses and
            // marks playback to resume when focus returns.
            resumePlayback = change != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    /**
     * The result of the focus request is not checked; playback starts either way.
     */
    private void start() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // Saved after pausing, so the stored position is where playback actually stopped.
            savePosition();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The position is saved before reset, which discards it; audio focus is given up only here,
     * while pause keeps it.
     */
    private void stop() {
        if (state != PlaybackState.Stopped) {
            savePosition();
            player.reset();
            prepared = false;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
            setState(PlaybackState.Stopped);
        }
    }

    private void savePosition() {
        // A position can be read only from a prepared player, and live streams never store one.
        if (prepared && cache != null && !currentItem.type.isLiveStream()) {
            cache.setProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist holds a copy of the state so code that has only the playlist can read
            // it.
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }

    void seekTo(int millis) {
        // Seeks made before preparation are dropped, and nothing is broadcast.
        if (prepared) {
            player.seekTo(millis);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    /** The current track's title (its address when untitled), or the "no track" text. */
    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Length of the current track in ms, -1 when unknown. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Position in the current track in ms, -1 when unknown. */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track is played from the network (a live stream or an uncached web file). */
    boolean isStreaming() {
        return currentItem != null && streaming;
    }

    PlaybackState getState() {
        return state;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist takes the current state at once, replacing whatever value it
            // held before.
            playlist.playerState = state;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
