/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and mirrors the service's state in the play, pause, seek and time controls.
 * The playlist is either built at once from resource arrays or loaded or expanded by
 * Audio248482_PlaylistManager, which answers through broadcasts that PlaylistManagerReceiver
 * applies. Playback commands go to the service as intents or direct calls, and
 * AudioServiceReceiver plus a one-second seekBarUpdater loop bring the progress back. Shuffle and
 * repeat modes live in the shared "com.Selbetor.Selbetor.AudioActivity" preferences and are pushed
 * to both the local and the service playlist. onStart binds and registers receivers and onStop
 * undoes both and saves the playlist, so every receiver and service call happens between those two
 * callbacks.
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and row
 * context-menu listener, so every user action on the list or the controls arrives at a method of
 * this class.
 */
public class Audio248482 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1 and is resolved once in onCreate through AppLabels.getLabelResId; the share
     * paths use it as the fallback text when a track yields no description.
     */
    int appLabelId = -1;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when a real swatch (not -1) arrives, and then painted as
     * the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Mirrors the last text given to setTrackTitleText, so it survives in the instance state under
     * "StatusText" and lets the Stopped handling tell the no_track placeholder from a real title.
     */
    private String statusText;

    private static boolean enabled = true;

    /**
     * Ringtone request code waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm,
     * -1 none; it must outlive the dialogs and the settings screen, which is why it is a field.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist index that the pending request applies to, or -1; it is set and cleared together
     * with pendingRequestCode.
     */
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Starting tint for active controls until applyThemeColors replaces it with the theme or
     * swatch color.
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * Starting tint for idle shuffle and repeat indicators; applyThemeColors recomputes it from
     * activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Filled in by audioServiceConnection and set back to null only in onDestroy; most methods
     * null-check it because commands may arrive before the connection is made.
     */
    private AudioService audioService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound = false;

    /**
     * Marks that bindService has been called but the connection may not have arrived yet; it stops
     * onStart and playTrackAt from binding twice and tells onStop to unbind even when
     * onServiceConnected never ran.
     */
    private boolean audioServiceBindRequested = false;

    /**
     * Null means not registered: onStart registers it only when null and onStop unregisters it and
     * sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheServiceConnection; cleared when that connection is lost.
     */
    private boolean cacheServiceBound;

    /**
     * While this is null, download and delete requests are sent to AudioCacheService as intents
     * instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    /**
     * Menu switches: each one gates both the context menu entry and the matching case in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When true the share item is pinned to the action bar; otherwise it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flips on each progressAnimator tick so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the UI thread; track-info
     * results are moved onto that thread through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the description in the track-info dialog, saved and restored so a recreated
     * dialog opens at the same place.
     */
    int trackInfoScrollY;

    /**
     * Text sections of the track-info dialog; they are saved in and restored from the instance
     * state, so dialog 2 can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched; it is non-null while the progress dialog is up and is
     * saved as a parcelable under "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    Fetcher trackInfoTask;

    /**
     * Volatile so a value written on another thread is seen by the UI thread; hasNewHtml compares
     * a uri with it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list must be expanded by the playlist manager; it decides
     * between loading and building in onCreate and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and clears it;
     * onCreate always resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null when the menu is not yet created or the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu applies it.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; it is restored from the instance state and
     * set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be on screen; its OK and cancel handlers clear it, and it is
     * saved so rotation brings the dialog back.
     */
    boolean showingTrackInfo;

    /**
     * Playlist this screen shows; it can be swapped for the service's own instance when both have
     * the same id, so index changes made by either are seen by both.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; onStart registers it and
     * onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Selbetor.Selbetor.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies the playlist manager's answers: load and expand results replace the playlist, a
     * failed load starts an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts true and is cleared when no service is connected or when the service holds a
            // playlist with a different id from this screen's, so another screen's playback is
            // never replaced.
            boolean updateService = true;

            String action = intent.getAction();
            if ("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    // This compares against the playlist held before the load, because the field
                    // is replaced only further down.
                    if ((oldServicePlaylist != null) && (!oldServicePlaylist.hasSameId(playlist))) {
                        updateService = false;
                    }
                } else {
                    updateService = false;
                }

                // Modes are read from the preferences before the swap, so the user's current
                // choices override whatever modes the loaded playlist carries.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                // The manager hands its result over through a static slot rather than through the
                // intent.
                Playlist loadedPlaylist = Audio248482_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.order = order;

                    // Done before the adapter refresh so that, when the service already plays this
                    // list, the new list's current index points at the playing item.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Writes the loaded list back with the preference modes applied.
                    savePlaylist();

                    // updateService is true only when audioService is non-null, so this call
                    // cannot dereference null.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused track of this playlist resumes the blinking time display after the
                    // reload.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressAnimator != null) {
                                progressAnimator.start();
                            }
                        }
                    }
                }

            } else if ("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the track list is expanded from the resource
                // arrays; that expansion asks the manager to save afterwards.
                expandPlaylist();

            } else if ("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as PLAYLIST_LOADED, except that no save is sent, because
                // expandPlaylist already passes SAVE_AFTER_EXPANDING, and the refresh progress is
                // hidden whether or not a playlist arrived.
                if (audioService != null) {
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    if ((oldServicePlaylist != null) && (!oldServicePlaylist.hasSameId(playlist))) {
                        updateService = false;
                    }
                } else {
                    updateService = false;
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audio248482_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.order = order;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();

            } else if (!"com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED causes no action.
                String statusText = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf requires the extra to be exactly a PlaylistStatus constant name, or
                    // it throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Only ERROR_EXPANDING has a reaction: the spinning refresh action is
                    // collapsed.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Has an empty onReceive, so it takes no action on any broadcast it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into control updates; every broadcast is ignored unless the service
     * holds this screen's playlist, so playback started elsewhere never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.Selbetor.Selbetor.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Selbetor.Selbetor.extra.STATE");
                    intent.getIntExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, switches to the pause button, stops any
                        // blinking and resets the bar and time to zero.
                        case Preparing:
                        {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if ((progressAnimator != null) && (currentTimeView != null)) {
                                progressAnimator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;

                        // Playing goes through updateSeekBar, which sets the bar's maximum and
                        // total time and starts the one-second polling loop.
                        case Playing:
                        {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if ((progressAnimator != null) && (currentTimeView != null)) {
                                progressAnimator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        // Paused keeps the position and makes the current time blink as the pause
                        // cue.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (progressAnimator != null) {
                                progressAnimator.start();
                            }
                        }
                        break;

                        case Stopped:
                        {
                            // onStop nulls seekBar, so it is looked up again here before use.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ((progressAnimator != null) && (currentTimeView != null)) {
                                progressAnimator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared only when it shows a real track; the no_track
                            // placeholder stays visible.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    }

                    // Rows are redrawn after any state change so the current row's look follows
                    // the service; recyclerView is set in onCreate and never cleared.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.Selbetor.Selbetor.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }

                } else if ("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusText = intent.getStringExtra("com.Selbetor.Selbetor.extra.NOW_PLAYING_TEXT");
                    // For example, an empty text shows no_track, while a non-empty text that
                    // arrives after playback stopped, over a real title, blanks the title.
                    if ((statusText == null) || (statusText.length() == 0)) {
                        statusText = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((Audio248482.this.statusText != null) && !Audio248482.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                    setTrackTitleText(statusText);

                } else if (!"com.Selbetor.Selbetor.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Selbetor.Selbetor.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.Selbetor.Selbetor.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTrackTitleText(statusText);
                    }
                }
            }
        }

    }

    /**
     * Connection to AudioService, reconciling the two playlists when the service arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes out of the binder's reference field.
            audioService = (AudioService) binder.reference.get();
            audioServiceBound = true;

            updateSeekBar();

            // A paused service restarts the blinking time display straight after binding.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressAnimator != null) {
                    progressAnimator.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist; a service with the same id keeps
                // its own instance, which this screen adopts so both share one current index; a
                // service playing another id is left untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                    // The adapter must show the adopted instance too, or row highlighting would
                    // follow the old object.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the service was bound plays the first track now that
                // playback is possible.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are refreshed from the preferences, which are the source of truth for
            // both modes.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it asks the service to save its state to
     * "Audio248482_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;

            audioCacheService.requestSave("Audio248482_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick alternates the current time's visibility; it is started while paused and stopped
     * on Preparing, Playing and Stopped, where the time is forced visible again.
     */
    private BlinkController progressAnimator = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipped after applying, so successive ticks alternate between hidden and shown.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service is
     * playing, so the loop ends on pause or stop, and also when onStop nulls seekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // A position of -1 from the service is shown as "0:00".
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Playback views are found lazily and cached; onStop clears seekBar and trackTitleView so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Builds the share text for one track. For example, title "Song", artist "A", year "1999"
     * gives "Song (A, 1999)", and a web link adds " " plus the uri. A track without a title falls
     * back to its uri, and the result is wrapped in the listening_to string; a track with neither
     * gives an empty string.
     */
    private String describeNowPlaying(AudioItem track) {
        String s = "";

        if (track != null) {
            String trackTitle = track.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                s = trackTitle;
                String artistName = track.performer;
                // The composer field fills the album slot, so a track with only a composer and a
                // year gives, for example, "Song (Bach, 1999)".
                String albumTitle = track.composer;
                String yearName = track.year;
                boolean haveArtist = (artistName != null) && (artistName.length() > 0);
                boolean haveAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean haveYear = (yearName != null) && (yearName.length() > 0);
                // With only a year the result is "Song (1999)"; the parentheses appear only when
                // at least one of artist, composer or year is non-empty.
                if (haveArtist || haveAlbum || haveYear) {
                    s += " (";
                    if (haveArtist) {
                        s += artistName;
                        if (haveAlbum) {
                            s += ", " + albumTitle;
                        }
                        if (haveYear) {
                            s += ", " + yearName;
                        }
                    } else if (haveAlbum) {
                        s += albumTitle;
                        if (haveYear) {
                            s += ", " + yearName;
                        }
                    } else if (haveYear) {
                        s += yearName;
                    }
                    s += ")";
                }

                if (track.isUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += track.uri;
                }

            } else {
                String segmentTitle = track.uri;
                if ((segmentTitle != null) && (segmentTitle.length() > 0)) {
                    s = track.uri;
                }
            }
        }

        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Last step before a ringtone type is set: the pending code and position are stored first so
     * the dialog callbacks and onRequestPermissionsResult can finish the request later.
     * requestCode doubles as the permission request code, so the values 1 to 3 line up with the
     * cases in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains it first and the
            // permission is requested only on OK; any other answer drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int item) {
                                switch (item) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio248482.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested at once and the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: codes 1, 2 and 3 map to ringtone, notification and alarm,
            // and any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and that a ringtone is not requested on a
     * device with no phone; the first failing check shows its own toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneType(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        // getRingtoneTypeName throws on values other than the three
                        // RingtoneManager types, which are the only values the callers here pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read "Audio248482_playlist.json"; maxAge is passed as
     * MAX_AGE_MILLISECS, and the callers pass 86400000 (24 hours) or 0. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Selbetor.Selbetor.Audio248482.PlaylistManager.action.LOAD",
                null, this, Audio248482_PlaylistManager.class);

        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME",
                "Audio248482_playlist.json");
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which the adapter can report for rows no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action in the group id and the row position in the item id;
     * onContextItemSelected decodes both. An invalid position gives an empty menu, and a null item
     * gets the generic header and no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without a phone, matching the check in
            // setAsRingtoneType.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called with fetch results; it clears the task and pending item first, so the progress
     * dialog's cancel listener finds nothing to cancel, then posts the dialog work to the UI
     * thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown.
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by identity and means no metadata is
                    // available.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        // A stream title is appended after a blank line, so "Radio" with title
                        // "Song" shows "Radio", an empty line, then "Song".
                        String separator = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online.
                        boolean online = (metadata.status != 0);
                        // The listener, peak, max and bitrate lines are built from format strings,
                        // one per line.
                        trackInfoShoutcast = (online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens at the top of the description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to
     * choose between fetching stream metadata and showing empty metadata.
     */
    private boolean hasNewHtml(String html) {
        if ((html != null) && !html.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hands a new playlist to the audio service, keeping the service's current
     * track selected when the service already holds the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!oldServicePlaylist.matches(playlist)) {
                    // A service that plays a playlist with another id keeps its playlist; the
                    // method returns without handing anything over.
                    if (!oldServicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The saved index is kept only if it points at the item the service is
                    // actually playing in the new list. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri.
                    int oldPos = oldServicePlaylist.getCurrentIndex();
                    if ((oldPos == -1) || !AudioItem.areSame(newPlaylist.getItem(oldPos), audioService.getCurrentItem())) {
                        AudioItem oldServicePlayer = audioService.getCurrentItem();
                        if (oldServicePlayer != null) {
                            oldPos = newPlaylist.indexOf(oldServicePlayer);
                            if (oldPos == -1) {
                                oldPos = newPlaylist.indexOf(oldServicePlayer.uri);
                            }
                        } else {
                            oldPos = -1;
                        }
                    }
                    // When no match is found oldPos stays -1, isValidIndex rejects it and the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(oldPos)) {
                        newPlaylist.setCurrentIndex(oldPos);
                    }
                }
                // The new list takes over the service's playback state so savePlaybackState
                // records the right value.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * SHUFFLE only retints the icon; SEQUENTIAL and any other value reset the plain shuffle icon
     * with the inactive tint.
     */
    private void updateShuffleButton(Playlist.PlaylistOrder order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to the local playlist, then to the service's playlist, updates the
     * indicator, persists the order as "PLAYLIST_MODE" and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {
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
                if (playlist != null) {
                    // The service list is reshuffled only when there is no local list or their
                    // tracks differ from the local list's tracks.
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(order);

        SharedPreferences prefs = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Each mode gets its icon and tint: ONE_TRACK uses the repeat-one icon, ALL_TRACKS and OFF
     * share the plain icon and differ only by tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist and the indicator, and
     * persists it as "REPEAT_MODE" so getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences prefs = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves both buttons, which is why the listeners passed in switch on
     * BUTTON_POSITIVE and BUTTON_NEGATIVE; back-button dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClicked, DialogInterface.OnCancelListener cancelClicked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okClicked).setNegativeButton(android.R.string.cancel, okClicked).setOnCancelListener(cancelClicked);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when this screen's playlist is the one playing, and
        // exactly one of play and pause is visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Routes the control buttons: play, pause and stop become service intents; prev and next go to
     * the service when it plays this list and otherwise only move the local cursor; the shuffle
     * button toggles the order and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and starts at its current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving the local cursor starts no playback; it only redraws the rows to show
                    // the new current track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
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
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        boolean handled;

        int position = contextMenuItem.getItemId();
        if ((position != -1)) {
            handled = true;
            switch (contextMenuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Groups 1 to 3 need the write-settings permission first, on API 23 and
                        // later; once it is held the storage permission step follows.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {

                                String text = describeNowPlaying(selectedItem);
                                if (text.length() == 0) {
                                    // A track that yields no text shares the app label instead.
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isStream();
                            pendingTrackInfoItem = track;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the metadata
                            // task for pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 download a downloadable, non-stream item; the last argument,
                // true for 11 and false for 12, is also sent as the AUTOPLAY extra when the
                // request goes as an intent.
                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && !item.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", item.uri);
                                intent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && !item.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", item.uri);
                                intent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // A download can be cancelled only through a connected cache service; no intent
                // fallback exists.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service holds; otherwise nothing happens.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playing = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                            if (playing) {
                                audioService.startPosition = 0;
                                audioService.setAutoAdvance(false);
                                startService(new Intent(audioService.getPauseAction(), null, Audio248482.this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playing = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                            if (playing) {
                                audioService.startPosition = 0;
                                audioService.setAutoAdvance(false);
                                startService(new Intent(audioService.getStopAction(), null, Audio248482.this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                // Restart: the current track is sought to 0 and its cached progress reset; for any
                // other row only the cached progress is reset, and only when the cache service is
                // connected.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playing = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete goes directly to the cache service when connected, else as a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(contextMenuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(contextMenuItem);
        }

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio248482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen; if writing is now
        // allowed the pending ringtone request moves on to the storage step, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Moves the local cursor to position, then, when the adapter has an item there and a service
     * is connected, hands the playlist to the service and sends a play intent for that index. If
     * either is missing only the cursor moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // recyclerView must already be set, which onCreate guarantees.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar write the service's now-playing
            // text again.
            trackTitleView = null;
            // When no connection exists yet, the play intent is also used to bind, and the seek
            // bar is set up later in onServiceConnected.
            if (audioServiceBound == false) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio248482_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelResId(this);
        }

        // Set when the saved state held a track-info fetch in progress; it forces maxAge 0 for the
        // load below.
        boolean savedInstanceStateIsGettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                savedInstanceStateIsGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before any service broadcast arrives.
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        if (Audio248482_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio248482_track_types,
                    R.array.Audio248482_track_files);
            // needRefreshAction is set so the menu gets a refresh item, and the result of the load
            // arrives through PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist of any age will do while track info is being restored
                loadPlaylist(
                        (showingTrackInfo || savedInstanceStateIsGettingTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same cacheId as expandPlaylist uses, so built and expanded lists share one id.
                builder.cacheId = "Audio248482/playlist_728356_591227_248482";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio248482_track_files,
                        R.array.Audio248482_track_titles,
                        R.array.Audio248482_track_descriptions,
                        R.array.Audio248482_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }

        } else {
            // Only a fresh start recomputes these flags; a restored state keeps the saved ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio248482_track_types,
                        R.array.Audio248482_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion runs the refresh action is shown spinning, or deferred until the
            // menu exists.
            boolean willStartExpanding = Audio248482_PlaylistManager.isExpanding(this);
            if (willStartExpanding) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch only while one runs; after showTrackInfo has
                        // cleared the task there is nothing to stop.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing this keeps a closed dialog from coming back after
                                // rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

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
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
            {
                String text = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String statusText = audioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0) && !statusText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, statusText);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if ((nowPlaying != null) && nowPlaying.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlaying.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced, so refreshPlaylistView
                // can restore it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                // Shuffle items report unhandled, so super.onOptionsItemSelected also sees them.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat choices apply only when a playlist exists; otherwise super gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps scroll position, player state and current track even if the
        // process is then killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0 )) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;

                    // Streams are fetched over the network unless hasNewHtml rejects the uri, in
                    // which case the info dialog opens with empty metadata at once.
                    if (item.type.isStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            MetadataFetcher.FetchListener listener = new Audio248482_TrackInfoFetchListener(this, item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });

                        } else {
                            StreamMetadata metadata = StreamMetadata.empty();
                            showTrackInfo(item, metadata);
                        }

                    } else {
                        pendingTrackInfoItem = item;

                        TrackInfoCallback listener = new Audio248482_TrackInfoLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Assets sit under the playlist folder when one is set; for
                                // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor assetFD = getAssets().openFd(assetName);
                                AssetFileDescriptor assetFDs[] = { assetFD };
                                assetTask.execute(assetFDs);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio248482_EmptyTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio248482_TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistOrder mode = getShuffleMode();
                MenuItem choice = submenu.findItem((mode == Playlist.PlaylistOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int choiceItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        choiceItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        choiceItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        choiceItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem choice = submenu.findItem(choiceItemId);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.reload();

            PlaylistStatus playlistStatus = Audio248482_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise no value is saved and
        // onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            // The START action and player type 0 go with the bind; audioServiceBindRequested makes
            // sure this happens at most once until onStop.
            Intent intent = new Intent("com.Selbetor.Selbetor.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.Selbetor.Selbetor.broadcast.STATE_CHANGED");
            filter.addAction("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED");
            filter.addAction("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED");
            filter.addAction("com.Selbetor.Selbetor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // RECEIVER_NOT_EXPORTED keeps these receivers from getting broadcasts sent by
                // other apps.
                registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Selbetor.Selbetor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Selbetor.Selbetor.Audio248482.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }

        // Brings the controls up to date straight away when the service is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if ((Audio248482_PlaylistManager.isSavingOrExpanding(this) == false)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also runs when a bind was requested but never connected, since bindService was
        // still called.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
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

        trackTitleView = null;
        // With seekBar null, a pending seekBarUpdater run does nothing and does not reschedule
        // itself.
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request, then on OK opens the system write-settings screen for this
     * package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int item) {
                        switch (item) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Selbetor.Selbetor"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Ignores null or empty text and reuses one Toast, so rapid mode changes replace the visible
     * message.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A swatch of -1 takes the icon color from the toolbar theme; any other value is used as is.
     * The inactive color falls back to the active one when no toolbar theme is set. Transport
     * controls and times get the active color, while shuffle and repeat start inactive until their
     * update methods retint them.
     */
    private void applyThemeColors(int swatch) {

        if (swatch == -1) {
            int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            activeColor = swatch;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }

        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The stored "REPEAT_MODE" name wins and defaults to OFF; it must match a RepeatMode constant
     * or valueOf throws. The playlist, the service and OFF serve as fallbacks only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the first fully visible row in the activity's own preferences, a file separate from
     * the shared mode preferences, plus the playlist's player state and current index when a
     * playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0 so the
            // restore scroll stays in range.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlist ids, not instances, so a reloaded copy of the same list still counts
        // as playing.
        return (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls back to the
     * saved "listIndex".
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio248482));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisiblePosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // playlist; a service playing anything keeps playing. The flag is cleared once a
            // service is connected.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean isPlayingThis = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !isPlayingThis) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A device that returns no TelephonyManager counts as having a phone; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a refresh that ended before the menu was built never
     * shows progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the bar up again on every call and enables it only when the service holds this
     * playlist. With a prepared track it sets the maximum to the duration, shows position and
     * total (-1 shows as "0:00") and starts polling while playing; with nothing prepared it only
     * resets the bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only when it plays this playlist, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE intent starts,
     * because the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Selbetor.Selbetor.Audio248482.PlaylistManager.action.SAVE",
                null, this, Audio248482_PlaylistManager.class);

        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME",
                "Audio248482_playlist.json");

        Audio248482_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * statusText is updated even when the title view is missing, so it can be saved and restored
     * later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, the current modes and the owner
     * class, passes the resource array ids to expand and asks for a save to
     * "Audio248482_playlist.json" afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR,
     * which hide the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Selbetor.Selbetor.Audio248482.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio248482_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.cacheId = "Audio248482/playlist_728356_591227_248482";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio248482_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248482_track_files);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248482_track_titles);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248482_track_descriptions);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248482_track_types);

        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248482_playlist.json");
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the base class's content setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and with the
     * service's playback, from a background thread. owner must be set before execute, since every
     * field is read through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {

        Audio248482 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean syncChanged = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // When storage is unavailable no file counts as present, so every item marked
                // downloaded is marked not downloaded.
                boolean partialRetention = CachePolicy.isStorageAvailable();
                boolean autodownload = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlayingThis = owner.playlist.hasSameId(owner.audioService.getPlaylist());
                    // When another playlist is playing, nowPlaying is a placeholder; the status
                    // updates below also require isPlayingThis.
                    AudioItem nowPlaying = isPlayingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // The loop checks isCancelled on each track, so onStop's cancel ends it
                    // between tracks.
                    for (int index = 0; (index < trackCount) && (!isCancelled()); ++index) {
                        AudioItem track = owner.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean nowPlayingTrack = track.isSameAs(nowPlaying);

                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = partialRetention &&
                                                         (owner.audioCacheService != null) &&
                                                         (uri != null) &&
                                                         (uri.length() > 0) &&
                                                         (new File(owner.audioCacheService.getFilePath(uri)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        syncChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Queued items start downloading only with auto-download on, and
                                // only downloadable, non-stream tracks.
                                if (autodownload && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable()) {
                                        if (!track.type.isStream()) {
                                            owner.audioCacheService.downloadItem(track.uri, false, false);
                                        }
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                           (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming mark on a track that is not the one
                                    // now playing is reset to STOPPED.
                                    if (!isPlayingThis || !nowPlayingTrack) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncChanged = true;
                                    }
                                }
                            }

                            // The track now playing is marked STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped service leaves its mark unchanged.
                            if (isPlayingThis && nowPlayingTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        syncChanged = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        syncChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    syncChanged = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a service only the downloaded-file check runs.
                    int trackCount = owner.playlist.size();
                    for (int index = 0; (index < trackCount) && (!isCancelled()); ++index) {
                        AudioItem track = owner.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;

                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = partialRetention && (owner.audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(owner.audioCacheService.getFilePath(uri)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        syncChanged = true;
                                    }
                                }
                            }
                        }
                    }

                }

            } else {
                if (owner.playlist != null) {
                    AudioCacheService useCacheService = owner.audioCacheService;
                }
            }

            // true tells onPostExecute that at least one record changed.
            return new Boolean(syncChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean syncChanged) {
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && syncChanged && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
