/*
 * Runs playlist jobs as an Android IntentService: LOAD reads a saved playlist file, EXPAND
 * rebuilds the in-memory playlist with tracks taken from four string-array resources, and SAVE
 * writes the current playlist to a file. Each job runs on the worker thread and shares its result
 * through the static currentPlaylist. Each step records a PlaylistStatus in SharedPreferences, so
 * the static query methods can report progress from any context. Outcomes go out as broadcasts. A
 * CANCEL intent is caught in onStartCommand on the main thread and sets flags that the running job
 * and later jobs check.
 */
package com.Selbetor.Selbetor;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248481_PlaylistManager extends IntentService {

	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and is what EXPAND
	 * and SAVE read.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onDestroy and onStartCommand read or write these fields on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the file and builder of the most recent job so cancel and onDestroy can stop them from
	 * another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistBuilder playlistBuilder = null;

	public Audio248481_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super( "Audio248481_PlaylistManager" );
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper c ) {
		return ( getStatus( c ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * Reads the persisted status, so the answer comes from the last setStatus call, even one made
	 * by an earlier instance.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper c ) {
		final PlaylistStatus status = getStatus( c );
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSavingOrExpanding( ContextWrapper c ) {
		final PlaylistStatus status = getStatus( c );
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}

	/**
	 * Returns the parsed playlist only if opening was neither cancelled nor failed and the file is
	 * within maxAge. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves the status as it was when opening was cancelled.
	 */
	private Playlist loadFile( String filename, long maxAge ) {
		playlistFile = new Playlist.PlaylistFile();
		if ( playlistFile != null ) {
			try {
				final long time = System.currentTimeMillis();
				playlistFile.open( this, filename );
				if ( !playlistFile.isCancelled() && !playlistFile.isFailed() ) {
					// If the file's timestamp is later than the current time, age is negative.
					// Such a file counts as stale unless maxAge is zero or less.
					final long age = ( time - playlistFile.timestamp );
					// a maximum age of zero or less accepts a file of any age
					if ( ( maxAge <= 0 ) || ( age >= 0 ) && ( age <= maxAge ) ) {
						Playlist playlist = playlistFile.read( this );
						setStatus( PlaylistStatus.FRESH );
						return playlist;
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				} else if ( playlistFile.isFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return null;
	}

	static PlaylistStatus getStatus( ContextWrapper c ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file and the "STATUS" key must match setStatus, or the status stays
		// UNKNOWN.
		SharedPreferences state = c.getSharedPreferences( "com.Selbetor.Selbetor.Audio248481."+"PlaylistManager", 0 );
		if ( ( state != null ) && state.contains( "STATUS" ) ) {
			// The stored name goes through valueOf, so a name that matches no PlaylistStatus
			// constant throws instead of returning UNKNOWN.
			status = PlaylistStatus.valueOf( state.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	private void savePlaylist( Playlist playlist, String filename ) {
		// Becomes true only after write returns. A null playlist, a null or empty filename, or an
		// IOException leaves it false and ends in ERROR_SAVING plus an error broadcast.
		boolean saving = false;
		if ( playlist != null ) {
			if ( ( filename != null ) && !"".equals( filename ) ) {
				setStatus( PlaylistStatus.SAVING );
				playlistFile = new Playlist.PlaylistFile( playlist );
				if ( playlistFile == null ) {
					return;
				}
				try {
					// lets the IOException handler below compile
					if ( false ) {
						throw ( IOException ) null;
					}
					playlistFile.write( this, filename );
					saving = true;
					setStatus( PlaylistStatus.SAVED );
					final Intent broadcast = ( new Intent() ).setAction( "com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_SAVED" ).addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( broadcast );
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		if ( !saving ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	private void setStatus( PlaylistStatus status ) {
		// The field feeds broadcastError and onDestroy in this instance. The preference copy
		// serves getStatus. commit writes synchronously, so the status is stored before any
		// broadcast that follows.
		this.status = status;
		final SharedPreferences state = getSharedPreferences( "com.Selbetor.Selbetor.Audio248481."+"PlaylistManager", 0 );
		if ( state != null ) {
			SharedPreferences.Editor editor = state.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId ) {
		final Intent broadcast = ( new Intent() ).setAction( "com.Selbetor.Selbetor.Audio248481.PlaylistManager"+".broadcast.ERROR" ).addCategory( Intent.CATEGORY_DEFAULT );
		// Carries the current status name so receivers can tell a cancellation from an error on
		// the same ERROR action.
		broadcast.putExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) {
			broadcast.putExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null ) {
			broadcast.putExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( broadcast );
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A file read or write in progress is marked cancelled only when the status is not SAVING.
		if ( status != PlaylistStatus.SAVING ) {
			if ( ( playlistFile != null ) && ( playlistFile.isReading() || playlistFile.isWriting() ) ) {
				playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
			}
		}
		if ( ( playlistBuilder != null ) && ( playlistBuilder.isStarted() || playlistBuilder.isRunning() ) ) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent callerIntent ) {
		Playlist playlist = null;
		boolean savePlaylistAfterExpanding = false;
		if ( callerIntent != null ) {
			final String action = callerIntent.getAction();
			if ( "com.Selbetor.Selbetor.Audio248481.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				String filename = callerIntent.getStringExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME" );
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms. A file written
				// two hours earlier (age 7,200,000) is accepted, one 25 hours old is STALE.
				long maxAge = callerIntent.getLongExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 );
				if ( ( filename != null ) && !"".equals( filename ) ) {
					playlist = loadFile( filename, maxAge );
					// Cancellation is detected three ways: the flag set by CANCEL, the file's own
					// cancelled state, or a builder from an earlier EXPAND in this instance. Any
					// of them overrides a loaded result.
					if ( cancelled || ( ( playlistFile != null ) && playlistFile.isCancelled() ) || ( ( playlistBuilder != null ) && playlistBuilder.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if ( playlist == null ) {
						final Intent broadcast = ( new Intent() ).setAction( "com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ).addCategory( Intent.CATEGORY_DEFAULT );
						// The status set by loadFile (STALE, NOT_FOUND or ERROR_LOADING) goes with
						// the broadcast so receivers learn why nothing loaded.
						broadcast.putExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.STATUS", status.name() );
						broadcast.putExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( broadcast );
					} else {
						if ( playlist != null ) {
							final Intent broadcast = ( new Intent() ).setAction( "com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_LOADED" ).addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcast.putExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( broadcast );
						}
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if ( "com.Selbetor.Selbetor.Audio248481.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// EXPAND works on whatever playlist LOAD or setCurrentPlaylist last stored.
				// Without one it reports ERROR_EXPANDING with no id.
				final Playlist inputPlaylist = currentPlaylist;
				if ( inputPlaylist != null ) {
					final String playlistId = inputPlaylist.id;
					// Each extra names a string-array resource. The arrays are passed together to
					// addTracks, so they are read as parallel lists of track data.
					int filesRes = callerIntent.getIntExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesRes = callerIntent.getIntExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsRes = callerIntent.getIntExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesRes = callerIntent.getIntExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String filename = callerIntent.getStringExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME" );
					// A null filename passes this check. The later save then ends in ERROR_SAVING.
					if ( !"".equals( filename ) && callerIntent.getBooleanExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) {
						savePlaylistAfterExpanding = true;
					}
					// A CANCEL that arrived before this job started stops it here, before any
					// resources are read.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, inputPlaylist.id );
						return;
					} else {
						final Resources resources = getResources();
						if ( resources != null ) {
							// The builder keeps the input playlist's id and name and copies its
							// creator, title, description and info, so only the tracks come from
							// resources.
							playlistBuilder = new Playlist.PlaylistBuilder( inputPlaylist.id, inputPlaylist.name );
							if ( playlistBuilder != null ) {
								String[] files = resources.getStringArray( filesRes );
								String[] titles = resources.getStringArray( titlesRes );
								String[] descriptions = resources.getStringArray( descriptionsRes );
								String[] trackTypes = resources.getStringArray( trackTypesRes );
								final Playlist.PlaylistBuilder builder = playlistBuilder;
								builder.creator = inputPlaylist.creator;
								builder.title = inputPlaylist.title;
								builder.description = inputPlaylist.description;
								builder.info = inputPlaylist.info;
								playlist = builder.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// The builder is checked for cancellation after build, so a cancel during
					// addTracks discards the result instead of replacing currentPlaylist.
					if ( ( playlistBuilder != null ) && playlistBuilder.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if ( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						if ( playlist != null ) {
							final Intent broadcast = ( new Intent() ).setAction( "com.Selbetor.Selbetor.Audio248481.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ).addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcast.putExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							sendBroadcast( broadcast );
						}
						// Saving runs only after currentPlaylist is replaced and PLAYLIST_EXPANDED
						// has been sent, so a failed save still leaves the expanded playlist in
						// memory.
						if ( savePlaylistAfterExpanding ) {
							savePlaylist( playlist, filename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( "com.Selbetor.Selbetor.Audio248481.PlaylistManager.action.SAVE".equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// A missing current playlist or filename is passed through, and savePlaylist turns
				// it into ERROR_SAVING.
				savePlaylist( currentPlaylist, callerIntent.getStringExtra( "com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME" ) );
			} else if ( "com.Selbetor.Selbetor.Audio248481.PlaylistManager.action.CANCEL".equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Handled here rather than in onHandleIntent, because IntentService queues intents one at
		// a time. A queued CANCEL would only run after the job it is meant to stop.
		if ( ( intent != null ) && "com.Selbetor.Selbetor.Audio248481.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			cancelled = true;
			if ( playlistFile != null ) {
					playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCELLED;
			}
			if ( playlistBuilder != null ) {
				playlistBuilder.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels a running builder. The CANCEL intent
			// still goes to super and is queued, but onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

}
