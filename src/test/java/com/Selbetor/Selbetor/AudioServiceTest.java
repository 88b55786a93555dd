/*
 * Tests the player service by giving it commands as intents through onStartCommand and idling the
 * main looper after each one. Every media source reports a length of 1000 ms, so moving the looper
 * 1001 ms forward ends a track, and the tests check what repeat mode and shuffle order pick next.
 * The playlist object is shared with the service, so its current index shows where playback is.
 * Broadcasts are turned into strings of action and extra for easy matching.
 */
package com.Selbetor.Selbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player, commanded by intents as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private Application app;
	private AudioService service;
	private Playlist playlist;
	private ShadowMediaPlayer.MediaInfo info;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every data source reports 1000 ms; keeping the info in a field lets a test schedule an
		// error on it.
		info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> info);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Robolectric.buildActivity(Activity.class).get());
		builder.cacheId = "Audio248447/playlist_728356_591227_248447";
		playlist = builder.fromResources(app, R.array.Audio248447_track_files, R.array.Audio248447_track_titles,
				R.array.Audio248447_track_descriptions, R.array.Audio248447_track_types).build();
		service = Robolectric.buildService(AudioService.class).create().get();
		// The service gets this same playlist object, so tests read its current index directly.
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		// The track index goes with every command; the tests pass -1 for commands that do not name
		// a track.
		service.onStartCommand(new Intent(action).putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> broadcasts(String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String value = intent.getStringExtra(extra);
			// Strips the common broadcast prefix and adds :value only when the extra exists,
			// giving entries such as STATE_CHANGED:Playing.
			values.add(intent.getAction().replace("com.Selbetor.Selbetor.broadcast.", "") + (value != null ? ":" + value : ""));
		}
		return values;
	}

	/** Plays to the end of the current track. */
	private void finishTrack() {
		// 1001 ms is one past the 1000 ms length set in setUp, so the track's completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
	}

	@Test
	public void playReachesPlayingAndAnnouncesTheTrack() {
		send(service.getPlayAction(), 1);
		// The assertion message lists the broadcasts with their error text, to show why playback
		// did not start.
		assertEquals(broadcasts("com.Selbetor.Selbetor.extra.ERROR_MESSAGE").toString(), AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Second tone", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		List<String> sent = broadcasts("com.Selbetor.Selbetor.extra.STATE");
		assertTrue(sent.toString(), sent.contains("STATE_CHANGED:Playing"));
		assertTrue(broadcasts("com.Selbetor.Selbetor.extra.NOW_PLAYING_TEXT").contains("NOW_PLAYING_TEXT_CHANGED:Second tone"));

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		send(service.getNextAction(), -1);
		// Started at index 1, next moves to 2; the two previous steps then come back to the first
		// track.
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		assertEquals("First tone", service.getNowPlayingText());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// A stopped service reports a position of -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void repeatModesDecideWhatFollowsTheLastTrack() {
		int last = playlist.size() - 1;
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), last);
		finishTrack();
		// With repeat off, the end of the last track stops playback and leaves the index at the
		// end.
		assertTrue(service.isStopped());
		assertEquals(last, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), last);
		finishTrack();
		assertTrue(service.isPlaying());
		assertEquals(last, playlist.getCurrentIndex());

		// Changed while the last track is still playing from the repeat-one step, so its end now
		// wraps to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnce() {
		playlist.order = Playlist.PlaylistOrder.SHUFFLE;
		playlist.shuffle();
		send(service.getPlayAction(), 0);
		boolean[] seen = new boolean[playlist.size()];
		// Records the current index before each of size completions; with every slot of seen set
		// after exactly size tracks, no track was skipped or repeated, and the run then stops.
		for (int i = 0; i < playlist.size(); i++) {
			seen[playlist.getCurrentIndex()] = true;
			finishTrack();
		}
		assertTrue(service.isStopped());
		for (boolean played : seen) {
			assertTrue(played);
		}
	}

	@Test
	public void aPlayerErrorIsBroadcast() {
		// An error with codes 1 and -1004 is scheduled 100 ms into the track; idling 200 ms passes
		// that point, and the broadcast message carries both codes.
		info.scheduleErrorAtOffset(100, 1, -1004);
		send(service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(service.isStopped());
		assertTrue(broadcasts("com.Selbetor.Selbetor.extra.ERROR_MESSAGE").contains("ERROR:The player failed (1, -1004)"));
	}
}
