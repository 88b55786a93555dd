/*
 * Runs playlist work off the main thread: loading a playlist from a file, expanding the loaded
 * playlist with tracks taken from string-array resources, and saving a playlist to a file. Each
 * outcome is kept in a static current playlist and announced by a broadcast that carries the file
 * name or playlist id and, for errors, the status name. Every status change goes through
 * setStatus, which records it in a field and in shared preferences, so other components can poll
 * it with readStatus and the isLoading, isSaving and isExpanding helpers. Cancel requests are
 * caught in onStartCommand before queuing; they raise a flag and stop the active file store or
 * playlist builder, which the worker thread then checks.
 */
package com.Selbetor.Selbetor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Selbetor.Selbetor.Playlist.PlaylistBuilder;
import com.Selbetor.Selbetor.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents are handed to onHandleIntent one at a time on a single
 * worker thread, while onStartCommand and onDestroy run on the main thread; the volatile fields
 * below carry state between them.
 */
public class Audio248451_PlaylistManager extends IntentService {

	// default max age of playlist is one day in milliseconds
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	/**
	 * Outgoing broadcast actions; every broadcast sent here also adds the default category.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Selbetor.Selbetor.Audio248451.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Selbetor.Selbetor.Audio248451.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Selbetor.Selbetor.Audio248451.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Selbetor.Selbetor.Audio248451.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Selbetor.Selbetor.Audio248451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Incoming actions; CANCEL is acted on in onStartCommand, the others in onHandleIntent.
	 */
	private static final String ACTION_CANCEL = "com.Selbetor.Selbetor.Audio248451.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.Selbetor.Selbetor.Audio248451.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.Selbetor.Selbetor.Audio248451.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.Selbetor.Selbetor.Audio248451.PlaylistManager.action.SAVE";

	/**
	 * Extra keys are used both for reading incoming intents and for filling outgoing broadcasts
	 * (file name, playlist id and status).
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.Selbetor.Selbetor.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Status is stored under this preferences file and key as the enum constant's name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.Selbetor.Selbetor.Audio248451.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, while EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored text is parsed with
	 * valueOf, so it must be a PlaylistStatus name, which is what setStatus writes.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREF)) {

			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN
					.name()));
		}

		return result;
	}

	public Audio248451_PlaylistManager() {

		super("Audio248451_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {

		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper context) {

		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end with
	 * a save.
	 */
	static boolean isLoading(final ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	/**
	 * A read or write in progress is marked cancelled unless the status is SAVING, so stopping the
	 * service does not interrupt a save; a builder that has started or is running is cancelled.
	 */
	@Override
	public void onDestroy() {

		if (!(status == PlaylistStatus.SAVING) && store != null
				&& (store.isReading() || store.isWriting())) {

			store.stopMode = PlaylistFile.StopMode.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isStarted())) {

			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// Retrieve the file name and max age to use for reading from the
				// intent that started this service.

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; a value of zero or less turns off the age check in
				// loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist = null;

				// A missing or empty file name skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {

					// Use a file name to load a playlist.

					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {

						if (playlist != null) {

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {

						// Reached when loadPlaylist returns null without cancellation; the status
						// extra then tells why, for example STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Retrieve a currently loaded playlist to expand.

				final Playlist playlist = Audio248451_PlaylistManager.getCurrentPlaylist();

				if (playlist == null) {

					// Nothing loaded to expand.

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Remember the playlist id.

				final String playlistID = (playlist != null) ? playlist.id : null;

				// Get the IDs of the string arrays.

				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Each ID defaults to 0 when absent; getStringArray throws
				// Resources.NotFoundException for an ID that names no array, so callers must pass
				// all four.
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Determine whether to save the playlist after expanding.

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name disables saving here; a null name with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist tempPlaylist = null;

				// The flag is set by a CANCEL intent handled in onStartCommand while this intent
				// waited or ran.
				if (this.cancelled) {

					// EXPANDING was cancelled.

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				else if (playlist != null) {

					// Use the current resources to get the playlist.

					final Resources resources = getResources();

					if (resources != null) {

						// Kept in a field so onStartCommand and onDestroy can cancel the build
						// from another thread.
						this.expander = new PlaylistBuilder(playlist.id, playlist.name);

						if (this.expander != null) {

							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources
									.getStringArray(descriptionsResID);
							final String[] types = resources.getStringArray(typesResID);

							this.expander.creator = playlist.creator;
							this.expander.title = playlist.title;
							this.expander.description = playlist.description;
							this.expander.info = playlist.info;

							// Id, name, creator, title, description and info come from the loaded
							// playlist. Only the tracks come from the resource arrays.
							tempPlaylist = this.expander.addTracks(files, titles, descriptions,
									types).build();
						}
					}
				}

				// The builder's own cancellation is checked before its result, so a cancelled
				// build reports CANCELLED_EXPANDING.
				if (this.expander != null && this.expander.isCancelled()) {

					// EXPANDING was cancelled.

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (tempPlaylist != null) {

					// EXPANDED is recorded and broadcast first; a following save moves the status
					// on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					if (tempPlaylist != null) {

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(tempPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
						sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpand) {

						savePlaylist(tempPlaylist, filename);
					}
				}
				else {

					// There was an error EXPANDING.

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				// savePlaylist checks the current playlist and name; with no loaded playlist or no
				// file name the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist using the file name in the intent.

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(Audio248451_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread for every start request; the super call queues the intent for
	 * onHandleIntent, so a CANCEL intent is also queued and then ignored there.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Handle cancel requests immediately instead of queueing them behind the
		// running work.

		if (intent != null) {

			// If the action is ACTION_CANCEL, set the cancelled flag, stop the
			// running load, save or expansion and stop the service.

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				// Stays true for the rest of this instance, so later queued intents see it in the
				// checks of onHandleIntent.
				this.cancelled = true;

				if (this.store != null) {

					this.store.stopMode = PlaylistFile.StopMode.CANCELLED;
				}

				if (this.expander != null) {

					this.expander.cancel();
				}

				// Stopping the service leads to onDestroy, which again stops any active store or
				// builder.
				Audio248451_PlaylistManager.this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistFile store;

	/**
	 * The status extra comes from the field at send time, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistID) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {

			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {

			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh
	 * enough; every other path returns null with the status telling why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist result = null;

		// Instantiate a PlaylistFile to load from.

		this.store = new PlaylistFile();

		if (this.store != null) {

			// Load from the file.

			try {

				// The time is taken before opening, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();

				this.store.open(this, filename);

				// A cancelled load returns null and leaves the status at LOADING; a failed one
				// returns null with ERROR_LOADING.
				if (!this.store.isCancelled() && !this.store.isFailed()) {

					// Example with maxAge 86400000: a timestamp two hours old gives age 7200000,
					// which is within the limit, so FRESH; one 25 hours old gives 90000000, so
					// STALE. A timestamp after now gives a negative age and is also STALE.
					long age = now - this.store.timestamp;

					if (maxAge > 0 && (age < 0 || age > maxAge)) {

						setStatus(PlaylistStatus.STALE);
					}
					else {

						// Convert the loaded file to a Playlist.

						result = this.store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (this.store.isFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {

				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// first to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist or a null or empty name is rejected before any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {

			setStatus(PlaylistStatus.SAVING);

			// Instantiate a PlaylistFile with the playlist.

			this.store = new PlaylistFile(playlist);

			if (this.store == null) {

				return;
			}
			else {

				// Save the playlist to the specified file in private storage.

				try {

					// The store field now holds the writer, so a cancel or onDestroy acts on this
					// write.
					this.store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Send broadcast that playlist was saved.

					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (final IOException e) {

					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the next step or
	 * broadcast and can be read by readStatus from another component.
	 */
	private void setStatus(final PlaylistStatus status) {

		// Set PlaylistManager status & write it to preferences.

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}
}
