/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread, and reports each outcome as a broadcast. Each stage's status is kept in a field and
 * stored as its name in private shared preferences, so other components can poll it through the
 * static helpers. LOAD reads a file into the static cached playlist. EXPAND rebuilds that cached
 * playlist with tracks from four string-array resources and may then save it, and SAVE writes the
 * cached playlist out. CANCEL is handled in onStartCommand on the calling thread, setting flags
 * that the worker checks; the active loader and builder sit in volatile fields so both threads see
 * them.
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

public class Audio248466_PlaylistManager extends IntentService {
  /**
   * Replaced by each load and each save, so cancel and destroy always reach the most recent reader
   * or writer.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent; LOAD checks it after reading and EXPAND checks it before
   * building.
   */
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives this service instance and stays reachable to other components
   * through the getter and setter.
   */
  private static Playlist cachedPlaylist;
  
  public Audio248466_PlaylistManager() {
    super("Audio248466_PlaylistManager");
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise parses the name written by
   * setStatus, using the same preferences file and key.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(
        "com.Selbetor.Selbetor.Audio248466.PlaylistManager",
        Context.MODE_PRIVATE
        );
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return status;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static Playlist getCachedPlaylist() {
    return cachedPlaylist;
  }
  
  static void setCachedPlaylist(Playlist p) {
    cachedPlaylist = p;
  }


  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A write started while SAVING is left to finish; any other active read or write is flagged
    // cancelled, and a running builder is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isReading() || loader.isWriting()) {
          loader.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isStarted() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.Selbetor.Selbetor.Audio248466.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked in the order service flag, loader, builder; each case reports
          // CANCELLED_LOADING with the filename.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (loader != null && loader.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.Selbetor.Selbetor.Audio248466.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The cache is set before the broadcast goes out, so receivers can call
              // getCachedPlaylist as soon as it arrives.
              cachedPlaylist = playlist;
              broadcastIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
          }
          else {
            // A null result without cancellation carries the status loadPlaylist left behind, such
            // as STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.Selbetor.Selbetor.Audio248466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.Selbetor.Selbetor.Audio248466.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expanded = null;
        // EXPAND works on whatever playlist is cached, so a LOAD must have succeeded first; with
        // no cache it reports ERROR_EXPANDING without IDs.
        Playlist playlist = cachedPlaylist;
        if (playlist != null) {
          String playlistID = playlist.id;
          int filesResID = intent.getIntExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResID = intent.getIntExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResID = intent.getIntExtra("com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResID = intent.getIntExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String outputFilename = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME");
          // Saving happens only when SAVE_AFTER_EXPANDING is true and the name is not empty; a
          // null name passes this test, and savePlaylist then reports ERROR_SAVING.
          boolean writePlaylist = !"".equals(outputFilename) &&
              intent.getBooleanExtra("com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A cancel that arrived earlier ends the intent here, before any resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The builder is stored in the field before it runs, so a CANCEL arriving mid-build
              // can call cancel on it.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResID);
                String[] titles = res.getStringArray(titlesResID);
                String[] descriptions = res.getStringArray(descriptionsResID);
                String[] trackTypes = res.getStringArray(trackTypesResID);
                // Playlist metadata is copied over, so only the tracks come from the resource
                // arrays.
                expander.title = playlist.title;
                expander.creator = playlist.creator;
                expander.description = playlist.description;
                expander.info = playlist.info;
                expanded = expander
                    .addTracks(
                        files,
                        titles,
                        descriptions,
                        trackTypes
                        )
                    .build();
              }
            }
          }
          // Builder cancellation wins over any result; when no builder was made, expanded stays
          // null and the intent reports ERROR_EXPANDING.
          if (expander == null || !expander.isCancelled()) {
            if (expanded != null) {
              setStatus(PlaylistStatus.EXPANDED);
              if (expanded != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.Selbetor.Selbetor.Audio248466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The cache is replaced by the expanded playlist, so a later SAVE writes the
                // expanded version.
                cachedPlaylist = expanded;
                broadcastIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                sendBroadcast(broadcastIntent);
              }
              // The save runs after the broadcast, so status moves EXPANDED, then SAVING, then
              // SAVED or ERROR_SAVING.
              if (writePlaylist) {
                savePlaylist(expanded, outputFilename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.Selbetor.Selbetor.Audio248466.PlaylistManager.action.SAVE".equals(action)) {
        // A null cache or a missing or empty filename ends in ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = cachedPlaylist;
        String outputFilename = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, outputFilename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread, so the flags take effect while the worker is still
      // busy; the intent still goes to super and is queued, but onHandleIntent has no branch for
      // it.
      if ("com.Selbetor.Selbetor.Audio248466.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;  // Stop loading
        }
        if (expander != null) {
          expander.cancel();  // Stop expanding
        }
        // Stopping the service leads to onDestroy, which repeats the cancellation on the current
        // loader and builder.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when the file opens without cancel or failure and is fresh. For
   * example, with maxAge 86400000 and a file stamped 25 hours ago, elapsed is 90000000, the file
   * is STALE and null is returned. A maxAge of zero or less turns the age check off.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // The time is taken before opening, so the time spent opening is not counted toward the
        // file's age.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long lastModified = loader.timestamp;
          long elapsed = now - lastModified;
          // Stale when older than maxAge or stamped in the future
          if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Puts a write-mode PlaylistFile in loader so cancel and destroy can see it. Success sets SAVED,
   * broadcasts and returns; invalid input or an IOException falls through to ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Selbetor.Selbetor.Audio248466.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        "com.Selbetor.Selbetor.Audio248466.PlaylistManager",
        Context.MODE_PRIVATE
        );
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so readStatus called from elsewhere sees the new value once
        // this returns.
        editor.commit();
      }
    }
  }
  
  /**
   * The error broadcast carries the current status name, plus only those identifiers that are
   * non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.Selbetor.Selbetor.Audio248466.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistID != null) {
      broadcastIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    sendBroadcast(broadcastIntent);
  }

}
