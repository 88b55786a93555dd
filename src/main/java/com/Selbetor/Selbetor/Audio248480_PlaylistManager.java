/*
 * Runs playlist loading, expansion and saving as queued requests on the background worker of an
 * IntentService, and reports each outcome through broadcasts. A load reads a file through
 * Playlist.PlaylistFile into the static current playlist. An expansion builds a new playlist from
 * the current one plus four string-array resources, then may save it. A save writes the current
 * playlist out. Every step records a PlaylistStatus both in the instance field and in
 * SharedPreferences, so UI classes can poll it through the static readers. A cancel request is
 * caught in onStartCommand on the main thread and reaches the worker only through the volatile
 * fields.
 */
package com.Selbetor.Selbetor;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248480_PlaylistManager extends IntentService {
    // Action URIs:
    private static final String ACTION_LOAD = "com.Selbetor.Selbetor.Audio248480.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Selbetor.Selbetor.Audio248480.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Selbetor.Selbetor.Audio248480.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Selbetor.Selbetor.Audio248480.PlaylistManager.action.CANCEL";

    // Intent extra URIs:
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILE_NAME = "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Selbetor.Selbetor.PlaylistManager.extra.STATUS";

    // Broadcast URIs, for sending information to other components:
    public static final String BROADCAST_PLAYLIST_LOADED = "com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_ERROR = "com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.ERROR";

    private static final String SHARED_PREF_SETTINGS_NAME = "com.Selbetor.Selbetor.Audio248480.PlaylistManager";
    /**
     * Key holding the PlaylistStatus enum name; readStatus parses it back with valueOf.
     */
    static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with UI classes; it is replaced
     * only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread. The loader is reused for both reading and writing.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Only ever set to true, in onStartCommand; nothing in this class clears it, so it holds for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the value last written to preferences; broadcastError and the NOT_LOADED broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // -----------------------------------------------------------------------
    // Methods for reading the PlaylistManager state from UI classes:
    // -----------------------------------------------------------------------

    /**
     * Returns the current playlist if there is one, null otherwise
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Called by onHandleIntent before the LOADED or EXPANDED broadcast, so receivers already see
     * the new playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param fileName the file name
     * @param maxAgeMillis the greatest accepted age in milliseconds (0 or less: no limit)
     * @return the loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before opening so a cancel arriving meanwhile can mark it stopped.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                // On abort the method returns null and leaves the status as it was, which is
                // LOADING when called from onHandleIntent(); a failure sets ERROR_LOADING.
                if (loader.isCancelled() == true || loader.isFailed() == true) {
                    // The load was aborted; this is an exit
                    if (loader.isFailed() == true) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    boolean isStale = false;
                    // Example: now 1,000,000 and timestamp 900,000 give age 100,000, which is
                    // within the 86,400,000 default, so the file is read. A timestamp in the
                    // future gives a negative age and counts as stale.
                    long age = now - loader.timestamp;
                    // If the age is checked (maxAgeMillis > 0), the file is loaded only if it is
                    // recent enough. Otherwise it is always loaded.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        isStale = true;
                    }
                    if (isStale == false) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // See ACTION_EXPAND in onHandleIntent()

    /**
     * Saves the given playlist to a file. If there is no playlist or file name, or the write
     * fails, an error is broadcast.
     *
     * @param fileName the file name
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Every failure falls through to the ERROR_SAVING status and error broadcast at the end: a
        // null playlist, a null or empty name, or an IOException from write.
        if (playlist != null) {
            if (fileName != null && "".equals(fileName) == false) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the loader means a cancel from onStartCommand now targets this write.
                loader = new Playlist.PlaylistFile(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_FILE_NAME, fileName);
                    sendBroadcast(bcIntent);
                    // Skips the error path below after a successful save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first, so a broadcastError call right after reports this status. commit()
     * writes synchronously, so readStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_SETTINGS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String id) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ACTION_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers set the status before calling this.
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            bcIntent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (id != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(bcIntent);
    }

    /**
     * Returns the service's last saved status, or UNKNOWN if there is none
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Only names written by setStatus are stored, so valueOf can parse them. valueOf would
        // throw IllegalArgumentException on any other string under this key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_SETTINGS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio248480_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio248480_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the write is left to finish. Otherwise any active read or
        // write is marked cancelled, and a running or started expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action) == true) {
                // Set before validating the name, so isLoadingOrExpanding is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // A missing extra gives the 86,400,000 default (24 × 60 × 60 × 1000). A value of 0
                // or less turns the age check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Greatest playlist age (default 1 day = 86400000 milliseconds)
                if (fileName != null && "".equals(fileName) == false) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis); // Load action
                    // Three sources count as a cancel: the service flag, the loader, and an
                    // expander left cancelled by an earlier expansion on this instance. Any of
                    // them turns the load into CANCELLED_LOADING, even if a playlist was read.
                    boolean exitAction = false; // Being cancelled
                    if (cancelled == true) {
                        exitAction = true;
                    } else if (loader != null && loader.isCancelled() == true) {
                        exitAction = true;
                    } else if (expander != null && expander.isCancelled() == true) {
                        exitAction = true;
                    }
                    if (exitAction == false) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                bcIntent.putExtra(EXTRA_FILE_NAME, fileName);
                                sendBroadcast(bcIntent);
                            }
                        } else {
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILE_NAME, fileName);
                            sendBroadcast(bcIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A missing or empty file name fails before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action) == true) {
                setStatus(PlaylistStatus.EXPANDING); // Expand action
                // Expansion needs a current playlist from an earlier load or expansion; without
                // one it ends in ERROR_EXPANDING with no id.
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    String[] filesStringArray = null;
                    String[] titlesStringArray = null;
                    String[] descriptionsStringArray = null;
                    String[] tracktypesStringArray = null;
                    // A missing extra yields 0, which is not a valid resource id; getStringArray
                    // throws Resources.NotFoundException for ids it cannot find, so callers supply
                    // all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this test, because "".equals(null) is false.
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(fileName) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true) {
                        saveAfterExpanding = true;
                    }
                    // The cancel flag is checked only once, before building starts; a cancel
                    // during the build reaches the builder through expander.cancel().
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the id and name here and the title, creator,
                            // description and info below. Tracks come only from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                filesStringArray = res.getStringArray(filesResId);
                                titlesStringArray = res.getStringArray(titlesResId);
                                descriptionsStringArray = res.getStringArray(descriptionsResId);
                                tracktypesStringArray = res.getStringArray(tracktypesResId);

                                // The playlist's metadata is copied onto the builder before
                                // build(), so the expanded playlist keeps the original title,
                                // creator, description and info.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.title = playlist.title;
                                builder.creator = playlist.creator;
                                builder.description = playlist.description;
                                builder.info = playlist.info;
                                // The expansion happens here
                                expandedPlaylist = builder
                                        .addTracks(filesStringArray, titlesStringArray, descriptionsStringArray, tracktypesStringArray)
                                        .build();
                            }
                        }
                    }
                    // A cancelled builder wins even if build() returned a playlist; in that case
                    // the current playlist stays unchanged.
                    if (expander != null && expander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(bcIntent);
                        }
                        // Saving runs on this same worker thread after the EXPANDED broadcast, so
                        // receivers get EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding == true) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action) == true) {
                // savePlaylist sets SAVING again; setting it here first covers the calls where
                // savePlaylist fails at once.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILE_NAME)); // Save action
            } else if (ACTION_CANCEL.equals(action) == true) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action) == true) {
                cancelled = true;
                if(loader != null) {
                    loader.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy() repeating the cancellation
                // of any active loader or expander.
                stopSelf();
            }
        }
        // The super call queues every intent, including CANCEL, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
