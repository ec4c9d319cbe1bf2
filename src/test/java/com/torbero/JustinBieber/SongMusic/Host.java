/*
 * Gives the tests one Android host that starts fresh for each test. The constructor clears the
 * process-wide broadcast manager, the loaded playlist and both cache maps. It also installs media
 * info for every data source, mounts external storage and registers bind results for the audio
 * services. Tests then call await or advance, which hand started intents to their services through
 * pump. await also runs the main looper and destroys self-stopped services through reap, round
 * after round, until a condition holds or 10 s pass. service keeps one controller per class, so
 * every start and bind reaches the same instance.
 */
package com.torbero.JustinBieber.SongMusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, as Android would do it: the services that the app binds are
 * created and bound for real, each intent the app starts reaches its service (one instance per
 * class, as on a device; an IntentService works on its own thread), the media player knows every
 * source (3 s long, live streams without length), external storage is mounted and the stand-in
 * server runs on localhost:8765.
 */
final class Host {

    /**
     * The only source mediaInfo treats as a live stream.
     */
    static final String STREAM = "http://localhost:8765/stream";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class; reap removes entries, and the next use then creates a new
     * instance.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * startId counts every delivered start across all classes; lastStartIds keeps each class's
     * latest one so reap can match it against stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    Host() {
        try {
            // One LocalBroadcastManager lives as long as the process; a new run starts with none,
            // so that activities of earlier tests hear nothing.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the static field null, the next getInstance builds a new manager that has no
            // receivers.
            instance.set(null, null);
            StandInServer.ensureStarted();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Set to null before bindable below creates any service.
        Audio550584_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio550584_cache.dat", null);
        // Installed before any player exists, so every data source the app sets gets a length.
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AudioService binds the cache service as it is created.
        bindable(AudioCacheService.class, null);
        // AudioService answers both START and PLAY binds; pump drops START intents as binds only.
        bindable(AudioService.class, "com.torbero.JustinBieber.SongMusic.audio.action.START");
        bindable(AudioService.class, "com.torbero.JustinBieber.SongMusic.audio.action.PLAY");
    }

    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        if (!source.equals(DataSource.toDataSource(STREAM))) {
            // Every other source lasts 3000 ms, so a file ends after three seconds of clock time.
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        }
        // A live stream has no length and no end.
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        // Removing the event scheduled at the -1 length drops the completion, and the info event
        // at Integer.MAX_VALUE lies beyond any time a test reaches.
        live.events.remove(-1);
        live.scheduleInfoAtOffset(Integer.MAX_VALUE, 1, 0);
        return live;
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent builds and creates the service once; later calls return the same
        // instance until reap removes it.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create()).get();
    }

    /**
     * Uses the binder from the service's own onBind, so a bindService with this intent connects to
     * the instance the tests drive.
     */
    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service(cls).onBind(intent));
    }

    /** Delivers every intent started so far to its service (onStartCommand on the main thread). */
    void pump() {
        Intent intent;
        // Drains the queue of started services; each intent names its class through its component.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric lists bound intents too; a bind is not a start.
                boolean bind = cls == AudioCacheService.class ? intent.getAction() == null
                        : cls == AudioService.class && intent.getAction().endsWith(".START");
                if (!bind) {
                    lastStartIds.put(cls, ++startId);
                    service(cls).onStartCommand(intent, 0, startId);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ends each started service that stopped itself after its latest start, as Android does. */
    private void reap() {
        // The two audio services are never ended here. Other services end only when stopSelf named
        // their latest start id: after a start with id 5, stopSelf(4) keeps the service alive and
        // stopSelf(5) destroys it.
        services.entrySet().removeIf(e -> {
            ShadowService shadow = shadowOf(e.getValue().get());
            boolean stopped = e.getKey() != AudioService.class && e.getKey() != AudioCacheService.class
                    && shadow.isStoppedBySelf()
                    && Integer.valueOf(shadow.getStopSelfId()).equals(lastStartIds.get(e.getKey()));
            if (stopped) {
                e.getValue().destroy();
            }
            return stopped;
        });
    }

    /** Runs the main looper and the services until the condition holds (10 s at most). */
    void await(BooleanSupplier condition) {
        // Each round delivers intents before idling, so work they post runs in the same round. The
        // 10 ms sleep lets IntentService threads move on, and a timeout reports the playlist
        // manager's status.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            reap();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s; playlist manager: "
                        + Audio550584_PlaylistManager.readStatus(app));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the device clock run, e.g. for playback positions and blinking. */
    void advance(long millis) {
        // Runs the tasks due within millis on the main looper, moving its clock, then delivers
        // intents those tasks started; it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Starts the app from its launcher intent and waits until its playlist shows. */
    ActivityController<Audio550584> launch(Intent extras) {
        // Extras such as AutoPlayTrack ride on the package's launcher intent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup brings the activity through create, start and resume. The wait ends once the
        // recycler has an adapter with at least one row.
        ActivityController<Audio550584> controller = Robolectric.buildActivity(Audio550584.class, intent).setup();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
        return controller;
    }

    /** Lets the screen lay out its list, so that its rows exist as views. */
    static RecyclerView rows(Audio550584 activity) {
        // Idling 100 ms lets the posted layout pass run, so ViewHolders exist for the rows on
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity.findViewById(R.id.recycler);
    }
}
