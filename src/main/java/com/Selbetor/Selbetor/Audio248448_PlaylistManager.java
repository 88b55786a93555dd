/*
 * Runs playlist jobs one intent at a time on the worker thread of an IntentService: LOAD reads a
 * stored playlist if it is recent enough, EXPAND turns the current playlist into a full one using
 * tracks from string-array resources, and SAVE writes the current playlist to a file. Results go
 * out as broadcasts, and the static lastPlaylist holds the playlist that LOAD and EXPAND produce
 * and that EXPAND and SAVE consume, so EXPAND and SAVE depend on an earlier LOAD, EXPAND or
 * setCurrentPlaylist(). Each status change is written to SharedPreferences as well as to a field,
 * so other components can poll it through the static is...() helpers. CANCEL is handled on the
 * main thread in onStartCommand, which sets volatile flags that the worker thread checks.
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
 * The class must be declared in the manifest as a service; work is started with startService and
 * an intent whose action is one of the ACTION_ constants.
 */
public class Audio248448_PlaylistManager extends IntentService {
    //actions
    public static final String ACTION_EXPAND = "com.Selbetor.Selbetor.Audio248448.PlaylistManager.action.EXPAND";
    /**
     * Requires EXTRA_FILENAME and accepts EXTRA_MAX_AGE_MILLISECS; it answers with
     * BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR.
     */
    public static final String ACTION_LOAD = "com.Selbetor.Selbetor.Audio248448.PlaylistManager.action.LOAD";
    /**
     * Saves lastPlaylist under the name in EXTRA_FILENAME; it answers with
     * BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR.
     */
    public static final String ACTION_SAVE = "com.Selbetor.Selbetor.Audio248448.PlaylistManager.action.SAVE";
    /**
     * Takes effect in onStartCommand, before the intent is queued, so it can stop a job that is
     * already running.
     */
    public static final String ACTION_CANCEL = "com.Selbetor.Selbetor.Audio248448.PlaylistManager.action.CANCEL";

    //broadcasts
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS and, where known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID so receivers can
     * tell which job failed and why.
     */
    public static final String BROADCAST_ERROR = "com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.ERROR";

    //intent extras
    public static final String EXTRA_FILES_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID"; //pass the resource id of the string array obtained with getStringArray() from resource type "string array"
    public static final String EXTRA_TITLES_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less accepts a stored playlist of any age; when the extra is absent, LOAD
     * uses 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Only takes effect when EXTRA_FILENAME is also set, because the expanded playlist is saved
     * under that name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
    /**
     * Holds a PlaylistStatus name, which receivers can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.Selbetor.Selbetor.PlaylistManager.extra.STATUS";
    
    /**
     * The file and key under which setStatus persists the status and readStatus reads it back.
     */
    private static final String PREFS_NAME = "com.Selbetor.Selbetor.Audio248448.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
     * on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistStore;
    
    /**
     * Mirrors the persisted status so that broadcastError and the not-loaded broadcast can send it
     * without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
    
    public Audio248448_PlaylistManager() {
        super("Audio248448_PlaylistManager");
    }

    static Playlist getCurrentPlaylist () {
        return lastPlaylist;
    }
    
    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or too old. A cancelled
     * load leaves the status the caller set (LOADING), and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist (String filename,
                                   long maxAgeInMillisecs) {
        Playlist result = null;
        
        // A new store is made per load so that cancel requests reach the store of the current job.
        playlistStore = new Playlist.PlaylistFile();
        
        if (playlistStore != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of the
                // load. For example, with a limit of 86,400,000 ms and a timestamp 1,000 ms old,
                // the age 1,000 is within range and the file is read.
                long nowMillisecs = System.currentTimeMillis();

                playlistStore.open (this,
                                    filename);
                
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long ageMillisecs = nowMillisecs - playlistStore.timestamp;
                    
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the limit is zero or less.
                    if (maxAgeInMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeInMillisecs)) {
                        result = playlistStore.read (this);
                        
                        // FRESH is set even if read returns null, so a caller can see FRESH
                        // together with a null result.
                        setStatus (PlaylistStatus.FRESH);
                    } else {
                        setStatus (PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }

    /**
     * Reads the persisted value, so it works from any context whether or not the service is
     * running; a missing key gives UNKNOWN. PlaylistStatus.valueOf throws IllegalArgumentException
     * if the stored text is not an enum name.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences splPrefs = context.getSharedPreferences (PREFS_NAME,
                                                                   MODE_PRIVATE);
        
        if (splPrefs != null) {
            if (splPrefs.contains (PREFS_STATUS)) {
                status = PlaylistStatus.valueOf (splPrefs.getString (PREFS_STATUS,
                                                                     PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        Audio248448_PlaylistManager.lastPlaylist = playlist;
    }
    
    private void savePlaylist (Playlist playlist,
                               String targetFilename) {
        // A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
        // broadcast. When the name is null, that broadcast has no filename extra.
        if (playlist != null &&
            targetFilename != null &&
            !"".equals (targetFilename)) {
            setStatus (PlaylistStatus.SAVING);
            
            playlistStore = new Playlist.PlaylistFile (playlist);
            
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.write (this,
                                    targetFilename);
                
                // Status is set before the broadcast so that receivers calling readStatus already
                // see SAVED.
                setStatus (PlaylistStatus.SAVED);
                
                Intent i = new Intent();
                
                i.setAction (BROADCAST_PLAYLIST_SAVED);
                i.addCategory (Intent.CATEGORY_DEFAULT);
                i.putExtra (EXTRA_FILENAME,
                            targetFilename);

                sendBroadcast (i);
                
                // Returning here is what keeps a successful save from reaching the error path
                // below; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (targetFilename,
                        null);
    }
    
    /**
     * commit() writes synchronously, so once this returns, readStatus in another component returns
     * the new value.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences splPrefs = getSharedPreferences (PREFS_NAME,
                                                           MODE_PRIVATE);
        
        if (splPrefs != null) {
            SharedPreferences.Editor editor = splPrefs.edit();
            
            if (editor != null) {
                editor.putString (PREFS_STATUS,
                                  status.name());
                
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status field, so callers must call setStatus with the failure status
     * before calling this.
     */
    private void broadcastError (String filename,
                                 String playlistId) {
        Intent i = new Intent();
        
        i.setAction (BROADCAST_ERROR);
        i.addCategory (Intent.CATEGORY_DEFAULT);
        i.putExtra (EXTRA_STATUS,
                    status.name());
        
        if (filename != null) {
            i.putExtra (EXTRA_FILENAME,
                        filename);
        }
        
        if (playlistId != null) {
            i.putExtra (EXTRA_PLAYLIST_ID,
                        playlistId);
        }

        sendBroadcast (i);
    }
    
    /**
     * These checks read the persisted status rather than the field, so they reflect the last
     * status written by any instance.
     */
    static boolean isExpanding (ContextWrapper context) {
        return (readStatus (context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a running load is stopped.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isStarted())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals (action)) {
                setStatus (PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
                                                                  24*60*60*1000); //one day
                
                if (filename != null && !"".equals (filename)) {
                    Playlist playlist = loadPlaylist (filename,
                                                      maxAgeMillisecs);
                    
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was returned.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError (filename,
                                        null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                
                                i.setAction (BROADCAST_PLAYLIST_LOADED);
                                i.addCategory (Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before sending so that receivers calling
                                // getCurrentPlaylist get the new playlist. A failed load leaves
                                // the previous one in place.
                                lastPlaylist = playlist;
                                i.putExtra (EXTRA_FILENAME,
                                            filename);

                                sendBroadcast (i);
                            }
                        } else {
                            Intent i = new Intent();
                            
                            i.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory (Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, tells receivers why nothing was loaded.
                            i.putExtra (EXTRA_STATUS,
                                        status.name());
                            i.putExtra (EXTRA_FILENAME,
                                        filename);
    
                            sendBroadcast (i);
                        }
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError (filename,
                                    null);
                }
            } else if (ACTION_EXPAND.equals (action)) {
                setStatus (PlaylistStatus.EXPANDING);
                
                // EXPAND needs an earlier LOAD or setCurrentPlaylist(). Without one it fails at once
                // with no playlist id.
                Playlist recipe = lastPlaylist;
                Playlist playlist = null;
                
                String originalPlaylistId = null;
                
                if (recipe != null) {
                    // The recipe id is kept so that failure broadcasts can name the playlist even
                    // when no expanded playlist is built.
                    originalPlaylistId = recipe.id;
                    
                    // A missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, so the caller must
                    // pass all four ids.
                    final int filesArrayId = intent.getIntExtra (EXTRA_FILES_RES_ID,
                                                                 0);
                    final int titlesArrayId = intent.getIntExtra (EXTRA_TITLES_RES_ID,
                                                                  0);
                    final int descriptionsArrayId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID,
                                                                        0);
                    final int trackTypesArrayId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID,
                                                                      0);
    
                    String physicalFilename = intent.getStringExtra (EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still gives
                    // true. In that case savePlaylist rejects the null name, which yields
                    // ERROR_SAVING after EXPANDED.
                    boolean saveExpandedPlaylist = (!"".equals (physicalFilename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING,
                                                                                                             false));
                    
                    // A CANCEL that arrived before the expansion started returns here, without
                    // building anything.
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError (null,
                                        recipe.id);
                        return;
                    } else if (recipe != null) {
                        Resources resources = getResources();
                    
                        if (resources != null) {
                            // The builder starts from the recipe's id and name and copies its
                            // title, creator, description and info, so the expanded playlist keeps
                            // the recipe's identity and adds only the resource tracks.
                            playlistExpander = new Playlist.PlaylistBuilder (recipe.id,
                                                                             recipe.name);
                            
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray (filesArrayId);
                                String[] titlesArray = resources.getStringArray (titlesArrayId);
                                String[] descriptionsArray = resources.getStringArray (descriptionsArrayId);
                                String[] trackTypesArray = resources.getStringArray (trackTypesArrayId);
                    
                                playlistExpander.title = recipe.title;
                                playlistExpander.creator = recipe.creator;
                                playlistExpander.description = recipe.description;
                                playlistExpander.info = recipe.info;
                                playlist = playlistExpander.addTracks (filesArray,
                                                                       titlesArray,
                                                                       descriptionsArray,
                                                                       trackTypesArray).build();
                            }
                        }
                    }
                    
                    // A cancel during build is checked before the result, so a cancelled expansion
                    // is never broadcast as EXPANDED.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError (null,
                                        originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus (PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            Intent i = new Intent();
                            
                            i.setAction (BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory (Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the recipe as lastPlaylist, so a
                            // later SAVE without EXPAND writes the expanded version.
                            lastPlaylist = playlist;
                            i.putExtra (EXTRA_PLAYLIST_ID,
                                        playlist.id);
                            
                            sendBroadcast (i);
                        }
                        
                        // The save runs after EXPANDED has been broadcast, so receivers get the
                        // expansion even if the save then fails.
                        if (saveExpandedPlaylist) {
                            savePlaylist (playlist,
                                          physicalFilename);
                        }
                    } else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        
                        broadcastError (null,
                                        originalPlaylistId);
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError (null,
                                    null);
                }
            } else if (ACTION_SAVE.equals (action)) {
                // SAVING is set here as well, so the status is also written when savePlaylist then
                // rejects its input.
                setStatus (PlaylistStatus.SAVING);
                
                // A null lastPlaylist or a missing filename ends in ERROR_SAVING and
                // BROADCAST_ERROR.
                savePlaylist (lastPlaylist,
                              intent.getStringExtra (EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals (action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, 
                               int flags, 
                               int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                
                if (playlistStore != null) {
                    // Stops a running read or write through the store; loadPlaylist and the LOAD
                    // branch then see isCancelled() and report CANCELLED_LOADING.
                    playlistStore.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
                }
                
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // The service stops once the worker thread returns from the current intent, and
                // onDestroy then also cancels any running store or expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand (intent, flags, startId);
    }
}
