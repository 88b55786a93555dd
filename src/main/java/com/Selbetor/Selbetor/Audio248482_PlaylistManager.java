/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and keeps the resulting playlist in a static in-memory cache. Each status change is
 * written to private shared preferences so that other components can poll it through the static
 * status helpers. LOAD reads a file through Playlist.PlaylistFile and rejects files older than a
 * maximum age. EXPAND rebuilds the cached playlist from string-array resources with
 * Playlist.PlaylistBuilder and can then save it, and SAVE writes the cached playlist. Results go
 * out as broadcasts, while CANCEL is acted on in onStartCommand on the main thread.
 */
package com.Selbetor.Selbetor;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>This service loads, caches, expands and saves playlists.</p>
 * 
 * <p>The service broadcasts its results and errors.</p>
 */
public class Audio248482_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance while the process lives; LOAD and EXPAND
	 * replace it on success, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to stop a read or write in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a CANCEL intent in onStartCommand; LOAD and EXPAND check it to report a cancelled
	 * result instead of caching one.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; onDestroy uses it to spare a save in progress, and
	 * error broadcasts include its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Creates the service. */
	public Audio248482_PlaylistManager() {
		super("Audio248482_PlaylistManager");
	}
	
	/**
	 * Returns the cached current <code>Playlist</code>.
	 * @return current <code>Playlist</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only if the file opens, is neither cancelled nor failed, and is young
	 * enough; otherwise returns null with the status explaining why.
	 */
	private Playlist loadFile(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before opening, so the time spent opening does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// On cancel the status is left unchanged, usually still LOADING; a failure sets
				// ERROR_LOADING.
				if (playlistFile.isCancelled() || 
					playlistFile.isFailed()) {
					playlist = null;
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// With the default maxAge of 86400000 and a timestamp 90000000 ms before now,
					// fileAge exceeds maxAge and the result is STALE with no playlist; a future
					// timestamp gives a negative age and is also STALE, and maxAge of zero or less
					// turns the check off.
					long fileAge = now - playlistFile.timestamp;
					if (maxAge > 0 && 
						(fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				playlist = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * <p>Returns the <code>Playlist</code> manager's last-known status.</p>
	 * @param wrapper context used to read the stored status
	 * 
	 * @return <code>PlaylistStatus</code>
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// Reads from preferences rather than a field, so callers see the last stored status even
		// when no service instance exists; with nothing stored the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.Selbetor.Selbetor.Audio248482.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Caches the current <code>Playlist</code> in memory.
	 * 
	 * @param playlist <code>Playlist</code> to cache
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips writing and is reported as ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
		            Intent finished = new Intent();
		            finished.setAction("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            finished.addCategory(Intent.CATEGORY_DEFAULT);
		            finished.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
		            sendBroadcast(finished);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.Selbetor.Selbetor.Audio248482.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so setStatus must be called before this to report the
	 * right cause.
	 */
	private void broadcastError(String filename, String id) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.ERROR");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	broadcast.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (id != null) {
	    	broadcast.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID", id);
	    }
	    sendBroadcast(broadcast);	    
	}
	
	/**
	 * Is this service currently expanding a <code>Playlist</code>?
	 * @param wrapper <code>Context</code> from which to call service
	 * 
	 * @return whether service is expanding
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean expanding = false;
		if (getStatus(wrapper) == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Like isExpanding, this reads the stored status, so it reflects the last state written even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(wrapper);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(wrapper);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so the file write can finish; any other read
		// or write is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isReading() || 
					playlistFile.isWriting()) {
					playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isStarted() || 
				playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
			if ("com.Selbetor.Selbetor.Audio248482.PlaylistManager.action.LOAD".equals(action)) {
				// Stored before reading, so pollers see LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86400000 ms is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(
						"com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist = null;
				if (filename != null &&
					!"".equals(filename)) {
					playlist = loadFile(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist read before a CANCEL arrived is
					// neither cached nor reported as loaded; the builder check can also see a
					// builder left by an earlier EXPAND.
					if (cancelled || 
						(playlistFile != null && playlistFile.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
				            Intent finished = new Intent();
				            finished.setAction("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            finished.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = playlist;
				            finished.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
				            sendBroadcast(finished);
						}
					} else {
						// The STATUS extra carries the status loadFile set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent finished = new Intent();
						finished.setAction("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						finished.addCategory(Intent.CATEGORY_DEFAULT);
						finished.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS", status.name());
						finished.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(finished);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.Selbetor.Selbetor.Audio248482.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the cached playlist; with none cached the result is
				// ERROR_EXPANDING with no playlist id.
				Playlist src = Audio248482_PlaylistManager.getCurrentPlaylist();
				Playlist expanded = null;
				String srcId = null;
				if (src != null) {
					srcId = src.id;
					final int idsResId = intent.getIntExtra(
							"com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(
							"com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = 
						intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test, so the flag can be true;
					// savePlaylist then rejects the filename with ERROR_SAVING.
					final boolean saveAfterExpanding = 
						(!"".equals(filename) && 
						 intent.getBooleanExtra(
								"com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					} else if (src != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before building, so a CANCEL handled on the main
							// thread can call cancel on this builder while tracks are added.
							playlistBuilder = new Playlist.PlaylistBuilder(
									src.id, src.name);
							if (playlistBuilder != null) {
								final String[] ids = res.getStringArray(idsResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
								final Playlist.PlaylistBuilder builder = playlistBuilder;
								// carry the source playlist's metadata over to the expanded one
								builder.description = src.description;
								builder.title = src.title;
								builder.creator = src.creator;
								builder.info = src.info;
								expanded = builder
									.addTracks(ids, titles, descriptions, types)
									.build();
							}
						}
					}
					// A cancelled builder overrides any expanded result, which is then not cached.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcId);
					} else if (expanded != null) {
						// EXPANDED is stored and broadcast before any save, after which
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
				            Intent finished = new Intent();
				            finished.setAction("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            finished.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = expanded;
				            finished.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID", 
				            		  expanded.id);
				            sendBroadcast(finished);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcId);				
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);				
				}
			} else if ("com.Selbetor.Selbetor.Audio248482.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the cached playlist; savePlaylist sets SAVING again before writing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = 
					Audio248482_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(
						"com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.Selbetor.Selbetor.Audio248482.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
	    }
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * thread is still busy with an earlier intent; the CANCEL intent is still queued, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
			if ("com.Selbetor.Selbetor.Audio248482.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// file or builder still active.
				stopSelf();
			}
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
