/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It keeps the
 * result in a static current playlist shared with the rest of the app, and records each stage as a
 * PlaylistStatus persisted to shared preferences. onHandleIntent dispatches the LOAD, EXPAND and
 * SAVE actions, and results or failures go out as broadcasts carrying filename, status or playlist
 * id extras. CANCEL is caught in onStartCommand, on the main thread before queuing, so it can flag
 * and stop the active loader or builder while another intent is still being handled. Static
 * helpers read the persisted status so other components can check progress without binding.
 */
package com.Selbetor.Selbetor;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248447_PlaylistManager extends IntentService
{
    /**
     * Shared across service instances; it is set after a successful load or expansion, and EXPAND
     * and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status;

    public Audio248447_PlaylistManager()
    {
        super("Audio248447_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file opens cleanly and is recent enough. The age is load time minus
     * the file's timestamp; a negative age (timestamp in the future) or one above the limit marks
     * it STALE without reading. A limit of 0 or less disables the check. Example: a limit of 1000
     * and a file stamped 1500 ms before load give STALE.
     */
    private Playlist loadPlaylist(String string, long milliseconds)
    {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null)
            try {
                long timeLoaded = System.currentTimeMillis();
                loader.open(this, string);
                // A cancelled open that did not fail sets no status here, leaving LOADING for the
                // caller's cancel check to replace.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = timeLoaded - loader.timestamp;
                    if (milliseconds > 0 && (age < 0 || age > milliseconds))
                        updateStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
            } catch(FileNotFoundException notFound) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
     * makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.Selbetor.Selbetor.Audio248447.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, null filename or empty filename ends in ERROR_SAVING and an error
     * broadcast. Otherwise the status runs SAVING, then SAVED, and PLAYLIST_SAVED is sent with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null)
                try {
                    loader.write(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.Selbetor.Selbetor.Audio248447.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch(IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    /**
     * Updates the in-memory status and the persisted copy read by readStatus; commit writes
     * synchronously, so the new value is stored before this method returns.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.Selbetor.Selbetor.Audio248447.PlaylistManager", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current field, so callers must call updateStatus before
     * broadcasting to report the right reason.
     */
    private void broadcastError(String filename, String playlistid)
    {
        Intent intent = new Intent();
        intent.setAction("com.Selbetor.Selbetor.Audio248447.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
        if (playlistid != null)
            intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        sendBroadcast(intent);
    }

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

    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A loader that is still reading or writing is marked cancelled unless the status is SAVING,
     * so a save in progress is not stopped here.
     */
    public void onDestroy()
    {
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
        {
            loader.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A null intent, or an unrecognised action, is silently ignored.
     */
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
        } else
        {
            String action = intent.getAction();
            if ("com.Selbetor.Selbetor.Audio248447.PlaylistManager.action.LOAD".equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME");
                // The caller may pass a maximum age in milliseconds; the literal is the default
                // used when the extra is absent.
                long softTTL = intent.getLongExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, softTTL);
                // Cancellation is checked after the load and takes priority over any result;
                // expander is checked too because it may remain from an earlier EXPAND.
                if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.Selbetor.Selbetor.Audio248447.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is set before broadcasting, so receivers can fetch
                        // it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        intent1.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent1);
                        return;
                    }
                } else
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.Selbetor.Selbetor.Audio248447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intent1.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent1);
                    return;
                }
            } else
            if ("com.Selbetor.Selbetor.Audio248447.PlaylistManager.action.EXPAND".equals(action))
            {
                boolean shouldSaveAfterExpanding = false;
                Playlist playlist = null;
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already loaded; its id and metadata are carried over
                // to the new builder.
                Playlist theBase = currentPlaylist;
                if (theBase == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    String plid = theBase.id;
                    int filesID = intent.getIntExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesID = intent.getIntExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsID = intent.getIntExtra("com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesID = intent.getIntExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME");
                    // The save flag is read only for a non-empty filename. A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        shouldSaveAfterExpanding = intent.getBooleanExtra("com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelRequested)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                        return;
                    } else
                    if (theBase != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            expander = new Playlist.PlaylistBuilder(theBase.id, theBase.name);
                            if (expander != null)
                            {
                                String a_files[] = r.getStringArray(filesID);
                                String a_titles[] = r.getStringArray(titlesID);
                                String a_descs[] = r.getStringArray(descsID);
                                String a_types[] = r.getStringArray(typesID);
                                expander.title = theBase.title;
                                expander.creator = theBase.creator;
                                expander.description = theBase.description;
                                expander.info = theBase.info;
                                // The four string arrays go to addTracks together, so the resource
                                // ids in the intent should name matching arrays.
                                playlist = expander.addTracks(a_files, a_titles, a_descs, a_types).build();
                            }
                        }
                    }
                    // A cancel that arrived during building discards the result and reports
                    // CANCELLED_EXPANDING with the base playlist id.
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                        return;
                    }
                    if (playlist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.Selbetor.Selbetor.Audio248447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            intent1.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent1);
                        }
                        // When saving follows, the status moves on from EXPANDED through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (shouldSaveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                }
            } else
            if ("com.Selbetor.Selbetor.Audio248447.PlaylistManager.action.SAVE".equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME"));
            } else
            if ("com.Selbetor.Selbetor.Audio248447.PlaylistManager.action.CANCEL".equals(action))
                return;
        }
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so CANCEL can act while the
     * worker is busy. cancelRequested is never reset, so it stays set for the life of this service
     * instance. The intent is still handed on, where onHandleIntent ignores it.
     */
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null)
        {
            String s = intent.getAction();
            if ("com.Selbetor.Selbetor.Audio248447.PlaylistManager.action.CANCEL".equals(s))
            {
                cancelRequested = true;
                if (loader != null)
                {
                    loader.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }
}
