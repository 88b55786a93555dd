/*
 * Owns one MediaPlayer, created on first use and reset for every track, and plays the current item
 * of the playlist set through setPlaylist. playCurrent picks the source (an asset, a cached
 * download or the address) and prepares it asynchronously; onPrepared then starts playback, and
 * onCompletion either advances the playlist or stops. Every state change goes through setState,
 * which copies it into the playlist and broadcasts it. Commands arrive as intents in
 * onStartCommand, while bound screens call the public getters and setters directly.
 */
package com.Selbetor.Selbetor;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the current track of the playlist it is handed with MediaPlayer, moves on by
 * the playlist's repeat mode and order when a track ends, and broadcasts its state, the now
 * playing text, seeks, track changes and errors. Screens bind with the START action and command
 * it with the play, pause, stop, next and previous actions.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.Selbetor.Selbetor.audio.action.";
	private static final String BROADCAST = "com.Selbetor.Selbetor.broadcast.";
	/**
	 * Same extra prefix as AudioCacheService, so FROM_URI names a track the same way in both.
	 */
	private static final String EXTRA = "com.Selbetor.Selbetor.extra.";

	/** Where in milliseconds the next track to be prepared starts; it is 0 again once used. */
	public int startPosition;

	private final ServiceBinder binder = new ServiceBinder(this);
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only between onPrepared and the next reset; position, duration and seekTo depend on it
	 * because the player must be prepared for those calls.
	 */
	private boolean prepared;
	private boolean streaming;
	/**
	 * When set, setPlaylist starts the new playlist's current track at once.
	 */
	private boolean autoAdvance;
	private String nowPlayingText = "";

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			// TRACK_INDEX defaults to -1; a FROM_URI extra, when there is a playlist, replaces it
			// with the index found for that address.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (playlist != null && uri != null) {
				index = playlist.indexOf(uri);
			}
			// Resumes instead of restarting when paused and the request names no track or the
			// paused one. Example: paused on index 2, a PLAY with index 2 or no index resumes,
			// while index 3 starts track 3 from its beginning.
			if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
				player.start();
				setState(PlaybackState.Playing);
			} else if (playlist != null) {
				playlist.setCurrentIndex(index);
				playCurrent();
			}
		} else if (getPauseAction().equals(action)) {
			// Ignored unless playing, so a pause during Preparing has no effect and onPrepared
			// still starts playback.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// MANUAL marks a user skip, unlike the AUTOMATIC move in onCompletion; when next
			// returns false nothing changes.
			if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL)) {
				playCurrent();
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			// Release frees the player's resources, and the field is cleared so nothing uses the
			// released player.
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** With auto advance on, the current track of the new playlist starts at once. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoAdvance && playlist != null && playlist.getCurrentItem() != null) {
			playCurrent();
		}
	}

	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** Plays from an address rather than from the assets or a downloaded file. */
	public boolean isStreaming() {
		return streaming;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** Milliseconds into the track, -1 when no track is prepared. */
	public int getPosition() {
		// Guarded by prepared because the player only reports position and length once it has been
		// prepared.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, -1 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			// A seek before preparation is dropped, with no broadcast.
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// The repeat mode lives in the playlist, so nothing is stored when there is none, and the
		// mode goes with the playlist when it is replaced.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistOrder getPlaylistOrder() {
		return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	/**
	 * Prepares the current track: an asset from the playlist's folder, a downloaded file from the
	 * cache, or else the track's address.
	 */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		if (player == null) {
			// The service itself receives the prepared, completion and error callbacks of its
			// single player.
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		// reset returns the player to idle so a new data source can be set; prepared and streaming
		// are cleared with it.
		player.reset();
		prepared = false;
		streaming = false;
		// Falls back to the address when the title is null or empty.
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		// These go out before the track is opened, so screens update even if opening then fails.
		sendBroadcast(broadcast("TRACK_CHANGED"));
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		try {
			File cached = AudioCacheService.cacheFile(this, item.uri);
			if (item.isAsset()) {
				// An empty folder means the asset is at the root. Example: folder "music" and uri
				// "a.mp3" open "music/a.mp3".
				String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (item.isDownloadable() && cached.exists()) {
				player.setDataSource(cached.getPath());
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
			setState(PlaybackState.Preparing);
			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A missing asset or a player in the wrong state both end here, reporting the
			// exception's message or, when it has none, its text.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void stop() {
		if (player != null) {
			// reset rather than release, so the next playCurrent can reuse the same player.
			player.reset();
		}
		prepared = false;
		setState(PlaybackState.Stopped);
	}

	private void fail(String message) {
		stop();
		sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A value of 0 or less skips the seek.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC marks the move as the end of a track rather than a user skip; when next gives
		// false, the player stops.
		if (playlist != null && playlist.next(Playlist.AdvanceSource.AUTOMATIC)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.player_error, what, extra));
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// PLAYER_TYPE is always 0 from this service.
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private static Intent broadcast(String name) {
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
	}
}
