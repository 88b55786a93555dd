/*
 * Runs an Android playlist screen that shows audio items in a RecyclerView and controls playback
 * through a bound AudioService. Commands go to the service as startService intents, and its
 * broadcasts update the seek bar, time texts, title and play/pause buttons. Playlists that need
 * expanding are loaded, expanded and saved as a JSON file by Audio248480_PlaylistManager, whose
 * broadcasts replace the playlist field and push it to the service. Shuffle and repeat modes live
 * in shared preferences and are copied into both the local and the service playlist. Item context
 * menus set ringtone, notification or alarm sounds after write-settings and storage permission
 * steps, share track text, manage cached downloads or open a track info dialog filled by
 * background metadata tasks. onStart binds the service and registers three receivers, and onStop
 * unbinds and unregisters them.
 */
package com.Selbetor.Selbetor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Selbetor.Selbetor.AudioService.PlaybackState;
import com.Selbetor.Selbetor.CacheItem.CacheState;
import com.Selbetor.Selbetor.Playlist.AdvanceSource;
import com.Selbetor.Selbetor.Playlist.PlaylistOrder;
import com.Selbetor.Selbetor.Playlist.PlaylistSource;
import com.Selbetor.Selbetor.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the playback buttons and as item click and context menu listener
 * for PlaylistAdapter. setupAdapter passes this activity to the adapter in both roles, so row taps
 * reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio248480 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Request codes for the file permission needed to set a ringtone, etc.
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;
    /**
     * Request code of the system write-settings screen, checked in onActivityResult. Values 1 to 3
     * above are passed as request codes to requestPermissions by saveWithPermission and come back
     * in onRequestPermissionsResult.
     */
    private static final int ACTION_WRITE_SETTINGS = 50;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. Showing the progress dialog starts
     * the metadata fetch in onPrepareDialog, and the info dialog shows the texts that
     * showTrackInfo stores in the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean initialized = true;

    /**
     * Static, so every instance of this screen uses the same checker; isParentReachable queries it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    
    // BroadcastReceiver for receiving messages from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for five service actions and unregistered in onStop. Every
         * broadcast is ignored unless the service holds a playlist with the same id as this
         * screen's playlist. Playback of another playlist therefore never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (isPlayingCurrentPlaylist() == false)
                return;
            
            if ("com.Selbetor.Selbetor.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.Selbetor.Selbetor.extra.STATE");
                intent.getIntExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on null or on any other text.
                switch (PlaybackState.valueOf(state))
                {
                    case Playing:
                    {
                        // updateSeekBar reads duration and position again and posts
                        // progressRunnable while the service plays, so the once-a-second position
                        // updates start again here.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        
                        if (blinkController != null && currentTimeView != null)
                        {
                            // The blink may have left the current time INVISIBLE, so after
                            // stopping it the view is made visible explicitly.
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);                            
                        }
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        
                        // Only Paused starts the blink. Each run of the blink Runnable flips
                        // currentTimeView between VISIBLE and INVISIBLE.
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    }

                    case Preparing:
                    {
                        // While a new track prepares, the title is taken from the service and the
                        // position display is reset to 0 before the first POSITION_CHANGED
                        // broadcast arrives.
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        
                        updatePlayPauseButtons(true);
                        
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }
                    
                    case Stopped:
                    {
                        // onStop sets seekBar to null, so it is looked up again here before the
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        // statusText holds the last text given to setTitleText. The title is
                        // blanked only when it shows something other than no_track, so an existing
                        // no_track text stays.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTitleText("");
                        break;
                    }

                    default:
                        break;
                }
                
                // Every STATE_CHANGED broadcast, including states without a case, ends with a full
                // adapter refresh. recyclerView is assumed set, as onCreate assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                { 
                    // The position is in the unit of the seek bar maximum, which updateSeekBar
                    // takes from getDuration; TimeFormatter turns the same value into the current
                    // time text.
                    int seekPos = intent.getIntExtra("com.Selbetor.Selbetor.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.Selbetor.Selbetor.extra.NOW_PLAYING_TEXT");
                
                // A null or empty text becomes no_track. A non-empty text while the service is
                // Stopped is replaced by an empty string when the title shows anything other than
                // no_track, such as an older track name. When statusText is null or equals
                // no_track, the new text itself is shown.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped)
                    {
                        // When stopped, keep the "no track" text instead of overwriting it.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            nowPlaying = "";
                    }
                }
                
                setTitleText(nowPlaying);
            }
            else if ("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED".equals(action))
            {
                ;   // Nothing to do.
            }
            else if ("com.Selbetor.Selbetor.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title alone; any non-null message, even an empty one,
                // replaces it.
                String error = intent.getStringExtra("com.Selbetor.Selbetor.extra.ERROR_MESSAGE");
                
                if (error != null)
                    setTitleText(error);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // BroadcastReceiver for receiving messages from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;   // Currently nothing to do.
            }
            else if ("com.Selbetor.Selbetor.SetRingtoneService.ERROR".equals(action))
            {
                ;   // Currently nothing to do.
            }
        }
    }
    
    // BroadcastReceiver for receiving messages from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles load, expand, save and error results of Audio248480_PlaylistManager. The
         * playlist itself is taken from the manager's static getCurrentPlaylist, not from the
         * intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction(); 
            
            if ("com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // samePlaylist is computed before the playlist field is replaced, so it compares
                // the service playlist with the old local one; a service without a playlist counts
                // as the same. It decides below whether the loaded playlist is forced onto the
                // service.
                boolean samePlaylist = audioService != null && 
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                
                RepeatMode repeatMode = getRepeatMode();     // Since the saved state may be lost.
                PlaylistOrder shuffleMode = getShuffleMode();
                
                // A null result from the manager leaves the field, adapter and service playlist
                // unchanged.
                Playlist loadedPlaylist = Audio248480_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;     // Retain the shuffle/repeat settings.
                    playlist.order = shuffleMode;

                    // Must run after the field is set, because updateServicePlaylist compares the
                    // service playlist against this.playlist.
                    updateServicePlaylist(playlist);
                    
                    // Creates or updates the adapter and scrolls to the saved list position. It
                    // may also start track 0 when a refresh is pending and the service is
                    // connected.
                    setupAdapter();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // Saving right after loading makes the loaded playlist, now carrying the kept
                    // shuffle and repeat modes, the manager's current playlist again and has it
                    // written to the same JSON file.
                    savePlaylist();

                    // updateServicePlaylist can return early without handing the playlist over. A
                    // service that held the old playlist, or none, is therefore given the new one
                    // here with start position 0.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    
                    // When the service is paused on this playlist, the current time starts
                    // blinking just as a Paused broadcast would make it.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist could not be loaded from file, so expand it.
                expandPlaylist();
            }
            else if ("com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding. There is also no seek bar or
                // blink update here.
                boolean samePlaylist = audioService != null && 
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                
                RepeatMode repeatMode = getRepeatMode();     // Since the saved state may be lost.
                PlaylistOrder shuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist = Audio248480_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;     // Retain the shuffle/repeat settings.
                    playlist.order = shuffleMode;

                    updateServicePlaylist(playlist);
                    
                    setupAdapter();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Runs whether or not a playlist came back, ending the refresh animation that
                // expandPlaylist started.
                stopRefreshAnimation();
            }
            else if ("com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                ;    // Do nothing for now.
            }
            else if ("com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect. PlaylistStatus.valueOf throws when the
                // status text is not a constant name.
                String statusString = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS");
                
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }      

    private String statusText;          // Status message when the service is not playing.
    
    /**
     * Starts at Color.WHITE, and onCreate replaces it with AppLabels.getLabelResId while it still
     * holds that value. The share actions use it for the app label text when no track text exists.
     */
    int appLabelId = Color.WHITE;
    
    private boolean playlistExpandable;         // Whether the playlist has resources that need expanding.
    
    // Activity state variables.
    private boolean refreshPending;             // A refresh was requested.
    
    private boolean activityRetained;           // The Activity is being retained for a configuration change.
    
    private boolean needRefresh;                // Whether the options menu should have a refresh entry currently.
    private boolean startProgressWhenReady;     // Start animating the refresh menu item.
    private MenuItem refreshMenuItem;           // The refresh menu item.
    
    boolean showingTrackInfo;                   // Whether the dialog is currently showing.
    int trackInfoScrollY;                       // ScrollView scroll Y position in the dialog.
    
    /**
     * Texts shown in the info dialog. showTrackInfo fills them, and onSaveInstanceState and
     * onCreate carry them across recreation so onPrepareDialog can show them again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    AudioItem gettingTrackInfo;                 // A dialog is currently being loaded for this item.
    
    private boolean cacheBound;
    private boolean serviceBound = false;
    
    /**
     * Null until cacheConnection connects. Download and delete actions then fall back to intents
     * for AudioCacheService, while cancel, rewind progress and CacheSyncTask do nothing without
     * it.
     */
    private AudioCacheService cacheService;
    
    /**
     * The binder is cast to ServiceBinder, and its reference yields the AudioCacheService. On
     * connecting, the service is asked to save to Audio248480_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            cacheService.requestSave("Audio248480_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    private CacheSession cacheSession;
    
    /**
     * Cancelled and cleared in onStop; onPostExecute skips the list refresh for a cancelled run.
     */
    private CacheSyncTask cacheSyncTask;
    
    // Playback indicator views and such.
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        // Each call flips currentTimeView using blinkState, so two calls make one
        // hidden-then-shown cycle. Nothing happens while the view has not been looked up yet.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Views are looked up lazily and kept. onStop clears seekBar and titleView so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    // Playback support.
    private Playlist playlist;
    private int pendingType = -1;                   // Type of file setting change requested (for permission/error).
    private int pendingIndex = -1;                  // And the index of the item to set the ringtone for.
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    // Player service management.
    private AudioService audioService;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while a connection is still pending.
     */
    private boolean serviceBindRequested = false;
    
    /**
     * The binder's reference yields the AudioService object. This screen calls it directly for
     * state, position and playlist, while play, pause, stop, next and previous go through
     * startService intents.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            updateSeekBar();
            
            // Connecting to a paused service starts the blink that a Paused broadcast would
            // otherwise start.
            if (audioService.getState() == PlaybackState.Paused)
            {
                if (blinkController != null)
                    blinkController.start();
            }

            // Make sure the service has the current playlist, or use its one if it matches.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // An empty or missing service playlist receives this screen's playlist with auto
                // advance off. A non-empty one with the same id replaces the local field, so both
                // share one object, and the adapter is pointed at it. A different id leaves both
                // as they are.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                }
                else
                {
                    if (playlist.hasSameId(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh starts the first track once the service is available, then
                // clears the flag.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            
            // Indicators are drawn from the saved preference values, which getShuffleMode and
            // getRepeatMode read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService is kept here; only onDestroy sets it to null.
            serviceBound = false;
        }
    };
    
    // Receiver for getting broadcasts from the audio service
    private AudioServiceReceiver audioReceiver;

    // Receiver for the PlaylistManager (either loading, saving or updating).
    private PlaylistManagerReceiver playlistReceiver;
    
    // Receiver for ringtone set tasks.
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Created on the first showToast call and reused afterwards; showToast only swaps its text
     * before showing it again.
     */
    private Toast toast = null;
    
    private boolean ringtoneEnabled = true;         // Context menu items enabled.
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    
    /**
     * Assigned in onCreate. Several methods call getAdapter on it without a null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;        // Linear list layout manager.
    
    private boolean shareMenuEnabled = true;      // Menu item enabled for the menu.
    
    /**
     * Toggled by the blink Runnable; true means the next run shows the view.
     */
    private boolean blinkState = false;
    
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from
     * metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(); 
    
    private int displayRotation = -1;
    
    /**
     * Reads the service position, shows it and reposts itself on the seek bar every 1000 ms while
     * the service plays. It stops by not reposting once isPlaying is false. A position of -1 is
     * passed to setProgress and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() 
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;
            
            if (seekBar == null)
                return;
            
            int seekPos = audioService.getPosition();
            
            if (seekPos != -1)
            {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
            }
            else
            {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }
            
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };
    
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its children and onSaveInstanceState reads
     * the scroll offset from it.
     */
    private View trackInfoView;
    
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it when results arrive.
     */
    Fetcher trackInfoTask;
    
    /**
     * Compared with the item uri by isNewHtml and saved under the LastBad7Html key. Being
     * volatile, a write on one thread is seen by reads on other threads.
     */
    volatile String lastHtml;
    
    private int activeColor = 0xdfffffff;       // Colors of the playback controls.
    private int inactiveColor = 0xdfffffff;
    /**
     * Set by onToolbarSwatchReady when the swatch is not white, and used as the background of the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Builds "title (artist, album, year)" and leaves out the empty parts; remote items also get
     * their uri. Example: title "Song", artist "A", album "B" gives "Song (A, B)". Without a title
     * the uri alone is used, and a null item gives an empty string. A non-empty result is wrapped
     * in the listening_to format.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        // Stays empty for a null item or an item with neither title nor uri; the method then
        // returns "" instead of a formatted string.
        String itemText = "";
        
        if (audioItem != null)
        {      
            String title = audioItem.title;
            
            // With a title, each non-empty part is added in the fixed order artist, album, year,
            // each part after the first preceded by ", ".
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.performer;
                String album = audioItem.composer;
                String year = audioItem.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                itemText = title;
                
                // Example: artist empty, album "B", year "Y" gives "Song (B, Y)"; artist "A" and
                // year "Y" without album give "Song (A, Y)". With no parts, no parentheses are
                // added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemText += " (";
                    
                    if (hasArtist)
                    {
                        itemText += artist;
                        
                        if (hasAlbum)
                            itemText += ", " + album;
                                    
                        if (hasYear)
                            itemText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        itemText += album;
                        
                        if (hasYear)
                            itemText += ", " + year;
                    }
                    else if (hasYear)
                        itemText += year;
                    
                    itemText += ")";
                }
                
                // Only titled url items get the uri appended after a space; an untitled item
                // already uses its uri as the whole text.
                if (audioItem.isUrl())
                {
                    if (itemText.length() > 0)
                        itemText += " ";
                    
                    itemText += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                
                if (uri == null || uri.length() <= 0)
                    itemText = "";
                else
                    itemText = audioItem.uri;
            }
        }
        
        // Callers test length() == 0 on the result to choose their fallback text.
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Stores type and index as pending. It then either applies the sound at once when storage
     * writing is granted, or requests the permission, first showing a rationale dialog when the
     * platform asks for one. The type doubles as the permission request code, so
     * onRequestPermissionsResult can finish the job with pendingIndex.
     */
    private void saveWithPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale returns true after an earlier denial, so the
            // user sees the explanation before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // default falls through to BUTTON_NEGATIVE, so every button other than
                        // positive drops the pending request.
                        switch (which)
                        {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingType is read when the button is clicked; it still holds
                                // the type stored at the start of this method.
                                ActivityCompat.requestPermissions(Audio248480.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }
        else
        {
            // An unknown type does nothing, but the pending values are cleared in every case once
            // the permission is already held.
            switch (type)
            {
                case ACTION_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case ACTION_SET_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case ACTION_SET_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void loadPlaylistFromFile(long maxAgeMilliseconds)
    {
        // Asks the playlist manager to read Audio248480_playlist.json with the given maximum age.
        // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        Intent intent = new Intent("com.Selbetor.Selbetor.Audio248480.PlaylistManager.action.LOAD", null, this, 
                Audio248480_PlaylistManager.class);
        
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248480_playlist.json");
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        
        startService(intent);
    }

    /**
     * Takes fetched or empty metadata, clears the running task and posts all dialog work to the
     * main-thread handler, so it can be called from a background callback. Artist, album and year
     * are set to empty on every call, so onPrepareDialog hides those rows.
     */
    void showTrackInfo(AudioItem audioItem, StreamMetadata md)
    {
        StreamMetadata data = md;
        
        trackInfoTask = null;
        gettingTrackInfo = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {                    
                    // removeDialog dismisses the managed progress dialog and drops it, so the next
                    // showDialog builds a new one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    
                    final String NEW_LINE = System.getProperty("line.separator");
                
                    // Metadata that is null, or the very StreamMetadata.empty() object (compared
                    // by reference), gives only the item title and no stream status text.
                    // Otherwise a non-empty stream title is added after a blank line below the
                    // item title.
                    if (data == null || data == StreamMetadata.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        if (data.getTitle().length() > 0)
                            trackInfoTitle = audioItem.title + NEW_LINE + NEW_LINE + data.getTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        StringBuilder sb = new StringBuilder();
                        // A status of 0 shows the offline text; any other value shows online. The
                        // four listener counts and the bitrate follow, one per line.
                        sb.append(data.status != 0 ? getString(R.string.metadata_status_online) : 
                                getString(R.string.metadata_status_offline));
                        sb.append(NEW_LINE);
                        sb.append(getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners));
                        sb.append(NEW_LINE);
                        sb.append(getString(R.string.metadata_peak_listeners, data.peakListeners));
                        sb.append(NEW_LINE);
                        sb.append(getString(R.string.metadata_max_listeners, data.maxListeners));
                        sb.append(NEW_LINE);
                        sb.append(getString(R.string.metadata_bitrate, data.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog only fills the view
                    // while showingTrackInfo is true.
                    showingTrackInfo = true;
                    
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Shows the pause button while playing the current playlist, otherwise the play button.
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Even with isPlaying true, the pause button only shows when the service plays this
        // screen's playlist. Of the buttons found, one is VISIBLE and the other GONE.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (showPause == true)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (showPause == true)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and the file path the
     * service reports for it exists. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFile(String uri)
    {
        boolean hasFile = false;
        
        if (cacheService != null)
        {
            if (uri != null && uri.length() > 0)
            {
                String filePath = cacheService.getFilePath(uri);
        
                File file = new File(filePath);
                
                hasFile = file.exists();
            }
        }
     
        return hasFile;
    }
    
    // Whether the URI differs from the last one that failed.
    private boolean isNewHtml(String uri)
    {
        // A null uri gives false; while lastHtml is null, every non-null uri counts as new.
        return uri != null && !uri.equals(lastHtml);
    }

    // Handle the playback control buttons.
    @Override
    public void onClick(View view)
    {
        // Views without a matching id are ignored; play, pause and stop need a connected service
        // and do nothing otherwise.
        if (view == null)
            return;
        
        int id = view.getId();
        
        if (id == R.id.play)
        {
            // Play always hands the local playlist to the service first, switching the service to
            // this screen's playlist. It then starts the playlist's current index, or index 0 when
            // there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    
                intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
                startService(intent);
            
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Prev and next go to the service only while it holds this playlist. Otherwise they
            // move only the local current index and redraw the list without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
            
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(AdvanceSource.MANUAL);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so the toggle always goes to the other
            // state and shows the matching toast.
            if (getShuffleMode() == PlaylistOrder.SEQUENTIAL)
                setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            RepeatMode repeatMode = getRepeatMode();
            
            // Each click steps the mode from OFF to ONE_TRACK, from ONE_TRACK to ALL_TRACKS, and
            // from ALL_TRACKS back to OFF.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
    
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
    
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Handle context menu item selections.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The group id chooses the action and the item id carries the playlist index, as
        // onCreateItemContextMenu adds them. An item id of -1 goes to the superclass untouched.
        final int id = item.getGroupId();
        final int index = item.getItemId();
        
        boolean handled = true;
        
        if (index == -1)
            return super.onContextItemSelected(item);
        
        switch (id)
        {
            case 1:     // Set as ringtone.
            {
                if (ringtoneEnabled)
                {
                    // From Build.VERSION_CODES.M on, a missing write-settings grant first sends
                    // the user through requestWriteSettingsPermission. onActivityResult then
                    // continues with saveWithPermission using the stored pending values.
                    if (canWriteSettings() == false)
                        requestWriteSettingsPermission(ACTION_SET_RINGTONE, index);
                    else
                        saveWithPermission(ACTION_SET_RINGTONE, index);
                }
                break;
            }
            
            case 2:     // Set as notification sound.
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings() == false)
                        requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, index);
                    else
                        saveWithPermission(ACTION_SET_NOTIFICATION_SOUND, index);
                }
                break;
            }
            
            case 3:     // Set as alarm sound.
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings() == false)
                        requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, index);
                    else
                        saveWithPermission(ACTION_SET_ALARM_SOUND, index);
                }
                break;
            }
            
            case 4:     // Share
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);

                            // Without track text, the share text falls back to listening_to with
                            // the app label.
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));

                            // Create share intent.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    
                    // Returns true, so the selection counts as handled even though nothing was
                    // shared and a toast explained why.
                    if (shareIntent == null)
                        return true;
                    
                    startActivity(shareIntent);             // Finally, start the share Activity.
                }
                break;
            }
            
            case 6:     // Display info about the selected item.
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    
                    if (audioItem != null)
                    {
                        audioItem.type.isStream();

                        // Showing the progress dialog runs onPrepareDialog, which reads
                        // gettingTrackInfo to start the matching metadata task.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }                
                break;
            }
            
            case 11:        // Download and play.
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    
                    if (audioItem != null)
                    {
                        // Downloads apply only to downloadable non-stream items. Without a
                        // connected cache service the request goes as an intent to
                        // AudioCacheService. The AUTOPLAY extra and the third downloadItem
                        // argument carry the same flag: true here, false in case 12.
                        if (audioItem.isDownloadable())
                        {
                            if (audioItem.type.isStream() == false)
                            {
                                if (cacheService != null)
                                    cacheService.downloadItem(audioItem.uri, false, true);
                                else
                                {
                                    Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null, 
                                            getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", true);
                                        startService(intent);
                                }
                                
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                
                break;
            }
            
            case 12:        // Download without playing.
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable())
                        {
                            if (audioItem.type.isStream() == false)
                            {
                                // Same as case 11, but the download is not played afterwards and
                                // no analytics calls follow.
                                if (cacheService != null)
                                    cacheService.downloadItem(audioItem.uri, false, false);
                                else
                                {
                                    Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null, 
                                            getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", false);
                                        startService(intent);
                                }
                            }
                        }
                    }
                }
                
                break;
            }
            
            case 13:        // Cancel download.
            {
                // Cancelling needs a connected cache service; unlike download and delete, there is
                // no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                
                break;
            }
            
            case 14:
            {
                // Cases 14 and 15 both play the chosen index through playTrack.
                playTrack(index);
                
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            
            case 15:
            {
                playTrack(index);
                
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            
            case 16:        // Pause the item if it is the current one.
            {
                if (audioService != null && playlist != null)
                {
                    // The item counts as current only when the service holds this playlist and the
                    // chosen index is its current index; other items are left alone.
                    boolean wasPlaying = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    
                    if (wasPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            
            case 17:        // Stop the item if it is the current one.
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    
                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            
            case 18:        // Rewind the item to the start.
            {
                if (audioService != null && playlist != null)
                {
                    boolean wasRefreshed = false;
                    // For the current item the service seeks to 0 and, with a cache service, the
                    // stored progress is reset. For other items only the stored progress is reset,
                    // which needs a connected cache service. The list is redrawn only if something
                    // was reset.
                    boolean isCurrent = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    
                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(index), 0);

                        wasRefreshed = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(index), 0);

                            wasRefreshed = true;
                        }
                    }

                    if (wasRefreshed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            
            case 19:        // Delete from cache.
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteItem(audioItem.uri);
                        else
                        {
                            // Without a connected cache service, the delete request goes as an
                            // intent to AudioCacheService.
                            Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DELETE", null, 
                                    getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                        }
                    }
                }
                
                break;
            }
            
            default:
            {
                handled = false;
                break;
            }
        }
        
        // Unknown groups go to the superclass. Known groups report handled even when their checks
        // failed and nothing happened.
        return handled || super.onContextItemSelected(item);
    }
    
    /**
     * Wires the controls and the list, restores saved dialog and refresh state, then obtains the
     * playlist. An expandable playlist is requested from the manager unless it is already busy;
     * otherwise the playlist is built directly from resource arrays. Service binding and receivers
     * wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        
        setToolbarTitle(R.string.Audio248480_activity_title);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        
        if (stub != null)
        {
            // Inflate the stub to add the controls to the Activity.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            
            View view = stub.inflate();
            
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        
        // Each button found gets this activity as click listener, and onClick dispatches on the
        // view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton) findViewById(R.id.next);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        
        if (button != null)
            button.setOnClickListener(this);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        
        // Tells the RecyclerView that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appLabelId == Color.WHITE)
            appLabelId = AppLabels.getLabelResId(this);
        
        boolean restoringTrackInfo;
        
        // Reads back the keys written by onSaveInstanceState. restoringTrackInfo is true when a
        // fetch was in flight or the info dialog was open.
        if (savedState != null)
        {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            
            lastHtml = savedState.getString("LastBad7Html");
        
            gettingTrackInfo = savedState.getParcelable("GettingTrackInfo");
            
            restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;
            
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            
            if (statusText != null)
                setTitleText(statusText);
            
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        // Starts false on every create; setupAdapter and the service connection start track 0 only
        // when it is true.
        refreshPending = false;

        // While the manager is loading or expanding, no new request is sent; the result arrives
        // through the receiver registered in onStart. playlistExpandable is computed only on a
        // fresh start here, because a restored bundle already holds it.
        if (Audio248480_PlaylistManager.isLoadingOrExpanding(this))
        {            
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio248480_track_types, R.array.Audio248480_track_files);
                needRefresh = playlistExpandable;
            }
            
            if (Audio248480_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio248480_track_types, R.array.Audio248480_track_files);
            
            if (playlistExpandable)
            {
                // A saved playlist of any age is used while track info is shown; otherwise it may be one day old.
                long maxAgeMilliseconds = 0;

                if (showingTrackInfo == false && restoringTrackInfo == false)
                    maxAgeMilliseconds = 86400000L;
                
                // needRefresh keeps the refresh item in the options menu for expandable playlists.
                needRefresh = true;
                loadPlaylistFromFile(maxAgeMilliseconds);
            }
            else
            {
                // Build the playlist directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                
                builder.cacheId = "Audio248480/playlist_728356_591227_248480";
                
                // The playlist comes from the builder returned by fromResources. It uses the saved
                // shuffle and repeat modes and is shown at once, with no manager involved.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio248480_track_files, R.array.Audio248480_track_titles, R.array.Audio248480_track_descriptions, R.array.Audio248480_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
    
                playlist = resourceBuilder.build();
    
                setupAdapter();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        
        AdBannerHelper.setup(this, adLayout);
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();
        
        // Color.WHITE makes applyToolbarColors take the active color from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        
        switch (dialogId)
        {
            // The progress dialog only shows a message. The metadata task starts in
            // onPrepareDialog each time it is shown.
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                // Cancelling stops loading the track info.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // When no task has started yet, the listener clears nothing and
                        // gettingTrackInfo keeps its item.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                
                break;
            }
            
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it again
                // on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so onPrepareDialog and the
                        // saved state no longer treat the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                
                break;
            }
            
            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        
        return dialog;
    }
    
    // Inflate the menu and adjust default values.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Removes the share and refresh items when disabled. When refresh stays, a request
        // remembered in startProgressWhenReady starts the animation as soon as refreshMenuItem is
        // known.
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }   
    
    @Override
    protected void onDestroy()
    {
        // Cancels an unfinished metadata task and drops the service reference; unbinding already
        // happened in onStop.
        super.onDestroy();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        gettingTrackInfo = null;
        
        audioService = null;
    }

    // Handle options menu item selections.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Share the current track.
                String nowPlayingText = "";
                
                // With a prepared service, the share text is the listening_to text for the
                // service's now-playing text, plus a space and the uri for a url item. Example:
                // title "X" and a url item give the listening_to text for "X", a space, then the
                // uri. Otherwise the local current item is used.
                if (audioService != null && audioService.isPrepared())
                {                   
                    String streamTitle = audioService.getNowPlayingText();
                    
                    if (streamTitle != null && streamTitle.length() > 0 &&
                            streamTitle.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlayingText = getString(R.string.listening_to, streamTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        
                        nowPlayingText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                
                // Create share intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);             // Finally, start the share Activity.
                break;
            }
                
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            
            case R.id.refresh:
            {
                // Stores the scroll position first, so setupAdapter scrolls back to it when the
                // expanded playlist arrives.
                savePlaybackState();
                
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                // handled stays false, so the superclass also receives these shuffle items.
                handled = false;
                break;
            }
            
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
                
            case R.id.repeat_mode_off:
            {
                // Without a playlist, the repeat items go to the superclass and the mode stays
                // unchanged.
                if (playlist == null)
                {
                    handled = false;
                    break;
                }
                
                setRepeatMode(RepeatMode.OFF, null);
                break;
            }
    
            case R.id.repeat_mode_single:
            {
                if (playlist == null)
                {
                    handled = false;
                    break;
                }
                
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                break;
            }
    
            case R.id.repeat_mode_all:
            {
                if (playlist == null)
                {
                    handled = false;
                    break;
                }
                
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                break;
            }
            
            case R.id.goto_current_track:
            {
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Stores scroll position and current track on every pause.
        savePlaybackState();
        
        activityRetained = false;
    }
    
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        
        // Runs on every showDialog. For the info dialog, each section is shown only when its text
        // is non-empty. For the progress dialog, the fetch for gettingTrackInfo starts.
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    // Title
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    // Artist

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)  artistLabel.setVisibility(View.VISIBLE);

                        if (artistLine != null)  artistLine.setVisibility(View.VISIBLE);
                        
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)  artistLabel.setVisibility(View.GONE);

                        if (artistLine != null)  artistLine.setVisibility(View.GONE);
                        
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Album

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumLabel != null)  albumLabel.setVisibility(View.VISIBLE);

                        if (albumLine != null)  albumLine.setVisibility(View.VISIBLE);
                        
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)  albumLabel.setVisibility(View.GONE);

                        if (albumLine != null)  albumLine.setVisibility(View.GONE);
                        
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Year
                    
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearLabel != null)  yearLabel.setVisibility(View.VISIBLE);

                        if (yearLine != null)  yearLine.setVisibility(View.VISIBLE);
                        
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)  yearLabel.setVisibility(View.GONE);

                        if (yearLine != null)  yearLine.setVisibility(View.GONE);
                        
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Stream status: online/offline, listeners, bitrate
                    
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastLabel != null)  shoutcastLabel.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)  shoutcastLine.setVisibility(View.VISIBLE);
                        
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabel != null)  shoutcastLabel.setVisibility(View.GONE);
                        
                        if (shoutcastLine != null)  shoutcastLine.setVisibility(View.GONE);
                        
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    // Description
                    
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionLabel != null)  
                            descriptionLabel.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)  
                            descriptionLine.setVisibility(View.VISIBLE);
                        
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);

                            textView.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted instead of run at once, so it happens after the
                            // current dialog setup; trackInfoScrollY comes from the saved state or
                            // 0.
                            final ScrollView scrollView = 
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            
                            if (scrollView != null)
                            {
                                // Restore the scroll position.
                                scrollView.post(new Runnable() 
                                {
                                    @Override 
                                    public final void run() 
                                    { 
                                        scrollView.scrollTo(0, trackInfoScrollY); 
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionLabel != null)  
                            descriptionLabel.setVisibility(View.GONE);
                        
                        if (descriptionLine != null)  
                            descriptionLine.setVisibility(View.GONE);
                        
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Streams are fetched only when isNewHtml says the uri differs from lastHtml;
                // otherwise the dialog opens at once with empty metadata.
                AudioItem audioItem = gettingTrackInfo;
                
                if (audioItem != null)
                {
                    if (audioItem.type.isStream())
                    {
                        if (isNewHtml(audioItem.uri))
                        {
                            gettingTrackInfo = audioItem;
                            
                            MetadataFetcher.FetchListener listener = new Audio248480_TrackInfoFetchListener(this, audioItem);
                            
                            StreamMetadataTask fetcher = new StreamMetadataTask(listener);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfo = audioItem;
                        
                        TrackInfoCallback listener = new Audio248480_TrackInfoLoadCallback(this, audioItem);

                        // Asset items are opened through the asset manager, prefixed by the
                        // playlist folder when it is non-empty. Example: folder "music" and uri
                        // "a.mp3" open "music/a.mp3". An IOException clears the task and posts the
                        // empty-info Runnable.
                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            
                            trackInfoTask = assetTask;

                            try
                            {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                
                                if (handler != null)
                                    handler.post(new Audio248480_EmptyTrackInfoRunnable(this, audioItem));
                            }
                        }
                        else
                        {
                            // Other local items go to FileMetadataTask with their uri.
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to load, the error Runnable is posted instead.
                    if (handler != null)
                        handler.post(new Audio248480_TrackInfoErrorRunnable(this));
                }
                
                break;
            }
        }
    }

    // Check the current shuffle and repeat modes in the menu.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the saved shuffle and repeat preferences each time
        // the menu is prepared.
        MenuItem item;
        
        item = menu.findItem(R.id.shuffle_mode);
        
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null)
            {
                PlaylistOrder order = getShuffleMode();
                
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                if (order == PlaylistOrder.SEQUENTIAL)
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                    
                if (item != null)
                    item.setChecked(true);
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
    
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
    
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                
                item = subMenu.findItem(id);
                
                if (item != null)
                    item.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the action types that saveWithPermission passed, and a grant sets the
        // sound for pendingIndex. An empty result array from a cancelled request, or a denial,
        // does nothing. The pending values are cleared for every code, including those handed to
        // the superclass.
        switch (requestCode)
        {
            case ACTION_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case ACTION_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ACTION_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // An expandable playlist is refreshed according to the manager's stored status: EXPANDED
        // expands again, and SAVED reloads the file with the same age limit onCreate uses. Other
        // statuses do nothing.
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdBannerHelper.reload();
            
            PlaylistStatus status = Audio248480_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFromFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // NOTE: Setup is already done in onCreate.
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }   

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        activityRetained = true;
            
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys that onCreate reads. The scroll offset is read from the live dialog only
        // while it is showing; otherwise no TrackInfoScrollY is stored and onCreate falls back to
        // 0.
        super.onSaveInstanceState(outState);
        
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
        
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Done before binding, so the player type is current on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind only if we were not bound or in the process of binding.
        if (!serviceBound && !serviceBindRequested)
        {
            // The START intent is used only for binding. bindService with BIND_AUTO_CREATE creates
            // the service if needed but does not deliver this intent to onStartCommand.
            serviceBindRequested = true;

            Intent intent = new Intent("com.Selbetor.Selbetor.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null)
        {
            // Each receiver is created once per start and registered as not exported, so
            // broadcasts from other apps are not delivered to it.
            IntentFilter audioFilter = new IntentFilter("com.Selbetor.Selbetor.broadcast.STATE_CHANGED");
            
            audioFilter.addAction("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Selbetor.Selbetor.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET");
            
            ringtoneFilter.addAction("com.Selbetor.Selbetor.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Selbetor.Selbetor.Audio248480.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        
        // Runs before the service connects as well; with audioService still null it only disables
        // the seek bar.
        updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Save the playlist if it can be expanded and is not currently being saved or expanded.
        if (playlistExpandable && !Audio248480_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinds even when only a bind was requested, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();         // Hide it if it was running.
    }
    
    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor)
    {
        // A white swatch leaves the background unchanged. The contrast color is applied in every
        // case, and Color.WHITE there again means theme colors.
        if (color != Color.WHITE)
        {
            toolbarColor = color;
            
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        
        applyToolbarColors(contrastColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()         // Callback to set the default Content View
    {
        setContentView(R.layout.audio_main);
    }
    
    // Brings the cache states of the playlist items in line with the player state.
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Returns whether any cache entry changed, so onPostExecute redraws the list only when
            // needed.
            boolean doneSync;
            
            if (playlist != null && cacheService != null)
            {
                // keepFiles decides whether downloaded flags may stay set, and downloadQueued
                // whether QUEUED entries start downloading now.
                final boolean keepFiles = CachePolicy.isStorageAvailable();
                final boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();
                
                if (audioService != null)
                {
                    boolean currentPlaylistMatch = playlist.hasSameId(audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when the service plays another playlist;
                    // currentItemMatches is only used together with currentPlaylistMatch, which is
                    // then false.
                    AudioItem currentItem = currentPlaylistMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    int size = playlist.size();
                    doneSync = false;
                    
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        
                        if (audioItem == null)
                            continue;
                        
                        String uri = audioItem.uri;
                        
                        boolean currentItemMatches = audioItem.isSameAs(currentItem);

                        if (cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            
                            // A downloaded flag is cleared unless storage is available and the
                            // file exists. Example: storage available but the file gone gives
                            // keepFiles true and isCachedFile false, so the flag is cleared.
                            if (cacheItem.downloaded && !(keepFiles && isCachedFile(uri)))
                            {
                                cacheService.setDownloaded(uri, false);
                                doneSync = true;
                            }
                            
                            CacheState state = cacheItem.state;
                            
                            // QUEUED entries start only when auto download is on and the item is
                            // downloadable and not a stream.
                            if (downloadQueued && state == CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && audioItem.type.isStream() == false)
                                    cacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!currentPlaylistMatch || !currentItemMatches))
                            {
                                // Entries still marked PLAYING or STREAMING that are not the
                                // service's current item of this playlist are reset to STOPPED.
                                // The state read above is checked before any later update.
                                cacheService.setStatus(uri, CacheState.STOPPED);
                                doneSync = true;
                            }
                        }
                        
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service state; a stopped service leaves its entry as it is.
                        if (currentPlaylistMatch && currentItemMatches)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    cacheService.setStatus(uri, CacheState.STREAMING);
                                    doneSync = true;
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheState.PLAYING);
                                    doneSync = true;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                cacheService.setStatus(uri, CacheState.PAUSED);
                                doneSync = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only stale downloaded flags are corrected.
                    int size = playlist.size();
                    doneSync = false;
                    
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            
                            if (cacheService.containsItem(uri) && cacheService.getItem(uri).downloaded
                                    && !(keepFiles && isCachedFile(uri)))
                            {
                                cacheService.setDownloaded(uri, false);
                                doneSync = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioCacheService service = cacheService;
                }
                
                doneSync = false;
            }

            return new Boolean(doneSync);
        }
        
        @Override
        protected final void onCancelled()
        { 
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            
            // Cancelled runs and unchanged results skip the redraw.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Keeps the service playlist in step with a newly loaded playlist.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Carries the service's current track over to a newly loaded playlist. Callers have
        // already stored newPlaylist in the playlist field, so isSameAs compares the service
        // playlist against the new one. A service playlist that differs and does not match causes
        // an early return, and the service keeps its own playlist. With a matching playlist, the
        // service's current index is kept only when, in the new playlist, it points at the
        // service's current item. Otherwise the item is looked up in the new playlist by the item itself and then by its
        // uri. An index of -1 fails isValidIndex, and the new playlist then keeps its own current
        // index. When the service has no playlist at all, the new one is handed over without any
        // of these checks.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (servicePlaylist.matches(playlist) == false)
                {
                    if (servicePlaylist.hasSameId(newPlaylist) == false)
                        return;
                    
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    
                    // Example: the service index is 3 and points at item X, but X sits at index 5
                    // in the new playlist. getItem(3) differs from X, indexOf(X) gives 5, and the
                    // new playlist's current index becomes 5.
                    if (currentIndex == -1 || 
                        AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)
                    {
                        // Find the index of the currently playing item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                
                // The service playback state is copied into the new playlist before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();                            
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void savePlaybackState()
    {
        // Stores the first fully visible row, or 0 when none is. With a playlist, it also stores
        // the player state name and current index, all in this activity's private preferences.
        // setupAdapter reads listIndex back, and commit writes synchronously.
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (firstIndex == -1)
                firstIndex = 0;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
     
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    private boolean isPlayingCurrentPlaylist()
    {
        // Compares playlist ids only; a paused or stopped service holding this playlist also gives
        // true.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below Build.VERSION_CODES.M, no runtime grant is checked and the result is true.
        boolean canWrite = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Settings.System.canWrite(this) == false)
                canWrite = false;
        }
        
        return canWrite;
    }

    private boolean isTelephonyAvailable()
    {
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE gives false.
        boolean available = true;
        
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            available = false;
        
        return available;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }
        
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        // Group ids here are the action codes that onContextItemSelected switches on, and the item
        // id is the index. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index))
        {
            String title;
            AudioItem audioItem = playlist.getItem(index);
            
            if (audioItem != null)
            {
                title = audioItem.title;
            
                contextMenu.setHeaderTitle(title);
            
                // The info entry appears only when the item exists. A null item gets the generic
                // menu title.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // The ringtone entry also needs telephony, the same condition setRingtone checks for
            // ringtones.
            if (ringtoneEnabled && isTelephonyAvailable())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            
            if (notificationEnabled)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            
            if (alarmEnabled)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            
            if (shareEnabled)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio248480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Continue a pending ringtone request once the write settings permission was granted.
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Continues the pending request only when the grant now holds and both pending values are
        // set; otherwise they are cleared. All request codes still reach the superclass
        // afterwards.
        switch (requestCode)
        {
            case ACTION_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingIndex != -1)
                        saveWithPermission(pendingType, pendingIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Expand the playlist from the built-in resources and save it afterwards.
    private void expandPlaylist()
    {
        // Makes a playlist from a fresh builder, holding only the cache id, source, current modes
        // and owner class, the manager's current playlist. It then asks the manager to expand it
        // from four resource arrays and save it to the JSON file. PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING error stops the animation started here.
        Intent intent = new Intent("com.Selbetor.Selbetor.Audio248480.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
                Audio248480_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        
        builder.cacheId = "Audio248480/playlist_728356_591227_248480";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        
        Audio248480_PlaylistManager.setCurrentPlaylist(builder.build()); 
        
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248480_track_files);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248480_track_titles);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248480_track_descriptions);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248480_track_types);

        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248480_playlist.json");
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        startRefreshAnimation();
    }
    
    private static String getAnalyticsEvent()
    {
        // Example: "Audio".toLowerCase() + "_event" gives "audio_event".
        String type = "Audio";
        
        return type.toLowerCase() + "_event";
    }

    // Set up the adapter and restore the scroll position.
    private void setupAdapter()
    {
        // Creates the adapter on the first call and later only swaps its playlist, so listeners
        // and row layout stay the same. The scroll position is the listIndex that
        // savePlaybackState stored, 0 by default.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, 
                        Audio248480.this, playlist, R.layout.audio_list_row_audio248480));
            }
            else
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            
            if (prefs != null)
            {
                int position = prefs.getInt("listIndex", 0);
                
                if (layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }
    
            if (refreshPending)
            {
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.hasSameId(servicePlaylist);
                    
                    // A pending refresh starts track 0 only if the service is stopped, or paused
                    // on a different playlist. The flag is cleared either way once both service
                    // and playlist exist.
                    if (audioService.isStopped() || 
                        (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(0);
                    }
                    
                    refreshPending = false;
                }
            }
        }
    }
    
    private void playTrack(int position)
    {
        // Sets the index locally first. Playback starts only when the adapter has an item at that
        // position and the service is connected.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        
        AudioItem item = null;
        
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", position);
            startService(intent);

            // Be sure we don't update from the old title.
            titleView = null;
        
            // When the service is no longer bound, the play intent is reused to bind again;
            // otherwise the seek bar is refreshed at once.
            if (serviceBound == false)
            {
                serviceBindRequested = true;
    
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    // Set up the seek bar and the playback controls for the current playback state.
    private void updateSeekBar()
    {
        // Looked up again on every call, which also restores the field after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            // The seek bar is disabled whenever the service is missing or holds another playlist.
            if (audioService == null || isPlayingCurrentPlaylist() == false)
            {
                seekBar.setEnabled(false);
                
                return;
            }
            
            seekBar.setEnabled(true);
            
            if (audioService.isPrepared())
            {
                // The maximum is the track duration, in the same unit as getPosition and the
                // POSITION_CHANGED extra.
                seekBar.setMax(audioService.getDuration());
                
                // The title is filled only while titleView is null, which playTrack and onStop
                // arrange.
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());
            
                int seekPos = audioService.getPosition();
                
                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                
                int duration = audioService.getDuration();
                
                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");
                
                // Starts the once-a-second position updates while the service plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }
            
            // A new listener is installed on each call. Only user drags seek, and only while the
            // service holds this playlist, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) 
                {
                    if (!fromUser || audioService == null)
                        return;
                    
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(position);
                    
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Have the playlist manager save the current playlist to file.
    private void savePlaylist()
    {
        // The playlist reaches the manager through its static current playlist, so it is set
        // before startService. The answer arrives as PLAYLIST_SAVED.
        Intent intent = new Intent("com.Selbetor.Selbetor.Audio248480.PlaylistManager.action.SAVE", null, this, Audio248480_PlaylistManager.class);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248480_playlist.json");

        Audio248480_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Set the order of this playlist and the service playlist, and remember it.
    private void setShuffleMode(PlaylistOrder mode, String text)
    {
        // The local playlist is shuffled whenever SHUFFLE is chosen. The service playlist gets its
        // own shuffle only when there is no local playlist or its tracks differ from the local
        // ones.
        if (playlist != null)
        {
            playlist.order = mode;
            
            if (mode == PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist servicePlaylist = null;
        
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist != null)
        {
            servicePlaylist.order = mode;
            
            if (mode == PlaylistOrder.SHUFFLE)
            {
                if (playlist == null || servicePlaylist.hasSameTracks(playlist) == false)
                    servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        // Stored under PLAYLIST_MODE in the shared AudioActivity preferences, which getShuffleMode
        // reads.
        SharedPreferences prefs = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }
    
    private void updateShuffleIndicator(PlaylistOrder order)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (button != null)
        {
            // SHUFFLE only recolors the current image with the active color; the other cases also
            // reset the drawable and use the inactive color.
            switch (order)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                case SHUFFLE:
                {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    private PlaylistOrder getShuffleMode()
    {
        PlaylistOrder mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
        
        // getString returns the stored name or SEQUENTIAL, so the playlist and service fallbacks
        // below apply only if getSharedPreferences returned null. A stored name that is no
        // constant makes valueOf throw.
        if (prefs != null)
            mode = PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name()));
        
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.order;
            else if (audioService != null)
                mode = audioService.getPlaylistOrder();
            else
                mode = PlaylistOrder.SEQUENTIAL;
        }
        
        return mode;
    }

    // Set the repeat mode in the service and the playlist, and remember it.
    private void setRepeatMode(RepeatMode mode, String text)
    {
        // Applied to service and playlist first, then the indicator, then the REPEAT_MODE
        // preference that getRepeatMode reads.
        if (audioService != null) audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (text != null && text.length() > 0)
            showToast(text);
    }

    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
        
        // As in getShuffleMode, the default name OFF means the fallbacks below run only without a
        // preferences object.
        if (prefs != null)
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        
        return mode;
    }

    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (view != null)
        {
            // ONE_TRACK uses the repeat-one icon. ALL_TRACKS keeps the plain icon but ends with
            // the active color, which sets it apart from OFF.
            switch (mode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and cancel, and callers tell them apart by the which
        // argument. Dismissing the dialog runs cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    private void requestWriteSettingsPermission(int type, int index)
    {
        // Keeps the pending action and index, then after confirmation opens the system
        // write-settings screen for this package. onActivityResult continues from there with
        // ACTION_WRITE_SETTINGS.
        pendingType = type;
        pendingIndex = index;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                    
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.Selbetor.Selbetor");
                        
                        intent.setData(uri);
                        
                        startActivityForResult(intent, ACTION_WRITE_SETTINGS);
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }
    
    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    
    private void applyToolbarColors(int color)
    {
        // First determine the colors to use.
        if (color == Color.WHITE)
        {
            // A white color means the icon color comes from the toolbar theme. A theme resource of
            // 0 leaves activeColor as it was.
            int themeRes = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

            if (themeRes != 0)
                activeColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, themeRes));
        }
        else
            activeColor = color;
        
        // The inactive color equals activeColor unless the theme supplies a secondary color
        // derived from it.
        inactiveColor = activeColor;
        
        int themeRes = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

        if (themeRes != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), activeColor);
        
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        
        if (playImageView != null)
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        
        if (pauseImageView != null)
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        
        if (textView != null)
            textView.setTextColor(activeColor);

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.next);
        
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator later recolor them by mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        textView = (TextView) findViewById(R.id.time_total);
        
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private void setRingtone(int index, int type)
    {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, a
        // non-stream item, and telephony for ringtones. Each failure shows its own toast. On
        // success, SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type, and reports back through the receiver registered in onStart.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;
        
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                
                if (audioItem != null)
                {
                    if (audioItem.type.isStream() == false)
                    {
                        if (isTelephonyAvailable() == false && type == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_TYPE", type);
        
                            startService(intent);
                        }
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    
    private String getRingtoneTypeName(int type)
    {
        String name;
        
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, which reaches the caller of setRingtone.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
                
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
                
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
                
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        
        return name;
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
        
    private void setTitleText(String text)
    {
        // statusText is updated even when the view is missing, so the text is still saved and
        // compared by the receivers.
        statusText = text;
        
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        
        if (titleView != null)
            titleView.setText(text);
    }
    
    private void startRefreshAnimation()
    {
        // Before the menu exists, the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts the animation once refreshMenuItem is found.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    
    private void stopRefreshAnimation()
    {
        // Also clears any remembered request, so a later menu creation does not start the
        // animation.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        
        startProgressWhenReady = false;
    }
}
