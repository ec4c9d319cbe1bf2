package com.torbero.JustinBieber.SongMusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio550584_PlaylistManager extends IntentService {

	// broadcast actions:
	private static final String ACTION_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	// intent actions:
	private static final String ACTION_INTENT_PREFIX = getActionPrefix() + "action.";
	private static final String ACTION_LOAD = ACTION_INTENT_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_INTENT_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_INTENT_PREFIX + "CANCEL";
	private static final String ACTION_SAVE = ACTION_INTENT_PREFIX + "SAVE";

	// Extras on intents:
	private static final String EXTRA_PREFIX = "com.torbero.JustinBieber.SongMusic.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// The preferences file used to store the status:
	private static final String PREFS_NAME = "com.torbero.JustinBieber.SongMusic.Audio550584.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives.
	 */
	private static Playlist loadedPlaylist = null;

	public Audio550584_PlaylistManager() {
		super("Audio550584_PlaylistManager");
	}

	/**
	 * Broadcast and intent action names share this prefix, so receivers must build their filters
	 * from it.
	 */
	public static String getActionPrefix() {
		return "com.torbero.JustinBieber.SongMusic.Audio550584.PlaylistManager.";
	}

	/**
	 * Create an Intent that can be used in a call to <code>startService()</code> to load a playlist file.
	 * @param context the current context.
	 * @param name the name of the playlist file.
	 * @return an Intent.
	 */
	static Intent createLoadIntent(Context context, String name) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio550584_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, name);
		// 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent defaults to
		// 86400000 ms (24 hours).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from file, updating the status as the loading progresses.
	 * Calls to this method involve file I/O and must be executed off the UI thread.
	 * @param name the name of the playlist file.
	 * @param maxAgeMillisecs the maximum acceptable age (in ms) for the loaded playlist.
	 * If the loaded playlist is older than the cut-off, the status is set to STALE
	 * and <code>null</code> is returned.
	 * @return a populated Playlist object (or <code>null</code> if no playlist was loaded).
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();

		Playlist pl = null;
		try {
			// Time is taken before loading, so the load time doesn't count toward the playlist's
			// age.
			final long now = System.currentTimeMillis();
			playlistFile.load(this, name);
			// A cancelled load returns null without changing the status; onHandleIntent then
			// reports CANCELLED_LOADING. A file that cannot be read as a playlist is ERROR_LOADING.
			if (playlistFile.isCancelled()) return pl;
			if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return pl;
			}
			final long age = now - playlistFile.createdMillis;
			// A negative age (created after now by this clock) is also stale. Example: a 24-hour
			// limit and a file 25 hours old give 90000000 > 86400000.
			if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			pl = new Playlist(playlistFile, this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(pl);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**
	 * Get the last-used Playlist (if any).
	 * @return the loaded/expanded Playlist (can be <code>null</code>).
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Read the last-saved status, without loading the playlist into memory.
	 * @param context the current context.
	 * @return the current PlaylistStatus (or UNKNOWN if no status has been saved).
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 *  Save the Playlist to file.
	 *  Calls to this method involve file I/O and must be executed off the UI thread.
	 * @param playlist a Playlist object.
	 * @param filename the name of the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves playlistFile alone, so a save in progress
		// is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);

		try {
			playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
			DataOutputStream output = null;
			try {
				output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistFile.write(output);
				playlistFile.state = Playlist.PlaylistFile.State.COMPLETED;
			} catch (IOException e) {
				playlistFile.state = Playlist.PlaylistFile.State.FAILED;
				// Rethrown so the outer catch records ERROR_SAVING. An IOException from flush or
				// close lands there too.
				throw e;
			} finally {
				if (output != null) {
					try {
						output.flush();
					} finally {
						output.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent mgrIntent = new Intent();
			mgrIntent.setAction(ACTION_PLAYLIST_SAVED);
			mgrIntent.addCategory(Intent.CATEGORY_DEFAULT);
			mgrIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(mgrIntent);
			// Returning here skips the error status and broadcast below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 *  Set the current status and store it in the preferences.
	 * @param status the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(PREFS_KEY_STATUS, status.name());
		// commit writes synchronously, so readStatus in other components sees the new value at
		// once.
		editor.commit();
	}

	/**
	 *  Notify all listeners that an error has occurred (and broadcast the specified playlist ID and filename, if any, associated with the error).
	 * @param filename the name of the playlist file associated with the error.
	 * @param playlistId the playlist ID associated with the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The current status is broadcast as part of the error notification:
		Intent mgrIntent = new Intent();
		mgrIntent.setAction(ACTION_ERROR);
		mgrIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so every caller calls setStatus before this.
		mgrIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			mgrIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			mgrIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(mgrIntent);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Set the loaded playlist (note that this DOES NOT notify any listeners).
	 * @param playlist a loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.state == Playlist.PlaylistFile.State.PENDING
					|| playlistFile.state == Playlist.PlaylistFile.State.RUNNING) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.Expander.State.PENDING
					|| expander.state == Playlist.Expander.State.RUNNING) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @param intent the Intent supplied to <code>startService</code>, containing the playlist-manager action to perform.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent mgrIntent = new Intent();
				mgrIntent.setAction(ACTION_PLAYLIST_LOADED);
				mgrIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before broadcasting so receivers calling getLoadedPlaylist see the new
				// playlist.
				loadedPlaylist = playlist;
				mgrIntent.putExtra(EXTRA_FILENAME, filename);
				mgrIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(mgrIntent);
				return;
			}
			Intent mgrIntent = new Intent();
			mgrIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			mgrIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
			// ERROR_LOADING.
			mgrIntent.putExtra(EXTRA_STATUS, status.name());
			mgrIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(mgrIntent);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion only works on a playlist already loaded or set through setLoadedPlaylist.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Missing extras give resource id 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty name. A null name passes this check, and
			// savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.Expander(playlist.id, playlist.tracks);
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypeResId);
					expander.name = playlist.name;
					expander.genre = playlist.genre;
					expander.description = playlist.description;
					expander.artwork = playlist.artwork;
					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, as loadedPlaylist does just below.
				AudioService.playlistExpanded(expanded);
				Intent mgrIntent = new Intent();
				mgrIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				mgrIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = expanded;
				mgrIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				broadcaster.sendBroadcast(mgrIntent);
				if (save) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// Do nothing here, because the 'cancel' command is handled in onStartCommand
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent runs queued work one
		// intent at a time. Waiting there would delay the cancel until the current load or
		// expansion had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping triggers onDestroy, which also cancels any pending or running expander.
			stopSelf();
		}

		// The super call must stay so IntentService queues the intent. A queued cancel reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

}
