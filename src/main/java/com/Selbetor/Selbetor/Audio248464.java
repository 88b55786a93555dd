/*
 * Runs a music-player screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and a title line. Playback itself happens in a bound AudioService,
 * and download state lives in a bound AudioCacheService. The track list is either built straight
 * from resource arrays or obtained from Audio248464_PlaylistManager, which loads, expands and
 * saves it and answers through broadcasts that PlaylistManagerReceiver turns into a new playlist
 * and a refreshed adapter. AudioServiceReceiver copies the service's state, position and text
 * broadcasts onto the controls, but only while the service holds a playlist with the same id as
 * the one shown. Shuffle and repeat choices are stored in one shared preferences file and pushed
 * to both the local and the service playlist. onStart binds the service and registers the
 * receivers; onStop saves, cancels, unbinds and unregisters.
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
 * Acts as the click listener for every transport button and as the row-click and context-menu
 * listener that PlaylistAdapter calls back, so all user actions on the screen arrive at methods of
 * this one instance.
 */
public class Audio248464 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Registered in onStart for the ringtone service's success and error actions and unregistered
	 * in onStop; startSetRingtone is what causes these broadcasts to be sent.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public SetRingtoneReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.Selbetor.Selbetor.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Receives every broadcast from the playlist manager service: LOADED and EXPANDED adopt the
	 * manager's current playlist, NOT_LOADED falls back to expanding from resources, and ERROR
	 * stops the refresh progress when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		public PlaylistManagerReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Computed before the playlist field is replaced, so it compares the service
	    		// against the old list: true when the service has no playlist yet or holds one
	    		// with the same id as the one on screen.
	    		boolean playlistWasSetOnService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));
	    		
	    		// The saved modes are read first and forced onto the incoming playlist, so
	    		// whatever order and repeat mode the loaded object carries is replaced by the
	    		// user's last choice.
	    		Playlist.RepeatMode repeatMode = loadRepeatMode(); 
	    		Playlist.PlaylistOrder order = loadShuffleMode();
	    		
	    		Playlist newPlaylist = Audio248464_PlaylistManager.currentPlaylist();
	    		// A null result from the manager leaves the screen, the adapter and the service
	    		// untouched.
	    		if (newPlaylist != null) {
		    		playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.order = order;
		    		// The playlist field already points at the new list here, which
		    		// syncServicePlaylist relies on when it compares the service's list with it.
		    		syncServicePlaylist(playlist); 
		    		setupRecyclerAdapter();
		    		updateShuffleIcon(loadShuffleMode());
		    		updateRepeatIcon(loadRepeatMode());
		    		// Writes the just-loaded list back through the manager's SAVE action; the
		    		// EXPANDED branch below skips this because its expand request already asked
		    		// for a save.
		    		savePlaylistToFile();
		    		// Hands the service this same object only when it was idle or already playing
		    		// this playlist, so a different playlist playing on the service is never
		    		// replaced by a load.
		    		if (playlistWasSetOnService) {
			    		audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
		    		}
					updateSeekBar();
		    		// When the service is paused on this playlist the current-time text starts
		    		// blinking again, matching what the Paused broadcast and the service
		    		// connection do.
		    		if (audioService != null && isPlayingPlaylist()) {
		    			if (audioService.getState() == AudioService.PlaybackState.Paused) {
		    				if (blinkController != null) {
		    					blinkController.start();
		    				}
		    			}
		    		}
	    		}
	    	}
	    	else if ("com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// No stored list could be used, so the list is rebuilt from the resource arrays;
	    		// expandPlaylist also starts the refresh progress indicator.
	    		expandPlaylist();
	    	}
	    	else if ("com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		// Same adoption steps as the LOADED branch, with the service check again taken
	    		// before the field changes.
	    		boolean playlistWasSetOnService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));
	    		
	    		Playlist.RepeatMode repeatMode = loadRepeatMode(); 
	    		Playlist.PlaylistOrder order = loadShuffleMode();
	    		
	    		Playlist newPlaylist = Audio248464_PlaylistManager.currentPlaylist();
	    		if (newPlaylist != null) {
		    		playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.order = order;
		    		syncServicePlaylist(playlist); 
		    		setupRecyclerAdapter();
		    		updateShuffleIcon(loadShuffleMode());
		    		updateRepeatIcon(loadRepeatMode());
		    		if (playlistWasSetOnService) {
			    		audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
		    		}
	    		}
	    		// Runs whether or not a playlist came back, so the refresh progress always stops
	    		// once expansion finishes.
	    		hideRefreshAction();
	    	}
	    	else if ("com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    		
	    	}
	    	else if ("com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		String playlistStatusStr = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS");
	    		if (playlistStatusStr != null) {
		    		// valueOf throws IllegalArgumentException if the extra holds a name that is
		    		// not a PlaylistStatus constant.
		    		PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusStr);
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
	 * Receives the playback service's broadcasts and maps them onto the seek bar, time texts,
	 * title and play/pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public AudioServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored entirely, so a screen showing a
			// different list never reflects that list's playback.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.Selbetor.Selbetor.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateStr = intent.getStringExtra("com.Selbetor.Selbetor.extra.STATE");
				intent.getIntExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException if the state extra is missing and
				// IllegalArgumentException if it is not a PlaybackState name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateStr); 
				switch (playerState) {
				
				// Preparing is shown as playing: the pause button appears, blinking stops and the
				// seek bar and elapsed time restart at zero before the new track's position
				// arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());					
					}					
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
					
				case Stopped:					
					// onStop clears the cached seek bar, so it is looked up again before being
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					
					updatePlayPauseButtons(false);
					stopBlink();
					// Blanks the title after a stop, unless it already shows the no-track text,
					// which is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
					
				// Paused shows the play button and lets the blink controller flash the elapsed
				// time until playback resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
					
				default:
					break;
				}

				// Every row is redrawn after any state change so the list's per-track indicators
				// follow the service; recyclerView is assumed to exist, as onCreate assigned it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
			else if ("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's maximum, which
					// updateSeekBar takes from the service's duration, so both use one scale.
					int position = intent.getIntExtra("com.Selbetor.Selbetor.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			
			else if ("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.Selbetor.Selbetor.extra.NOW_PLAYING_TEXT");
				// An empty or missing text is replaced by the no-track string, so the title line
				// never goes blank on this path.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// A custom status text is kept while the service is stopped.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			
			else if ("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED".equals(action)) {
			}
			
			else if ("com.Selbetor.Selbetor.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title as it was; otherwise the error text takes the
				// title's place.
				String errorMessage = intent.getStringExtra("com.Selbetor.Selbetor.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Reconciles each playlist item's cache entry with what is on disk and what the playback
	 * service is doing, off the main thread, then redraws the list if any entry changed. The
	 * activity field must be set before execute, because doInBackground reads it without a null
	 * check.
	 */
	final class CacheStateSyncTask extends AsyncTask<Object, String, Boolean> {

		Audio248464 activity;
			
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both policy values are read once per pass, so a policy change during the loop
				// takes effect on the next pass.
				boolean keepCached = CachePolicy.isStorageAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				
				if (activity.audioService != null) { 
					// When the service plays a different playlist, AudioItem.empty() is used as
					// the current item for the isSameAs comparisons below.
					boolean playingPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					AudioItem item = null;
					CacheItem cacheItem = null;
					CacheItem.CacheState state = null;
					String url = null;
					boolean itemIsOnService = false;
					for (int i = 0; i < size; i++) {
						
						// Checked once per item, so cancel(true) from onStop ends the pass at the
						// next item; entries already changed on the cache service stay changed.
						if (isCancelled()) {
							break;
						}
						
						item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						url = item.uri;
						itemIsOnService = item.isSameAs(currentItem);
						
						if (activity.cacheService.containsItem(url)){
							cacheItem = activity.cacheService.getItem(url);
							
							// Downloaded files are dropped unless they are kept and still exist.
							if (cacheItem.downloaded) {
								boolean isSafe = (keepCached && activity.cachedFileExists(url));
								if (!isSafe) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							}
							
							state = cacheItem.state;
							// Auto-download only starts queued items that are downloadable and not
							// streams, with the same download arguments the context menu's
							// download-only action uses.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {							
								if (item.isDownloadable() && !item.type.isStream()) {
									activity.cacheService.downloadItem(item.uri, false, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark is reset to STOPPED when the service
								// is not on this item, clearing marks left from earlier playback.
								if (!playingPlaylist || !itemIsOnService) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// Update the cache state of the item that is on the audio service.
						if (playingPlaylist && itemIsOnService) {
							// The service's own item is marked STREAMING, PLAYING or PAUSED from
							// the live service state; changed is set each time, so a pass with an
							// active item always ends in a list refresh.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				
				else {
					// Without a bound playback service only the downloaded-file check runs; no
					// play-state marks are changed.
					int size = activity.playlist.size();
					AudioItem item = null;
					CacheItem cacheItem = null;
					String url = null;
					
					for (int i = 0; i < size; i++) {
						
						if (isCancelled()) {
							break;
						}
						
						item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						url = item.uri;
						if (activity.cacheService.containsItem(url)){
							cacheItem = activity.cacheService.getItem(url);
							
							// Downloaded files are dropped unless they are kept and still exist.
							if (cacheItem.downloaded) {
								boolean isSafe = (keepCached && activity.cachedFileExists(url));
								if (!isSafe) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			boolean changed = result.booleanValue();
			// The list is redrawn only when the pass finished uncancelled and changed at least one
			// entry.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * -1 means the app label resource has not been looked up yet; onCreate resolves it and the
	 * share fallbacks use it.
	 */
	int appLabelId = -1;
	private int toolbarColor;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu applies it once refreshItem is found, and it is saved across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether the refresh item stays in the options menu; true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True when the tracks must be expanded by the playlist manager instead of being built
	 * directly from resources; it also gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts as soon as either the service connects or the adapter is
	 * set up; onCreate resets it to false.
	 */
	private boolean pendingStart;
	
	private boolean retainingInstance;
	
	private Playlist playlist;
	private CacheSession playlistLoader;
	
	/**
	 * Context-menu action waiting for a permission, 1 ringtone, 2 notification, 3 alarm, or -1 for
	 * none; the value doubles as the permission request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index paired with pendingRequestCode; both are reset to -1 together whenever the
	 * pending action ends.
	 */
	private int pendingTrackIndex = -1;
	
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text put into the title line, kept even when the view is missing so it can be saved and
	 * restored on recreation.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
	 * after the dialog's layout.
	 */
	int trackInfoScrollY;
	/**
	 * These texts feed the track-info dialog; they are filled by fillTrackInfo and saved across
	 * recreation, and an empty one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress, and
	 * onSaveInstanceState records it so onCreate knows a fetch was pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Fetcher metadataLoader;
	/**
	 * Compared with an item's uri by isNewHtml to decide whether stream metadata must be fetched
	 * again.
	 */
	volatile String lastHtml;
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * serviceBound turns true only in the connection callback, while serviceStarted is set as soon
	 * as binding is requested, which keeps onStart from binding twice before the callback arrives.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceStarted = false;
	/**
	 * These flags decide which context-menu entries appear and whether their actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	
	/**
	 * One toast is reused, so a new message replaces the one showing instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tints replaced by applyColors, which onCreate and onToolbarSwatchReady call.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * onStop cancels the task held here and clears the field.
	 */
	private CacheStateSyncTask syncTask;
	
	/**
	 * Flipped by the blink runnable on every run to alternate the elapsed time between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Display rotation captured in onCreate, or -1 when no display was available.
	 */
	private int rotation = -1;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks run on the main thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", album "B" gives "Song
	 * (A, B)"; an item with a link then gets its url appended after a space. With no title the url
	 * alone is used, and an item with neither, or a null item, gives an empty string.
	 */
	private String listeningToText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.performer;
				// The album slot is filled from composer and the artist slot from performer.
				String album = item.composer;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only present fields go into the parentheses, separated by commas; for example
				// with no artist, album "B" and year "Y" the title "Song" becomes "Song (B, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					text = details + ")";
				}
				// For url items the uri follows the title, as in "Song (A) " followed by the uri.
				if (item.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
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
		// Non-empty text goes into the listening_to format string; an empty result is returned as
		// "" so callers can substitute the app label.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	
	/**
	 * Runs a ringtone, notification or alarm action once external storage write permission is
	 * held: if granted it runs at once, otherwise the system prompt is shown, first behind an
	 * explanation dialog if the platform asks for one. A later grant arrives in
	 * onRequestPermissionsResult with itemId as request code.
	 */
	private void requestSavePermission(int itemId, int trackIndex) {
		this.pendingRequestCode = itemId;
		this.pendingTrackIndex = trackIndex;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int status = ContextCompat.checkSelfPermission(this, permission);
		if (status != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:	
							// Uses the field rather than itemId, so the request code is whatever
							// action is still pending when the user taps OK.
							ActivityCompat.requestPermissions(Audio248464.this, new String[]{permission}, pendingRequestCode);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE: 
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;							
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// itemId becomes the request code, which onRequestPermissionsResult matches
				// against 1, 2 and 3.
				ActivityCompat.requestPermissions(this, new String[]{permission}, itemId);
			}
		}
		else {
			// Item ids 1, 2 and 3 map to the ringtone, notification and alarm types; any other id
			// does nothing but still clears the pending pair.
			switch (itemId) {
    		case 1:
    			startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
    			break;
    			
    		case 2:
    			startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    			
    		case 3:
    			startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
    			break;
    			
    		default:
    			break;
    		}
    		pendingRequestCode = -1;
    		pendingTrackIndex = -1;	
		}
	}

	/**
	 * Sends the user to the system screen for changing system settings after a confirmation; the
	 * return is seen in onActivityResult as request code 50, which retries the storage step with
	 * the stored pending values.
	 */
	private void requestWriteSettingsPermission(int itemId, int trackIndex) {
		this.pendingRequestCode = itemId;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE: 
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
					
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package uri tells the settings screen which app to show the toggle for.
					intent.setData(Uri.parse("package:com.Selbetor.Selbetor"));
					startActivityForResult(intent, 50);
				}
				break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;							
				}
			}
		}, 
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; the answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes one day, 24 × 60 × 60 ×
	 * 1000 = 86,400,000 ms, or 0 while track info is being shown.
	 */
	private void loadPlaylist(long maxAgeMsecs) {
		Intent intent = new Intent("com.Selbetor.Selbetor.Audio248464.PlaylistManager.action.LOAD", null, this, Audio248464_PlaylistManager.class);
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248464_playlist.json");
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(intent);
	}

	/**
	 * Fills the track-info texts for one item: stream metadata, when present, adds its title below
	 * the item's and a block of server statistics. Artist, album and year are always cleared, so
	 * those dialog sections stay hidden on this path.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Compared by identity with StreamMetadata.empty(), so only that exact object counts as no
		// metadata here.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getTitle().length() > 0) {
				// For example item title "Song" and stream title "Now" give "Song", a blank line,
				// then "Now".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// A non-zero status reads as online; the listener counts and bitrate follow on
			// separate lines in a fixed order.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a track-info fetch: the loader and pending item are cleared at once, then on the
	 * main thread the progress dialog is removed, the texts filled, the scroll reset and the info
	 * dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataLoader = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False whenever the cache service is not bound, so callers treat every file as missing in
	 * that case.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * A null lastHtml makes every non-null uri count as new; a null uri is never new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * Installs newPlaylist on the service while keeping the service's current track. If the
	 * service holds a list with a different id, nothing is changed. Otherwise the current index is
	 * carried over, the service's playback state copied onto the new list, and the new list given
	 * to the service with start position 0.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// A service list that matches the one shown keeps its index as is; only a
				// differing list needs the index lookup below.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item being played in
					// the new list; otherwise the item is looked up in the new list by identity, then by
					// url.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that stayed -1 or falls outside the new list leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, so an idle service always
			// receives the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages are dropped without showing anything.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Forces the elapsed time visible after stopping, so a stop during the hidden half of a blink
	 * does not leave it invisible; nothing happens before the view has been looked up.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On connection the service instance is taken from the binder, the seek bar refreshed and
	 * blinking resumed if paused. The playlists are then reconciled: an empty service gets this
	 * list, while a service holding the same id makes this screen adopt the service's object so
	 * both share one current index.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, 
				IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService) b.reference.get();
			serviceBound = true;
			updateSeekBar();
			
			AudioService.PlaybackState s = audioService.getState();
			if (s == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoAdvance(false);
				}
				else if (playlist.hasSameId(p)) {
					// After this both the activity and the service hold the same Playlist object,
					// so index changes by either side are seen by the other.
					playlist = p;
					audioService.startPosition = 0;
					audioService.setAutoAdvance(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// A start that was waiting for the connection plays the first track now.
				if (pendingStart) {
					playTrack(0);
					pendingStart = false;
				}
			}
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode()); 
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Keeps the cache service reference for the sync task, downloads and deletions, and asks it to
	 * save its state to the named file once connected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			cacheService = (AudioCacheService) b.reference.get();
			cacheBound = true;
			cacheService.requestSave("Audio248464_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	
	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * Each run flips the elapsed time between invisible and visible; for example with the flag
	 * false it hides the text and sets the flag, and the next run shows it again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});
	
	/**
	 * The playlist is published to the manager's static slot before the SAVE request starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.Selbetor.Selbetor.Audio248464.PlaylistManager.action.SAVE", null, this, Audio248464_PlaylistManager.class);
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248464_playlist.json");
		Audio248464_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {				
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, while notification and alarm do not.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);			
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);		
			}					
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio248464_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
		switch (requestCode) {
		// Request code 50 comes back from the write-settings screen; if permission was granted the
		// stored action resumes with the storage permission step, otherwise it is dropped.
		case 50: 
			if (canWriteSystemSettings()) {
				// Restart the pending action
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSavePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1; 
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the service this playlist and starts it at the list's current index, or 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.startPosition = 0;
		    		Intent intent = new Intent(audioService.getPlayAction(), null, Audio248464.this, audioService.getClass());
		    		int track = (playlist != null) 
		    				? playlist.getCurrentIndex()
		    				: 0;
		    		intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", track);
		    		intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
		    		startService(intent); 
		    		getAnalyticsEventName();
		    		getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio248464.this, audioService.getClass());
					startService(intent); 
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio248464.this, audioService.getClass());
					startService(intent); 
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next are sent to it;
				// otherwise only the local current index moves and the rows are redrawn, so the
				// selection changes without playing anything.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio248464.this, audioService.getClass());
					startService(intent); 
				}
				else {
					if (playlist != null) {
						playlist.previous();						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio248464.this, audioService.getClass());
					startService(intent); 
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceSource.MANUAL); // changes the current index
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles from the saved mode rather than the playlist's field: SEQUENTIAL
				// becomes SHUFFLE and any other value becomes SEQUENTIAL.
				Playlist.PlaylistOrder newMode = null;
				Playlist.PlaylistOrder mode = loadShuffleMode();
				if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
					newMode = Playlist.PlaylistOrder.SHUFFLE;
					String shuffleOnStr = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(newMode, shuffleOnStr);
				}
				else {
					newMode = Playlist.PlaylistOrder.SEQUENTIAL;
					String shuffleOffStr = getString(R.string.audio_shuffle_is_off);	
					setShuffleMode(newMode, shuffleOffStr);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
				// saved mode.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
				case OFF:
				{
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(newMode, message);
				}
				break;
					
				case ONE_TRACK:
				{
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(newMode, message);
				}
				break;
					
				case ALL_TRACKS:
				{
					Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					String message = getString(R.string.repeat_is_off);		
					setRepeatMode(newMode, message);
				}
				break;
				
				default:
					break;
				}				
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			
			case 1:
				if (ringtoneEnabled) {
					// When system settings may already be written, the flow continues with the
					// storage permission; otherwise the write-settings screen comes first and
					// onActivityResult resumes from there.
					if (canWriteSystemSettings()) {
						requestSavePermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
				
			case 2:
				if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						requestSavePermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
				
			case 3:
				if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						requestSavePermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;				
			
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String listeningToText = listeningToText(audioItem);
							// An item that yields no text is shared as "listening to" followed by
							// the app's label instead.
							if (listeningToText.length() == 0) {
								String label = AppLabels.getLabel(this, appLabelId);
								listeningToText = getString(R.string.listening_to, label);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);								
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Storing the item before showDialog matters: onPrepareDialog for id 3
						// reads trackInfoItem to decide which metadata task to start.
						audioItem.type.isStream();
						trackInfoItem = audioItem;
						showDialog(3);	
					}
				}
				break;			
				
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Groups 11 and 12 download non-stream items, 11 with autoplay and 12 without;
					// when the cache service is not bound, a DOWNLOAD intent starts it with the
					// same choice.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", true);
							startService(intent);
						}	
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", false);
							startService(intent);
						}	
					}
				}
				break;		
				
			case 13:
				// Cancelling needs the bound cache service; without it the selection is handled
				// but nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;					
				
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 16:
				// Pause and stop, groups 16 and 17, only act when the selected row is the current
				// track of the playlist the service is playing.
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())) {
					boolean playing = playlist.isCurrentIndex(trackIndex);
					if (playing) {
						audioService.startPosition = 0;
						audioService.setAutoAdvance(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio248464.this, audioService.getClass());
						startService(intent); 
					}
				}
				break;		
				
			case 17:
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())) {
					boolean playing = playlist.isCurrentIndex(trackIndex);
					if (playing) {
						audioService.startPosition = 0;
						audioService.setAutoAdvance(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio248464.this, audioService.getClass());
						startService(intent); 
					}
				}
				break;	
				
			case 18:
				// Resetting progress to 0 also seeks the service to the start when the row is the
				// service's current track; otherwise only the cached progress is reset, and the
				// rows are redrawn if either happened.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoAdvance(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;		
				
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Deletion goes through the bound cache service, or a DELETE intent starts
						// it when not bound.
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}	
					}
				}
				break;		
				
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio248464_activity_title);
		
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so later lookups of the controls container
			// by its id still work.
			controlStub.setInflatedId(ViewStub.NO_ID);
			View inflated = controlStub.inflate();
			if (inflated == null) {
				controlStub.setVisibility(View.GONE);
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
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// recyclerView is used without null checks here and in later methods, so the layout must
		// contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelResId(this);
		}
		
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still pending at save time or an info dialog that was open both count as
			// getting track info, which selects a fresh playlist load below.
			gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");			
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}
		
		pendingStart = false;
		// Despite its name this flag is true while the manager is loading or expanding; in that
		// case no new request is made and the running one answers through its broadcast.
		boolean isPlaylistSaved = Audio248464_PlaylistManager.isLoadingOrExpanding(this);
		if (!isPlaylistSaved) {			
			playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Audio248464_track_types, 
					R.array.Audio248464_track_files);
			
			if (playlistExpandable) {
				needRefresh = true;
				long freshness = 0;
				// Freshness stays 0 while track info is shown or pending, otherwise one day, 1000
				// × 60 × 60 × 24 = 86,400,000 ms.
				if (!showingTrackInfo && !gettingTrackInfo) {
					freshness = 1000 * 60 * 60 * 24; // 1 day
				}
				loadPlaylist(freshness);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.cacheId = "Audio248464/playlist_728356_591227_248464";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Audio248464_track_files, 
						R.array.Audio248464_track_titles, 
						R.array.Audio248464_track_descriptions, 
						R.array.Audio248464_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.order = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();					
				setupRecyclerAdapter();
			}
		}
		else {			
			// After recreation the restored flags are kept; only a fresh start works them out
			// again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Audio248464_track_types, 
						R.array.Audio248464_track_files);
				needRefresh = playlistExpandable;
			}
			boolean expanding = Audio248464_PlaylistManager.isExpanding(this);
			// Shows refresh progress when the manager is still expanding; before the menu exists
			// this only sets the pending flag.
			if (expanding) {
				showRefreshAction();
			}	
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdBannerHelper.setup(this, contentAdLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 makes applyColors take the icon tint from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		applyColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		
		case 2:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							// Clearing the flag on OK or cancel keeps a later recreation from
							// reopening the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
		break;
		
		case 3:
		{
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running fetch and drops the dialog
					// so the next request builds a fresh one.
					if (metadataLoader != null) {
						metadataLoader.cancel(true);
						metadataLoader = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
		}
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
		
		// With shareAsAction the share entry is forced into the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}						
			}	
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh entry is kept only when needRefresh holds; a progress request made before
		// the menu existed is applied now that refreshItem is known.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		// Any running metadata task is cancelled so its callback does not work on this destroyed
		// activity.
		super.onDestroy();		
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			
		case R.id.share:
		{
			// Prefers the service's now-playing text plus the item's uri when it is a url, and
			// otherwise the local current item's text; if both are empty the app label is shared,
			// for example "listening to" with the app name.
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String audioTitle = audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, audioTitle);
				}
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null && ai.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += ai.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = listeningToText(playlist.getCurrentItem());
			}			
			if (text.length() == 0) {
				String label = AppLabels.getLabel(this, appLabelId);
				text = getString(R.string.listening_to, label);
			}
			Intent textIntent = new Intent(Intent.ACTION_SEND);
			textIntent.setType("text/plain");
			textIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(textIntent);
			handled = true;
		}
		break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio248464.this, audioService.getClass());
				startService(stopIntent); 
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved first because expansion replaces the adapter's playlist
			// and setupRecyclerAdapter scrolls back to the stored row.
			savePlaybackPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:	
		{
			Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SHUFFLE;
			setShuffleMode(mode, null);
		}
		break;	
		
		case R.id.shuffle_mode_off:
		{
			Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SEQUENTIAL;
			setShuffleMode(mode, null);			
		}
		break;				
		
		case R.id.repeat_mode_off:
		{
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		break;
		
		case R.id.repeat_mode_single:
		{
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		break;
		
		case R.id.repeat_mode_all:
		{
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
		}
		break;
		
		case R.id.goto_current_track:
			// The go-to-current-track entry only reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list's top row and playback state each time the screen leaves the foreground.
		savePlaybackPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					}
					else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}				
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				} 
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout, when the
							// content height is known.
							scrollView.post(new Runnable() { 
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}				
			}
		}
		else if (id == 3) {
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isStream()) {
					// A stream whose uri differs from lastHtml is fetched; otherwise the info
					// dialog is shown at once with empty metadata.
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						MetadataFetcher.FetchListener l = new Audio248464_TrackInfoFetchListener(this, audioItem);
						StreamMetadataTask fetcher = new StreamMetadataTask(l);
						metadataLoader = fetcher;
						fetcher.execute(new String[]{audioItem.uri}); 
					}
					else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
				else {
					trackInfoItem = audioItem;
					TrackInfoCallback l = new Audio248464_TrackInfoLoadCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(l);
						metadataLoader = assetTask;					
						try {
							String assetPath = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// Asset paths are relative to the playlist folder, for example
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath); 
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} 
						catch (IOException e) {
							e.printStackTrace();
							
							// If the asset cannot be opened, the fetch state is cleared and an
							// empty-info runnable is posted instead.
							metadataLoader = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Audio248464_EmptyTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						FileMetadataTask fileTask = new FileMetadataTask(l);
						metadataLoader = fileTask;
						fileTask.execute(new String[]{audioItem.uri});
					}	
				}
			}
			else {
				if (handler != null) {
					// With no item to describe, an error runnable is posted to the main thread.
					handler.post(new Audio248464_TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeSubmenu = shuffleMode.getSubMenu();
			if (shuffleModeSubmenu != null) {
				Playlist.PlaylistOrder order = loadShuffleMode();
				int subMenuItemId = order == Playlist.PlaylistOrder.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleModeSubmenu.findItem(subMenuItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				int repeatModeMenuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatModeMenuItemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatModeMenuItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeMenuItemId = R.id.repeat_mode_all;
					break;
					
				default:
					repeatModeMenuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatModeMenuItemThingy = repeatModeSubmenu.findItem(repeatModeMenuItemId);
				if (repeatModeMenuItemThingy != null) {
					repeatModeMenuItemThingy.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable screen, an EXPANDED status triggers a new expansion and a
		// SAVED status a load accepting a file up to one day old; other statuses change nothing.
		if (playlistExpandable) {
			AdBannerHelper.reload();
			PlaylistStatus saveStatus = Audio248464_PlaylistManager.getStatus(this);
			if (saveStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (saveStatus == PlaylistStatus.SAVED) {
				long freshness = 1000 * 60 * 60 * 24; // one day
				loadPlaylist(freshness);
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
		// Marks that a configuration change is in progress; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view at save time, since no listener tracks it while
		// the dialog is open.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);	
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Read on each start, so a player type chosen elsewhere is picked up when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);
			
		// Binding is requested once per start; serviceStarted keeps a second request from going
		// out before onServiceConnected sets serviceBound.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.Selbetor.Selbetor.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);            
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
				// Registered as not exported, so only broadcasts from within this app reach the
				// receiver; the null check on the field keeps one receiver per start.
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
			IntentFilter filter = new IntentFilter("com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Selbetor.Selbetor.Audio248464.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Saves an expandable playlist on every stop unless the manager is already saving or
			// expanding it.
			if (!Audio248464_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbinding depends on either flag, because serviceStarted is set when the bind was
		// requested even if the connection has not arrived yet.
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false; 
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
		
		// Dropping the cached views forces fresh lookups after restart.
		trackTitleView = null;
		seekBar = null;
		
		// The refresh progress is stopped and its pending flag cleared, so it does not reappear by
		// itself on the next start.
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int fill, int stroke) {
		// A fill of -1 means no toolbar colour, so the control bar keeps its background and only
		// the tints are applied.
		if (fill != -1) {
			toolbarColor = fill;				
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColors(stroke);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private void applyColors(int stroke) {
		// stroke -1 means no colour was supplied, so the active tint comes from the toolbar
		// theme's icon colour; if that theme is missing the previous tint stays.
		if (stroke == -1) {
			int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeTint = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, theme));
			}
		}
		else {
			activeTint = stroke;
		}
		
		// The inactive tint starts equal to the active one and becomes the theme's secondary
		// colour when a toolbar theme exists.
		inactiveTint = activeTint; 
		int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), activeTint);
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}		
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the active tint when a mode is on.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}		
		
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 * Checks that external storage is mounted, that the index names an item, that the item is not
	 * a stream, and that a ringtone target has telephony; it then starts SetRingtoneService with
	 * the item, the playlist folder and the type. Each failed check shows its own toast instead.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static String getAnalyticsEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String ringtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
			// Only the three RingtoneManager types used by the context menu are accepted; any
			// other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Refreshes the seek bar and elapsed time once a second, rescheduling itself only while the
	 * service is playing, so it stops after a pause or stop and when the seek bar field has been
	 * cleared.
	 */
	private Runnable seekUpdater = new Runnable() {

		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						// A position of -1 is still passed to the seek bar, but the time text
						// shows 0:00 instead of a formatted -1.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	private void playTrack(int trackIndex) {
		// Sets the local current index, then plays only if the adapter has an item at that index
		// and the service is bound; the service gets this playlist with start position 0 and
		// auto-advance off.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();		
		AudioItem chosenItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (chosenItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.startPosition = 0;
    		audioService.setAutoAdvance(false);
    		Intent intent = new Intent(audioService.getPlayAction(), null, Audio248464.this, audioService.getClass());
    		intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", trackIndex);
    		startService(intent); 
			
			// Clearing the title view makes updateSeekBar fetch the new now-playing text, because
			// it only sets the title when this view is null.
			trackTitleView = null;
			// When not yet bound, binding with the play intent lets onServiceConnected refresh the
			// controls once the service is there.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}	
	
	private void expandPlaylist() {
		// Asks the manager to build the playlist from the resource arrays and save it afterwards.
		// An unexpanded playlist with the same cache id and saved modes is published to the
		// manager first; the answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
		// progress runs until then.
		Intent intent = new Intent("com.Selbetor.Selbetor.Audio248464.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248464_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.cacheId = "Audio248464/playlist_728356_591227_248464";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist unexpanded = builder.build();
		Audio248464_PlaylistManager.setCurrentPlaylist(unexpanded);
		
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248464_track_files);
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248464_track_titles);
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248464_track_descriptions);
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248464_track_types);
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248464_playlist.json");
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	private void setupRecyclerAdapter() {
		// The first call creates the adapter, with this activity as its three listeners; later
		// calls only swap the playlist, so the existing adapter is kept.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio248464
						));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Scrolls back to the row stored by savePlaybackPosition in the activity-private
			// preferences, or to row 0 when none was stored.
			SharedPreferences uiInfo = getPreferences(MODE_PRIVATE);
			if (uiInfo != null) {
				int top = uiInfo.getInt("listIndex", 0);						
				if (layoutManager != null) {
					layoutManager.scrollToPosition(top);
				}
			}
			// A pending start plays the first track only when the service is stopped, or paused on
			// another playlist; it is consumed either way.
			if (pendingStart && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}	
				pendingStart = false;
			}		
		}
	}

    /**
     * Reads the repeat mode from the shared preferences file, defaulting to OFF. valueOf throws on
     * a stored name that is not a RepeatMode, and the fallbacks to the playlist or service apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
    	SharedPreferences uiInfo = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", MODE_PRIVATE);

    	Playlist.RepeatMode mode = null;
    	if (uiInfo != null) {
	    	String modeStr = uiInfo.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());	
	    	mode = Playlist.RepeatMode.valueOf(modeStr);
    	}
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.repeatMode;
    		}
    		else if (audioService != null) {
    			mode = audioService.getRepeatMode();
    		}
    		else {
    			mode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return mode;
    }
	
    /**
     * Same lookup as loadRepeatMode for the playlist order, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistOrder loadShuffleMode() {
    	SharedPreferences uiInfo = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", MODE_PRIVATE);
    	
    	Playlist.PlaylistOrder order = null;
    	if (uiInfo != null) {
	    	String orderStr = uiInfo.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
	    	order = Playlist.PlaylistOrder.valueOf(orderStr);
    	}
    	if (order == null) {
    		if (playlist != null) {
    			order = playlist.order;
    		}
    		else if (audioService != null) {
    			order = audioService.getPlaylistOrder();
    		}
    		else {
    			order = Playlist.PlaylistOrder.SEQUENTIAL;
    		}
    	}
    	return order;
    }
    
    private void savePlaybackPosition() {
    	if (layoutManager != null) {
			// -1 means no row is completely visible, which is stored as row 0.
			int topViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topViewPosition == -1) {
				topViewPosition = 0;
			}	
    		SharedPreferences uiInfo = getPreferences(MODE_PRIVATE);
    		if (uiInfo != null) {
		    	SharedPreferences.Editor editor = uiInfo.edit();
		    	if (editor != null) {
		    		editor.putInt("listIndex", topViewPosition);
		        	if (playlist != null) {
		        		// Also stores the playlist's player state and current track; commit writes
		        		// synchronously before returning.
		        		editor.putString("playerState", playlist.playerState.name());
		        		editor.putInt("currentTrack", playlist.getCurrentIndex());
		        	}
			    	editor.commit();
		    	}
    		}
    	}
    }
	
	private boolean isPlayingPlaylist() {
		// The single test used throughout for whether the service's playback belongs to the list
		// on screen; it compares playlist ids, not contents.
		return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
	}
	
	private boolean canWriteSystemSettings() {
		boolean allowed = true;
		// Before Android M there is no separate permission for writing system settings, so this is
		// always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}
	
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// hides the ringtone option.
		boolean result = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 				
		return result; 
	}

	/**
	 * With no menu item yet the request is remembered in progressStartPending and applied in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	private void updateSeekBar() {
		// Looked up again on every call, because onStop clears the field. The bar is enabled only
		// when the service plays this playlist; then its maximum, position, texts and button
		// states come from the service, and user drags seek the service.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// The once-a-second updater runs only while playing; paused or stopped
					// playback leaves the bar where it is.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, so progress set by broadcasts and the updater does
						// not loop back into the service.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar bar) {
					}

					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener requester, DialogInterface.OnCancelListener canceller) {
		// One listener serves both buttons and tells them apart by the button code; a dismissal
		// outside the buttons goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, requester)
				.setNegativeButton(android.R.string.cancel, requester)
				.setOnCancelListener(canceller)
				.create()
				.show(); 
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Playing is shown only for the service's playback of this playlist; exactly one of the
		// two buttons is visible after the update.
		playing = playing && isPlayingPlaylist(); 
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void setTrackTitle(String title) {
		// The text is kept even when the view is missing, so a title set before the layout exists
		// still reaches the saved state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);			
		}	
		if (trackTitleView != null) {
			trackTitleView.setText(title);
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
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);				
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}		
	
	private void updateShuffleIcon(Playlist.PlaylistOrder order) {
		ImageButton shuffleImg = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImg != null) {
			// SHUFFLE keeps the current drawable and only applies the active tint; every other
			// order restores the shuffle drawable in the inactive tint.
			switch (order) {
			case SEQUENTIAL:
				shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImg.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				shuffleImg.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImg.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
		// Changes the order on the local playlist and on the service's playlist, shuffling each
		// when switching to SHUFFLE, then updates the icon, stores the choice and shows any
		// message.
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
			// The service playlist is shuffled only when it holds different tracks from the local
			// one, or when there is no local playlist.
			if (order == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(order);
		SharedPreferences uiInfo = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", MODE_PRIVATE);
		if (uiInfo != null) {
	    	SharedPreferences.Editor editor = uiInfo.edit();
	    	if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", order.name());
	    		editor.commit();
	    	}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImg != null) {
			// ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end in the active
			// tint, while OFF and any other value use the inactive tint.
			switch (mode) {
			case OFF:
				repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImg.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			
			case ONE_TRACK:
				repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImg.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			
			case ALL_TRACKS:
				repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImg.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatImg.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImg.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applied to the service, the local playlist, the icon and the preferences in that order,
		// so the next loadRepeatMode returns the new mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences uiInfo = getSharedPreferences("com.Selbetor.Selbetor.AudioActivity", MODE_PRIVATE);
		if (uiInfo != null) {
	    	SharedPreferences.Editor editor = uiInfo.edit();
	    	if (editor != null) {
	    		editor.putString("REPEAT_MODE", mode.name());
	    		editor.commit();
	    	}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
}
