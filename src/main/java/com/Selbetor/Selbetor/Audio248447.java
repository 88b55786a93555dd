/*
 * Runs one audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it start-service intents. It mirrors the service's state
 * in a seek bar, play and pause buttons, a title line and a blinking time label. Playback and
 * playlist-manager broadcasts arrive through inner receivers that onStart registers and onStop
 * unregisters, and the service binding is made and released in the same pair. Shuffle and repeat
 * choices live in shared preferences and are copied onto both the screen's playlist and the
 * service's. Context-menu actions cover ringtones behind two permission steps, sharing, cache
 * downloads and a track-info dialog filled by background metadata tasks.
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
import android.text.format.DateUtils;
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
 * Also receives row events from PlaylistAdapter. The adapter calls onItemClick with a row position
 * for a tap and onCreateItemContextMenu with a position for a long press. That position is the
 * index into playlist that every row action later uses.
 */
public class Audio248447 extends AndromoActivity
implements
		View.OnClickListener, 
		PlaylistAdapter.ItemClickListener, 
		PlaylistAdapter.ContextMenuListener {

	/**
	* Handles messages from the audio cache service. 
	*/
	public class AudioCacheServiceReceiver extends BroadcastReceiver { 
		public AudioCacheServiceReceiver() {		
		}
		
		@Override 
    	public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Handles messages from the AudioService service.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Drops every broadcast unless the service holds a playlist with this screen's id.
			// isPlayingCurrentPlaylist is also false when either the service or the playlist is
			// missing, so another screen's playback never moves this screen's seek bar, buttons or
			// title.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			String stateText = "";
			// The state arrives as an enum name. valueOf throws when the extra is missing or is
			// not a PlaybackState name, so the sender must put PlaybackState.name() under the
			// STATE extra.
			if ("com.Selbetor.Selbetor.broadcast.STATE_CHANGED".equals(action)) {
				stateText = intent.getStringExtra("com.Selbetor.Selbetor.extra.STATE"); 
				intent.getIntExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) { 
				case Stopped: 
					// The bar is looked up again because onStop sets seekBar to null, and a stop
					// broadcast can arrive after a restart before updateSeekBar has run.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					// Stopping the blinker alone could leave the time label in its hidden phase,
					// so the label is forced visible right after.
					if (titleBlinker != null && currentTimeView != null) {
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clears the title only when it holds real text. When it already shows the
					// no-track string, that placeholder stays after a stop rather than being
					// blanked.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}				
					break;
					
				// Preparing is shown like playing: the title takes the service's now-playing text,
				// the pause button appears, and the bar and time label reset to zero until
				// position updates arrive.
				case Preparing: 
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (titleBlinker != null && currentTimeView != null) {
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					// updateSeekBar sets the bar's maximum from the new duration, fills both time
					// labels and starts the once-a-second progress polling while the service
					// plays.
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (titleBlinker != null && currentTimeView != null) {
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused: 
					// Paused is the only state that starts the blinker. Every other handled state
					// stops it and makes the label visible again, so the label blinks exactly
					// while a track on this playlist is paused.
					updatePlayPauseButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}				
					break;
				
				default: 
					break;
				}
				
				// Every state change redraws all rows so each row can show its play status afresh.
				// recyclerView is set in onCreate and is dereferenced here without a check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and the time label to the broadcast position. A missing extra
				// gives 0, which resets both, and nothing happens while the bar reference is
				// cleared.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.Selbetor.Selbetor.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				stateText = intent.getStringExtra("com.Selbetor.Selbetor.extra.NOW_PLAYING_TEXT");
				String text = stateText;
				// An empty or missing text shows the no-track string. While the service is
				// stopped, real text is replaced by an empty title unless the current title is
				// null or the no-track string; in that case the new text is shown. Example:
				// stopped, title "Song", new text "Other" gives ""; stopped with the no-track
				// title gives "Other".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track); 
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}				
				}
				setTrackTitle(text);
			} else if ("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.Selbetor.Selbetor.broadcast.ERROR".equals(action)) {
				stateText = intent.getStringExtra("com.Selbetor.Selbetor.extra.ERROR_MESSAGE");
				// An error message replaces the title. A broadcast without the message extra
				// leaves the title as it was.
				if (stateText != null) {
					setTrackTitle(stateText);
				}
			}
		}
	}
	
	/**
	 * Handles replies from this screen's playlist manager service. Every action string embeds
	 * screenNumber(), so broadcasts meant for the sibling screens never match here, even though
	 * all of them share one filter style.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
				
			    // Repeat and shuffle are read from preferences before the swap and written onto
			    // the incoming list. The loaded list therefore keeps the user's current choice
			    // rather than the modes it arrived with.
			    Playlist.RepeatMode repeatMode = getRepeatMode(); 
			    Playlist.PlaylistOrder playlistMode = getShuffleMode(); 
				// Decided against the old playlist, before it is replaced. The result is true when
				// the service has no playlist or holds one with the same id, and only then does
				// the service switch to the new list from position 0.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));  
				Playlist newPlaylist = managerPlaylist();
				if (newPlaylist != null) { 
				    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
					// applyPlaylist runs before the adapter refresh so the new list's current
					// index already points at the track the service is on when rows are drawn.
					applyPlaylist(playlist); 
					setupRecyclerAdapter();
					updateShuffleIcon(getShuffleMode()); 
					updateRepeatIcon(getRepeatMode()); 
					// A freshly loaded list is written back through the manager's SAVE action. The
					// expanded branch below does not call this, because its EXPAND request already
					// carries the save-after-expanding flag.
					savePlaylistFile();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
		                audioService.startPosition = 0;					
					}			
					updateSeekBar();
					// Restarts the blinker when the bound service is paused on this playlist,
					// since the receiver reset did not go through a Paused state broadcast.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}					
				}			
			}
			else if (("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) { 
				// When no saved playlist could be loaded, the manager is asked instead to build
				// one from the resource arrays. Its answer comes back as PLAYLIST_EXPANDED or
				// ERROR.
				expandPlaylist();
			}
			else if (("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) { 
				
			    // Same swap as the loaded case: take the saved modes, capture whether the service
			    // is on this playlist, adopt the manager's list and hand it to the service when it
			    // was.
			    Playlist.RepeatMode repeatMode = getRepeatMode(); 
			    Playlist.PlaylistOrder playlistMode = getShuffleMode(); 
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));  
				
				Playlist newPlaylist = managerPlaylist();
				if (newPlaylist != null) { 
				    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    applyPlaylist(playlist); 
                    setupRecyclerAdapter();
					updateShuffleIcon(getShuffleMode()); 
					updateRepeatIcon(getRepeatMode()); 
					if (isPlaying) {
						audioService.setPlaylist(playlist);
		                audioService.startPosition = 0;					
					}			
				}			
				// The refresh progress is collapsed even when the manager had no playlist to hand
				// over, so the spinner cannot stay open after an expand finishes.
				collapseRefreshAction();
			}
			else if (("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
			} else if (("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.broadcast.ERROR").equals(action)) {
				// The status extra is a PlaylistStatus name, and its key is not screen-specific.
				// Only ERROR_EXPANDING gets a reaction, ending the refresh progress; a name that
				// is not a PlaylistStatus makes valueOf throw.
				String errorText = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS");
				
				if (errorText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);
					switch (status) {
					case ERROR_EXPANDING:
						collapseRefreshAction();
						break;
					
					default: 
						break;
					}
				}
			
			}
		
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {	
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
	 * Background pass that reconciles cache records with storage and playback for each playlist
	 * item. Downloaded records whose file is gone, or whose storage is unavailable, are marked
	 * undownloaded. Queued items may start downloading, and the record of the item the service is
	 * on gets PLAYING, STREAMING or PAUSED. The result says whether anything changed, so
	 * onPostExecute redraws the list only then.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Boolean, Boolean> { 

		Audio248447 activity; 
	
		@Override
		protected Boolean doInBackground(Void ...voids) { 
			boolean changedCacheItems = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
		    	
				// Storage availability and the auto-download setting are read once per pass, not
				// once per item.
				boolean storageAvailable = CachePolicy.isStorageAvailable(); 
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// The service's current item is used only when it is on this same playlist.
					// Otherwise the comparison runs against AudioItem.empty(), and because
					// isPlaying is false, no record gets a live state.
					boolean isPlaying = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
			    			    	
					int count = activity.playlist.size();			
					
					// isCancelled is checked before each item, so the cancel issued in onStop ends
					// the loop between items rather than after the whole list.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
		
							String fromUri = audioItem.uri;					
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);					
								// A record flagged downloaded is demoted when storage is
								// unavailable, when the uri is null or empty, or when the file at
								// getFilePath(uri) no longer exists.
								if (cacheItem.downloaded) {
									boolean markAsUndownloaded = false;
									if (storageAvailable) {
										if (activity.audioCacheService == null || fromUri == null || fromUri.length() == 0) { 
											markAsUndownloaded = true;
										} else { 
											File cacheFile = new File(activity.audioCacheService.getFilePath(fromUri));
											markAsUndownloaded = !cacheFile.exists();	
										}
									} else {
										markAsUndownloaded = true;
									}
									
									if (markAsUndownloaded) {
										activity.audioCacheService.setDownloaded(fromUri, false);  
										changedCacheItems = true;
									}
								}				
								
								// status is read from the record fetched before any setDownloaded
								// call in this pass, so a demotion above does not change which
								// branch runs next.
								CacheItem.CacheState status = cacheItem.state; 				 
								// With auto-download on, a QUEUED item starts downloading only if
								// it is downloadable and not a stream. The two false flags are the
								// same ones context group 12 sends for a plain download.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) { 
									if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
										activity.audioCacheService.downloadItem(audioItem.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A record still marked PLAYING or STREAMING for an item the
									// service is not on is set back to STOPPED, for example after
									// playback moved to the next track.
									if (!isPlaying || !isCurrentItem) { 
										// It should be stopped.
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										changedCacheItems = true;
									}
								}			
							}
														
							
							// The service's own item is then stamped with the live state:
							// STREAMING or PLAYING while it plays, PAUSED while paused. A stopped
							// service leaves the record unchanged.
							if (isPlaying && isCurrentItem) { 
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changedCacheItems = true;
									} else { 
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);	
										changedCacheItems = true;	
									}					
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changedCacheItems = true;
								}
							}																					
						}
					}
				} else {
					// Without a bound player only the downloaded-flag check runs. No download is
					// started and no playback status is set.
					int count = activity.playlist.size();			
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
		
							String fromUri = audioItem.uri;					

							if (activity.audioCacheService.containsItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);					
								if (cacheItem.downloaded) {
									boolean markAsUndownloaded = false;
									if (storageAvailable) {
										if (activity.audioCacheService == null || fromUri == null || fromUri.length() == 0) { 
											markAsUndownloaded = true;
										} else { 
											File cacheFile = new File(activity.audioCacheService.getFilePath(fromUri));
											markAsUndownloaded = !cacheFile.exists();	
										}
									} else {
										markAsUndownloaded = true;
									}
									
									if (markAsUndownloaded) {
										activity.audioCacheService.setDownloaded(fromUri, false);  
										changedCacheItems = true;
									}
								}				
							}
						}
					}
					
				}
			}
			
			return new Boolean(changedCacheItems);
		}		
		
		@Override
		protected void onPostExecute(Boolean changedCacheItemsResult) {
		
			// A cancelled task or a pass with no changes skips the redraw, because
			// notifyDataSetChanged rebinds every visible row.
			if (!isCancelled() && changedCacheItemsResult.booleanValue()) { 
				if (activity.recyclerView != null) {			 
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();			
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}			
			}
	    }
		
		@Override
	    protected void onCancelled() {
	
	    }
	}
	
	/**
	 * PREFS_NAME is a named preferences file holding the shuffle and repeat modes. The list index
	 * and player state are written to getPreferences instead, which is this activity's own file.
	 */
	private static final String PREFS_NAME = "com.Selbetor.Selbetor.AudioActivity";
	private static final String PREF_LAST_INDEX = "listIndex";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";	
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Both pending fields are -1 when no ringtone request is waiting. They are set before a
	 * permission dialog or the system settings screen opens and read back when that returns.
	 */
	private int pendingRequestCode = -1; 
	private int pendingTrackIndex = -1; 
	private boolean retainingInstance;
	
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item.
	 * startProgressWhenReady records a request to expand that item made before the menu existed.
	 * Both are saved across rotation.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * True when Playlist.isExpandable says the track resources must go through the playlist
	 * manager. Only then does the screen load, expand, reload and save through the manager.
	 */
	private boolean playlistExpandable;
	private boolean restoreTrackPending;
	
	private static boolean autoSaveEnabled = true;
	/**
	 * One checker shared by every instance, consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private Playlist playlist;
	private Audio248447.AudioServiceReceiver audioServiceReceiver;
	private Audio248447.PlaylistManagerReceiver playlistManagerReceiver;
	private Audio248447.SetRingtoneReceiver setRingtoneReceiver;
	
	protected RecyclerView recyclerView;	
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;	
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceStarted is set as soon as
	 * a bind is requested. onStart therefore does not bind twice while a connection is pending,
	 * and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSession cacheSession;
	/**
	 * Current phase of the paused-time blink, flipped on each blinker tick.
	 */
	private boolean blinkOn = false;
	private int displayRotation = -1;
	
	private Audio248447.CacheStatusTask cacheStatusTask;
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Gives the lowercased screen type plus "_event", that is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/*
	 * What is this screen's own: its number, resources, playlist manager and track-info callbacks.
	 * Audio248451 and Audio248466 are this screen on theirs, and override these.
	 */
	String screenNumber() { return "248447"; }
	int trackFilesRes() { return R.array.Audio248447_track_files; }
	int trackTitlesRes() { return R.array.Audio248447_track_titles; }
	int trackDescriptionsRes() { return R.array.Audio248447_track_descriptions; }
	int trackTypesRes() { return R.array.Audio248447_track_types; }
	int titleRes() { return R.string.Audio248447_activity_title; }
	Class<?> managerClass() { return Audio248447_PlaylistManager.class; }
	/**
	 * The playlist passes between this screen and the manager service through a static slot in the
	 * manager class, not through intent extras. expandPlaylist and savePlaylistFile fill it before
	 * starting the service, and the receiver reads it back.
	 */
	Playlist managerPlaylist() { return Audio248447_PlaylistManager.getCurrentPlaylist(); }
	void setManagerPlaylist(Playlist p) { Audio248447_PlaylistManager.setCurrentPlaylist(p); }
	PlaylistStatus managerStatus() { return Audio248447_PlaylistManager.readStatus(this); }
	boolean isManagerLoadingOrExpanding() { return Audio248447_PlaylistManager.isLoadingOrExpanding(this); }
	boolean isManagerExpanding() { return Audio248447_PlaylistManager.isExpanding(this); }
	boolean isManagerSavingOrExpanding() { return Audio248447_PlaylistManager.isSavingOrExpanding(this); }
	/**
	 * These four hooks build the listeners and runnables handed to the metadata tasks and posted
	 * to handler in onPrepareDialog, each bound to this activity and the item being inspected.
	 */
	MetadataFetcher.FetchListener streamListener(AudioItem item) { return new Audio248447_TrackInfoFetchListener(this, item); }
	TrackInfoCallback tagCallback(AudioItem item) { return new Audio248447_TrackInfoLoadCallback(this, item); }
	Runnable noTagsRunnable(AudioItem item) { return new Audio248447_EmptyTrackInfoRunnable(this, item); }
	Runnable noItemRunnable() { return new Audio248447_TrackInfoErrorRunnable(this); }

    @Override
    protected String getActivityTitleForAnalytics() { 
        return getString(titleRes());
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
	
	/**
	 * Asks the manager service to read the saved JSON playlist, passing expirationMillis as the
	 * maximum age. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long expirationMillis) {
        		
		Intent intent = new Intent("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.action.LOAD", null, this, managerClass());
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio" + screenNumber() + "_playlist.json");
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);                			
		startService(intent);
    	
    }

	/**
	 * Builds an empty playlist with this screen's cache id, saved shuffle and repeat modes and
	 * owner class, and puts it in the manager's static slot. It then sends EXPAND with the four
	 * track resource ids, the file name and the save-after-expanding flag. The refresh action is
	 * expanded to show progress until the expanded or error broadcast collapses it.
	 */
	private void expandPlaylist() {
		
		// The same string onCreate builds, so a playlist made directly from resources and one made
		// through the manager carry the same cache id.
		String cacheID = "Audio" + screenNumber() + "/playlist_728356_591227_" + screenNumber();
		
		Intent intent = new Intent("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.action.EXPAND", null, getApplicationContext(), managerClass());
	    	    
	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.cacheId = cacheID;

	    builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Use saved playlist orders, if available.
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();

	    builder.ownerClassName = getClass().getName();
	    Playlist cacheModel = builder.build();
	    setManagerPlaylist(cacheModel); 
	
	    intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", trackFilesRes());
	    intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", trackTitlesRes());
	    intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsRes());
	    intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesRes());
	    intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio" + screenNumber() + "_playlist.json");
	    intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);                			
	
		startService(intent);
		
		expandRefreshAction();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, so reloads
	 * keep one adapter. It then scrolls to the index saveListState stored, or 0 when none was
	 * stored.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248447)); 
			} else { 
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) { 
				int pos = settings.getInt(PREF_LAST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
            // Start the first track when a restore is pending and the service is idle or on another playlist.
            if (restoreTrackPending && playlist != null && audioService != null) {
                boolean same = playlist.hasSameId(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a different
                // playlist; a paused track on this playlist is left to resume where it was.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) { 
                    playTrackAt(0);
                }
                restoreTrackPending = false;
            }			
		}
	}
	
	/**
	 * Applies the order to the screen's playlist and, on its own, to the service's, then stores
	 * the mode under PREF_PLAYLIST_MODE. The service list is shuffled only when it does not hold
	 * the same tracks as the screen list, so a list just shuffled above is not shuffled again. msg
	 * is shown as a toast only when non-empty; the menu passes null for a silent change.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String msg) {
		if (playlist != null) {
			playlist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
			    playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			boolean differentPlaylists = true;
			servicePlaylist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) { 
				// Only shuffle if they're different playlists
				if (playlist != null) {
					differentPlaylists = !servicePlaylist.hasSameTracks(playlist);
				}
				if (differentPlaylists) { 
				    servicePlaylist.shuffle();
				}
			}
        }
		
		updateShuffleIcon(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (settings != null) { 
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();				
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

    private Playlist.PlaylistOrder getShuffleMode() {
    	Playlist.PlaylistOrder mode = null;
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (settings != null) { 
			// Preferences take priority: the stored name, or SEQUENTIAL when nothing is stored.
			// valueOf returns a value or throws, so the fallbacks below are reached only when
			// getSharedPreferences returns null.
			mode = Playlist.PlaylistOrder.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                // Default
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }	
    
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = null;
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (settings != null) { 
			// Same order of sources as getShuffleMode: the stored repeat name, or OFF when none is
			// stored, with the playlist and service consulted only if there are no preferences.
			mode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Default
                mode = Playlist.RepeatMode.OFF;
            }
        }	 
        return mode;
    }	
	
	/**
	 * Stores the first fully visible row, turning RecyclerView.NO_POSITION (-1) into 0. It also
	 * stores the playlist's player state name and current index. Called on each pause and before a
	 * refresh, so setupRecyclerAdapter can scroll back to the same row.
	 */
	private void saveListState() {
		if (layoutManager != null) { 
			int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastIndex == RecyclerView.NO_POSITION) {
			       lastIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PREF_LAST_INDEX, lastIndex);
					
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
     * SHUFFLE only retints the button with themeTint and keeps whatever drawable it already shows.
     * SEQUENTIAL and any other order reload the shuffle drawable with secondaryTint, the dimmer
     * colour.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
    	
    	ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (indicator != null) {
    		switch (mode) { 
    		case SEQUENTIAL: 
    		    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);    			
    			break;
    		case SHUFFLE:
    			indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
    			break;
    		default:
    		    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    			break;	
    		}
    	}
    }
    
    /**
     * The service gets the mode first, then the screen's playlist, the icon and the preferences. A
     * service playing another playlist still receives it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    	
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	
    	updateRepeatIcon(mode);
    	
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (settings != null) { 
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();				
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
    	
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint: secondaryTint for off, themeTint for all tracks.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
    	
    	ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    	if (indicator != null) {
    		switch (mode) { 
    		case OFF: 
    		    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    			break;
    		case ONE_TRACK:
    		    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
    			break;
    		case ALL_TRACKS:
    		    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
    			indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
    			break;
    		default:
    		    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    			break;	
    		}
    	}
    }
	
	/**
	 * Fills R.string.listening_to with a track name built from the title plus whichever of
	 * performer, composer and year exist. With title "Song", performer "A", no composer and year
	 * "1999", the name is "Song (A, 1999)". A URL item also gets a space and its uri. Without a
	 * title the uri alone is used. An empty name gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String performer = item.performer;
				String composer = item.composer;
				String year = item.year;
				
				boolean hasPerformer = performer != null && performer.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				trackName = item.title;
				
				if (hasPerformer || hasComposer || hasYear) {
					trackName += " (";
				
					if (hasPerformer) {
						trackName += performer;
					
						if (hasComposer) {
							trackName += ", " + composer;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasComposer) {
						trackName += composer;
					
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				if (item.isUrl()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackName = item.uri;
			}
		}

		String nowPlayingText = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
		return nowPlayingText;
	}
	
	/**
	 * Checks run in order: external storage must be mounted, a playlist must exist, the index must
	 * be valid, and the item must not be a stream. A device without a phone radio cannot take a
	 * ringtone, though notification and alarm sounds still go ahead. Each failure shows a long
	 * toast. Otherwise the item, playlist folder and type go to SetRingtoneService.
	 */
	private void startSetRingtoneService(int trackIndex, int type) {
		Intent intent = null;
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) { 
			if (playlist != null) {
				boolean isValid = playlist.isValidIndex(trackIndex);	
				AudioItem audioItem = null;
				if (isValid) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					boolean unableToSet = false;
				
                	if (audioItem.type.isStream()) {					
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(type)), 
								Toast.LENGTH_LONG).show();
						 unableToSet = true;                					
                	} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                		unableToSet = true;
                	} 
                	if (!unableToSet) {
                		intent = new Intent(this, SetRingtoneService.class);
                		intent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_ITEM", audioItem);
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
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getRingtoneTypeName(type)), 
							Toast.LENGTH_LONG).show();
		}
	}

    private void savePlaylistFile() {
    	// The manager reads the playlist from its static slot, so setManagerPlaylist must run
    	// before startService.
    	Intent intent = new Intent("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.action.SAVE", null, this, managerClass());
		intent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio" + screenNumber() + "_playlist.json");
		setManagerPlaylist(playlist);
		startService(intent);                			
    }
	
	/**
	 * Hands list to the service but keeps the track the service is on. If the service holds a
	 * non-matching playlist with another id, the method returns without touching the service, so
	 * playback of a different playlist is left alone. With the same id, the service's own index is
	 * reused when the new list's item at that index is the item being played. Otherwise the playing
	 * item is looked up in the new list, first as an item, then by its uri. An index of -1 or one
	 * out of range leaves the list's current index unchanged. When the service has no playlist
	 * yet, the list is handed over as is.
	 */
	private void applyPlaylist(Playlist list) {	
		if (audioService == null || list == null) { 
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureInitialized();
			// Callers pass the playlist field itself, so this compares the service list against
			// the one being handed over. A match skips the index work, and only the player state
			// is copied.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.hasSameId(list)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();				
				// Example: the service is at index 3 playing X. If the new list also has X at 3,
				// the index stays 3. If not, X is searched for as an item, then by uri, and when
				// found at 5 the list's current index becomes 5.
				boolean needNewIndex = index == -1;
				if (!needNewIndex) {					
					AudioItem listItem = list.getItem(index);
					AudioItem serviceItem = audioService.getCurrentItem();
					if (!AudioItem.areSame(listItem, serviceItem)) {
						needNewIndex = true;						
					}
				}		
				if (needNewIndex) {
					AudioItem serviceItem = audioService.getCurrentItem();
					index = -1;
					if (serviceItem != null) { 
						index = list.indexOf(serviceItem);
						if (index == -1) {
							index = list.indexOf(serviceItem.uri);
						}						
					}
				}
				if (list.isValidIndex(index)) {
					list.setCurrentIndex(index);						
				}				
			}
			// The list takes the service's playback state so rows drawn from it reflect what is
			// playing.
			list.playerState = audioService.getState();
		}

		audioService.setPlaylist(list);
        audioService.startPosition = 0;					
	}

	/**
	 * Runs once the bind completes. It caches the service from the binder's reference, refreshes
	 * the seek bar and blinker, and reconciles playlists. A non-empty service list with this
	 * screen's id replaces the screen's list, so both share one object. A non-empty list with
	 * another id is left playing untouched. An empty or missing one is replaced by the screen's
	 * list. Auto-advance is turned off in both adopting cases.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {          
        	// We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The reference is dereferenced at once, so the binder must still hold the service
            // when this runs.
            audioService = (AudioService)binder.reference.get();
            serviceBound = true;

            updateSeekBar();
            
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}			
        
            // Set the playlist in the service
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist != null && servicePlaylist.size() != 0) { 
            		if (playlist.hasSameId(servicePlaylist)) { 
						playlist = servicePlaylist;
						audioService.startPosition = 0;						
	                    audioService.setAutoAdvance(false);
	                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if (adapter != null) {
	                    	adapter.setPlaylist(servicePlaylist);
	                    }
            		}
            	} else { 
            		audioService.setPlaylist(playlist);
            		audioService.startPosition = 0;
            		audioService.setAutoAdvance(false);
            	}
            	if (restoreTrackPending) {
            		playTrackAt(0);                            	
                	restoreTrackPending = false;
            	}
            }  
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());	            		
		}

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {          
        	// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            // Caches the cache service and passes it this screen's cache file name through
            // requestSave. On disconnect the bound flag and the cache session are cleared.
            audioCacheService = (AudioCacheService)binder.reference.get();
            cacheServiceBound = true;
            
            audioCacheService.requestSave("Audio" + screenNumber() + "_cache.dat");
		}

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    
	// Toggles the current time view on each tick while playback is paused.
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {

			if (currentTimeView != null) {
				if (blinkOn) { 
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}  
				blinkOn = !blinkOn;
			}
		}});
		
	/**
	 * statusText mirrors the title so other code can compare it with the no-track string and
	 * onSaveInstanceState can keep it. The view is found lazily because onStop and playTrackAt
	 * clear trackTitleView.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}		
	}
			
	/**
	 * Sets the playlist's index first. The service is started only when the adapter has an item at
	 * pos and a service is held: it gets the playlist, position 0, auto-advance off and its play
	 * action with the index. If not yet bound it is also bound, and onServiceConnected finishes
	 * the setup; otherwise the seek bar refreshes at once.
	 */
	private void playTrackAt(int pos) {
        if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
        
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();			
		AudioItem a = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
		if (a != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist); 
                audioService.startPosition = 0;
                audioService.setAutoAdvance(false); 
				Intent intent = new Intent(audioService.getPlayAction(), 
						null, Audio248447.this, audioService.getClass());
				intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", pos);
            	startService(intent);  
            	// Clearing the cached title view makes updateSeekBar fill the title from the
            	// service's now-playing text for the new track.
            	trackTitleView = null;
				if (!serviceBound) {
					serviceStarted = true;
    				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else { 
					updateSeekBar();
				}
			}
		}				
	}
	
	/**
	 * True when the service's playlist has this screen's playlist id, whether that track is
	 * playing, paused or stopped. False when either side is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;
		
		if (audioService != null && playlist != null) {
			isPlaying = playlist.hasSameId(audioService.getPlaylist()); 
		}
		return isPlaying;
	}
	
	/**
	 * The pause button shows only when asked to show playing and the service is on this playlist.
	 * Every other case shows the play button and hides pause.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {		
		if (!isPlaying || !isPlayingCurrentPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

    /**
     * Created with the activity on the main thread; used to post dialog and track-info work there
     * from the metadata callbacks.
     */
    private final Handler handler = new Handler();
	/**
	 * Polls the service once a second and reposts itself through the seek bar only while the
	 * service plays, so pausing ends the loop and updateSeekBar starts it again. A position of -1
	 * shows 0:00. Nothing runs while the bar reference is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}				
				}
			}
		}
	};
	private String statusText;

	/**
	 * Assumes a phone when no TelephonyManager is returned. Otherwise any phone type except
	 * PHONE_TYPE_NONE counts, so a device with no radio cannot get a ringtone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhoneService;
	}

	/**
	 * If the menu is not built yet, the request is kept in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu once the refresh item exists.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {	
			MenuItemCompat.expandActionView(refreshMenuItem);
		    startProgressWhenReady = false;
		} else { 
			startProgressWhenReady = true;
		}
	}
	
	private void collapseRefreshAction() {
		
		if (refreshMenuItem != null) { 
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}	
		// Cleared in both cases, so a collapse before the menu exists cancels an earlier expand
		// request.
		startProgressWhenReady = false;
	}

	/**
	 * Finds the bar again each call. When this playlist is on the service and prepared, the max
	 * becomes the duration, both time labels are filled (0:00 for -1), the title is filled if its
	 * view was cleared, and polling starts while playing. An unprepared track shows 0. The
	 * listener seeks only while this playlist is on the service but always updates the label.
	 * Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);						
		if (seekBar != null) {
			boolean isPlaying = audioService != null && isPlayingCurrentPlaylist();
			if (isPlaying) { 
				
				seekBar.setEnabled(true);
				
				boolean isPrepared = audioService.isPrepared();
				
				if (isPrepared) { 
										
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());						
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else { 
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					}
					else { 
						setTotalTimeText("0:00");
					}
					
					boolean playing = audioService.isPlaying(); 
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else { 
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
					                audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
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
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, so callers may pass only the three types.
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
	private int toolbarColor;
	/**
	 * Resolved in onCreate and used as the share-text fallback when no track text can be built.
	 */
	int appLabelId = -1;
	
	/**
	 * Inflates the controls from their stub, wires each transport button to onClick, and restores
	 * dialog, title and refresh state from the bundle. Unless the manager is still busy from an
	 * earlier instance, it then either asks the manager to load a saved playlist (expandable
	 * resources) or builds one at once from the resource arrays. When the manager is busy, it
	 * waits for that broadcast instead.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
		setToolbarTitle(titleRes());

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls); 
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout file rather than
			// giving it a new one.
			musicControls.setInflatedId(View.NO_ID);
			View v = musicControls.inflate();
			if (v == null) {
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
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		
        recyclerView.setLayoutManager(layoutManager);
        
		// -1 marks appLabelId as not yet resolved.
		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelResId(this);
		}

		boolean trackInfoPending = false;
		
		// Reads the keys onSaveInstanceState wrote. trackInfoPending becomes true when the info
		// dialog was open or a metadata fetch was in flight, and it later shortens the playlist
		// age limit to 0.
		if (savedInstanceState != null) { 
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); 
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");			
		}
		
		restoreTrackPending = false;
		
		// The manager may still be loading or expanding for an earlier instance, for example
		// before a rotation. This instance then starts no second request and waits for that
		// broadcast; only the refresh flags are set up.
		if (!isManagerLoadingOrExpanding()) {
			playlistExpandable = Playlist.isExpandable(this, trackTypesRes(), trackFilesRes());
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else { 
		        // Non-expandable resources become a playlist right here, with no manager round
		        // trip, and the adapter is set up at once.
		        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		        
		        String cacheID = "Audio" + screenNumber() + "/playlist_728356_591227_" + screenNumber();
		        builder.cacheId = cacheID;
		        
		        builder = builder.fromResources(this, 
		                trackFilesRes(), 
		                trackTitlesRes(), 
		                trackDescriptionsRes(), 
		                trackTypesRes());
		        builder.source = Playlist.PlaylistSource.AUTOMATIC;
	            builder.order = getShuffleMode();
	            builder.repeatMode = getRepeatMode();
		        builder.ownerClassName = getClass().getName();
	            playlist = builder.build();
	            
	            setupRecyclerAdapter();
			}			
		} else { 
			// A fresh start recomputes whether the playlist is expandable. After rotation the
			// flags restored from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, trackTypesRes(), trackFilesRes());
				needRefreshAction = playlistExpandable;
			}
			if (isManagerExpanding()) {
				expandRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);					
		AdBannerHelper.setup(this, layout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the tint derived from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		applyThemeColors(-1);
	}

    /**
     * Writes exactly the keys onCreate reads. The scroll offset of the info dialog is refreshed
     * from its scroll view only while that dialog is showing; otherwise the last stored value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {	        
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Cancels a running metadata task and drops the item and service references, so a late
     * callback finds no pending item.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}	
    
	/**
	 * Binds to AudioService with the START action unless a bind is made or pending. It then
	 * registers the three receivers with RECEIVER_NOT_EXPORTED, so only this app's broadcasts
	 * reach them. onStop sets each receiver field back to null, which lets the next onStart
	 * register again. The seek bar is refreshed last.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceStarted)  {
			serviceStarted = true;
			
			Intent intent = new Intent("com.Selbetor.Selbetor.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) { 
			IntentFilter filter = new IntentFilter("com.Selbetor.Selbetor.broadcast.STATE_CHANGED");
			filter.addAction("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED");
			filter.addAction("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED");
			filter.addAction("com.Selbetor.Selbetor.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
		    audioServiceReceiver = new Audio248447.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
		}
		
		if (setRingtoneReceiver == null) {			
			IntentFilter filter = new IntentFilter("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET");			
			filter.addAction("com.Selbetor.Selbetor.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio248447.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
		}
		if (playlistManagerReceiver == null) { 
			IntentFilter filter = new IntentFilter("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Selbetor.Selbetor.Audio" + screenNumber() + ".PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistManagerReceiver = new Audio248447.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) { 
				registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
		}
        updateSeekBar();


    }
		
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onRestart() {
		// Returning from the background refreshes an expandable playlist. It re-expands when the
		// manager last reported EXPANDED, or reloads with a one-day age limit when it last
		// reported SAVED. Other statuses leave the list alone.
		super.onRestart();

		if (playlistExpandable) {
			AdBannerHelper.reload();
			PlaylistStatus status = managerStatus();
			if (status == PlaylistStatus.EXPANDED) { 
				expandPlaylist();			
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are stored on every pause, so a later onCreate or
		// refresh can scroll back.
		saveListState();
		retainingInstance = false;
	}     

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, and cancels the cache
	 * pass. It unbinds the service and unregisters the receivers that onStart set up, then drops
	 * cached views so they are found again after a restart.
	 */
	@Override
    protected void onStop() {
        super.onStop();
		if (playlistExpandable && !isManagerSavingOrExpanding()) {
			savePlaylistFile();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// Unbinds when only serviceStarted is set too, because a bind was already requested in
		// that case.
		if (serviceBound || serviceStarted) {
       	    unbindService(playerConnection);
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
		
		trackTitleView = null;
		seekBar = null;
		// Collapses any refresh progress and clears the pending request, since the menu may be
		// rebuilt before the manager replies.
		collapseRefreshAction();
	} 

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);		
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
	
	/**
	 * An rgb of -1 leaves the controls' background untouched. Any other value is stored and
	 * painted behind the controls, and the icon colour then goes to applyThemeColors.
	 */
	@Override 
	protected void onToolbarSwatchReady(int rgb, int toolbarIconColor) { 
		
		if (rgb != -1) { 
			toolbarColor = rgb; 	
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		this.applyThemeColors(toolbarIconColor);
        }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * themeTint comes from the toolbar theme's icon colour when swatchColor is -1, and from the
	 * swatch otherwise. secondaryTint is derived from it through the same theme and stays equal to
	 * themeTint when that theme attribute is 0. Transport buttons and time labels take themeTint.
	 * The shuffle and repeat indicators take secondaryTint until updateShuffleIcon and
	 * updateRepeatIcon retint them by mode.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1)  {
			int themeId = ThemeUtils.getThemeAttrResId(Audio248447.this, R.attr.toolbar_theme);
			if (themeId != 0) { 
				themeTint = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(Audio248447.this, themeId));
			}			
		} else { 
			themeTint = swatchColor;
		}
		
		secondaryTint = themeTint;
		
		int themeId = ThemeUtils.getThemeAttrResId(Audio248447.this, R.attr.toolbar_theme);
		if (themeId != 0) { 
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(Audio248447.this, themeId), themeTint);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeTint);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeTint);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}		
	    imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}		
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeTint);
		}	
	}

	/**
	 * Starting tints, replaced by applyThemeColors in onCreate when the theme resolves and again
	 * when the toolbar swatch arrives.
	 */
	private int themeTint = -536870913;
	private int secondaryTint = -536870913;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Pause and stop send the service's actions. Prev and next go through the service when it is
	 * on this playlist; otherwise they only move the screen's current index and redraw, and with
	 * no playlist they show an error toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			// Any order other than SEQUENTIAL toggles back to SEQUENTIAL, so the button flips
			// between the two with a toast each time.
			if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
			// ALL_TRACKS back to OFF, each with its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
	
    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing a line of toasts.
     */
    private void showToast(String text) { 
    	if (text != null && text.length() > 0) {
        	if (toast == null) {							
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
        	if (toast != null) {
        		toast.setText(text);
        		toast.show();
        	}
    	}
    }

	// Context menu items that are offered
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Decides whether the share item stays in the options menu, where it is pinned to the action
	 * bar with its share icon.
	 */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Before Android M no runtime grant is needed to write system settings, so true is returned
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
			return Settings.System.canWrite(this); 
		}
		return true;
	}
	/**
	 * Stores the ringtone request, then asks the user to open the system write-settings screen for
	 * this package with request code 50. Any answer other than OK, or a cancel, clears the stored
	 * request. onActivityResult resumes it.
	 */
	private void requestWriteSettingsPermission(int code, int position) {
		this.pendingRequestCode = code;
		this.pendingTrackIndex = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		         switch (which){
		         case DialogInterface.BUTTON_POSITIVE:
		        	Intent input = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        Uri uri = Uri.parse("package:com.Selbetor.Selbetor");
			        input.setData(uri);
			        startActivityForResult(input, 50);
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

		}, new DialogInterface.OnCancelListener() {
			@Override 
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
                pendingTrackIndex = -1;
			}});	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen: with the grant in place, the stored request moves on to
		// the storage-permission step; without it the request is dropped.
		if (requestCode == 50) { 
			if (canWriteSettings()) { 
				if (this.pendingRequestCode != -1) {
					if (this.pendingTrackIndex != -1) {		
						saveRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);		
					}
				}
			} else { 
				this.pendingRequestCode = -1;
	            this.pendingTrackIndex = -1;
			}
		}	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Second gate, for WRITE_EXTERNAL_STORAGE. Codes 1, 2 and 3 mean ringtone, notification and
	 * alarm. The same code is used as the permission request code, so onRequestPermissionsResult
	 * can tell which type to set. If the permission is already granted, the service starts at once
	 * and the stored request is cleared.
	 */
	private void saveRingtoneWithPermission(int code, int position) {
		this.pendingRequestCode = code; 
		this.pendingTrackIndex = position;
		
		int permissionCheck = PackageManager.PERMISSION_GRANTED;

		permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	
		    	// Show an explanation to the user *asynchronously*
		    	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				         switch (which){
				         case DialogInterface.BUTTON_POSITIVE:
				        	 ActivityCompat.requestPermissions(Audio248447.this,
					               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					               pendingRequestCode);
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

				}, new DialogInterface.OnCancelListener() {
					@Override 
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
			            pendingTrackIndex = -1;
					}});
		    } else {	
		        // No explanation needed, we can request the permission.		
		        ActivityCompat.requestPermissions(Audio248447.this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                code);			
		    }
		} else {
		    // Permission has already been granted		
			switch (code) { 
			case 1:
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); 
				break;
				
			case 2:
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); 
				break;
				
			case 3:
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM); 
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant starts the ringtone service for the stored row with the type matching the
		// request code. A denial starts nothing, and other codes go to the base class.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The stored request is cleared after every result, including denials and unrelated codes.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder addDialog = new AlertDialog.Builder(this);
		
	    addDialog.setMessage(message)
	        	.setPositiveButton(android.R.string.ok, listener)
	        	.setNegativeButton(android.R.string.cancel, listener)
	        	.setOnCancelListener(cancelListener);
	    
		AlertDialog dialog = addDialog.create();
		dialog.show();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
	
		if (shareMenuEnabled) {
	    	MenuItem menuItem = menu.findItem(R.id.share);
	    	if (menuItem != null) {
	    		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);    		
	    	
	    		if (menuItem != null) { 
	    			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			menuItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
		} else {
			menu.removeItem(R.id.share);
		}
    	
    	// The refresh item is kept only when the playlist is expandable. A progress request made
    	// before the menu existed is replayed now that the item can be expanded.
    	if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
	    		expandRefreshAction();
	    	}
    	} else { 
    		refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
    	}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Each time the menu opens, the shuffle and repeat submenus check the entries that match the
     * modes stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	MenuItem m = menu.findItem(R.id.shuffle_mode);
		if (m != null) {
			SubMenu subMenu = m.getSubMenu();
			if (subMenu != null) {				
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				MenuItem currentMode = subMenu.findItem(shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ? 
						R.id.shuffle_mode_off : 
						R.id.shuffle_mode_on);
				if (currentMode != null) {
					currentMode.setChecked(true);
				}				
			}
		}
		m = menu.findItem(R.id.repeat_mode);
		if (m != null) {
			SubMenu subMenu = m.getSubMenu();
			if (subMenu != null) {	
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int item = R.id.repeat_mode_off;
                switch (repeatMode) { 
                case OFF:
                    item = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK: 
                    item = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS: 
                    item = R.id.repeat_mode_all;	
                    break;
                default:
                    item = R.id.repeat_mode_off;
                    break;
                }
                MenuItem currentMode = subMenu.findItem(item);
				if (currentMode != null) {
					currentMode.setChecked(true);
				}				
			}
		}
		return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false; 
		
        switch (item.getItemId()) { 
        case R.id.share: 
        	
        	// The share text comes from the service when it has a prepared track: the now-playing
        	// title (unless it is the no-track string) plus a space and the uri for a URL item.
        	// Otherwise it is built from the playlist's current item through buildNowPlayingText,
        	// and finally from the app label.
        	String nowPlayingText = "";
	        if (audioService != null && audioService.isPrepared()) {
	        	String title = audioService.getNowPlayingText();
	        	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) { 
	        		nowPlayingText = getString(R.string.listening_to, title);
	        	}
	        	AudioItem item1 = audioService.getCurrentItem();
	        	if (item1 != null && item1.isUrl()) {
	        		if (nowPlayingText.length() > 0) {
	        			nowPlayingText += " ";
	        		}
	        		nowPlayingText += item1.uri;
	        	}
	        } else { 
		        if (playlist != null) {
		        	int position = playlist.getCurrentIndex();
		        	if (position != -1) {
		        		AudioItem item1 = playlist.getCurrentItem(); 
		        		nowPlayingText = buildNowPlayingText(item1);
		        	}
		        }
	        }
			
	        if (nowPlayingText.length() == 0) { 
	        	nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));				
	    	}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	        startActivity(intent);

	        handled = true;
            break;     
        case R.id.goto_current_track: 
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        handled = true;
        	break;        
        case R.id.stop: 
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass()));	
			}
			handled = true;
            break;                              
        case R.id.refresh: 
        	// The scroll position is saved first, so setupRecyclerAdapter scrolls the refreshed
        	// list back to the same row.
        	saveListState(); 
        	expandPlaylist(); 
			getEventName();
			getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_on: 
        	setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off: 
        	setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            break;                
        case R.id.repeat_mode_off: 			
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
    	        handled = true;
    		}
            break;
        case R.id.repeat_mode_single: 			
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    	        handled = true;
    		}
            break;
        case R.id.repeat_mode_all: 			
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    	        handled = true;
    		}
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Creates the two managed dialogs. Closing or cancelling the info dialog resets
     * showingTrackInfo, so a later rotation does not reopen it.
     */
    @Override 
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog = null;
    	DialogInterface.OnClickListener clickListener = null;
    	DialogInterface.OnCancelListener cancelListener = null;
    	
    	switch (id) {
    	case DIALOG_TRACK_INFO_ID: 	
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		clickListener = new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int button) {
    				showingTrackInfo = false; 
    			}};
    	
    		cancelListener = new DialogInterface.OnCancelListener() { 
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				showingTrackInfo = false;
    			}
    		};
    		
    		AlertDialog.Builder addDialog = new AlertDialog.Builder(this)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok, clickListener)
        		.setOnCancelListener(cancelListener);
			dialog = addDialog.create();
			break;
			
		case DIALOG_GETTING_TRACK_INFO_ID: 
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog; 
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch, drops the item and removes the
			// dialog, so the next showDialog builds it anew.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}});
			break;
    	
    	
    	default: 
    		dialog = super.onCreateDialog(id);
    		break;
		}
    	
    	return dialog;
    }
    
    volatile String lastBadHtml;
    /**
     * False for null or for a value equal to lastBadHtml. onPrepareDialog uses it to skip the
     * stream fetch for that uri and open the info dialog with empty stream data.
     */
    private boolean hasNewHtml(String html) {
    	if (html == null) { 
    		return false;
    	}
    	return !html.equals(lastBadHtml);
	}
    
    /**
     * Item whose details are being fetched. It is set by the context menu, cleared by
     * showTrackInfo, a cancel or an asset error, and saved across rotation so the fetch restarts.
     */
    AudioItem pendingTrackItem;
    
    /**
     * Runs each time a managed dialog is shown, including after rotation. For the info dialog it
     * fills each section from the trackInfo fields and hides the heading, rule and text of any
     * empty one. For the progress dialog it starts the metadata task that fits the item.
     */
    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) {
    	
    	super.onPrepareDialog(id, dialog);
    	
    	switch (id) { 
    	case DIALOG_TRACK_INFO_ID: 
    		
    		// An info dialog shown again after being closed is left as it is.
    		if (!showingTrackInfo) {
    			return;
    		}
    		if (trackInfoView != null) {
				TextView textView = null;
				
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) { 
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else { 
						textView.setText(getString(R.string.track_has_no_title));
					}
				}				
				
				View header1 = trackInfoView.findViewById(R.id.artist_heading);
				View head1Separator = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header1 != null) {
						header1.setVisibility(View.VISIBLE);
					}
					if (head1Separator != null) {
						head1Separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else { 
					if (header1 != null) {
						header1.setVisibility(View.GONE);
					}
					if (head1Separator != null) {
						head1Separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}					
				
				View header2 = trackInfoView.findViewById(R.id.album_heading);
				View head2Separator = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header2 != null) {
						header2.setVisibility(View.VISIBLE);
					}
					if (head2Separator != null) {
						head2Separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else { 
					if (header2 != null) {
						header2.setVisibility(View.GONE);
					}
					if (head2Separator != null) {
						head2Separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}			
				
				View header3 = trackInfoView.findViewById(R.id.year_heading);
				View head3Separator = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header3 != null) {
						header3.setVisibility(View.VISIBLE);
					}
					if (head3Separator != null) {
						head3Separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else { 
					if (header3 != null) {
						header3.setVisibility(View.GONE);
					}
					if (head3Separator != null) {
						head3Separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}		
					
				View header4 = trackInfoView.findViewById(R.id.shoutcast_heading);
				View head4Separator = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header4 != null) {
						header4.setVisibility(View.VISIBLE);
					}
					if (head4Separator != null) {
						head4Separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else { 
					if (header4 != null) {
						header4.setVisibility(View.GONE);
					}
					if (head4Separator != null) {
						head4Separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				View header5 = trackInfoView.findViewById(R.id.description_heading);
				View head5Separator = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header5 != null) {
						header5.setVisibility(View.VISIBLE);
					}
					if (head5Separator != null) {
						head5Separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is restored with post so it runs after layout, once the
							// description's height is known.
							scrollView.post(new Runnable() {
							    @Override
							    public void run() {
							        scrollView.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				} else { 
					if (header5 != null) {
						header5.setVisibility(View.GONE);
					}
					if (head5Separator != null) {
						head5Separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}	    				
    		}
			break;
			
		case DIALOG_GETTING_TRACK_INFO_ID: 
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Streams use StreamMetadataTask with the hook's listener, unless the uri equals
				// lastBadHtml; then the dialog opens at once with empty stream metadata.
				if (item.type.isStream()) { 
					if (hasNewHtml(item.uri)) { 
						pendingTrackItem = item;
						MetadataFetcher.FetchListener listener = streamListener(item);
				    	StreamMetadataTask task = new StreamMetadataTask(listener);
				    	trackInfoTask = task;
				    	task.execute(new String [] {item.uri});
					} else { 
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else { 
					pendingTrackItem = item;
					TrackInfoCallback callback = tagCallback(item);
					// Asset paths are relative to the playlist folder, so the folder is prefixed
					// when set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". If
					// openFd fails, the task is dropped and the no-tags runnable is posted.
					if (item.isAsset()) { // asset file
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String fullPath = item.uri;
							String directory = playlist != null ? playlist.folder : null;
							if (directory != null && !"".equals(directory)) {
								fullPath = directory + "/" + fullPath;
							}
							task.execute(new AssetFileDescriptor [] {getAssets().openFd(fullPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(noTagsRunnable(item));
							}
						}
					} else {
						// Any other local item is read through FileMetadataTask using its uri as
						// the path.
						FileMetadataTask task = new FileMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String [] {item.uri});
					}
				}
			} else { // null item
				// With no item to inspect, the error runnable is posted instead.
				if (handler != null) {
					handler.post(noItemRunnable());
				}
			}
			break;			
    	}
    }

    /**
     * Managed-dialog ids switched on by onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;	
    
    /**
     * Text for the info dialog, filled before showDialog and saved across rotation; an empty field
     * hides its section.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved across rotation and reset to 0 for each newly
	 * shown track.
	 */
	int trackInfoScrollY; 
	
	
	/**
	 * Called with stream metadata, possibly empty, when a fetch ends. The work is posted to
	 * handler so dialogs change on the main thread. Without metadata the title is the item's title
	 * and the stream section is empty. With it, the stream title follows a blank line, and the
	 * stream section lists status, listeners, peak, max and bitrate, one per line. Artist, album
	 * and year are cleared, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					
	            	removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					
					final String nl = System.getProperty("line.separator");				
				    
		            // Compared by identity with StreamMetadata.empty(), not with equals.
		            if (metadata == null || metadata == StreamMetadata.empty()) {
		            	trackInfoTitle = item.title; 
		            	trackInfoShoutcast = ""; 
		            } else { 
		            	StringBuilder titleSb = new StringBuilder();
		            	if (metadata.getTitle().length() > 0) { 
		    		        titleSb.append(item.title);
		    		        titleSb.append(nl).append(nl);
		    		        titleSb.append(metadata.getTitle());
		            	} else { 
		    		        titleSb.append(item.title);
		            	}
		            	trackInfoTitle = titleSb.toString();

	        	        StringBuilder shoutcastSb = new StringBuilder();   
	            		
	        	        String statusText = "";
	        	        // Any nonzero status counts as online.
	        	        if (metadata.status != 0) { 
	            			statusText = Audio248447.this.getString(R.string.metadata_status_online);
	            		} else { 
	            			statusText = Audio248447.this.getString(R.string.metadata_status_offline);
	            		}
	        	        shoutcastSb.append(statusText).append(nl);

	            		String currentListenersText = Audio248447.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
	            		shoutcastSb.append(currentListenersText).append(nl);
	            		
		            	String peakText = Audio248447.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
		            	shoutcastSb.append(peakText).append(nl);

		            	String maxText = Audio248447.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
		            	shoutcastSb.append(maxText).append(nl);
		            	
		            	String bitRateText = Audio248447.this.getString(R.string.metadata_bitrate, metadata.bitrate);
		            	shoutcastSb.append(bitRateText);
	            		trackInfoShoutcast = shoutcastSb.toString();
		            }    			    			    
					
					trackInfoArtist = ""; 
					trackInfoAlbum = ""; 
					trackInfoYear = ""; 
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO_ID);
					
					hasNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem contextMenuItem) {
		// The item id carries the row position and the group id chooses the action;
		// onCreateItemContextMenu adds groups 6 and 1 to 4 this way. An id of -1 goes to the base
		// class.
		int position = contextMenuItem.getItemId();
		if (position == -1) { 
			return super.onContextItemSelected(contextMenuItem);
		}
		
		AudioItem item = null;
		
		switch (contextMenuItem.getGroupId()) { 		
		
		// Resets the row's stored cache progress to 0. If the row is the service's current track
		// on this playlist, playback also seeks to the start.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean changed = false;
				boolean isPlaying = playlist.hasSameId(audioService.getPlaylist()) ? playlist.isCurrentIndex(position) : false;
				if (isPlaying) {
					audioService.startPosition = 0;
					audioService.setAutoAdvance(false);

					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(position), 0);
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
		}			
		
		// Groups 14 and 15 both start playback at the row.
		case 14: {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		
		case 15: {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		
		// Pauses only when the row is the track the service is on for this playlist; any other row
		// does nothing.
		case 16: {
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.hasSameId(audioService.getPlaylist()) ? playlist.isCurrentIndex(position) : false;
				if (isPlaying) {
					audioService.startPosition = 0;
					audioService.setAutoAdvance(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		}	
		
		// Stops only when the row is the current track of this playlist on the service.
		case 17: {
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.hasSameId(audioService.getPlaylist()) ? playlist.isCurrentIndex(position) : false;
				if (isPlaying) {
					audioService.startPosition = 0;
					audioService.setAutoAdvance(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		}
		
		// Downloads a downloadable, non-stream row with autoplay. With the cache service bound the
		// call goes direct; otherwise a DOWNLOAD intent carries the uri and the autoplay flag.
		case 11: { // download and play
			if (playlist != null) { 
				item = playlist.getItem(position); 
				if (item != null && item.isDownloadable() && !item.type.isStream()) {

					if (audioCacheService != null) { 
						audioCacheService.downloadItem(item.uri, false, true);
					} else { 					
						Intent serviceIntent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);	
						serviceIntent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", item.uri); 
						serviceIntent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", true);	
						startService(serviceIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
	        break;			
		}
		
		// Same as download-and-play but with autoplay off.
		case 12: { // download
			if (playlist != null) { 
				item = playlist.getItem(position); 
				if (item != null && item.isDownloadable() && !item.type.isStream()) {

					if (audioCacheService != null) { 
						audioCacheService.downloadItem(item.uri, false, false);
					} else { 					
						Intent serviceIntent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);							

						
						serviceIntent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", item.uri);	
						serviceIntent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", false);				
						startService(serviceIntent);
					}
				}
			}
	        break;			
		}
		
		// Deletes the row's cached copy, direct when bound, otherwise through a DELETE intent with
		// the uri.
		case 19: { // delete
			if (playlist != null) { 
				item = playlist.getItem(position); 
				if (item != null) {
					if (audioCacheService != null) { 
						audioCacheService.deleteItem(item.uri);
					} else { 					
						Intent serviceIntent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);							
						serviceIntent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", item.uri);
						
						startService(serviceIntent);								
					}
				}
			}
	        break;			
		}
		
		// Cancelling a download needs the bound cache service; unbound, nothing happens.
		case 13: { // cancel download
			if (playlist != null) {
				if (audioCacheService != null) { 
					item = playlist.getItem(position); 
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				} 
			}
	        break;			
		}			
		
		// Ringtone, notification and alarm each need write-settings access first on Android M and
		// later, then the storage permission. The group id is reused as request code 1, 2 or 3.
		case 1: { // Ringtone 
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;			
		}
		case 2: { // Notification sound
			if (notificationAllowed) {
				
				if (canWriteSettings()) {
					saveRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;			
		}			
		case 3: { // Alarm sound 
			if (alarmAllowed) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(3, position);
				} else { 
					requestWriteSettingsPermission(3, position);
				}								
			}
			break;			
		}
		
		// Builds the same text as buildNowPlayingText for the chosen row, falls back to the app
		// label when that is empty, and sends it as plain text.
		case 4: { // Share
			if (shareAllowed) {
				Intent intent = null;

				if (playlist != null) {
					item = playlist.getItem(position); 
					if (item != null) {
						String trackName = "";
						
						if (item != null) {
							if (item.title != null && item.title.length() > 0) {
								String performer = item.performer;
								String composer = item.composer;
								String year = item.year;
								
								boolean hasPerformer = performer != null && performer.length() > 0;
								boolean hasComposer = composer != null && composer.length() > 0;
								boolean hasYear = year != null && year.length() > 0;
								
								trackName = item.title;
								
								if (hasPerformer || hasComposer || hasYear) {
									trackName += " (";
								
									if (hasPerformer) {
										trackName += performer;
									
										if (hasComposer) {
											trackName += ", " + composer;
										}
										if (hasYear) {
											trackName += ", " + year;
										}
									} else if (hasComposer) {
										trackName += composer;
									
										if (hasYear) {
											trackName += ", " + year;
										}
									} else if (hasYear) {
										trackName += year;
									}
									trackName += ")";
								}
								if (item.isUrl()) {
									if (trackName.length() > 0) {
										trackName += " ";
									}
									trackName += item.uri;
								}
							} else if (item.uri != null && item.uri.length() > 0) {
								trackName = item.uri;
							}
						}

						String nowPlayingText = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";

						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
						}					
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
		}
		
		// Stores the row's item and shows the progress dialog; its onPrepareDialog starts the
		// fetch.
		case 6: { // Show Track Details
			if (playlist != null) {
				item = playlist.getItem(position); 
				if (item != null) {
					item.type.isStream();
					pendingTrackItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			break;			
		}
		
		default:
			return super.onContextItemSelected(contextMenuItem);
		}
		return true;
	}
    
    /**
     * Running metadata task, cleared when it reports through showTrackInfo or is cancelled.
     */
    Fetcher trackInfoTask;


	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; a valid row starts playing at once.
		if (position >= 0) {
			playTrackAt(position);	
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses the action as group id and the row position as item id, which
	 * onContextItemSelected unpacks. The track-info entry appears only for a real item, and the
	 * ringtone entry only on a device with a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) { 
			menu.setHeaderTitle(item.title); 
			menu.add(6, position, 0, R.string.audio_context_menu_track_info); 
		}
		else { 
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneAllowed) {
			if (hasPhoneService()) { 
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}		
	}
}
