/*
 * Tests the Audio248447 screen the way a user reaches it: opened from the home list, then driven
 * by taps, menu items, context-menu picks and seek-bar moves. The screen only starts services, so
 * after each action Host.run carries out what was started, and the assertions then read the bound
 * player, the views, toasts, started intents or the latest dialog. Some tests first write a
 * playlist file, which the screen then loads in place of its resource list. Track info is fetched
 * off the main thread, so that test polls the main looper until the fetch ends.
 */
package com.Selbetor.Selbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio248447 as a user reaches it from the home list, with the host running its services. */
@RunWith(RobolectricTestRunner.class)
public class Audio248447Test {
	private Host host;
	private Audio248447 screen;

	@Before
	public void setUp() {
		// The manager's current playlist is static; clearing it makes each screen load or expand
		// its list again.
		Audio248447_PlaylistManager.setCurrentPlaylist(null);
		// A new Host per test binds a fresh player and sets the five-second media length again.
		host = new Host();
	}

	private void open() {
		// The screen at position 0 of the home list is Audio248447; the cast fails if that order
		// changes.
		screen = (Audio248447)host.open(0);
	}

	/** A saved playlist with an asset, a live stream and a remote file, as LOAD finds it. */
	private void savePlaylistWithRemoteTracks() throws Exception {
		// Asset, stream and remote file at rows 0, 1 and 2, which the ringtone and download tests
		// pick by index.
		Playlist saved = new Playlist.PlaylistBuilder("Audio248447/playlist_728356_591227_248447", null)
				.addTracks(new String[] {"tone_1.wav", "http://127.0.0.1:1/live", "http://127.0.0.1:1/a.mp3"},
						new String[] {"First tone", "Radio", "Song"}, new String[] {"", "", ""},
						new String[] {"asset", "stream", "file"}).build();
		// Written under the file name the manager loads, so the screen finds this list when it
		// opens.
		new Playlist.PlaylistFile(saved).write(host.app, "Audio248447_playlist.json");
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// A click may only start services, and those run when the host runs them.
		host.run();
	}

	/** Picks a context menu entry: its group is the action, its id the row. */
	private void contextItem(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	@Test
	public void aRowTapPlaysAndTheControlsFollowThePlayer() {
		open();
		RecyclerView recycler = (RecyclerView)screen.findViewById(R.id.recycler);
		// The tap on the second row reaches the player only after host.run delivers the started
		// service.
		recycler.getChildAt(1).performClick();
		host.run();
		assertTrue(host.player.isPlaying());
		assertEquals("Second tone", text(R.id.track_title));
		// Host gives every track 5000 ms, which TimeFormatter shows as 0:05.
		assertEquals("0:05", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));

		click(R.id.pause);
		assertTrue(host.player.isPaused());
		assertTrue(shown(R.id.play));
		click(R.id.play);
		assertTrue(host.player.isPlaying());
		click(R.id.next);
		assertEquals("Third tone", text(R.id.track_title));
		click(R.id.prev);
		// Two steps back from the third track land on the first; one step would stop at the
		// second.
		click(R.id.prev);
		assertEquals("First tone", text(R.id.track_title));

		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true and 2000 ms as the new
		// position.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.run();
		assertEquals(2000, host.player.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void aListReloadedInAnotherOrderKeepsThePlayingTrack() throws Exception {
		// Built directly rather than through the home list, so the same controller can stop and
		// restart the activity.
		ActivityController<Audio248447> controller = Robolectric.buildActivity(Audio248447.class).setup();
		host.run();
		screen = controller.get();
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.run();
		// The screen is stopped before the file changes, so the restart reloads the list from the
		// new file.
		controller.stop();
		host.run();
		// The same three tones with the first two swapped, so the playing Second tone moves from
		// index 1 to index 0.
		Playlist saved = new Playlist.PlaylistBuilder("Audio248447/playlist_728356_591227_248447", null)
				.addTracks(new String[] {"tone_2.wav", "tone_1.wav", "tone_3.wav"}, new String[] {"Second tone", "First tone", "Third tone"},
						new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
		new Playlist.PlaylistFile(saved).write(host.app, "Audio248447_playlist.json");
		controller.restart();
		host.run();
		// Index 1 now holds First tone, so these checks fail if the playing index were kept
		// instead of the playing track.
		assertEquals("Second tone", host.player.getCurrentItem().title);
		assertEquals("Second tone", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatCycleAndAreKeptAfterARestart() {
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

		// A second open builds a new screen; repeat moving on to all tracks and shuffle turning
		// off show that both modes were kept rather than reset.
		open();
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheListeningToText() {
		open();
		// clickMenuItem goes through the options-menu handler, and the share intent comes back as
		// the next started activity.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Nothing has played yet, and the text names the first track.
		assertEquals("Listening to First tone", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		open();
		// Refresh runs the expansion again, which adds the track named in more_tones.m3u: four
		// rows and a SAVED status.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.run();
		assertEquals(PlaylistStatus.SAVED, Audio248447_PlaylistManager.readStatus(screen));
		RecyclerView recycler = (RecyclerView)screen.findViewById(R.id.recycler);
		assertEquals(4, recycler.getAdapter().getItemCount());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsOrSaysItHasNone() throws Exception {
		// Each openFd gives a new descriptor: the tags are registered for the asset's place instead.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// The tags are registered under the same DataSource the screen builds from this asset's
		// offset, so the retriever returns Tuner for it.
		AssetFileDescriptor afd = host.app.getAssets().openFd("Audio248447/tone_1.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
		open();
		contextItem(6, 0);
		host.run();
		// Polls for up to about 5 seconds, idling the main looper so the background result can be
		// delivered, until trackInfoTask is cleared.
		for (int i = 0; i < 250 && screen.trackInfoTask != null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("First tone", ((TextView)info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tuner", ((TextView)info.findViewById(R.id.artist_text)).getText().toString());
		// No album tag was registered, so the album line is hidden rather than shown empty.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

		// Showing this dialog again after the fetch has ended gives the unable toast instead of
		// information.
		screen.showDialog(3);
		host.run();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtonesStartTheServiceButNotForAStream() throws Exception {
		savePlaylistWithRemoteTracks();
		// With storage mounted and both permissions granted, the ringtone request goes ahead and
		// starts the service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		contextItem(1, 0);
		Intent started = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Audio248447", started.getStringExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_FOLDER"));

		// Row 1 is the live stream, which is turned down with a toast.
		contextItem(3, 1);
		host.run();
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAsksTheCacheService() throws Exception {
		savePlaylistWithRemoteTracks();
		open();
		// Row 2 is the remote file; its address goes to the cache service as FROM_URI, and the
		// service itself is not run here.
		contextItem(12, 2);
		Intent started = shadowOf(host.app).getNextStartedService();
		assertEquals("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", started.getAction());
		assertEquals("http://127.0.0.1:1/a.mp3", started.getStringExtra("com.Selbetor.Selbetor.extra.FROM_URI"));
	}

	@Test
	public void theUpArrowReturnsHome() {
		open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The up arrow starts HomeActivity and also finishes this screen.
		assertTrue(screen.isFinishing());
	}
}
