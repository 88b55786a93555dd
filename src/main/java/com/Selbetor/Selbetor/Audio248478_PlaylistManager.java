/*
 * An IntentService that loads a playlist file, expands the loaded playlist with tracks taken from
 * string-array resources, and saves it, reporting each outcome by broadcast. Work runs in
 * onHandleIntent on the worker thread, one intent at a time, while onStartCommand catches cancel
 * intents on the main thread and flags whatever loader or builder is in flight. Status lives in a
 * volatile field and is mirrored into private SharedPreferences so other components can poll it
 * through the static helpers. The last loaded or expanded playlist sits in a static field, and
 * expanding requires one to be there already.
 */
package com.Selbetor.Selbetor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load or expand a list of audio files.
 *
 */
public class Audio248478_PlaylistManager extends IntentService {

	public static final String ACTION_CANCEL =
		"com.Selbetor.Selbetor.Audio248478.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
		"com.Selbetor.Selbetor.Audio248478.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD =
		"com.Selbetor.Selbetor.Audio248478.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
		"com.Selbetor.Selbetor.Audio248478.PlaylistManager.action.SAVE";

	public static final String BROADCAST_ERROR =
		"com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME =
		"com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.Selbetor.Selbetor.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Set by a cancel intent and never reset, so once it is true every later load or expand
	 * handled by this service instance reports cancellation.
	 */
	private volatile boolean cancelRequested;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Used for both reading and writing; after a save it holds the writer, not a reader.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String SHARED_PREFERENCES_NAME =
		"com.Selbetor.Selbetor.Audio248478.PlaylistManager";
  
	/**
	 * setStatus stores the PlaylistStatus name as a string under this key, and readStatus parses
	 * it back with valueOf.
	 */
	private static final String SP_STATUS = "STATUS";  // PlaylistStatus

	private static Playlist currentPlaylist = null;  // The most recently expanded or loaded Playlist

	// Make it easy for other Activities and Services to get the current Playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Opens the file to get its timestamp and reads the tracks only if the file is fresh: a
	 * maxAgeMillisecs of zero or less skips the age check, otherwise the age must lie between 0
	 * and maxAgeMillisecs. For example, with the default of 86,400,000 ms, a file stamped
	 * 90,000,000 ms ago becomes STALE and null is returned; a timestamp in the future gives a
	 * negative age and is also STALE. Stale, missing, failed and cancelled loads all return null,
	 * and the status tells them apart.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Captured before open, so the age is measured from the moment loading began.
				final long now = System.currentTimeMillis();  // Current time, UTC-based
				loader.open(this, filename);
				// A cancelled but not failed open sets no status here, leaving LOADING for the
				// caller to replace with CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
			SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SP_STATUS)) {
			status = PlaylistStatus.valueOf(
				sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audio248478_PlaylistManager() {
		super("Audio248478_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException from write; on success it broadcasts SAVED with the
	 * filename and returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					return;  // Success
				} catch (IOException e) {
					e.printStackTrace();
					// fall through ...
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SP_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which operation failed and how;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	/**
	 * EXPANDING counts as loading too, since an expand replaces the current playlist.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * EXPANDING also counts here, since an expand may be followed by a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Abort loading or expanding that is still running; saving is left to finish
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isReading() || loader.isWriting())) {
			loader.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
		}
		// The builder is cancelled whether it is still running or has only been started.
		if (expander != null && (expander.isRunning() || expander.isStarted())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so pollers see the work has
				// begun.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before being widened
				// to long.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);  // Default is 24 hours
				Playlist p = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns; the expander test also sees
					// a builder left cancelled by an earlier expand in this instance.
					if (cancelRequested
							|| ((loader != null && loader.isCancelled()))
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						} else {
							// EXTRA_STATUS tells the receiver why nothing was loaded, for example
							// STALE or NOT_FOUND.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Source playlist must currently be loaded
				Playlist oldPlaylist = currentPlaylist;
				// With no current playlist, expanding fails with ERROR_EXPANDING and an error
				// broadcast that has no playlist id.
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					Resources res = getResources();
					// All four ids default to 0, which is not a valid resource id, so
					// getStringArray below throws Resources.NotFoundException unless every extra
					// is supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a missing filename
					// passes this test and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						// Cancellation wins over errors
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null && res != null) {
						// The new builder keeps the old playlist's id and name and, below, its
						// description, title, creator and info, so the expanded playlist replaces
						// the old one under the same id.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);
							expander.description = oldPlaylist.description;
							expander.title = oldPlaylist.title;
							expander.creator = oldPlaylist.creator;
							expander.info = oldPlaylist.info;
							// Build the expanded playlist from the resource arrays
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// A builder cancelled from onStartCommand during the build is reported as
					// cancelled even if build() still returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers that call getCurrentPlaylist get
							// the expanded playlist.
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(i);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast and
						// moves the status on to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);  // Don't cancel from now on
				// Save the current Playlist with whatever filename was passed
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel reaches the operation
		// in progress instead of waiting behind it; the cancel intent is still passed to super and
		// queued, and onHandleIntent then does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			// Cancel all loading and expanding operations
			if (loader != null) {
				loader.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
