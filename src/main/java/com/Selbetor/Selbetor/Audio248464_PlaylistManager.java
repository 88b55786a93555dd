/*
 * Runs playlist jobs on an IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist with tracks from string-array resources, and saves a playlist to a
 * file. Each outcome is announced by a broadcast in the default category that carries the
 * filename, the playlist id or the status name. Status lives both in a volatile field and in
 * private shared preferences, so the static query helpers can read it through any ContextWrapper.
 * The loaded or expanded playlist sits in a static field shared across calls, and expand and save
 * work on whatever that field holds, so a load or setCurrentPlaylist must come first. Cancel is
 * handled in onStartCommand on the main thread, where it can reach the file and builder that the
 * worker is using.
 */
package com.Selbetor.Selbetor;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248464_PlaylistManager extends IntentService {
  // IntentService can perform, e.g. ACTION_LOAD!
  private static final String ACTION_LOAD
    = "com.Selbetor.Selbetor.Audio248464.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND
    = "com.Selbetor.Selbetor.Audio248464.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE
    = "com.Selbetor.Selbetor.Audio248464.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL
    = "com.Selbetor.Selbetor.Audio248464.PlaylistManager.action.CANCEL";

  /**
   * The error broadcast always carries the status name, and carries a filename or playlist id only
   * when one is known.
   */
  private static final String BROADCAST_ACTION_ERROR
    = "com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.ERROR";

  /**
   * Used by load, save and expand-then-save as input, and sent back under the same literal key in
   * the loaded, saved, not-loaded and error broadcasts.
   */
  private static final String EXTRA_FILENAME
    = "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME";
  /**
   * Load defaults this to one day when the extra is absent; a value of zero or less turns the age
   * check off.
   */
  private static final String EXTRA_MAX_AGE
    = "com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * These four ids name parallel string arrays that are passed to addTracks in the order files,
   * titles, descriptions, track types; each defaults to 0 when absent.
   */
  private static final String EXTRA_FILES_RES_ID
    = "com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID
    = "com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID
    = "com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID
    = "com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * The playlist is process-wide, is replaced by each successful load or expand, and is read by
   * expand and save.
   */
  static Playlist currentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it answers with the last status
   * set even after the service has been destroyed.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Static so the playlist outlives the service instance, which IntentService destroys once its
   * queue is empty.
   */
  private static Playlist currentPlaylist;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  /**
   * Kept in fields so that cancel and onDestroy can stop the file or builder the worker is
   * currently using.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;

  /**
   * Creates the service with the name of its worker thread.
   *
   */
  public Audio248464_PlaylistManager() {
    super("Audio248464_PlaylistManager");
  } // end Audio248464_PlaylistManager constructor

  /**
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
  } // end method onCreate

  /**
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs before the intent is queued, so a cancel takes effect during a running job; the
    // cancel intent is still passed to super, which queues it, and onHandleIntent then does
    // nothing with it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        // stopSelf without a start id asks the service to stop regardless of other queued starts,
        // which leads to onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only reads, and writes outside SAVING, are marked
    // cancelled.
    if ((status != PlaylistStatus.SAVING)
      && (playlistFile != null)
      && (playlistFile.isReading()
        || playlistFile.isWriting())) {
      playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
    }
    if (playlistBuilder != null
      && ((playlistBuilder.isStarted() || playlistBuilder.isRunning()))) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  } // onDestroy

  /**
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis =
          intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        // A null or empty filename fails at once with ERROR_LOADING; a null name adds no filename
        // extra to the error broadcast.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // If we got cancelled, don't bother broadcasting!
          if (cancelled
            || playlistFile != null && playlistFile.isCancelled()
            || playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // The status set by loadPlaylist (for example STALE, NOT_FOUND or ERROR_LOADING) goes
            // into the STATUS extra, so receivers can tell why nothing loaded.
            if (playlist == null) {
              Intent notFound = new Intent();
              notFound.setAction(
                "com.Selbetor.Selbetor.Audio248464" +
                  ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notFound.addCategory(Intent.CATEGORY_DEFAULT);
              notFound.putExtra(
                "com.Selbetor.Selbetor.PlaylistManager.extra.STATUS",
                status.name());
              notFound.putExtra(
                "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME",
                filename);
              sendBroadcast(notFound);
            } else {
              Intent loaded = new Intent();
              loaded.setAction(
                "com.Selbetor.Selbetor.Audio248464" +
                  ".PlaylistManager.broadcast.PLAYLIST_LOADED");
              loaded.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers calling currentPlaylist() see the new
              // playlist.
              currentPlaylist = playlist;
              loaded.putExtra(
                "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME",
                filename);
              sendBroadcast(loaded);
            }

          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist toExpand = currentPlaylist();
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = null;
        if (toExpand != null) {
          final String playlistId = toExpand.id;
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean shouldSave = false;
          // The save flag is read only when the filename is not the empty string.
          if (!"".equals(filename)) {
            shouldSave =
              intent.getBooleanExtra(
                "com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                false);
          }
          Playlist expanded = null;

          // Cancelled before we even started, or during.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.id);
            return;
          } else {
            if (toExpand != null) {
              Resources resources = getResources();
              if (resources != null) {
                // Stored in the field before addTracks runs so that a cancel can reach the builder
                // while tracks are added.
                playlistBuilder =
                  new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
                if (playlistBuilder != null) {
                  String[] banger1 = resources.getStringArray(filesResId);
                  String[] banger2 = resources.getStringArray(titlesResId);
                  String[] banger3 =
                    resources.getStringArray(descriptionsResId);
                  String[] banger4 =
                    resources.getStringArray(trackTypesResId);

                  // The id and name go through the constructor; the other metadata is copied
                  // across so the expanded playlist keeps it.
                  playlistBuilder.title = toExpand.title;
                  playlistBuilder.creator = toExpand.creator;
                  playlistBuilder.description = toExpand.description;
                  playlistBuilder.info = toExpand.info;
                  expanded = playlistBuilder.
                    addTracks(banger1, banger2, banger3, banger4)
                    .build();
                }
              }
            }
          }

          // If we got cancelled, don't bother broadcasting!
          if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(
                "com.Selbetor.Selbetor.Audio248464" +
                  ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra(
                "com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID",
                expanded.id);
              sendBroadcast(expandedIntent);
            }
            // Saving runs after the expanded broadcast, and savePlaylist sets SAVING and then
            // SAVED or ERROR_SAVING, so the final status reflects the save.
            if (shouldSave) {
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // This branch is reached when no current playlist exists to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the shared playlist currently is; savePlaylist reports an error when it
        // is null.
        savePlaylist(currentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  } // end method onHandleIntent

  private Playlist loadPlaylist(final String filename,
    final long maxAgeMillis) {
    Playlist playlist = null;
    // Each load replaces the field, so cancel and onDestroy act on this file.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        final long now = System.currentTimeMillis();
        playlistFile.open(this, filename);
        // If the file reports cancelled, nothing is read and the status is left as it was; a failed
        // file sets ERROR_LOADING.
        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
          // For example, with now = 100000, timestamp = 40000 and max age = 50000, the age is
          // 60000, which exceeds the limit, so the result is STALE and nothing is read.
          final long lastModified = playlistFile.timestamp;
          final long age = now - lastModified;
          // A timestamp later than now gives a negative age and is treated as stale as well.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            // Saved playlist is older than allowed (or dated in the future)
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistFile.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  } // end method loadPlaylist

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
    // broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent saved = new Intent();
        saved.setAction(
          "com.Selbetor.Selbetor.Audio248464" +
            ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(
          "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME",
          filename);
        sendBroadcast(saved);
        // The return skips the error reporting below; an IOException falls through to it.
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  } // end method savePlaylist

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
      "com.Selbetor.Selbetor.Audio248464.PlaylistManager",
      MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // following broadcast is sent.
        editor.commit();
      }
    }
  } // end method setStatus

  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
      "com.Selbetor.Selbetor.Audio248464.PlaylistManager",
      MODE_PRIVATE);
    // An absent key leaves the result as UNKNOWN.
    if (prefs != null && prefs.contains("STATUS")) {
      String statusString = prefs.getString("STATUS",
        PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusString);
    }
    return result;
  } // end method getStatus

  private void broadcastError(final String filename,
    final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.Selbetor.Selbetor.PlaylistManager.extra.STATUS",
      status.name());
    if (filename != null) {
      intent.putExtra(
        "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME",
        filename);
    }
    if (playlistId != null) {
      intent.putExtra(
        "com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID",
        playlistId);
    }
    sendBroadcast(intent);
  } // end method broadcastError
} // end class Audio248464_PlaylistManager
