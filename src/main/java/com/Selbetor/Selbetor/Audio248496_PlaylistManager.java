/*
 * Each intent runs on the service's single worker thread, so a LOAD, an EXPAND and a SAVE never
 * overlap, while CANCEL is acted on at once in onStartCommand on the main thread. A LOAD that
 * succeeds fills the static currentPlaylist. An EXPAND builds a new playlist from that one plus
 * tracks named in four string-array resources, and may save it straight away. A SAVE writes
 * whatever is current. Before and after every step updateStatus commits the status, so the static
 * readStatus helpers can answer from any component without binding to the service.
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
 * Audio248496's playlist manager, in the form of the other screens' managers: an IntentService
 * that loads, expands and saves the playlist one intent at a time, keeps its status in shared
 * preferences and reports results by broadcast.
 */
public class Audio248496_PlaylistManager extends IntentService
{
    /**
     * Used both as the shared preferences file name and as the prefix of action and broadcast
     * names, so an action looks like NAME + ".action.LOAD" and a broadcast like NAME +
     * ".broadcast.ERROR".
     */
    private static final String NAME = "com.Selbetor.Selbetor.Audio248496.PlaylistManager";
    /**
     * Prefix of every extra key read or written here, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.Selbetor.Selbetor.PlaylistManager.extra.";

    /** Static, so it outlives each service instance: LOAD and EXPAND replace it, EXPAND and SAVE read it. */
    private static Playlist currentPlaylist = null;
    /**
     * The file object of the load or save in progress. It is volatile because the worker thread
     * replaces it while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * The builder of the expand in progress, kept so that CANCEL and onDestroy can call cancel on
     * it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and not reset anywhere in this class, so a later LOAD or EXPAND handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status committed; error and not-loaded broadcasts send it as
     * their STATUS extra, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super becomes the name of the IntentService's worker thread.
     */
    public Audio248496_PlaylistManager()
    {
        super("Audio248496_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
     * name, since valueOf throws on anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = contextwrapper.getSharedPreferences(NAME, 0);
        if (prefs != null && prefs.contains("STATUS"))
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * These helpers read the committed preference, not the status field, so they work from any
     * component even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /** Null unless the file opens and is no older than maxAge; a max age of 0 or less takes any age. */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Each call gets a new PlaylistFile, stored in the field so that CANCEL can reach it while
        // open or read runs.
        loader = new Playlist.PlaylistFile();
        try {
            // The time is taken before open, so the time spent opening does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled open changes no status and returns null; onHandleIntent then sees
            // loader.isCancelled and reports CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                // A negative age means the timestamp lies in the future, and that also counts as
                // stale. Example: with maxAge 86400000 and a file written 25 hours ago, age is
                // 90000000, which is greater than maxAge, so the status is STALE and the method
                // returns null.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    Playlist playlist = loader.read(this);
                    // FRESH is set only after read has returned.
                    updateStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
            } else if (loader.isFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException notFound) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty name ends in ERROR_SAVING without touching any file;
        // the error broadcast includes the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is committed before the write, which keeps onDestroy from cancelling this write
        // and makes isSavingOrExpanding report it.
        updateStatus(PlaylistStatus.SAVING);
        // The loader field is reused for the writer, so CANCEL can still set its stop mode.
        loader = new Playlist.PlaylistFile(playlist);
        try {
            loader.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            sendBroadcast(broadcast("PLAYLIST_SAVED").putExtra(EXTRA + "FILENAME", filename));
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** commit() writes synchronously, so readStatus sees the new value as soon as this returns. */
    private void updateStatus(PlaylistStatus newStatus)
    {
        // The field is set before the commit, so a broadcast built right afterwards carries the
        // same status that readStatus returns.
        status = newStatus;
        getSharedPreferences(NAME, 0).edit().putString("STATUS", newStatus.name()).commit();
    }

    private Intent broadcast(String name)
    {
        // Adding the default category means a receiver's filter has to list that category to
        // match.
        return new Intent(NAME + ".broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Always carries the current status, so receivers can tell NOT_FOUND, ERROR_SAVING,
        // CANCELLED_EXPANDING and the rest apart; filename and playlist id are added only when
        // given.
        Intent intent = broadcast("ERROR").putExtra(EXTRA + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        if (playlistId != null)
            intent.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        // A file operation is not cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            loader.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
        // An expander that has started or is still running is cancelled, so the build on the
        // worker thread can stop.
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        // Read once for every action; EXPAND uses it only as the target of an optional save.
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        if ((NAME + ".action.LOAD").equals(action)) {
            // LOADING is committed before the filename check, so isLoadingOrExpanding is true from
            // the very start of the load.
            updateStatus(PlaylistStatus.LOADING);
            // The default is 24 * 60 * 60 * 1000 = 86400000 ms, one day; a value of 0 or less
            // accepts a file of any age.
            long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading, so a CANCEL that arrives during open or read wins even over a
            // playlist that was read successfully.
            if (cancelRequested || loader.isCancelled() || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                currentPlaylist = playlist;
                sendBroadcast(broadcast("PLAYLIST_LOADED").putExtra(EXTRA + "FILENAME", filename));
            } else {
                // Carries the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                sendBroadcast(broadcast("PLAYLIST_NOT_LOADED").putExtra(EXTRA + "STATUS", status.name())
                        .putExtra(EXTRA + "FILENAME", filename));
            }
        } else if ((NAME + ".action.EXPAND").equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so the null check and the builder both use the same playlist even
            // if setCurrentPlaylist runs in the meantime.
            Playlist base = currentPlaylist;
            if (base == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // A missing filename also passes the empty-string test; in that case savePlaylist ends
            // in ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            if (cancelRequested) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, base.id);
                return;
            }
            Resources r = getResources();
            // The new builder takes the base's id, name and descriptive fields; the tracks are
            // then added from the four array resources whose ids come from the intent's extras.
            expander = new Playlist.PlaylistBuilder(base.id, base.name);
            expander.title = base.title;
            expander.creator = base.creator;
            expander.description = base.description;
            expander.info = base.info;
            playlist = expander.addTracks(
                    r.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0)),
                    r.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0)),
                    r.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0)),
                    r.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0))).build();
            // Cancellation is tested before the result, so a build cancelled midway reports
            // CANCELLED_EXPANDING whatever it returned.
            if (expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, base.id);
            } else if (playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // Replaced before the broadcast, so receivers see the expanded playlist.
                currentPlaylist = playlist;
                sendBroadcast(broadcast("PLAYLIST_EXPANDED").putExtra(EXTRA + "PLAYLIST_ID", playlist.id));
                // The save runs in the same worker call after the EXPANDED broadcast, so EXPANDED
                // has already gone out even if the save then fails.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, base.id);
            }
        } else if ((NAME + ".action.SAVE").equals(action)) {
            // SAVING is committed here and again inside savePlaylist; when there is no current
            // playlist, savePlaylist ends in ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL stops work already running on
     * the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only CANCEL is acted on here. Every intent, CANCEL included, still goes to super and is
        // queued for onHandleIntent, which ignores the CANCEL action.
        if (intent != null && (NAME + ".action.CANCEL").equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null)
                loader.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf without a start id asks the service to stop even if other intents are still
            // queued, and onDestroy then runs its own cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
