/*
 * Lists a fixed set of audio tracks with transport controls, drives playback through a bound
 * AudioService and mirrors its state in the title, seek bar, times and buttons. The playlist comes
 * straight from resource arrays or, when expandable, from Audio248481_PlaylistManager, which
 * loads, expands and saves it, publishes it through a static current playlist and announces it by
 * broadcast. Service broadcasts change the screen only while the service holds a playlist with
 * this one's id. Shuffle and repeat persist in shared preferences, and onStart binds and registers
 * what onStop releases. Row context menus show track info, set sounds and share.
 */
package com.Selbetor.Selbetor;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's row-click
 * and context-menu callback, so adapter events arrive in onItemClick and onCreateItemContextMenu
 * below.
 */
public class Audio248481
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop;
     * actions are matched by string equality, so an intent without an action matches neither
     * branch.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.Selbetor.Selbetor.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio248481_PlaylistManager. The loaded and expanded branches adopt the playlist the same
     * way, but only a load writes it back through savePlaylist and refreshes the seek bar and
     * blinking, while only an expansion hides the refresh spinner. A PLAYLIST_NOT_LOADED answer
     * starts an expansion, so a load that yields nothing still ends with a playlist built from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Decides whether the adopted playlist replaces the service's: true when the service
            // has no playlist or holds one with the same id as the list shown before this
            // broadcast. It stays false while no service object is held, so the later
            // audioService.setPlaylist call is reached only with a non-null service.
            boolean startPlayback = false;
            String action = intent.getAction();

            if ("com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        startPlayback = servicePlaylist.hasSameId(playlist);
                    } else {
                        startPlayback = true;
                    }
                }
                // Shuffle and repeat are read from preferences before the new playlist is adopted
                // and then written onto it, so the user's persisted choices override whatever the
                // loaded playlist carried.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder loadedOrder = getShuffleMode();
                // The playlist itself is not in the intent; the manager publishes it through this
                // static accessor, and a null result leaves the current list and adapter
                // untouched.
                Playlist loadedPlaylist = Audio248481_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.order = loadedOrder;
                    // The field already points at the loaded playlist here, so inside
                    // syncWithService the field and the argument are the same object.
                    syncWithService(playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load branch saves; the expand request already asked the manager to
                    // save once expansion finishes.
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        // startPosition is reset to 0 every time this activity hands a playlist to
                        // the service, here and in the connection, sync, playTrack and play-button
                        // paths.
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // When the service sits paused on this playlist, the elapsed-time label starts
                    // blinking, matching what the Paused state broadcast does.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expansion rebuilds the list from the resource arrays and shows the refresh
                // spinner until PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING arrives,
                // both of which hide it.
                expandPlaylist();

            } else if ("com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        startPlayback = servicePlaylist.hasSameId(playlist);
                    } else {
                        startPlayback = true;
                    }
                }
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder loadedOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio248481_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.order = loadedOrder;
                    syncWithService(playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist was published, so the spinner started by
                // expandPlaylist ends with this broadcast in either case.
                hideRefreshItem();

            } else if ("com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as the enum constant's name and valueOf turns it back,
                // accepting only exact constant names. Of all statuses only ERROR_EXPANDING has an
                // effect here, ending the spinner.
                String statusString = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

    }

    /**
     * Turns service broadcasts into screen updates. The guard at the top drops every broadcast
     * while no service object is held or the service plays a playlist with another id, so another
     * screen's playback leaves this title, seek bar and buttons alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.Selbetor.Selbetor.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as a PlaybackState constant name and must match one exactly
                // for valueOf to succeed; the player type extra is read but not used for the
                // switch.
                String stateString = intent.getStringExtra("com.Selbetor.Selbetor.extra.STATE");
                intent.getIntExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here; the Stopped case resets it even when no earlier update cached it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it currently shows the no_track
                        // placeholder; for example "Intro" becomes empty, while the placeholder
                        // text stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }

                        break;

                    // Preparing shows the pause button and resets the elapsed time to 0:00 before
                    // the new track's position is known; updatePlayPauseButtons shows pause
                    // because the isPlayingPlaylist guard above has already passed.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // Playing goes through updateSeekBar, which sets the maximum from the duration
                    // and, while the service reports playing, schedules progressUpdater to poll
                    // the position every second.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the current position on screen and blinks the elapsed time
                    // instead of resetting it to zero.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the new state;
                // recycler is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0. Nothing happens while seekBar is null,
                    // which holds after onStop until updateSeekBar looks it up again in onStart.
                    int seekPosition = intent.getIntExtra("com.Selbetor.Selbetor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track placeholder. Otherwise, if the
                // service is stopped and the title currently shows something other than the
                // placeholder, the title is blanked; for example a stopped service reporting
                // "Intro" while "Intro" is displayed leaves an empty title.
                String titleText = intent.getStringExtra("com.Selbetor.Selbetor.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTitle(titleText);

            } else if ("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.Selbetor.Selbetor.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; a broadcast without a message leaves
                // the title as it is.
                String message = intent.getStringExtra("com.Selbetor.Selbetor.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitle(message);
                }

            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Builds the share text for one item. For example, title "Intro", artist "Band" and album
     * "Live" give "Intro (Band, Live)", which is then passed through the listening_to format. An
     * item with neither title nor uri gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String itemArtist = item.performer;
                // The album slot of the parenthesised part is read from the item's composer field.
                String itemAlbum = item.composer;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Only the parts that are present are joined with ", ", and the parentheses appear
                // only when at least one of the three is present; a title with none of them stays
                // bare.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += itemArtist;
                        if (hasAlbum) {
                            nowPlaying += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += itemAlbum;
                        if (hasYear) {
                            nowPlaying += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        nowPlaying += itemYear;
                    }
                    nowPlaying += ")";
                }
                // For URL items the uri follows after one space, so a title "Intro" with no other
                // parts gives "Intro", a space, then the uri.
                if (item.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        // An empty result stays empty instead of being formatted, which lets the share path
        // substitute its app-label text.
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return nowPlaying;
    }

    private static boolean enabled = true;

    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it this
     * activity and a fixed key string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves the app label resource; both share actions pass it to
     * AppLabels.getLabel for their fallback text.
     */
    int appLabelId = -1;

    private int swatchColor;

    /**
     * Last text passed to setTitle, kept so state broadcasts can tell whether the no_track
     * placeholder is showing and so the title survives recreation through onSaveInstanceState.
     */
    private String statusText;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * Playlist object when both share an id, after which index and order changes made through
     * either reference affect the same object.
     */
    private Playlist playlist;
    /**
     * Remember which sound request code and which row wait on a permission dialog or the system
     * settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private CacheSession cacheSession;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily on first use and then reused, with setText changing its message for each
     * shuffle or repeat notice.
     */
    private Toast toast = null;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Values shown in the track-info dialog, held in fields so onPrepareDialog can fill the views
     * from them and onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched; saved as a parcelable so a recreated activity knows
     * a fetch was under way. It is cleared when the result is shown, when opening an asset fails
     * and when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so it can be cancelled from the progress dialog's cancel
     * listener and from onDestroy.
     */
    Fetcher metadataLoader;

    /**
     * Compared with a stream's uri in isNewBadHtml to decide whether its metadata is fetched;
     * volatile so a write on one thread is seen on others, and saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resource arrays allow expansion; it chooses between the manager's load and
     * expand path and building the playlist directly, and gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected or setupRecycler first runs with both a playlist
     * and a service may play track 0, and clears the flag; onCreate sets it to false.
     */
    private boolean needsInitialRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * The refresh menu item whose expanded action view serves as the progress spinner; null before
     * the menu exists or when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the menu exists; onCreateOptionsMenu checks it and
     * expands the item once it has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button and its
     * cancel listener and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Starting colours only; applyTheme replaces both during onCreate, and the indicator updates
     * use them as the highlighted and muted tints.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int mutedColor = 0xDFFFFFFF;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the connection callback delivers the service and cleared on disconnect or in
     * onStop; bindRequested covers the interval between issuing the bind and the callback.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * On connection the service object is taken from the binder, the seek bar and blinking are
     * refreshed, and playlists are reconciled: a non-empty service playlist with this list's id
     * replaces the local one, a missing or empty service playlist is replaced by the local one,
     * and a non-empty one with another id is left playing untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder)baseBinder;
            // The binder is cast to ServiceBinder and its reference read, so this connection
            // expects the binder that AudioService returns.
            audioService = (AudioService)binder.reference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own object keeps the current index and player state
                    // in one place, and the adapter is pointed at the same object so the rows read
                    // from it too.
                    boolean servicePlaying = playlist.hasSameId(servicePlaylist);
                    if (servicePlaying) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                }
                // Plays the first track once when an initial refresh was requested, then clears
                // the flag so a later reconnection does not restart playback.
                if (needsInitialRefresh) {
                    playTrack(0);
                    needsInitialRefresh = false;
                }
            }
            // The indicators are refreshed from preferences whether or not a playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }

    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Connection to the cache service; on connection it asks the service to save to a fixed file
     * name, and a disconnection drops the cache session along with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder)baseBinder;
            cacheService = (AudioCacheService)binder.reference.get();
            cacheBound = true;
            cacheService.requestSave("Audio248481_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }

    };

    /**
     * Feature switches for the context menu entries and the share action; all start true, and
     * onContextItemSelected checks the matching switch again when an entry is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[]	getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Current phase of the blinking elapsed-time label, flipped on every blink step.
     */
    private boolean blinkVisible = false;

    /**
     * Each run shows the label when blinkVisible is true and hides it otherwise, then flips the
     * flag, so with the initial false value the first run hides it. Callers that stop the blinking
     * make the label visible again themselves.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    /**
     * Polls the service's position once a second. It reschedules itself only while the service
     * reports playing, so pausing or stopping ends the loop until updateSeekBar starts it again; a
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }

    };

    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Walks the playlist off the UI thread to reconcile the cache service's records: downloaded
     * entries lose that mark when storage is unavailable or the cached file is gone, queued
     * entries start downloading when auto-download is on, PLAYING or STREAMING entries other than
     * the service's current item become STOPPED, and the current item's state is set from the
     * service. The activity field must be assigned before execute, and the Boolean result says
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio248481 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean isPlayingTrack;
            String uri;
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the placeholder from
                    // AudioItem.empty() stands in for the current item, so the isSameAs test below
                    // still has an item to compare with.
                    isPlayingTrack = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem current = isPlayingTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    int i = 0;
                    while (i < n) {
                        // Checked once per item, so a cancel(true) from onStop ends the loop at
                        // the next item.
                        if (isCancelled()) break;
                        AudioItem item2 = activity.playlist.getItem(i);
                        if (item2 != null) {
                            uri = item2.uri;
                            boolean isCurrentItem = item2.isSameAs(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // An entry stays marked downloaded only when storage is
                                    // available and its cached file exists; when
                                    // isStorageAvailable reports false, every downloaded entry in
                                    // the playlist loses the mark.
                                    if (!(storageAvailable && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Streams and non-downloadable items are not queued for download
                                // here, even with auto-download on; a queued entry also skips the
                                // play-state check that follows.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item2.isDownloadable() && !item2.type.isStream()) {
                                        activity.cacheService.downloadItem(item2.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is reset to STOPPED.
                                    if (!(isPlayingTrack && isCurrentItem)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's state then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the entry as it is.
                            if (isPlayingTrack && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Without a service only the downloaded marks are checked; play states are not
                    // touched.
                    int n = activity.playlist.size();
                    int i = 0;
                    while (i < n) {
                        if (isCancelled()) break;
                        AudioItem item2 = activity.playlist.getItem(i);
                        if (item2 != null) {
                            uri = item2.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                        ++i;
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw, even when the loop had already changed entries.
            if (isCancelled()) {
                return;
            }
            Boolean updated = (Boolean)result;
            if (updated) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Null or empty messages are dropped without touching the toast.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Calls with a String argument bind to this overload rather than
     * Activity.setTitle(CharSequence), so the text goes to the track title view and into
     * statusText, not into the window title.
     */
    private void setTitle(String title) {
        statusText = title;
        // The view is looked up lazily because onStop and playTrack clear titleView; statusText is
        // updated even when no view is found.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String elapsedStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedStr);
        }
    }

    private void setTotalTime(String durationStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationStr);
        }
    }

    /**
     * SHUFFLE only recolours the current drawable with the highlight; SEQUENTIAL and any other
     * order reset the shuffle drawable and tint it muted.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the order to the local playlist and then to the service's, shuffling each for
     * SHUFFLE. The service's playlist is shuffled only when there is no local playlist or
     * hasSameTracks reports different tracks, so a service copy of the just-shuffled local tracks
     * is not shuffled again. The indicator, the PLAYLIST_MODE preference and the optional toast
     * follow.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        // Mode 0 is MODE_PRIVATE; the stored name is what getShuffleMode and onPrepareOptionsMenu
        // read back, and commit writes it before returning.
        SharedPreferences prefs =
                getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * OFF and unknown modes show the plain repeat drawable muted; ONE_TRACK switches to the
     * repeat-one drawable and ALL_TRACKS to the plain one, both highlighted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Unlike shuffle, repeat is handed to the service as a setting rather than written onto its
     * playlist; the local playlist, the indicator and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs =
                getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal without a button, such as the back key.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist; afterwards
     * exactly one of the two buttons is visible, provided both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise the service
     * supplies the cached path and the file's existence decides.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; with lastBadHtml null, every non-null uri
     * counts as new. onPrepareDialog fetches stream metadata only for new uris and otherwise shows
     * empty metadata.
     */
    private boolean isNewBadHtml(String uriString) {
        boolean newHtml = (uriString != null) && !uriString.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Receives the result of a metadata fetch. The loader and pending item are cleared at once,
     * then the UI handler removes the progress dialog, fills the track-info fields and shows the
     * info dialog.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        metadataLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with what StreamMetadata.empty() returns, so null or
                    // that object both mean no stream data: the title is the item's own and the
                    // stream section is empty, which hides it in onPrepareDialog.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With metadata, a non-empty stream title is appended after a blank line,
                        // for example "Intro", an empty line, then the stream's title. The stream
                        // section lists online or offline status, current and unique listeners,
                        // peak, maximum and bitrate on separate lines.
                        String NEW_LINE = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + NEW_LINE + NEW_LINE + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += NEW_LINE + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += NEW_LINE + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += NEW_LINE + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += NEW_LINE + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked and the scroll reset, so values left from
                    // an earlier item do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Expands the refresh item's action view as the spinner when the menu exists; otherwise
     * records the request so onCreateOptionsMenu starts it once the item is found.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when the menu was never created.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF's name. Enum.valueOf returns a constant or throws,
     * never null, so the playlist, service and OFF fallbacks run only if getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", 0);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern for PLAYLIST_MODE with SEQUENTIAL as the default; the stored value must be an
     * exact constant name.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs =
                getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", 0);
        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Central guard for playback UI: false while no service object is held, no playlist exists, or
     * the service holds a playlist with another id.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null)
                && playlist.hasSameId(audioService.getPlaylist()));
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compares the service's playlist with the field, not the argument; at both call
                // sites the field has already been set to the argument. When they match, the index
                // lookup is skipped and the playlist goes straight to the service.
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding a playlist with another id keeps it: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it points at the service's current
                    // item in the new playlist. Otherwise that item is looked up in the new playlist, first as
                    // an item and then by uri, and -1 means not found.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // For example, the service's index is 3 but item 3 of the new playlist is
                    // another track; the service's current item is searched for, found at 5, and
                    // the new playlist's index becomes 5. A result that isValidIndex rejects
                    // leaves the new playlist's own index in place.
                    if (servicePosition == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            servicePosition = newPlaylist.indexOf(serviceCurrent);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOf(serviceCurrent.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service had a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, or one that matches or shares this id; the
            // service then holds the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The first call creates the adapter, passing this activity for three arguments plus the
     * playlist and row layout; later calls only swap its playlist. The list then scrolls to the
     * row saved by savePlaybackState, and a pending initial refresh plays track 0 when the service
     * is stopped, or paused on another playlist.
     */
    private void setupRecycler() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio248481));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own private file, separate from the shared
            // AudioActivity preferences that hold the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // The flag is cleared whether or not playback started, so the autoplay is attempted at
            // most once from here.
            if (needsInitialRefresh && playlist != null && audioService != null) {
                boolean servicePlayingThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlayingThisPlaylist)) {
                    playTrack(0);
                }
                needsInitialRefresh = false;
            }
        }
    }

    /**
     * A playlist carrying only the cache id, source, modes and owner class is published as the
     * manager's current playlist before the EXPAND request goes out; the manager answers with
     * PLAYLIST_EXPANDED or ERROR. The spinner starts at once.
     */
    private void expandPlaylist() {
        Intent expand = new Intent(
                "com.Selbetor.Selbetor.Audio248481.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio248481_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.cacheId = "Audio248481/playlist_728356_591227_248481";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio248481_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four track arrays are passed by resource id; the non-expandable path in onCreate
        // reads the same arrays directly.
        expand.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248481_track_files);
        expand.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248481_track_titles);
        expand.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248481_track_descriptions);
        expand.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248481_track_types);

        // The same file name is used by the LOAD, SAVE and EXPAND requests, so all three act on
        // one saved playlist, and SAVE_AFTER_EXPANDING asks for the result to be written there.
        expand.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248481_playlist.json");
        expand.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshItem();
    }

    /**
     * The intent carries only the file name, so the playlist to write is published through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent save = new Intent(
                "com.Selbetor.Selbetor.Audio248481.PlaylistManager.action.SAVE",
                null,
                this,
                Audio248481_PlaylistManager.class);

        save.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248481_playlist.json");
        Audio248481_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Records the first fully visible row, or 0 when none is, for setupRecycler to scroll back to;
     * the player state and current track are added only when a playlist exists. Nothing is saved
     * before the layout manager is created.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = 0;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device whose telephony reports PHONE_TYPE_NONE is treated as phoneless, which hides and
     * refuses the ringtone option; a missing TelephonyManager counts as having a phone.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneAvailable = false;
        }
        return phoneAvailable;
    }

    /**
     * Remembers the request, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package, whose result returns to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS; the other button or cancelling forgets the request.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingPosition = position;
        showMessageDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.Selbetor.Selbetor"));
                                startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });

    }

    /**
     * The storage permission step. The request code doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set and takes the row from
     * pendingPosition. Without the permission a rationale dialog comes first when the platform
     * asks for one; with it the sound is set at once and the pending values cleared.
     */
    private void requestSetSound(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio248481.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        ringtoneType);
            }
        } else {
            // Request codes are mapped explicitly to RingtoneManager types, since the two sets of
            // values differ; for example alarm request code 3 becomes TYPE_ALARM.
            switch (ringtoneType) {
                case REQUEST_CODE_SET_RINGTONE:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }


    /**
     * Readable name of a sound type for the error toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String requestName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                requestName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                requestName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                requestName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return requestName;

    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, the item not a
     * live stream, and for ringtones a phone present. Only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the type; each failure shows its own long
     * toast instead.
     */
    private void setSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                boolean positionValid = playlist.isValidIndex(position);
                if (positionValid) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                        intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Moves the current index, takes the row's item from the adapter and, with a service present,
     * hands it this playlist and starts its play action with the row index. The adapter lookup
     * needs recycler to be set; with no service or no item at that row nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoAdvance(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes updateSeekBar's titleView == null test pass, so the
                // title is refreshed from the service's now-playing text.
                titleView = null;
                // A bind is issued here only when none is in place; the play intent doubles as the
                // bind intent, and the connection callback then refreshes the screen.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }

    }

    /**
     * Looks the seek bar up on every call. It is enabled only while the service plays this
     * playlist; a prepared track sets the maximum to the duration, the current and total times
     * and, while playing, schedules progressUpdater. An unprepared track shows position 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int durationMsecs = audioService.getDuration();
                    if (durationMsecs != -1) {
                        setTotalTime(TimeFormatter.format(durationMsecs));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only touches seek, and only while this playlist is the service's; the
                // elapsed-time label follows the drag either way. The listener is replaced on
                // every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch (SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch (SeekBar seekBar) {}
                });
                // The buttons follow the service's own playing flag rather than the broadcast
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Set as soon as a bind is issued so onStart and playTrack do not bind twice before the
     * callback arrives; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested;
    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dialog ids for showDialog: TRACK_INFO shows the fetched details, GETTING_TRACK_INFO is the
     * progress dialog whose preparation starts the fetch.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes used for both the permission requests and the pending-request bookkeeping; the
     * write-settings code is distinct from all three.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * -1 until onCreate reads the rotation from the default display.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the controls, wires click listeners, restores saved dialog and title state, then
     * starts obtaining the playlist: through the manager when the track arrays are expandable and
     * no load or expansion is running, directly from resources when they are not, and by waiting
     * for the running job otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio248481_activity_title);
        // The stub receives the controls layout and is inflated in place; with NO_ID the inflated
        // root keeps the id from its own layout, which onToolbarSwatchReady looks up later.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler must exist in the layout: it is used here without a check and later by
        // playTrack and the receivers.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelResId(this);
        }

        boolean restoredTrackInfo = false;
        // Restores what onSaveInstanceState stored; a track-info dialog that was showing or a
        // fetch that was pending sets restoredTrackInfo, which shortens the playlist's allowed age
        // below.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                restoredTrackInfo = true;
            }

            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Autoplay on the first connection is off for every creation.
        needsInitialRefresh = false;

        // Determine whether we can expand the playlist.
        if (!Audio248481_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable track arrays go through the manager: LOAD reads the saved file, and the
            // receiver takes over from there, expanding when the load fails.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio248481_track_types,
                    R.array.Audio248481_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist: 86400000 ms is one day, passed as 0 instead
                // when a track-info dialog is shown or being restored.
                long expiryMsecs = 86400000L;
                if (showingTrackInfo || restoredTrackInfo) {
                    expiryMsecs = 0L;
                }
                Intent load = new Intent(
                        "com.Selbetor.Selbetor.Audio248481.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio248481_PlaylistManager.class);
                load.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248481_playlist.json");
                load.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMsecs);
                startService(load);
            } else {
                // Non-expandable arrays are turned into the playlist synchronously, carrying the
                // persisted modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.cacheId = "Audio248481/playlist_728356_591227_248481";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                        this,
                        R.array.Audio248481_track_files,
                        R.array.Audio248481_track_titles,
                        R.array.Audio248481_track_descriptions,
                        R.array.Audio248481_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.order = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                setupRecycler();
            }
        } else {
            // A load or expansion is still running; its result arrives through the receiver
            // registered in onStart. On a fresh start the flags are recomputed, and a running
            // expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio248481_track_types,
                        R.array.Audio248481_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio248481_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyTheme to take the highlight from the toolbar theme instead of a supplied
        // colour.
        applyTheme(-1);

    }

    /**
     * A statusBarColor of -1 leaves the controls' background as it is; the toolbar colour always
     * goes on to applyTheme, where -1 again means read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        if (statusBarColor != -1) {
            swatchColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(toolbarColor);
    }
    /**
     * Takes the highlight from the supplied toolbar colour or the toolbar theme's icon colour,
     * derives the muted colour from the theme's secondary colour, then tints play, pause,
     * previous, next and the texts with the highlight and both indicators muted. With -1 and no
     * toolbar theme the existing highlight stays.
     */
    private void applyTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            highlightColor = toolbarColor;
        }
        // The muted colour equals the highlight when the theme defines no toolbar theme.
        mutedColor = highlightColor;
        int mutedTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (mutedTheme != 0) {
            mutedColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, mutedTheme),
                    highlightColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate. The dialog's scroll position is read live
     * from its scroll view, so a reopened dialog lands where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * The visible row and current track are saved each time the activity pauses, ready for
     * setupRecycler.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning from the write-settings screen continues the stored request when the permission
     * was granted and both pending values are set; otherwise they are cleared. Other request codes
     * only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestSetSound(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The row comes from pendingPosition, as the result carries only the request code. An empty
     * grant array, as from an interrupted request, counts as denied, and the pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Reads the player type, binds to AudioService with the START action unless a bind is already
     * in place or pending, registers the three receivers as not exported, then refreshes the seek
     * bar. The null check on each receiver field keeps a second onStart without onStop from
     * registering twice.
     */
    @Override
    protected void onStart(){
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent carries no track index; the player type extra is 0 here as in the
            // play button's intent.
            Intent startIntent = new Intent("com.Selbetor.Selbetor.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Selbetor.Selbetor.broadcast.STATE_CHANGED");
            filter.addAction("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED");
            filter.addAction("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED");
            filter.addAction("com.Selbetor.Selbetor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Selbetor.Selbetor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels any cache sync, unbinds, unregisters the receivers and drops cached views
     * so they are looked up again after a restart. The spinner is hidden as well.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio248481_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // Cancelling stops the task's loop at its next isCancelled check and skips its redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still waiting for its callback, which is why bindRequested
        // is part of the test.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels any running metadata fetch and drops the service reference, so the guards that test
     * audioService for null skip service calls afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingItem = null;
        audioService = null;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
     * last status: an expanded list is expanded again and a saved one reloaded with a one-day
     * maximum age; other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.reload();
            PlaylistStatus stat = Audio248481_PlaylistManager.getStatus(this);
            if (stat == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (stat == PlaylistStatus.SAVED) {
                long allowableAgeMillis = 86400000L;
                Intent load = new Intent(
                        "com.Selbetor.Selbetor.Audio248481.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio248481_PlaylistManager.class);
                load.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248481_playlist.json");
                load.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS", allowableAgeMillis);
                startService(load);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio248481_activity_title);
        return title;
    }

    private static String analyticsEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Negative positions from the adapter are ignored; any other position starts that row through
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Play resumes from the playlist's current index, or row 0 without a playlist. Previous and
     * next go to the service only while it plays this playlist; otherwise they move the local
     * index and redraw the rows without playing. Shuffle toggles between the two orders, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", position);
                    startIntent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistOrder order = getShuffleMode();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * For the info dialog, each section's heading, line and text views are shown together when its
     * value is non-empty and hidden together otherwise, and an empty title shows the
     * track_has_no_title text. For the progress dialog, preparing it starts the fetch whose result
     * later opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else  {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out, and
                            // it is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The progress dialog needs pendingItem; without one an error runnable is posted
            // instead of a fetch.
            AudioItem item = pendingItem;
            if (item != null) {
                // Streams are fetched with StreamMetadataTask only for a uri that isNewBadHtml
                // treats as new; otherwise the info dialog opens at once with empty metadata.
                if (item.type.isStream()) {
                    boolean newHtml = isNewBadHtml(item.uri);
                    if (newHtml) {
                        pendingItem = item;

                        MetadataFetcher.FetchListener listener = new TrackInfoFetchListener(this, item);
                        StreamMetadataTask streamLoader = new StreamMetadataTask(listener);
                        metadataLoader = streamLoader;
                        streamLoader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Non-stream items are read by AssetMetadataTask from the bundled assets or by
                    // FileMetadataTask from their uri, and both report through a
                    // TrackInfoCallbackListener for this item.
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallbackListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataLoader = assetTask;
                        try {
                            String fileName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetPath = fileName;
                            // The asset path joins the playlist folder and the file name, so
                            // folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder uses the file name alone.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and an
                            // EmptyTrackInfoRunnable for the item is posted instead.
                            e.printStackTrace();
                            metadataLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataLoader = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * The info dialog's content view is kept in trackInfoView for onPrepareDialog, and both its OK
     * button and cancelling clear showingTrackInfo. Cancelling the indeterminate progress dialog
     * cancels the running fetch, forgets the pending item and removes the dialog, so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu is shown; a repeat mode outside the three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem orderMenuItem = null;
                Playlist.PlaylistOrder order = getShuffleMode();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    orderMenuItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    orderMenuItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (orderMenuItem != null) {
                    orderMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem repeatMenuItem = null;
                int idx = -1;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        idx = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idx = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idx = R.id.repeat_mode_all;
                        break;
                    default:
                        idx = R.id.repeat_mode_off;
                }
                repeatMenuItem = repeatModeMenu.findItem(idx);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item as an always-visible action with its icon, or removes it. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat entries act only with a playlist and are then consumed. Shuffle entries leave
     * consumed false, so the superclass also receives them. The refresh entry saves the scroll
     * position and current track before expanding again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share prefers the service's now-playing text while a track is prepared, skipping
                // the no_track placeholder and adding the uri for URL items; otherwise it builds
                // the text from the playlist's current item when its index is not -1.
                if (audioService != null && audioService.isPrepared()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 &&
                            !itemTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem dialogItem = audioService.getCurrentItem();
                    if (dialogItem != null && dialogItem.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += dialogItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(item2);
                    }
                }
                if (nowPlaying.length() == 0) {
                    // With no text from either source, the share reads as listening to the app's
                    // label, sent as plain text with ACTION_SEND.
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                consumed = true;
                break;
            default:
                break;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * every item id carries the row position, which onContextItemSelected reads back. Track info
     * is offered only when the row has an item, and the ringtone entry only on devices with a
     * phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            boolean valid = playlist.isValidIndex(position);
            if (valid) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                            6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneOption && isPhoneAvailable()) {
                    menu.add(
                            1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(
                            2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(
                            3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(
                            4,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }

    }

    /**
     * Dispatches on the group id with the row position taken from the item id. Sound entries take
     * the direct permission path when settings are writable and the write-settings dialog
     * otherwise. Groups 16 and 17 pause or stop only when the row is the service's current item of
     * this playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        int position = menuItem.getItemId();
        AudioItem audioItem;
        // An item id of -1 cannot be a row, so such items go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                consumed = true;
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                }
                consumed = true;
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_CODE_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                }
                consumed = true;
                break;

            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                consumed = true;
                break;

            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        // Track info records the pending item and opens the progress dialog, whose
                        // preparation starts the metadata fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                consumed = true;
                break;

            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (cacheService != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the cache service with the uri
                            // and the autoplay flag, true here and false for group 12.
                            cacheService.downloadItem(audioItem.uri, false, true);
                        } else {
                            Intent download = new Intent(
                                    "com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", true);
                            startService(download);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                consumed = true;
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, false);
                        } else {
                            Intent download = new Intent(
                                    "com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", false);
                            startService(download);

                        }
                    }
                }
                consumed = true;
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                consumed = true;
                break;

            case 14:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean serviceIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                    // isCurrentIndex is consulted only when the service holds this playlist, so a
                    // matching index in another playlist does not count.
                    boolean thisTrackPlaying = serviceIsPlaying ? playlist.isCurrentIndex(position) : false;
                    if (serviceIsPlaying && thisTrackPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                consumed = true;
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean serviceIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                    boolean thisTrackPlaying = serviceIsPlaying ? playlist.isCurrentIndex(position) : false;
                    if (serviceIsPlaying && thisTrackPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                consumed = true;
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean serviceIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                    boolean thisTrackPlaying = serviceIsPlaying ? playlist.isCurrentIndex(position) : false;
                    boolean update = false;
                    if (serviceIsPlaying && thisTrackPlaying) {
                        update = true;
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        // Restarting the current track seeks to 0 and, with a bound cache service,
                        // resets its stored progress; for other rows only the stored progress is
                        // reset. The rows are redrawn whenever either happened.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        update = true;
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                consumed = true;
                break;

            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletion goes straight to a bound cache service, or otherwise
                            // through a DELETE intent carrying the uri.
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent delete = new Intent(
                                    "com.Selbetor.Selbetor.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            delete.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                consumed = true;
                break;
            default:
                consumed = super.onContextItemSelected(menuItem);
        }
        return consumed;
    }

}
