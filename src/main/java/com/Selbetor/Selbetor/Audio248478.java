/*
 * Drives one audio playlist screen: it builds the track list from resources or gets it from
 * Audio248478_PlaylistManager, shows it in a RecyclerView and controls playback through a bound
 * AudioService, mostly by sending action intents. Broadcast receivers are registered in onStart
 * and removed in onStop. They keep the seek bar, play and pause buttons and title in step with the
 * service, and they apply playlists that the manager has loaded or expanded. Shuffle and repeat
 * modes live in shared preferences and are copied to both the local playlist and the service's
 * playlist. Per-track context menu entries set ringtone, notification or alarm sounds after a
 * permission flow, share text, show track info through managed dialogs backed by background
 * metadata tasks, or manage cached downloads through AudioCacheService.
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

public class Audio248478
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Preparing
     * the progress dialog starts a metadata fetch. The result then replaces it with the track info
     * dialog, which is filled from the trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    private static boolean firstRun = true;

    /**
     * Resource id of the app label, -1 until onCreate resolves it through AppLabels. The label is
     * the fallback share text when a track yields no details.
     */
    int appLabelId = -1;

    /**
     * Shared by every instance of this activity. isParentReachable asks it whether a parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Where in the activity .xml layout we should put the ad banner, if any
    private static final int adViewContainerId = R.id.contentAdLayout;

    /**
     * Which sound the user asked for while a permission step is pending: 1 ringtone, 2
     * notification, 3 alarm. These match the context menu groups and the storage permission
     * request codes, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Holds the playlist position of the chosen track, which is the context menu item id passed as
     * ringtoneTypeOrPosition. It is kept until the permission dialog or system settings screen
     * returns, and -1 means none.
     */
    private int pendingRingtoneType = -1;

    /**
     * Request code for the system write-settings screen. It is kept apart from codes 1 to 3 so
     * onActivityResult can tell that screen's return from others.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Last text given to setTrackTitle, recorded even when the title view isn't found. It is saved
     * across recreation, and the audio receiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so each shuffle or repeat message updates
     * the same toast object.
     */
    private Toast toast = null;

    /**
     * Window color from the toolbar swatch, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Tint for the transport buttons, the time and title texts, and the shuffle or repeat
     * indicator when it is on. The starting value is used until applyThemeColors resolves a theme
     * color.
     */
    private int activeColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators when off. applyThemeColors derives it from
     * activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt binds again
     * only when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, so onStart doesn't bind a second time before the
     * connection callback arrives. onStop unbinds when either this flag or serviceBound is set,
     * then clears both.
     */
    private boolean serviceStartRequested = false;

    /**
     * Service instance taken from the binder. It stays set after onServiceDisconnected and after
     * onStop, and only onDestroy clears it, so most controls test this field rather than
     * serviceBound.
     */
    private AudioService audioService;

    private boolean cacheServiceBound;

    /**
     * Cache service instance from cacheServiceConnection. When it is set, context menu actions
     * call it directly; otherwise they start AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private CacheSession cacheSession;

    /**
     * The list this screen shows and plays. onCreate builds it from resources; it is replaced by
     * the service's copy on connect and by the manager's copy on load or expand broadcasts. Many
     * paths allow it to be null, for example while the manager is still loading.
     */
    private Playlist playlist;

    /**
     * Registered in onStart and unregistered in onStop; null means not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background cache sweep, cancelled and dropped in onStop.
     */
    private CacheStateTask cacheTask;

    /**
     * Switches for the per-track context menu entries. Each one both adds its entry in
     * onCreateItemContextMenu and gates its handler in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When true, the share item is pinned to the toolbar with its icon; when false, it is removed
     * from the options menu.
     */
    private boolean shareActionVisible = true;

    /**
     * True when the track resources need expanding by the playlist manager. It decides whether a
     * refresh action exists, whether onStop saves the playlist and whether onRestart reloads it,
     * and it survives recreation.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played as soon as the service connects or the list is
     * refreshed, and the flag is then cleared. onCreate starts it at false.
     */
    private boolean pendingTrackSelect;

    /**
     * Set when the superclass retains a non-configuration instance; onPause resets it.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Cached lazily by setTrackTitle. playTrackAt and onStop null it, so the next updateSeekBar
     * sees null and reloads the now-playing text.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Every updateSeekBar call looks it up again and onStop nulls it, so it refers to the current
     * layout.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Phase of the blinking elapsed-time text, flipped on each run of the blinker runnable.
     */
    private boolean blinkOn = false;

    /**
     * Handler on the thread that creates the activity. Dialog work from metadata callbacks is
     * posted through it onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The runnable given to BlinkController toggles the elapsed-time view. The audio receiver
     * starts it for the Stopped, Preparing and Playing states and stops it for Paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
            {
                @Override
                public final void run()
                {
                    // setCurrentTimeText finds the view lazily, so it can still be null before any
                    // time text has been set.
                    if (currentTimeView != null)
                    {
                        // Shows the view when blinkOn is true and hides it otherwise, then flips
                        // the flag so successive runs alternate.
                        if (blinkOn)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);

                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Copies the service's playback position into the seek bar and elapsed time, then reposts
     * itself after 1000 ms while the service is playing. Once playback stops, no repost happens
     * and the loop ends.
     */
    private Runnable progressUpdater = new Runnable()
            {
                @Override
                public final void run()
                {
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            int position = audioService.getPosition();

                            // A position of -1 goes to the seek bar unchanged while the text shows
                            // 0:00. Any other value is shown formatted by TimeFormatter.
                            if (position != -1)
                            {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                            else
                            {
                                seekBar.setProgress(position);
                                setCurrentTimeText("0:00");
                            }

                            // This repost is what keeps the loop alive; updateSeekBar starts it
                            // again on later state changes.
                            if (audioService.isPlaying())
                                seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            };

    /**
     * Connection for AudioService. On connect it reconciles the service with this screen's
     * playlist, refreshes the controls and shows the stored shuffle and repeat modes on the
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder is a ServiceBinder whose reference yields the running service; the
                // cast depends on AudioService returning that binder type.
                audioService = (AudioService) ((ServiceBinder) binder).reference.get();

                serviceBound = true;

                // Runs after audioService is set, because updateSeekBar enables the bar only when
                // a service is present.
                updateSeekBar();

                // A paused service keeps the elapsed time steady instead of blinking.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.stop();
                }

                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service without tracks takes this playlist from the start, without
                    // auto-advance, so connecting doesn't by itself move to later tracks.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                    }
                    else if (playlist.hasSameId(servicePlaylist))
                    {
                        // Restore full playlist info (but don't autoplay).
                        playlist = servicePlaylist;
                        // The service's copy has now been adopted together with its current index
                        // and state. As with an empty service, the start position is reset and
                        // auto-advance is turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);

                        // The adapter gets the same object, so the rows reflect the service's
                        // state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }

                    // A pending first-track request runs only when a playlist exists, and is then
                    // cleared.
                    if (pendingTrackSelect)
                    {
                        playTrackAt(0);
                        pendingTrackSelect = false;
                    }
                }

                // The indicators follow the stored preferences rather than the modes on the
                // service's playlist.
                updateShuffleIndicator(loadShuffleMode());
                updateRepeatIndicator(loadRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();

                cacheServiceBound = true;

                // As soon as the cache service is connected, it is asked to save under this
                // screen's own file name.
                cacheService.requestSave("Audio248478_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0)
            {
                cacheServiceBound = false;
                // The cache session belongs to the connection, so it is dropped along with it.
                cacheSession = null;
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio248478_activity_title);

        // The controls live in a ViewStub. NO_ID as the inflated id leaves the inflated root with
        // the id from its own layout, which onToolbarSwatchReady later looks up as a LinearLayout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            // If nothing was inflated, the stub is hidden.
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the null checks avoid a second lookup.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Every transport and indicator button routes to onClick, which tells them apart by view
        // id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Configure track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView avoid re-measuring itself when rows change. The
        // adapter is set later, by refreshPlaylistList, once a playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 marks it as not yet looked up.
        if (appLabelId == -1)
            appLabelId = AppLabels.getLabelResId(this);

        boolean showingTrackInfo = false;

        // Restores what onSaveInstanceState wrote. The keys here must match the ones written
        // there, including "LastBad7Html".
        if (savedInstanceState != null)
        {
            // The local variable and the field get the same saved value; only the local one may be
            // raised below while a fetch is pending.
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch still in progress counts as showing track info for the reload decision
            // below.
            if (pendingTrackInfoItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status line is shown again before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No automatic first-track play is requested on creation.
        pendingTrackSelect = false;

        // While the manager is still loading, the playlist stays null here and arrives later
        // through the PLAYLIST_LOADED broadcast.
        if (!Audio248478_PlaylistManager.isLoading(this))
        {
            // Expandable means the track arrays need the manager's expansion; otherwise the list
            // is built directly from resources below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio248478_track_types, R.array.Audio248478_track_files);

            if (playlistExpandable)
            {
                // Keeps the refresh action in the options menu.
                needRefreshAction = true;

                // Reload a stale playlist unless track info is being shown.
                loadPlaylistIfStale(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Build new play list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same cacheId, so both ways of building this list carry
                // one id.
                builder.cacheId = "Audio248478/playlist_728356_591227_248478";
                // Built from the same four track arrays that expandPlaylist passes to the manager.
                builder = builder.fromResources(this, 
                                                R.array.Audio248478_track_files, 
                                                R.array.Audio248478_track_titles, 
                                                R.array.Audio248478_track_descriptions, 
                                                R.array.Audio248478_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Order and repeat come from shared preferences, so a rebuilt list keeps the
                // user's choice.
                builder.order = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Creates the adapter on the first call and scrolls to the saved row.
                refreshPlaylistList();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed now; after recreation the saved
            // values are kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio248478_track_types, R.array.Audio248478_track_files);

            // If an expansion is still running, the refresh animation resumes. Before the menu
            // exists, this only sets startProgressWhenReady.
            if (Audio248478_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewContainer = (LinearLayout) findViewById(adViewContainerId);
        
        AdBannerHelper.setup(this, adViewContainer);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Rotation at creation time, kept in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyThemeColors to resolve the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array.
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);

        return parentClasses;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The menu starts from the full resource, and items are then pinned or removed according
        // to this screen's flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. It is stored so that
        // startRefreshAnimation can expand it later.
        if (needRefreshAction)
        {
            // Save refresh action item for animation.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // startRefreshAnimation may have been called before the menu existed; the flag it left
            // behind starts the animation now.
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // Without a refresh action the field is cleared, so later animation calls only set or
            // clear the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored modes each time the menu is shown; any
        // order other than SEQUENTIAL marks shuffle as on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            
            if (submenu != null)
            {
                Playlist.PlaylistOrder mode = loadShuffleMode();
                int modeId;
                
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL)
                    modeId = R.id.shuffle_mode_off;
                else
                    modeId = R.id.shuffle_mode_on;
                
                item = submenu.findItem(modeId);
                
                if (item != null)
                    item.setChecked(true);
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            
            if (submenu != null)
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                int modeId;
                
                // Maps the stored repeat mode to its submenu entry; an unexpected value falls back
                // to the off entry.
                switch (mode)
                {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                
                item = submenu.findItem(modeId);
                
                if (item != null)
                    item.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor)
    {
        // -1 means no window color was supplied, so the controls keep their background. The text
        // color is passed on either way.
        if (windowColor != -1)
        {
            toolbarColor = windowColor;
            
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor)
    {
        // -1 asks for the icon color of the toolbar theme. If the theme attribute isn't set,
        // activeColor keeps its current value.
        if (textColor == -1)
        {
            int themeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            
            if (themeResId != 0)
                activeColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, themeResId));
        }
        else
        {
            activeColor = textColor;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
        // only when a toolbar theme exists. It has to be computed after activeColor because it is
        // derived from it.
        inactiveColor = activeColor;
        
        int themeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        
        if (themeResId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);

        // The transport buttons and the time and title texts take the active color.
        ImageView button = (ImageView) findViewById(R.id.play);
        
        if (button != null)
        {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        View view = findViewById(R.id.track_title);
        
        if (view != null)
        {
            TextView textView = (TextView) view;
            textView.setTextColor(activeColor);
        }

        view = findViewById(R.id.time_current);
        
        if (view != null)
        {
            TextView textView = (TextView) view;
            textView.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);
        
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Here both indicators get the inactive tint whatever the mode; updateShuffleIndicator and
        // updateRepeatIndicator re-tint them by mode.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        button = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.time_total);
        
        if (view != null)
        {
            TextView textView = (TextView) view;
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays false for items not handled here; those are also passed to the superclass by the
        // final return.
        boolean result = false;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.refresh:
            {
                // Saves the visible row and current track before the list is rebuilt.
                savePlaybackState();

                expandPlaylist();

                final String event = getEventName();
                String title = getActivityTitleForAnalytics();
                
                result = true;
                break;
            }

            case R.id.share:
            {
                Intent intent;
                String info = "";

                // A prepared service supplies the text: its now-playing text wrapped in
                // listening_to, then a space and the link for url items. Example: text "Song" on a
                // link item gives the formatted "Song", then " " and the uri. Empty text, or the
                // no_track placeholder, leaves only the link.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        info = getString(R.string.listening_to, nowPlaying);

                    AudioItem item_ = audioService.getCurrentItem();

                    if (item_ != null && item_.isUrl())
                    {
                        if (info.length() > 0)
                            info += " ";

                        info += item_.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a prepared service, the local current track is used;
                    // formatNowPlaying already applies listening_to.
                    info = formatNowPlaying(playlist.getCurrentItem());
                }

                // Attach track info to share intent.
                if (info.length() == 0)
                    info = getString(R.string.listening_to, AppLabels.getLabel(Audio248478.this, appLabelId));

                // A plain-text ACTION_SEND lets the user choose any app that accepts shared text.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, info);

                startActivity(intent);
                result = true;
                break;
            }

            // Shuffle choices from the menu change the mode without a toast and leave result
            // false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            // Repeat choices take effect only when a playlist exists; otherwise nothing changes
            // and result stays false.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
                
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop is requested with an intent to the service's own class rather than a
                    // direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                
                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }
    
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage)
    {
        // Applies the order to the local playlist first, reshuffling it for SHUFFLE, then to the
        // service's playlist. It then updates the indicator and stores the mode.
        if (playlist != null)
        {
            playlist.order = mode;
            
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist servicePlaylist = null;
        
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist != null)
        {
            servicePlaylist.order = mode;
            
            if (mode == Playlist.PlaylistOrder.SHUFFLE)
            {
                // The service's list is shuffled separately only when there is no local playlist
                // or the two hold different tracks; otherwise only its order field is set.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
                    servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);

        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;
        // Both modes share this preferences file. They are stored by enum name and read back with
        // valueOf in loadShuffleMode and loadRepeatMode, so renaming a constant breaks reading
        // values already stored.
        preferences = this.getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", MODE_PRIVATE);

        if (preferences != null)
            editor = preferences.edit();

        if (editor != null)
        {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so the mode is stored before the method goes on.
            editor.commit();
        }

        // Menu choices pass null and get no toast; the indicator buttons pass their message.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // The service is updated first, then the local playlist, the indicator and the stored
        // preference, so all four agree.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIndicator(mode);
        
        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;
        preferences = this.getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", MODE_PRIVATE);

        if (preferences != null)
            editor = preferences.edit();

        if (editor != null)
        {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio248478_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        // Always yields "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * The group id selects the action; groups 1 to 4 and 6 are added by onCreateItemContextMenu. The item
     * id carries the playlist position, and an id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Defaults to true, so every handled group reports the item as consumed, even when its
        // action was skipped.
        boolean result = true;
        int id = item.getItemId();
        AudioItem audioItem;
        
        // An item id of -1 carries no playlist position.
        if (id != -1)
        {
            int groupId = item.getGroupId();
    
            switch (groupId)
            {
                // Groups 1 to 3 set a ringtone, notification or alarm sound, and each first needs
                // the write-settings permission. Without it, the request waits in the pending
                // fields while the system settings screen is open, and onActivityResult picks it
                // up.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageAndSetSound(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
    
                    break;
    
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageAndSetSound(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
    
                    break;
    
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageAndSetSound(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    
                    break;
    
                // Shares one row's details. When formatNowPlaying finds nothing to say, the app
                // label is used instead.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        String listeningToText = "";
        
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(id);
                            
                            if (track != null)
                            {
                                listeningToText = formatNowPlaying(track);
                                
                                if (listeningToText.length() == 0)
                                    listeningToText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
        
                        if (intent != null)
                            startActivity(intent);
                    }
    
                    break;
    
                // Stores the item and shows the progress dialog; preparing that dialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        
                        if (audioItem != null)
                        {
                            boolean isLive = audioItem.type.isStream();
                            
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    
                    break;
    
                // Groups 11 and 12 download a downloadable track that isn't a stream; they differ
                // only in the autoplay flag.
                case 11:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                        {
                            // With a bound cache service the download is requested directly.
                            // Otherwise AudioCacheService is started with a DOWNLOAD intent that
                            // carries the uri and the autoplay choice.
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, true);
                            }
                            else
                            {
                                Context appContext = getApplicationContext();
                                Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                                intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            
                            final String event = getEventName();
                            String title = getActivityTitleForAnalytics();
                        }
                    }
    
                    break;
    
                case 12:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, false);
                            }
                            else
                            {
                                Context appContext = getApplicationContext();
                                Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                                intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
    
                    break;
    
                // Cancelling works only through a bound cache service; there is no intent path.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        audioItem = playlist.getItem(id);
                        
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
    
                    break;
    
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrackAt(id);

                    final String event1 = getEventName();
                    String title = getActivityTitleForAnalytics();
                    
                    break;
                    
                case 15:
                    playTrackAt(id);

                    final String event = getEventName();
                    String title1 = getActivityTitleForAnalytics();
                    
                    break;
    
                // Pause, stop and restart act only when this playlist is the service's playlist
                // and the row is its current track.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean sameAsAudioService = playlist.hasSameId(audioService.getPlaylist());
                        boolean canPlay = sameAsAudioService && playlist.isCurrentIndex(id);
                        
                        if (canPlay)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    
                    break;
    
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean sameAsAudioService = playlist.hasSameId(audioService.getPlaylist());
                        boolean canPlay = sameAsAudioService && playlist.isCurrentIndex(id);
                        
                        if (canPlay)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
    
                    break;
    
                // Restart seeks the current track to 0 and clears its saved progress. For any
                // other row, only the saved progress is cleared, and only with a bound cache
                // service. The rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean sameAsAudioService = playlist.hasSameId(audioService.getPlaylist());
                        boolean canPlay = sameAsAudioService && playlist.isCurrentIndex(id);
                        boolean shouldRefresh = false;
                        
                        if (canPlay)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            
                            audioService.seekTo(0);
                            shouldRefresh = true;
                            
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                            shouldRefresh = true;
                        }

                        if (shouldRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
    
                    break;

                // Deletes the cached file through the bound service or, without one, through a
                // DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Context appContext = getApplicationContext();
                                Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
                                intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    
                    break;

                // Groups not handled here go to the superclass.
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        
        return result;
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        // OK and Cancel go to the same handler, which tells them apart by its which argument.
        // Dismissing the dialog by back or a touch outside goes to cancelHandler instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position >= 0)
        {
            playTrackAt(position);

            final String event = getEventName();
            String title = getActivityTitleForAnalytics();
        }
    }
    
    private void playTrackAt(int position)
    {
        // The position is marked current first, so the service sees it when the playlist is handed
        // over.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so nothing happens when no adapter is set or it has
        // no row at that position.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null)
        {
            // Playback needs a service reference; without one, only the current index changes.
            if (audioService != null)
            {
                // The service gets this screen's playlist before the play intent, which names the
                // track by TRACK_INDEX.
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                audioService.setAutoAdvance(false);
                
                String action = audioService.getPlayAction();
                Intent intent = null;
                intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", position);
                
                startService(intent);

                // Nulling the cached view makes the next updateSeekBar reload the now-playing
                // title.
                trackTitleView = null;
                
                // audioService outlives a disconnect or onStop, so the service can be known but
                // unbound. In that case it is bound again with the same play intent.
                if (!serviceBound)
                {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist get no menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
        
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Each entry uses the group as its action and the position as its item id, and
                // onContextItemSelected reads both back. The track info entry is added only when
                // the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                // The ringtone entry appears only on devices with telephony.
                if (hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the text inside R.string.listening_to. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)", followed by " " and the url when the item has a link.
     * With no title the url alone is used. When that is empty too, or the item is null, the
     * result is "" and not the format.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String s = "";

        if (item != null)
        {
            s = item.title;

            if (s != null && s.length() > 0)
            {
                // Append detail info if specified.
                String artist = item.performer;
                // The album text is taken from the item's composer field.
                String album = item.composer;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Details are joined inside one pair of parentheses in the order artist, album,
                // year, with ", " before each one after the first. Example: no artist, album "X"
                // and no year give "Song (X)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    s += " (";

                    if (haveArtist)
                    {
                        s += artist;

                        if (haveAlbum)
                            s += ", " + album;

                        if (haveYear)
                            s += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        s += album;

                        if (haveYear)
                            s += ", " + year;
                    }
                    else if (haveYear)
                    {
                        s += year;
                    }

                    s += ")";
                }

                // Link items get the uri after the details, separated by a space.
                if (item.isUrl())
                {
                    if (s.length() > 0)
                        s += " ";

                    s += item.uri;
                }
            }
            else
            {
                // Without a title, the uri alone is used, or "" when it is null or empty.
                s = item.uri;

                if (s != null && s.length() > 0)
                    s = item.uri;
                else
                    s = "";
            }
        }

        // Only non-empty text is wrapped in listening_to.
        s = s.length() > 0 ? getString(R.string.listening_to, s) : "";

        return s;
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Broadcasts are ignored unless the service holds a playlist with this playlist's id,
            // so playback of another list leaves this screen untouched.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.Selbetor.Selbetor.broadcast.STATE_CHANGED".equals(action))
                {
                    // STATE has to name a PlaybackState constant; valueOf throws for a null or
                    // unknown name.
                    String state = intent.getStringExtra("com.Selbetor.Selbetor.extra.STATE");
                    int type = intent.getIntExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
                    
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Stopped resets the bar and time, shows the play button, keeps the time
                        // blinking, and blanks the title unless it already shows the no_track
                        // text.
                        case Stopped:
                        {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            
                            break;
                        }
                        
                        // Preparing shows the now-playing text and the pause button, and resets
                        // the position while the track loads.
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            
                            updatePlayPauseButtons(true);
                            
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                                
                            if (seekBar != null)
                                seekBar.setProgress(0);
    
                            setCurrentTimeText("0:00");
                            
                            break;
                        }
    
                        // Playing re-reads duration and position through updateSeekBar, which also
                        // restarts the progress loop.
                        case Playing:
                        {
                            updateSeekBar();
                            
                            updatePlayPauseButtons(true);
                            
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            break;
                        }
    
                        // Paused shows the play button and stops the blinking.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            
                            if (blinker != null)
                                blinker.stop();
                            
                            break;
                        }

                        default:
                            break;
                    }
    
                    // The rows are redrawn after every state change so they can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The new position comes from the broadcast and defaults to 0.
                        int seekPos = intent.getIntExtra("com.Selbetor.Selbetor.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
    
                        String positionText = TimeFormatter.format(seekPos);
                        setCurrentTimeText(positionText);
                    }
                }
                else if ("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String s = intent.getStringExtra("com.Selbetor.Selbetor.extra.NOW_PLAYING_TEXT");
                    
                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the service is stopped is blanked when the title shows anything other than
                    // no_track. Example: title "Song", service stopped, text "Next" gives "".
                    if (s == null || s.length() == 0)
                        s = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            s = "";
    
                    setTrackTitle(s);
                }
                else if ("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.Selbetor.Selbetor.broadcast.ERROR".equals(action))
                {
                    // Error text replaces the title when present.
                    String message = intent.getStringExtra("com.Selbetor.Selbetor.extra.ERROR_MESSAGE");
    
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Selbetor.Selbetor.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlists produced by Audio248478_PlaylistManager, which hands them over through its
     * static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether to hand the new list to the service is decided before playlist is
                // replaced. The answer is yes when the service has no list or holds one with the
                // old list's id.
                boolean applyToService = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    applyToService = servicePlaylist == null || servicePlaylist.hasSameId(playlist);
                }

                // Save shuffle and repeat mode before reloading playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The stored modes are read first and put on the new list, so a reload keeps the
                // user's choices.
                Playlist.PlaylistOrder order = loadShuffleMode();

                // A null candidate leaves the screen as it was.
                Playlist candidate = Audio248478_PlaylistManager.getCurrentPlaylist();

                if (candidate != null)
                {
                    playlist = candidate;

                    // Restore shuffle and repeat mode.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // Keeps the service's current track when the service is on this list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Only a load is saved back; an expansion is saved by the manager because
                    // expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // applyToService can only be true when a service is present, so audioService
                    // is non-null here.
                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service keeps the elapsed time steady.
                    if (audioService != null && isPlayingCurrentPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinker != null)
                                blinker.stop();
                }
            }
            else if ("com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was stored, so the list is built by expanding the resources.
                expandPlaylist();
            }
            else if ("com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED, but without saving. The refresh animation
                // stops even when no candidate arrived.
                boolean applyToService = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    applyToService = servicePlaylist == null || servicePlaylist.hasSameId(playlist);
                }

                // Save shuffle and repeat mode before reloading playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistOrder order = loadShuffleMode();

                Playlist candidate = Audio248478_PlaylistManager.getCurrentPlaylist();

                if (candidate != null)
                {
                    playlist = candidate;

                    // Restore shuffle and repeat mode.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);

                    refreshPlaylistList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS holds a PlaylistStatus name, and valueOf throws for an unknown one. Only
                // an expansion error affects this screen, by stopping the refresh animation.
                String s = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS");

                if (s != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        
                        default:
                            break;
                    }
                }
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

    /**
     * Hands candidate to the audio service while keeping the service's current track selected. If
     * the service holds a list that isn't the same as playlist but matches candidate, the index to
     * keep comes from the service. The service's own current index is used if that slot of
     * candidate holds the service's current item. Otherwise the current item is searched for in candidate,
     * first as an item and then by its url. Example: the service is on index 4, but candidate was
     * rebuilt so that track now sits at 1; the item lookup yields 1, and
     * candidate.setCurrentIndex(1) is applied. An index of -1, or one outside candidate, leaves
     * candidate's own index unchanged.
     */
    private void syncServicePlaylist(Playlist candidate)
    {
        if (audioService != null && candidate != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // When the service's list already matches playlist, the index is left alone and
                // only the player state is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service on an unrelated list keeps it, and candidate isn't handed over.
                    if (!servicePlaylist.hasSameId(candidate))
                        return;

                    // Preserve current track index from audio service,
                    // or if invalid, find track in candidate.
                    int candidateIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only if candidate holds the same item at that
                    // slot.
                    if (candidateIndex == -1 || !AudioItem.areSame(candidate.getItem(candidateIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            candidateIndex = candidate.indexOf(currentItem);

                            if (candidateIndex == -1)
                                candidateIndex = candidate.indexOf(currentItem.uri);
                        }
                        else
                        {
                            candidateIndex = -1;
                        }
                    }

                    if (candidate.isValidIndex(candidateIndex))
                        candidate.setCurrentIndex(candidateIndex);
                }

                // Candidate takes over the service's playback state.
                candidate.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist; candidate then becomes its list.
            audioService.setPlaylist(candidate);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylistIfStale(long maxAgeMillisecs)
    {
        // Asks the manager to load the stored JSON list, passing the age limit in milliseconds.
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.Selbetor.Selbetor.Audio248478.PlaylistManager.action.LOAD",
                           null, this, Audio248478_PlaylistManager.class);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248478_playlist.json");
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private boolean canWriteSettings()
    {
        // Below API level M, write settings needs no runtime grant, so the check passes; from M
        // on, Settings.System.canWrite decides.
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        
        if (!result)
            result = Settings.System.canWrite(this);
        
        return result;
    }
    
    private void requestStorageAndSetSound(int requestCode, int ringtoneTypeOrPosition)
    {
        // The request is recorded first so that the rationale dialog or onRequestPermissionsResult
        // can finish it later.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneTypeOrPosition;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests an explanation, a dialog asks first. OK requests the
            // permission with the pending code, and Cancel or dismissal drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending code, which still holds the requestCode
                                        // stored above.
                                        ActivityCompat.requestPermissions(
                                                Audio248478.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                // Otherwise the permission is requested at once, with the sound code as request
                // code so that onRequestPermissionsResult can map it back.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // The permission is already held: codes 1, 2 and 3 map to ringtone, notification and
            // alarm, and the pending request is then cleared.
            switch (requestCode)
            {
                case 1:
                    startSetRingtoneService(ringtoneTypeOrPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(ringtoneTypeOrPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(ringtoneTypeOrPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from requestStorageAndSetSound, and a grant uses the pending position.
        // The pending fields are cleared afterwards for every code, including ones passed to the
        // superclass.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneTypeOrPosition)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneTypeOrPosition;

        // Explains the need and, on OK, opens the system write-settings screen for this package.
        // Only that path keeps the pending request.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI has to name this app so the system screen opens
                                // on its entry.
                                intent.setData(Uri.parse("package:com.Selbetor.Selbetor"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            // The result code isn't read; the permission is checked again after the settings
            // screen returns. If it is granted and a request is still pending, the storage step
            // follows; otherwise the request is dropped.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestStorageAndSetSound(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The toolbar refresh item, stored by onCreateOptionsMenu. It is null when the menu has no
     * refresh action or hasn't been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so that onCreateOptionsMenu
     * starts the animation then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;

    private void startRefreshAnimation()
    {
        // Expands the refresh item's action view. With no item yet, the request is deferred
        // through startProgressWhenReady.
        if (refreshMenuItem != null)
        {
            MenuItem refreshItem = refreshMenuItem;
            
            MenuItemCompat.expandActionView(refreshItem);
            
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        MenuItem refreshItem = refreshMenuItem;

        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        
        // Cleared so that a later menu creation doesn't restart an animation that has ended.
        startProgressWhenReady = false;
    }
    
    private void updateSeekBar()
    {
        // Looked up again on each call because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and its content left as is.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                
                // Until the service is prepared, duration and position aren't read and the bar
                // shows 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is reloaded only when playTrackAt or onStop has dropped the cached
                    // view.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    int position = audioService.getPosition();
                    
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    
                    // A duration of -1 shows as 0:00.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    
                    // Starts the progress loop while the service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
    
                // A new listener replaces the previous one on each call. Only moves made by the
                // user seek, and only while the service is on this playlist; the time text follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                            {
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
    
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
    
                            @Override
                            public final void onStartTrackingTouch(SeekBar seekbar)
                            {}
    
                            @Override
                            public final void onStopTrackingTouch(SeekBar seekbar)
                            {}
                        });
    
                // Button visibility follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
    
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service and asks for its current track, or
                    // track 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    
                    audioService.startPosition = 0;
                    
                    final String action = audioService.getPlayAction();
                    Intent intent = null;
                    intent = new Intent(action, null, this, audioService.getClass());
                    intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
                    
                    startService(intent);
    
                    final String event = getEventName();
                    String title = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop only send the matching action to the service.
                if (audioService != null)
                {
                    final String action = audioService.getPauseAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on this playlist, previous and next go through the service.
                // Otherwise only the local current index moves and the rows are redrawn, and with
                // no playlist a message is shown.
                if (isPlayingCurrentPlaylist())
                {
                    final String action = audioService.getPreviousAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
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
                    final String action = audioService.getNextAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // MANUAL marks the step as a user action.
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    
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
                // Shuffle toggles: sequential becomes shuffle and any other order becomes
                // sequential, each with a toast.
                if (loadShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles off, one track, all tracks, then off again, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    
                    default:
                        break;
                }
            }
        }
    }

    private void startSetRingtoneService(int candidatePosition, int ringtoneType)
    {
        // Setting a sound requires mounted external storage.
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // An invalid position leaves item null, which shows the selected-item error.
                if (playlist.isValidIndex(candidatePosition))
                    item = playlist.getItem(candidatePosition);

                if (item != null)
                {
                    // Live streams can't be set as sounds, and ringtones also need telephony.
                    if (item.type.isStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type. Its outcome is broadcast to the actions
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info,  null);
                
                // OK and cancel both mark the dialog as no longer shown, so it isn't restored
                // after recreation.
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                
                break;
            }
            
            case TRACK_INFO_PROGRESS_DIALOG_ID:
            {
                // Indeterminate progress is shown while the fetch runs.
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // showDialog builds and prepares it anew. Nothing happens when no task is set.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                
                break;
            }
            
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    
    /**
     * Content of the track info dialog. showTrackInfoDialog fills it, and it is saved in instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description, restored after layout.
     */
    int trackInfoScrollY;
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Managed dialogs are prepared each time they are shown, so the info dialog is refilled
        // from the fields every time.
        super.onPrepareDialog(id, dialog);
        
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set default dialog title.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                // An empty or null title shows the track_has_no_title text.
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Update track info dialog view with saved data.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section's heading, divider and text are shown only when its value is
                // non-empty; otherwise they are set to GONE so no gap is left.
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // and it restores the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID)
        {
            // Preparing the progress dialog starts the fetch for the pending item.
            final AudioItem item = pendingTrackInfoItem;
            
            if (item != null)
            {
                if (item.type.isStream())
                {
                    // A stream is fetched unless its uri equals lastBadHtml; in that case the
                    // dialog opens at once with empty metadata.
                    if (differsFromLastBadHtml(item.uri))
                    {
                        // Kept pending so that onSaveInstanceState stores it while the fetch runs.
                        pendingTrackInfoItem = item;

                        MetadataFetcher.FetchListener listener = new TrackInfoFetchCallback(this, item);
                        
                        StreamMetadataTask fetcher = new StreamMetadataTask(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    
                    TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);

                    // Assets are opened through the AssetManager, with the playlist folder as a
                    // prefix when one is set. Example: folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        
                        try
                        {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // If the asset can't be opened, no task runs, so the pending state is
                            // cleared here; the posted task shows the item's title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            
                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Other files are read by FileMetadataTask from the uri.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending item, the error task is posted instead.
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }
    
    /**
     * True while the info dialog is showing. It is saved and restored, and the dialog's OK or
     * cancel clears it.
     */
    boolean showingTrackInfo;
    
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so AudioItem must stay
     * Parcelable.
     */
    AudioItem pendingTrackInfoItem;
    
    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    Fetcher trackInfoTask;
    
    /**
     * Uri checked by differsFromLastBadHtml. Being volatile, a write from another thread is seen
     * by the UI thread.
     */
    volatile String lastBadHtml;
    
    private View trackInfoView;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // The pending item is written only while a fetch is under way.
        AudioItem item = pendingTrackInfoItem;
        
        if (item != null)
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The dialog's scroll is captured only while it is showing. Otherwise the key isn't
        // written and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata)
    {
        // Clears the fetch state at once, then posts the dialog work to the handler's thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    // Non-empty metadata is detected by comparing references with
                    // StreamMetadata.empty().
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        // Pad dialog title with an empty line.
                        String delimiter = System.getProperty("line.separator");
                        
                        // The item title, two line separators, then the stream title. Example:
                        // item "Radio" and metadata "Live" give "Radio", a blank line, then
                        // "Live".
                        if (metadata.getTitle().length() > 0)
                            trackInfoTitle = item.title + delimiter + delimiter + metadata.getTitle();
                        else
                            trackInfoTitle = item.title;

                        // One status value per line: online or offline depending on whether status
                        // is non-zero, then current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = (metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + delimiter
                            + getString(R.string.metadata_current_listeners, 
                                metadata.currentListeners, metadata.uniqueListeners) + delimiter
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, and the description comes from the
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top and is marked as shown before showDialog, so
                    // that onPrepareDialog fills it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    
                    showDialog(TRACK_INFO_DIALOG_ID);
                    
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    private boolean differsFromLastBadHtml(String url)
    {
        // True for a non-null url that differs from lastBadHtml. Example: lastBadHtml null and url
        // "a" gives true, while a null url gives false.
        boolean result = url != null && !url.equals(lastBadHtml);
        
        return result;
    }

    /**
     * Background sweep over the playlist that reconciles the cache service's records with the
     * files on disk and with the service's playback. It reports whether anything changed.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * The owning activity. It has to be set before execute, since doInBackground dereferences
         * it immediately.
         */
        Audio248478 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            
            if (activity.playlist != null && activity.cacheService != null)
            {
                // When storage isn't available, every downloaded flag counts as invalid and is
                // cleared.
                boolean deleteUnused = CachePolicy.isStorageAvailable();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();
                
                if (activity.audioService != null)
                {
                    boolean sameAsAudioService = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // With the service on another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = sameAsAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    
                    for (int i = 0; i < count; i++)
                    {
                        // Checked for each item, so cancel from onStop ends the sweep early.
                        if (super.isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            String s = item.uri;
                            boolean sameAsAudioService1 = item.isSameAs(currentItem);
                            
                            if (activity.cacheService.containsItem(s))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(s);
                                
                                if (cacheItem.downloaded)
                                {
                                    // A download counts as valid only with available storage, a
                                    // non-empty uri and an existing file at the cache path;
                                    // otherwise it is marked as not downloaded.
                                    boolean valid = deleteUnused && activity.cacheService != null && s != null && s.length() > 0 && new File(activity.cacheService.getFilePath(s)).exists();

                                    if (!valid)
                                    {
                                        activity.cacheService.setDownloaded(s, false);
                                        changed = true;
                                    }
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                
                                // Queued entries start downloading when auto-download is on and
                                // the item is a downloadable file rather than a stream.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isStream())
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Clear a playing or streaming state that no longer belongs to the current item.
                                    if (!sameAsAudioService || !sameAsAudioService1)
                                    {
                                        activity.cacheService.setStatus(s, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state.
                            if (sameAsAudioService && sameAsAudioService1)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(s, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(s, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(s, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    
                    for (int i = 0; i < count; i++)
                    {
                        if (super.isCancelled())
                            break;
                        
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            String s = item.uri;
                            
                            if (activity.cacheService.containsItem(s))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(s);
                                
                                if (cacheItem.downloaded)
                                {
                                    boolean valid = deleteUnused && activity.cacheService != null && s != null && s.length() > 0 && new File(activity.cacheService.getFilePath(s)).exists();

                                    if (!valid)
                                    {
                                        activity.cacheService.setDownloaded(s, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            
            // Boxed so that onPostExecute can cast and unbox it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            
            // Rows are redrawn only when the sweep finished without cancellation and changed
            // something.
            if (!super.isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // First fully visible row, or 0 when none is; refreshPlaylistList scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            // getPreferences is specific to this activity, unlike the shared file that holds the
            // modes.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = null;

            if (preferences != null)
                editor = preferences.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);
                
                if (playlist != null)
                {
                    // Also stores the player state name and the current index.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.Selbetor.Selbetor.Audio248478.PlaylistManager.action.SAVE",
                null, this, Audio248478_PlaylistManager.class);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248478_playlist.json");
        
        // The manager takes the list to save from its static current playlist, so that is set
        // before the service starts.
        Audio248478_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    private void expandPlaylist()
    {
        Context appContext = getApplicationContext();

        Intent intent = new Intent("com.Selbetor.Selbetor.Audio248478.PlaylistManager.action.EXPAND",
                                         null, appContext, Audio248478_PlaylistManager.class);

        // This list carries only the id and the modes; the manager fills in the tracks from the
        // four arrays passed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.cacheId = "Audio248478/playlist_728356_591227_248478";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio248478_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248478_track_files);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248478_track_titles);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248478_track_descriptions);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248478_track_types);
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248478_playlist.json");
        // The manager saves the result itself, so the PLAYLIST_EXPANDED handler doesn't save
        // again.
        intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an expansion ERROR stops it.
        startRefreshAnimation();
    }

    private Playlist.PlaylistOrder loadShuffleMode()
    {
        Playlist.PlaylistOrder mode = null;
        
        SharedPreferences preferences = this.getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", MODE_PRIVATE);
        
        if (preferences != null)
        {
            // Stored name, SEQUENTIAL by default; valueOf throws on a name that isn't in the enum.
            // The fallback chain below runs only if the preferences object is null.
            String s = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            mode = Playlist.PlaylistOrder.valueOf(s);
        }
        
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.order;
            else if (audioService != null)
                mode = audioService.getPlaylistOrder();
            else
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        
        return mode;
    }
    
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences preferences = this.getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", MODE_PRIVATE);
        
        if (preferences != null)
        {
            // Stored name, OFF by default, with the same rules as loadShuffleMode.
            String s = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        
        return mode;
    }
    
    private void refreshPlaylistList()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            // The first call creates the adapter with this activity as its listeners; later calls
            // swap the playlist in.
            if (adapter == null)
            {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248478);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            
            if (preferences != null)
            {
                // Scrolls back to the row savePlaybackState stored, or 0 when none was stored.
                int index = preferences.getInt("listIndex", 0);
                
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            
            boolean sameAsAudioService;
            
            if (pendingTrackSelect && playlist != null && audioService != null)
            {
                sameAsAudioService = playlist.hasSameId(audioService.getPlaylist());
                
                // A pending first-track request plays track 0 when the service is stopped, or
                // paused on a different playlist. Either way the request is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioService))
                    playTrackAt(0);
                
                pendingTrackSelect = false;
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds a playlist with this playlist's id, whatever its
        // playback state.
        boolean result = audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
        
        return result;
    }

    /**
     * Display rotation recorded in onCreate; -1 before that.
     */
    private int lastRotation = -1;

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists, returning to the screen reloads the ad and brings the list up to
        // date. An expanded status expands again, and a saved one reloads if it is older than
        // 86400000 ms, one day.
        if (playlistExpandable)
        {
            AdBannerHelper.reload();

            PlaylistStatus playlistStatus = Audio248478_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void showToast(String s)
    {
        // Null or empty text shows nothing.
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }
    
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playback counts only when the service is on this playlist, and the two buttons are shown
        // one at a time.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void setTrackTitle(String s)
    {
        // statusText is recorded even if the title view is missing.
        statusText = s;
        
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }
    
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (indicator != null)
        {
            // Sequential and unknown orders show the shuffle icon in the inactive tint; shuffle
            // keeps the current drawable and tints it active.
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (indicator != null)
        {
            // Off and all-tracks use the repeat icon, and one-track uses the repeat-one icon. Only
            // off and unknown modes get the inactive tint.
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private String getRingtoneTypeName(int type)
    {
        String name;
        
        // Only the three RingtoneManager types are accepted; anything else throws
        // IllegalArgumentException.
        switch (type)
        {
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
    
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        // Without a TelephonyManager, telephony is assumed. Otherwise a phone type of 0,
        // PHONE_TYPE_NONE, means the device has none.
        boolean result = telephonyManager == null || telephonyManager.getPhoneType() != 0;
        
        return result;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action; onStop unbinds and clears both flags.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;

            Intent intent = new Intent("com.Selbetor.Selbetor.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and removed in onStop. RECEIVER_NOT_EXPORTED
        // restricts delivery to broadcasts from this app.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioIntentFilter;
            audioIntentFilter = new IntentFilter("com.Selbetor.Selbetor.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.Selbetor.Selbetor.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                this.registerReceiver(audioServiceReceiver, audioIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter;
            ringtoneIntentFilter = new IntentFilter("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.Selbetor.Selbetor.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
                this.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter audioIntentFilter;
            audioIntentFilter = new IntentFilter("com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioIntentFilter.addAction("com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioIntentFilter.addAction("com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioIntentFilter.addAction("com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioIntentFilter.addAction("com.Selbetor.Selbetor.Audio248478.PlaylistManager.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                this.registerReceiver(playlistManagerReceiver, audioIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        // Brings the controls up to date with whatever service is already known.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable)
            if (!Audio248478_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        
        // Cancelled so that the sweep stops touching the activity once it is stopped.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbinding also covers a bind that is still in progress.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        
        seekBar = null;
        
        // Collapses the refresh item and clears any deferred start.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the superclass is keeping a non-configuration instance.
        retainingInstance = true;
        
        Object savedInstance = super.onRetainCustomNonConfigurationInstance();
        
        return savedInstance;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the visible row and current track whenever the screen is paused.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // A fetch that is still running is cancelled, and the pending item and service reference
        // are dropped along with the activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    
        pendingTrackInfoItem = null;
        audioService = null;
    }

}
