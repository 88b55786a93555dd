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

public class Audio248496 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat choices; the scroll
	 * position is kept apart, in getPreferences().
	 */
	private final String AudioPrefsName = "com.Selbetor.Selbetor.AudioActivity";
	/**
	 * The order is stored as its enum name() and read back with valueOf, so renaming a
	 * PlaylistOrder constant makes older stored values fail to parse.
	 */
	private final String AudioPlaylistOptionKey = "PLAYLIST_MODE";
	/**
	 * Stored as the RepeatMode enum name(), like the order key, and parsed back with valueOf in
	 * getRepeatMode.
	 */
	private final String AudioRepeatOptionKey = "REPEAT_MODE";
    
    /**
     * The same file name goes to the playlist manager for load, expand and save, so all three work
     * on one stored playlist.
     */
    private final String PlaylistFilename = "Audio248496_playlist.json";
	
	/**
	 * Request codes 1 to 3 do three jobs: they are the context menu group ids, the permission
	 * request codes, and the values dispatched to the RingtoneManager types.
	 */
	private final int RingtoneRequest = 1;
	private final int NotificationSoundRequest = 2;
	private final int AlarmSoundRequest = 3;
	/**
	 * Result code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending ringtone request.
	 */
	private final int WriteSettingsPermissionRequest = 50;
	
	/**
	 * Keys in the activity's private preferences written by savePlaylistPosition;
	 * refreshPlaylistView reads the scroll index back to restore the list position.
	 */
	private final String PlaylistPositionKey = "listIndex";
	private final String PlaylistStateKey = "playerState";
	private final String PlaylistTrackKey = "currentTrack";

	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate to rebuild the track info
	 * dialog, title text and menu state after recreation.
	 */
	private static final String STATUS = "StatusText";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String START_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static boolean firstRun = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background colour of the music controls, taken from the toolbar swatch once
	 * onToolbarSwatchReady supplies one.
	 */
	private int toolbarColor;
	/**
	 * Copy of the text last put in the track title view; it is saved across recreation and
	 * compared with the no_track string to decide when to blank the title.
	 */
	private String statusText;
	/**
	 * Set from the binder on connection and cleared in onDestroy; it is not cleared on
	 * disconnection, so the code checks it for null before use rather than relying on
	 * serviceBound.
	 */
	private AudioService audioService;
	private Audio248496.AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private Audio248496.SetRingtoneReceiver setRingtoneReceiver;
	private Audio248496.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private Audio248496.CacheStatusTask cacheStatusTask;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's text, captured in onSaveInstanceState and reapplied
	 * with a posted scrollTo once the dialog has been laid out.
	 */
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; while it is non-null, onSaveInstanceState stores it so
     * that onCreate treats the info dialog as still in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    Fetcher trackInfoTask;
    /**
     * Stream URL for which isNewTrackInfo answers false, so preparing the progress dialog shows
     * empty metadata instead of fetching; volatile so that a write from another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;

	/**
	 * True when the track resource arrays must be expanded by the playlist manager; it chooses
	 * between loading from the manager and building directly, and it gates the save in onStop and
	 * the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or view refresh starts track 0; the flag is cleared
	 * once that has run.
	 */
	private boolean needsPlayerSync;
	private boolean isRetained;

	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu acts on it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false the item is removed.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; it decides
	 * whether onPrepareDialog fills the dialog and is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; it is replaced by the service's copy when both share an id, or by
	 * whatever the playlist manager broadcasts, so adapter, service and activity end up holding
	 * the same object.
	 */
	private Playlist playlist;
	private CacheSession cacheHandle;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it in once.
	 */
	int appLabelId = -1;
	/**
	 * These two carry a ringtone request across the confirmation dialog, the settings screen and
	 * the permission prompt; pendingRingtoneType holds the row index, and -1 in both means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults used until applyColorScheme derives the colours from the toolbar theme or swatch.
	 */
	private int textColor = 0xdfffffff;
	private int iconTint = 0xdfffffff;
	/**
	 * serviceBound becomes true on connection; serviceStartRequested is set when bindService is
	 * called, so that onStart does not bind twice before connecting and onStop knows an unbind is
	 * owed.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * Feature switches for the context menu and the share action; each is checked again when its
	 * menu item is selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility that the next blink tick applies; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int screenRotation = -1;

	/**
	 * Adopts the service when it binds: the service's playlist replaces the activity's when both
	 * share an id, so rows show live state, and the activity's playlist is handed over when the
	 * service has none or an empty one. A service holding a different, non-empty playlist is left
	 * alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder ibinder)
		{
			// The binder carries a reference to the service instance, so the activity calls the
			// service directly instead of through messages.
			audioService = (AudioService)((ServiceBinder)ibinder).reference.get();
			serviceBound = true;

			updateProgressBar();

			// A paused player keeps the time display steady instead of blinking.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				stopBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Same playlist identity: the activity switches to the service's object, so
					// cursor and player state come from what is actually playing.
					if (playlist.hasSameId(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoAdvance(false);

						PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
	        	}
				else
				{
					// The service has nothing to play, so it takes the activity's list with a zero
					// start position and no auto-advance.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoAdvance(false);
				}
				// A sync request made before the connection existed is carried out here, by
				// starting track 0.
				if (needsPlayerSync)
				{
					playTrack(0);
					needsPlayerSync = false;
				}
			}
			refreshIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection; on connect it asks the service to save to this screen's cache
	 * file, and on disconnect it drops the cache session handle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder ibinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).reference.get();
			cacheServiceBound = true;
			
			audioCacheService.requestSave("Audio248496_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname)
		{
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};

	// Toggles the current time display on and off
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		// Each tick applies blinkVisible and then inverts it, so with the initial false the first
		// tick hides the time and the second shows it again.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text, then reposts itself every 1000 ms while the service
	 * reports playing; once playback stops it does not repost, so the ticking ends on its own.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					// A position of -1 means the service has none; the bar still receives -1, but
					// the text shows "0:00" instead of a formatted negative time.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

    /**
     * Builds the share text. With a title, the details that are present go in parentheses in
     * album, artist, year order. For example, title "Song", album "A" and year "2001" give "Song
     * (A, 2001)"; artist "B" alone gives "Song (B)". Remote items append the URI after a space.
     * Without a title the URI alone is used, or an empty string. A non-empty result is wrapped in
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.composer;
                String artist = item.performer;
                String year = item.year;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                
                if (includeAlbum || includeArtist || includeYear) {
                    String details = text + " (";
                    if (includeAlbum) {
                        details += album;
                        if (includeArtist) {
                            details += ", " + artist;
                        }
                        if (includeYear) {
                            details += ", " + year;
                        }
                    }
                    else if (includeArtist) {
                        details += artist;
                        if (includeYear) {
                            details += ", " + year;
                        }
                    }
                    else if (includeYear) {
                        details += year;
                    }
                    text = details + ")";
                }
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // Returning "" for a null item, or one with neither title nor URI, lets the share actions
        // substitute their app-label fallback text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    
	/**
	 * Records the pending request, then has three outcomes: with storage permission already
	 * granted it dispatches straight to startSetRingtone; when the platform wants a rationale it
	 * asks in a confirm dialog first; otherwise it asks the system directly. An asynchronous
	 * answer arrives in onRequestPermissionsResult, which reads the pending row index stored here.
	 */
	private void handleStoragePermission(int requestCode, int index)
	{
        pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            	  != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                	  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                	  getString(R.string.file_save_permission_request),
    					new DialogInterface.OnClickListener()
    					{
    					    @Override
    					    public final void onClick(DialogInterface dialog, int which)
    					    {
    					    	switch (which)
    					    	{
    				    	    case DialogInterface.BUTTON_POSITIVE:
    		                        // The request code comes from the pending field, which still
    		                        // holds requestCode because nothing else writes it while the
    		                        // dialog is open.
    		                        ActivityCompat.requestPermissions(Audio248496.this,
    		                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    		                                pendingRequestCode);
    		                        break;
    				    	    // Cancel, and any other button, abandons the request so that a
    				    	    // later permission result does not act on a stale row.
    				    	    case DialogInterface.BUTTON_NEGATIVE:
    				    	    default:
    				    	    	pendingRequestCode = -1;
    				    			pendingRingtoneType = -1;
    				    	    	break;
    					    	}
    					    }
    					},
    					new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
		    	    	    	pendingRequestCode = -1;
		    	    			pendingRingtoneType = -1;
							}
    					});
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Already granted: the request code is mapped to its RingtoneManager type here, and
            // the pending values are cleared straight after, since no callback will follow.
            switch (requestCode)
            {
            case RingtoneRequest:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
            	break;
            case NotificationSoundRequest:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case AlarmSoundRequest:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
            	break;
            default:
            	break;
            }
        	pendingRequestCode = -1;
    		pendingRingtoneType = -1;
        }
    }

     /**
      * Asks the playlist manager to load the saved playlist file if it is younger than the given
      * age; callers pass 86400000 ms, one day, or 0. The answer arrives as PLAYLIST_LOADED or
      * PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
      */
     private void loadPlaylist(long cacheLifetimeMillisecs)
     {
      Intent intent = new Intent("com.Selbetor.Selbetor.Audio248496.PlaylistManager.action.LOAD",
        null, this, Audio248496_PlaylistManager.class);
      intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", PlaylistFilename);
      intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS",
        cacheLifetimeMillisecs);
      startService(intent);
     }

	/**
	 * Fills the info dialog fields from the item and any stream metadata, then shows the info
	 * dialog. The work is posted to the handler, which was created with the activity, so the
	 * dialogs are always touched on that thread whichever thread calls this method.
	 */
	void showTrackInfo(AudioItem track, StreamMetadata metadata)
	{
		// Clearing these first means a later cancel of the progress dialog finds no task to abort,
		// and a saved state no longer reopens the progress dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Dismisses the progress dialog and discards it, so the next prepare of dialog
					// 3 builds a fresh one.
					removeDialog(3);
					// The empty metadata is compared by reference, so only the shared empty()
					// instance counts as having no metadata.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String ls = System.getProperty("line.separator");
						if (metadata.getTitle().length() > 0)
						{
							// Example: track title "Radio" with stream title "Song" gives "Radio",
							// two line separators, then "Song".
							trackInfoTitle = track.title + ls + ls + metadata.getTitle();
						}
						else
						{
							trackInfoTitle = track.title;
						}
						// A non-zero status reads as online; listener counts, peak, maximum and
						// bitrate follow, one per line.
						trackInfoShoutcast = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast += ls +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + ls +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ls +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + ls +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so that values from an earlier dialog do
					// not reappear; onPrepareDialog hides every empty section.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					// A new dialog opens scrolled to the top rather than at a saved offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// The first call builds the dialog through onCreateDialog; every call then
					// runs onPrepareDialog, which copies these fields into the view.
					showDialog(2);
					
					isNewTrackInfo(track.uri);
				}
			});
		}
	}

	/**
	 * Sequential order draws the shuffle icon in the secondary iconTint, and shuffle draws it in
	 * the stronger textColor; the icon itself only changes outside the SHUFFLE case.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
				);
				shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
				);
				shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the order to both the activity's and the service's playlist, then persists it. The
	 * service copy is shuffled only when hasSameTracks() reports it differs from the activity's, so a
	 * matching list is not shuffled a second time. commit() writes synchronously on the UI thread.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder order, String message)
	{
		if (playlist != null)
		{
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.order = order;
			// When there is no activity playlist the service copy is always shuffled.
			if (order == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(order);

		SharedPreferences settings =
			getSharedPreferences(AudioPrefsName, 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(AudioPlaylistOptionKey, order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon in textColor, and
	 * ALL_TRACKS the plain icon in textColor, so the colour marks whether repeat is active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeat)
			{
			case OFF:
				iv.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
				);
				iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
				);
				iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
				);
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
				);
				iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the activity playlist, updates the icon and persists the
	 * choice synchronously. Menu callers pass a null message, so only the indicator button shows a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);

		SharedPreferences settings =
			getSharedPreferences(AudioPrefsName, 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(AudioRepeatOptionKey, repeat.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside tap reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
	  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when trackExists is true and the service holds this screen's
	 * playlist; in every other case the play button shows. The buttons are looked up lazily and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean trackExists)
	{
		boolean sync = trackExists && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (sync)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (sync)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
    }

	/**
	 * False without a cache service or with a null or empty URL; otherwise true only if a file
	 * exists at the path the cache service maps the URL to.
	 */
	private boolean cachedFileExists(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0
		  && new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * False for a null URL or the one recorded in lastBadHtml; while lastBadHtml is null, any
	 * non-null URL counts as new.
	 */
	private boolean isNewTrackInfo(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package;
	 * onActivityResult resumes the request with the pending values. Cancel, or dismissing the
	 * dialog, clears them.
	 */
	private void handleWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		showConfirmDialog(
		  getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
			    @Override
			    public final void onClick(DialogInterface dialog, int which)
			    {
			    	switch (which)
			    	{
		    	    case DialogInterface.BUTTON_POSITIVE:
		    	    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    	    	intent.setData(Uri.parse("package:com.Selbetor.Selbetor"));
		    	    	startActivityForResult(intent, WriteSettingsPermissionRequest);
                        break;
		    	    case DialogInterface.BUTTON_NEGATIVE:
		    	    default:
		    	    	pendingRequestCode = -1;
		    			pendingRingtoneType = -1;
		    	    	break;
			    	}
			    }
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
	    	    	pendingRequestCode = -1;
	    			pendingRingtoneType = -1;
				}
			});
	}

	// Points the service at the loaded playlist, keeping its current track where possible
	private void syncServicePlaylist(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service's playlist already matches the activity's current one, the
				// index search is skipped and loaded only takes the player state; a different
				// identity from loaded returns early and leaves the service untouched.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.hasSameId(loaded))
						return;
					// The service's stored index is trusted only while it points at the track the
					// service is actually playing in loaded; otherwise the track is searched in
					// loaded, first as an item and then by URI. If neither search finds it, loaded
					// keeps its own cursor.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 ||
							!AudioItem.areSame(loaded.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							serviceIndex = loaded.indexOf(currentItem);
							if (serviceIndex == -1)
							{
								serviceIndex = loaded.indexOf(currentItem.uri);
							}
						}
						else
							serviceIndex = -1;
					}
					if (loaded.isValidIndex(serviceIndex))
					{
						loaded.setCurrentIndex(serviceIndex);
					}
				}
				// The player state is copied so that loaded shows the service's playing or paused
				// state on its rows.
				loaded.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or after the sync above; the service then
			// always plays from loaded, from the start of the track.
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses a single Toast, so quick repeated toggles replace the visible text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatch colour of -1 means none yet, so textColor comes from the toolbar theme's icon
	 * colour, or stays unchanged when there is no toolbar theme. iconTint is the theme's secondary
	 * colour for that textColor, falling back to textColor. Transport buttons and time texts take
	 * textColor; the shuffle and repeat indicators take iconTint.
	 */
	private void applyColorScheme(int swatchTextColor) {
	        if (swatchTextColor == -1) {
	            int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
	            if (toolbarTheme != 0) {
	                textColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, toolbarTheme));
	            }
	        } else {
	            textColor = swatchTextColor;
	        }
	        iconTint = textColor;
	        int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
	        if (toolbarTheme != 0) {
	        	iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), textColor);
	        }

			ImageView icon = (ImageView)findViewById(R.id.play);
			if (icon != null) {
                icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	        }
			icon = (ImageView)findViewById(R.id.pause);
			if (icon != null) {
                icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	        }

			TextView t = (TextView)findViewById(R.id.track_title);
			if (t != null) {
				t.setTextColor(textColor);
			}

			t = (TextView)findViewById(R.id.time_current);
			if (t != null) {
				t.setTextColor(textColor);
			}

			icon = (ImageView)findViewById(R.id.prev);
			if (icon != null) {
                icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	        }
			icon = (ImageView)findViewById(R.id.next);
			if (icon != null) {
                icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	        }

			icon = (ImageView)findViewById(R.id.indicator_shuffle);
			if (icon != null) {
				icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
	        }

			icon = (ImageView)findViewById(R.id.indicator_repeat);
			if (icon != null) {
				icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
	        }

			t = (TextView)findViewById(R.id.time_total);
			if (t != null) {
				t.setTextColor(textColor);
			}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, row index valid, item not a
	 * live stream, and for ringtones a phone radio present. Each failure shows its own toast; only
	 * when all pass are the item, folder and type handed to SetRingtoneService.
	 */
	private void startSetRingtone(int index, int type) {
  		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if (playlist != null)
	        {
	        	AudioItem item =
	        		playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	        	if (item != null)
	        	{
	        		// getTypeLabel throws for any type but the three RingtoneManager types, which
	        		// are the only ones callers pass here.
	        		if (item.type.isStream()) {
	        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
	        		}
	        		else if (!isCellPhone() &&
	        		  type == RingtoneManager.TYPE_RINGTONE) {
	        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        		}
	        		else
	        		{
	    				Intent intent = new Intent(this,
	    				  SetRingtoneService.class);
                    	intent.putExtra(
	    				  "com.Selbetor.Selbetor.SetRingtoneService.AUDIO_ITEM",
	    				  item
	    				);
                    	intent.putExtra(
	    				  "com.Selbetor.Selbetor.SetRingtoneService.AUDIO_FOLDER",
	    				  playlist.folder
	    				);
	    				intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_TYPE", type);
	    				startService(intent);
	        		}
	        	}
	        	else
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        }
	        else
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  		}
  		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
  		}
	}

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

	/**
	 * Moves the playlist cursor, reads the item through the adapter, and only when both the item
	 * and the service exist hands the playlist to the service and starts the play action for that
	 * index. If the service is missing, only the cursor moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter)playlistRecycler.getAdapter();
		AudioItem item =
			adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoAdvance(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
			  audioService.getClass());
			intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes the next updateProgressBar fetch it again and
			// write the service's now-playing text.
			trackTitleView = null;
			// When not bound, a fresh bind follows the start; the progress display then refreshes
			// on connection rather than here.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateProgressBar();
			}
		}
	}

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeLabel(int type)
	{
		String label;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Records the text in statusText as well, so it survives recreation and the state handlers can
	 * compare it with the no_track string.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Publishes an empty playlist carrying the id, order, repeat mode and owner to the manager,
	 * then passes the four resource array ids for expansion and asks for a save afterwards.
	 * Refresh progress stays visible until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
		  "com.Selbetor.Selbetor.Audio248496.PlaylistManager.action.EXPAND",
		  null,
		  getApplicationContext(),
		  Audio248496_PlaylistManager.class
		);
		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		// The same cacheId string as in onCreate, so playlists built on either path carry one
		// identity for hasSameId comparisons.
		builder.cacheId = "Audio248496/playlist_728356_591227_248496";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio248496_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
		  "com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID",
		  R.array.Audio248496_track_files
		);
		intent.putExtra(
		  "com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID",
		  R.array.Audio248496_track_titles
		);
		intent.putExtra(
		  "com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		  R.array.Audio248496_track_descriptions
		);
		intent.putExtra(
		  "com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		  R.array.Audio248496_track_types
		);
		intent.putExtra(
		  "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME",
		  PlaylistFilename
		);
		intent.putExtra(
		  "com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		  true
		);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use, with this activity as its three listeners, and afterwards
	 * only swaps the playlist. The saved scroll index, default 0, is restored; a pending sync
	 * starts track 0 when the service is stopped, or is paused on a different playlist.
	 */
	private void refreshPlaylistView() {
		if (playlistRecycler != null) {
			if (playlistRecycler.getAdapter() == null) {
				playlistRecycler.setAdapter(
				  new PlaylistAdapter(
				   this,
				   this,
				   this,
				   playlist,
				   R.layout.audio_list_row_audio248496
				  )
				);
			}
			else {
		    	PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
		    	if (adapter != null) {
			   	   adapter.setPlaylist(playlist);
		    	}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt(PlaylistPositionKey, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			if (needsPlayerSync && playlist != null && audioService != null) {
				boolean sync = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() ||
				  audioService.isPaused() && !sync) {
					playTrack(0);
				}
				needsPlayerSync = false;
			}
		}
	}

	/**
	 * Preferences come first, with OFF as the default; valueOf throws IllegalArgumentException for
	 * a stored string that names no constant. The fallbacks to the playlist or the service apply
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences settings = getSharedPreferences(AudioPrefsName, 0);
		if (settings != null)
		{
			repeat = Playlist.RepeatMode.valueOf(settings.getString(AudioRepeatOptionKey, Playlist.RepeatMode.OFF.name()));
		}
		if (repeat == null)
		{
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * Same lookup as getRepeatMode, but for the order, with SEQUENTIAL as the default when nothing
	 * has been stored.
	 */
	private Playlist.PlaylistOrder getShuffleMode()
	{
		Playlist.PlaylistOrder order = null;
		SharedPreferences settings = getSharedPreferences(AudioPrefsName, 0);
		if (settings != null)
		{
			order = Playlist.PlaylistOrder.valueOf(settings.getString(AudioPlaylistOptionKey, Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		if (order == null)
		{
			if (playlist != null)
				order = playlist.order;
			else if (audioService != null)
				order = audioService.getPlaylistOrder();
			else
				order = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * Stores the first fully visible row, along with the playlist's player state and cursor.
	 * commit() writes synchronously, so the values are on disk before the activity pauses.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for example in an empty list, so the top is
			// stored instead.
			if (index == -1)
				index = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor =
					settings.edit();
				if (editor != null)
				{
					editor.putInt(PlaylistPositionKey, index);
					if (playlist != null)
					{
						editor.putString(PlaylistStateKey, playlist.playerState.name());
						editor.putInt(PlaylistTrackKey, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist with this playlist's id, whether or not it is playing
	 * at the moment.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (
		  audioService != null &&
		  playlist != null &&
		  playlist.hasSameId(audioService.getPlaylist())
		);
	}

    /**
     * From API 23 the system requires an explicit grant to write settings; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

	/**
	 * Does nothing until the time view has been looked up; it forces the view visible so the blink
	 * starts from a shown state.
	 */
	private void startBlink()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Also true when no TelephonyManager is available; only a device reporting PHONE_TYPE_NONE
     * counts as having no phone radio.
     */
    private boolean isCellPhone()
    {
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists, it records
	 * the request for onCreateOptionsMenu instead.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null)
		{
        	MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request in every case, so a menu built later does not show stale
	 * progress.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
        	MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

    /**
     * Looks the seek bar up again on each call, since onStop drops it. The bar is enabled only
     * while the service holds this playlist; once the service is prepared it takes the duration as
     * its maximum, the current position (with -1 shown as "0:00") and the title if no title view
     * is cached, and starts the one-second ticker while playing.
     */
    private void updateProgressBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
			if (audioService != null && isPlayingCurrentPlaylist())
			{
		        seekBar.setEnabled(true);
		        if (audioService.isPrepared())
		        {
			        seekBar.setMax(audioService.getDuration());
		        	if (trackTitleView == null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}

		        	int progress = audioService.getPosition();
		        	if (progress != -1)
		        	{
		        		seekBar.setProgress(progress);
		        		setCurrentTime(TimeFormatter.format(progress));
		        	}
		        	else
		        	{
		        		seekBar.setProgress(0);
		        		setCurrentTime("0:00");
		        	}
		        	int duration = audioService.getDuration();
		        	if (duration != -1)
		        		setTotalTime(TimeFormatter.format(duration));
		        	else
		        		setTotalTime("0:00");
		        	if (audioService.isPlaying())
		        		seekBar.postDelayed(progressUpdater, 1000L);
		        }
		        else
		        {
		        	seekBar.setProgress(0);
		        }
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            @Override
		            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
		            {
		            	// Only user drags seek, and only on this screen's playlist; programmatic
		            	// progress updates do not seek.
		            	if (fromUser && audioService != null)
		            	{
		            		if (isPlayingCurrentPlaylist())
		            			audioService.seekTo(progress);
		            		setCurrentTime(TimeFormatter.format(progress));
		            	}
		            }
		            @Override
		            public final void onStartTrackingTouch(SeekBar bar) { }
		            @Override
		            public final void onStopTrackingTouch(SeekBar bar) { }
		        });

	            // isPlaying() is passed as trackExists, so a prepared but paused track shows the
	            // play button.
	            updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
        }
    }

	/**
	 * Hands the current playlist to the manager through its static slot, then asks it to write
	 * that playlist to the shared file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
		  "com.Selbetor.Selbetor.Audio248496.PlaylistManager.action.SAVE", null, this,
		  Audio248496_PlaylistManager.class
		);
		intent.putExtra(
		  "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME",
		  PlaylistFilename
		);
		Audio248496_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlink()
	{
		if (blinkTask != null)
		{
			blinkTask.stop();
		}
	}

	/**
	 * Both indicators are read from preferences, not from the playlist, so they match what the
	 * menus show as checked.
	 */
	private void refreshIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (index >= 0)
		{
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id carries the action and the item id carries the row index; onContextItemSelected
	 * decodes both. The ringtone entry appears only on devices with a phone radio, and track info
	 * only when the row holds an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
            {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isCellPhone())
			{
        		contextMenu.add(RingtoneRequest, index, 0, R.string.audio_context_menu_ringtone);
        	}
			if (notificationEnabled)
			{
				contextMenu.add(NotificationSoundRequest, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				contextMenu.add(AlarmSoundRequest, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
            	contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
    protected String getActivityTitleForAnalytics()
    {
   		return (getString(R.string.Audio248496_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
   		return ("Audio");
    }

    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

    @Override
    public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
    protected boolean isDetailActivity()
    {
    	return (false);
    }

    @Override
	protected boolean isParentReachable()
	{
		return (themeChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	/**
	 * Back from the write-settings screen: with the grant in place the request continues to the
	 * storage permission step; without it the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case WriteSettingsPermissionRequest:
                if (canWriteSettings())
				{
                	if (pendingRequestCode != -1 && pendingRingtoneType != -1)
						handleStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
				else
				{
	    	    	pendingRequestCode = -1;
	    			pendingRingtoneType = -1;
				}
                break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its cursor, or index 0 when there is no
	 * playlist. Previous and next go through the service when it holds this playlist, and
	 * otherwise only move the local cursor and redraw. Shuffle toggles between its two orders, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
        {
			int id = view.getId();
			if (id == R.id.play)
			{
				// Before the service connects, the play button does nothing.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
					  audioService.getClass());
					intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX",
					  (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getAnalyticsEventName();
                    getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
            else if (id == R.id.stop)
			{
                if (audioService != null)
                {
		            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
            	{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            	}
            	else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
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
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            	}
            	else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceSource.MANUAL);
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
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
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
					setPlaylistMode(
						Playlist.PlaylistOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
					);
				else
					setPlaylistMode(
						Playlist.PlaylistOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
						);
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off)
					);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row index set in onCreateItemContextMenu, and -1 goes to the superclass.
	 * The three sound-setting groups pass through the write-settings check before the storage
	 * permission step; groups 14 and 15 both play the row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if (index == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
		case RingtoneRequest:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					handleStoragePermission(RingtoneRequest, index);
				else
					handleWriteSettingsPermission(RingtoneRequest, index);
			}
			break;
		case NotificationSoundRequest:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					handleStoragePermission(NotificationSoundRequest, index);
				else
					handleWriteSettingsPermission(NotificationSoundRequest, index);
			}
			break;
		case AlarmSoundRequest:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					handleStoragePermission(AlarmSoundRequest, index);
				else
					handleWriteSettingsPermission(AlarmSoundRequest, index);
			}
			break;
		case 4: // Share
			if (shareEnabled)
			{
				// When the item's text comes out empty, the share falls back to a "listening to"
				// line built from the app label.
				Intent i = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						String text = buildNowPlayingText(item);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
						}
						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, text);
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
				if (i != null)
				{
					startActivity(i);
				}
			}
			break;
		case 6: // Track info
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
    				item.type.isStream();
    				// Recording the item before showDialog lets the progress dialog's prepare step
    				// know which track to fetch.
    				pendingTrackInfoItem = item;
					showDialog(3);
				}
			}
			break;
		case 11: // Download and play
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isStream())
                {
					// With the cache service bound the download is requested directly; otherwise a
					// DOWNLOAD intent starts the service, with autoplay on for this choice.
					if (audioCacheService != null)
						audioCacheService.downloadItem(item.uri, false, true);
					else
					{
						Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", item.uri);
						intent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", true);
						startService(intent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
                }
			}
			break;
		case 12: // Download in background
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isStream())
                {
					if (audioCacheService != null)
					{
						audioCacheService.downloadItem(item.uri, false, false);
					}
					else
					{
						Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", item.uri);
						intent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", false);
						startService(intent);
					}
                }
			}
			break;
		case 13: // Cancel download
			if (playlist != null && audioCacheService != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
                {
					audioCacheService.cancelDownload(item.uri);
                }
			}
			break;
		case 14:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // Pause
			// Pause and stop act only when the row is the service's current track in this same
			// playlist.
			if (audioService != null && playlist != null
			  && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoAdvance(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null
			  && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoAdvance(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18: // Reset position
			if (audioService != null && playlist != null)
			{
				// For the current track the player seeks to 0 and the stored progress is cleared;
				// for any other row only the stored progress is cleared. Rows redraw only when
				// something changed.
				boolean changed;
				if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoAdvance(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getItemUri(index), 0);
					changed = true;
				}
				else
				{
					changed = false;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19: // Delete
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					// Deletion goes through the bound cache service when there is one, and
					// otherwise through a DELETE intent naming the item's URI.
					if (audioCacheService != null)
					{
						audioCacheService.deleteItem(item.uri);
					}
					else
					{
						Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Inflates the controls, wires the listeners and the list, restores the saved dialog and menu
	 * state, then picks the playlist source. While the manager is already loading or expanding,
	 * for example after a rotation, nothing new is started and the result arrives by broadcast;
	 * otherwise an expandable playlist is loaded from the manager and a plain one is built from
	 * resources on the spot.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio248496_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	// -1, View.NO_ID, lets the inflated layout keep its own root id, which
        	// onToolbarSwatchReady looks up as music_controls.
        	viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
	        appLabelId = AppLabels.getLabelResId(this);
		}
		
		boolean showTrackInfo = false;
		if (savedInstanceState != null)
		{
			// A pending fetch also counts as showing track info, so the cache age below drops to
			// 0.
			showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
				showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
		needsPlayerSync = false;

		// Expandability is only recomputed here on a fresh start; after recreation the saved value
		// is kept while the manager is busy.
		if (!Audio248496_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable(
				  this,
				  R.array.Audio248496_track_types,
				  R.array.Audio248496_track_files
				);

			if (playlistExpandable)
			{
				// Keeping the refresh item lets the user re-expand; the cache age is one day
				// unless track info is open or pending.
				needRefreshAction = true;

				// Reload from cache unless track info is being shown
				loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
				builder.cacheId = "Audio248496/playlist_728356_591227_248496";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
				  R.array.Audio248496_track_files,
				  R.array.Audio248496_track_titles,
				  R.array.Audio248496_track_descriptions,
				  R.array.Audio248496_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.order = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				// The directly built playlist goes straight to the adapter; the service receives
				// it on connection.
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
	        	needRefreshAction =
				playlistExpandable =
					Playlist.isExpandable(
					  this,
					  R.array.Audio248496_track_types,
					  R.array.Audio248496_track_files
					);
			}
			if (Audio248496_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBannerHelper.setup(
		  this,
		  (LinearLayout)findViewById(R.id.contentAdLayout)
		);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) screenRotation = display.getRotation();
		// Theme-derived colours apply until onToolbarSwatchReady supplies a swatch.
		applyColorScheme(-1);
	}

	/**
	 * Dialog 2 is the info view, and OK or cancel clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel aborts the fetch, but only while a task is
	 * recorded, since showTrackInfo clears it first.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
	        case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                  .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                  })
                  .create();
                break;
	        }
	        case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
	        	break;
	        }
			default: {
		    	dialog = super.onCreateDialog(id);
				break;
			}
	    }
	    return (dialog);
	}

	/**
	 * Share is pinned to the bar with its icon when enabled and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and a progress request made before the menu
	 * existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
        {
        	MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
        else
        {
            menu.removeItem(R.id.share);
        }

    	if (needRefreshAction)
    	{
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady)
    		{
    			showRefreshItem();
    		}
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * Cancels a running fetch and drops the service reference, so no later callback refers to the
	 * dead activity's state.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share text comes from the service when it is prepared, skipping the no_track placeholder and
	 * appending the URI of a remote current item; otherwise it comes from the local cursor, and in
	 * the last resort from the app label. Refresh saves the scroll position before re-expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isUrl())
					{
						if (text.length() > 0)
							text += " ";
						text += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				}
	            Intent i = new Intent(Intent.ACTION_SEND);
	            i.setType("text/plain");
	            i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i);
			}
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();

			getAnalyticsEventName();
            getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saving here means the scroll position survives the activity being killed while in the
	 * background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();

		isRetained = false;
	}

    /**
     * Runs on every showDialog. For dialog 2, each section's heading, rule and text are shown only
     * when its value is non-empty, and an empty title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {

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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
        	// The metadata load starts each time dialog 3 is prepared. A stream is fetched with
        	// StreamMetadataTask unless its URL equals lastBadHtml; in that case the info is shown at once
        	// with empty metadata. Assets are opened from the APK and other items are read as
        	// files. When the asset cannot be opened, or there is no pending item, a failure
        	// runnable is posted instead.
        	AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
	            if (item.type.isStream())
	            {
	                if (isNewTrackInfo(item.uri))
	                {
	                    pendingTrackInfoItem = item;
	            		MetadataFetcher.FetchListener fetchListener =
	            			new Audio248496_TrackInfoFetchListener(this, item);
	            		StreamMetadataTask fetcher =
	                    	new StreamMetadataTask(fetchListener);
	                    trackInfoTask = fetcher;
	                    fetcher.execute(new String[]{item.uri});
	                }
	                else
	                    showTrackInfo(item, StreamMetadata.empty());
	            }
	            else
	            {
	                pendingTrackInfoItem = item;
	                TrackInfoCallback listener = new Audio248496_TrackInfoLoadCallback(this, item);

	                if (item.isAsset())
                	{
                		AssetMetadataTask metadata = new AssetMetadataTask(listener);
                    	trackInfoTask = metadata;

                		try
                		{
                			String base = item.uri;
                			String folder = playlist != null ? playlist.folder : null;
                			// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
                			// or empty folder leaves the URI unchanged.
                			String path = folder != null && !"".equals(folder) ? folder + "/" + base : base;
                			metadata.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
			     		}
			     		catch (IOException e)
			     		{
			     			e.printStackTrace();
			     			// A failed open clears the pending state before posting, so the
			     			// progress dialog is not reopened after recreation.
			     			trackInfoTask = null;
		                    pendingTrackInfoItem = null;

			     			if (handler != null)
			     			{
			     				handler.post(new Audio248496_EmptyTrackInfoRunnable(this, item));
							}
			     		}
                	}
                	else
                	{
                		FileMetadataTask metadata = new FileMetadataTask(listener);
                		trackInfoTask = metadata;
                		metadata.execute(new String[]{item.uri});
                	}
	            }
            }
            else if (handler != null)
            {
            	handler.post(new Audio248496_TrackInfoErrorRunnable(this));
            }
        }
    }

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat choices each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checked = subMenu.findItem(id);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem checked = subMenu.findItem(id);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On a grant, the stored row index is passed with the RingtoneManager type for the request
	 * code; a denial does nothing. Pending values are cleared in every case, unrelated codes
	 * included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case RingtoneRequest:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
		case NotificationSoundRequest:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case AlarmSoundRequest:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Only expandable playlists reload: an EXPANDED status re-runs the expansion, and a SAVED
	 * status loads the file if it is at most one day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
	        AdBannerHelper.reload();
	        PlaylistStatus state = Audio248496_PlaylistManager.readStatus(this);
	        if (state == PlaylistStatus.EXPANDED)
	        	 expandPlaylist();
	        else if (state == PlaylistStatus.SAVED)
		        loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is kept across a configuration change; onPause clears it.
		isRetained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * The scroll offset is read live from the dialog's scroll view, so recreation returns to where
	 * the reader was.
	 */
	@Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);

        if (pendingTrackInfoItem != null)
            saveState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        saveState.putString(LAST_BAD_HTML, lastBadHtml);

        saveState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        saveState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        saveState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        saveState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        saveState.putString(TRACK_INFO_YEAR, trackInfoYear);
        saveState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saveState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        saveState.putBoolean(START_PROGRESS, startProgressWhenReady);
        saveState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        saveState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        saveState.putString(STATUS, statusText);
    }

	/**
	 * Binds to the playback service only when no bind is bound or pending, then registers the
	 * three receivers, each only if not already registered and not exported to other apps,
	 * mirroring the teardown in onStop. The progress refresh here finds the seek bar disabled
	 * until the service holds this playlist.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested)
	    {
			serviceStartRequested = true;
			Intent serviceIntent = new Intent(
			  "com.Selbetor.Selbetor.audio.action.START", null, this,
			  AudioService.class
			);
			serviceIntent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Selbetor.Selbetor.broadcast.STATE_CHANGED");
			filter.addAction("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED");
			filter.addAction("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED");
			filter.addAction("com.Selbetor.Selbetor.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Selbetor.Selbetor.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Selbetor.Selbetor.Audio248496.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Selbetor.Selbetor.Audio248496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Selbetor.Selbetor.Audio248496.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Selbetor.Selbetor.Audio248496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Selbetor.Selbetor.Audio248496.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio248496.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
		}
		updateProgressBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
	 * cache task, unbinds, and unregisters the receivers. The cached title view and seek bar are
	 * dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipping the save while the manager works avoids starting a second write of the same
		// file.
		if (playlistExpandable && !Audio248496_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound || serviceStartRequested)
		{
			unbindService(playerConnection);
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
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int swatchTextColor) {
	        // -1 means no swatch; the controls keep their colour and only the text colours are
	        // derived.
	        if (toolbarSwatch != -1) {
		    toolbarColor = toolbarSwatch;
		    LinearLayout controls =
		      (LinearLayout)findViewById(R.id.music_controls);
	            if (controls != null) {
	               controls.setBackgroundColor(toolbarColor);
	            }
	        }
	        applyColorScheme(swatchTextColor);
	    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Neither the result nor the error is acted on here
			if (!"com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.Selbetor.Selbetor.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the activity's and is
	 * synced into the service, a missing one triggers expansion, and an expansion error hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Selbetor.Selbetor.Audio248496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one with the old playlist's id, so the new list is handed over too.
				boolean sync =
					(audioService != null ?
					(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)) : false);

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder mode = getShuffleMode();

				Playlist loadedList = Audio248496_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					// The stored shuffle and repeat choices override whatever the loaded file
					// carried.
					playlist.repeatMode = repeat;
					playlist.order = mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					refreshIndicators();
					// The freshly loaded list is saved again at once, so the next load finds it.
					savePlaylist();

					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateProgressBar();
					if (audioService != null && isPlayingCurrentPlaylist()
					  && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						stopBlink();
					}
				}
			}
			else if ("com.Selbetor.Selbetor.Audio248496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.Selbetor.Selbetor.Audio248496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sync =
					(audioService != null ?
					(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)) : false);
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder mode = getShuffleMode();

				Playlist loadedList = Audio248496_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeat;
					playlist.order = mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					refreshIndicators();
					// No save follows an expansion, because the expand request already asked the
					// manager to save afterwards.
					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.Selbetor.Selbetor.Audio248496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do once the playlist is saved
			}
			else if ("com.Selbetor.Selbetor.Audio248496.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					// valueOf throws for a status string that names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's playlist, so another
	 * screen's player does not drive these controls. State changes set the title, buttons, blink
	 * and progress and then redraw the rows; positions move the bar; text changes update the
	 * title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.Selbetor.Selbetor.broadcast.STATE_CHANGED".equals(action))
				{
					// valueOf on the state string throws if the extra is missing or names no
					// PlaybackState.
					String value = intent.getStringExtra("com.Selbetor.Selbetor.extra.STATE");
					intent.getIntExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(value))
					{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						startBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						startBlink();

						// After a stop, a real title is blanked, while the no_track placeholder is
						// left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateProgressBar();
						updatePlayPauseButtons(true);
						startBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						stopBlink();
						break;
					default:
						break;
					}

					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int progress = intent.getIntExtra("com.Selbetor.Selbetor.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				else if ("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra("com.Selbetor.Selbetor.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; when the player is stopped and a real title is
					// showing, the new text is replaced by blank.
					if (title == null || title.length() == 0)
						title = getString(R.string.no_track);
					else if (audioService != null
					  && audioService.getState() == AudioService.PlaybackState.Stopped
					  && statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
					setTrackTitle(title);
				}
				else if (!"com.Selbetor.Selbetor.broadcast.TRACK_CHANGED".equals(action)
				  && "com.Selbetor.Selbetor.broadcast.ERROR".equals(action))
				{
					String value = intent.getStringExtra("com.Selbetor.Selbetor.extra.ERROR_MESSAGE");
					if (value != null)
					{
						setTrackTitle(value);
					}
				}
			}
		}
	}

    /**
     * Compares the playlist's cache entries with the files on disk and with the service's playback
     * state in the background, and returns whether any row changed; onPostExecute redraws the list
     * when it did and the task was not cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Object,Void,Object>
    {
    	Audio248496 owner;

    	@Override
		protected final Object doInBackground(Object... params)
		{
			boolean updateUI;
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// With storage unavailable, purge is false, so every entry marked downloaded is
				// reset below whether or not its file exists.
				boolean purge = CachePolicy.isStorageAvailable();
				boolean download = CachePolicy.isAutoDownloadEnabled();
				
				if (owner.audioService != null)
				{
					boolean same = owner.playlist.hasSameId(owner.audioService.getPlaylist());
					AudioItem current = same ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					updateUI = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);
							
							if (owner.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(url);

								// The downloaded flag is reset when storage is unavailable or the
								// cached file is missing.
								if (cacheItem.downloaded && !(purge && owner.cachedFileExists(url)))
								{
									owner.audioCacheService.setDownloaded(url, false);
									updateUI = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start a background download only with
								// auto-download on and for downloadable non-stream items.
								if (download && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isStream())
										owner.audioCacheService.downloadItem(item.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								  && (!same || !isCurrent))
								{
									// A playing or streaming mark on a track that is not the
									// service's current one is stale, so it becomes STOPPED.
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updateUI = true;
								}
							}
							// The current track's cache state follows the service: streaming,
							// playing or paused.
							if (same && isCurrent)
							{
								// Mirror the service's playback state for the current track
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										updateUI = true;
									}
									else
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										updateUI = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updateUI = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the downloaded flags are reconciled;
					// playback marks are left alone.
					int count = owner.playlist.size();
					updateUI = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (owner.audioCacheService.containsItem(url)
							  && owner.audioCacheService.getItem(url).downloaded
							  && !(purge && owner.cachedFileExists(url)))
							{
								owner.audioCacheService.setDownloaded(url, false);
								updateUI = true;
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService service = owner.audioCacheService;
				}
				updateUI = false;
			}
			// The Boolean result carries whether any cache entry changed, for onPostExecute to
			// read.
			return new Boolean(updateUI);
		}

    	@Override
    	protected final void onCancelled() {
    	}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updateUI = (Boolean)result;
			if (!isCancelled() && updateUI && owner.playlistRecycler != null)
			{
				RecyclerView.Adapter adapter = owner.playlistRecycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
    }
}
