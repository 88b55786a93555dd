/*
 * Tests the Audio248447 playlist manager by sending it intents and reading the broadcasts it sends
 * back. EXPAND fills the current playlist from four resource arrays and can save it to a JSON
 * file. LOAD reads that file back, subject to a maximum age. SAVE and CANCEL report failures
 * through a STATUS extra and through readStatus. The current playlist is static on the manager
 * class, and broadcasts pile up on the shadow application during a test, so each helper reads the
 * latest one. One test builds a playlist from an M3U list served over loopback HTTP. The last test
 * sends LOAD to every manager with the same unreadable file.
 */
package com.Selbetor.Selbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Drives Audio248447_PlaylistManager through its intents, as the screen sends them, and every
 * manager where they all answer alike.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio248447PlaylistManagerTest {
	/**
	 * Actions and broadcasts start with this screen-specific prefix followed by action. or
	 * broadcast.; the extras use EXTRA, which carries no screen number, so one EXTRA serves every
	 * manager in the all-managers test.
	 */
	static final String PREFIX = "com.Selbetor.Selbetor.Audio248447.PlaylistManager.";
	static final String EXTRA = "com.Selbetor.Selbetor.PlaylistManager.extra.";
	/**
	 * Name under the app's files directory that EXPAND saves to and LOAD reads; the tests look for
	 * it through getFilesDir.
	 */
	static final String FILE = "Audio248447_playlist.json";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static on the manager, so without this reset it would carry over
		// from one test to the next.
		Audio248447_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Runs one intent synchronously on a fresh service instance and returns the latest broadcast
	 * so far in the test, or null if there is none. Because broadcasts accumulate, an intent that
	 * sends nothing returns whatever an earlier step sent.
	 */
	private Intent handle(Intent intent) {
		Robolectric.buildIntentService(Audio248447_PlaylistManager.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	private Intent action(String action) {
		// An explicit intent aimed at the manager class, whose action is PREFIX plus action. plus
		// the name.
		return new Intent(PREFIX + "action." + action, null, app, Audio248447_PlaylistManager.class);
	}

	private Intent load(long maxAge) {
		// maxAge is in milliseconds: 86400000 is one day, and 0 turns the age check off, as the
		// stale test shows.
		return action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** EXPAND as the screen sends it, on the empty playlist it registers first. */
	private Intent expand() {
		// A builder made from an Activity starts empty; only cacheId is set before the result
		// becomes the manager's current playlist for EXPAND to fill.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Robolectric.buildActivity(Activity.class).get());
		builder.cacheId = "Audio248447/playlist_728356_591227_248447";
		Audio248447_PlaylistManager.setCurrentPlaylist(builder.build());
		// The four arrays give files, titles, descriptions and track types in parallel.
		// SAVE_AFTER_EXPANDING makes the manager also write FILE, which sends a second broadcast.
		return handle(action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio248447_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio248447_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio248447_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio248447_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	@Test
	public void expandSavesAndAFreshFileLoads() {
		expand();
		// expand returns only the last broadcast, so the whole list is read here to check that
		// EXPANDED comes before SAVED.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
		Playlist expanded = Audio248447_PlaylistManager.getCurrentPlaylist();
		// Three tones and the one that more_tones.m3u names.
		assertEquals(4, expanded.size());
		assertEquals("Fourth tone", expanded.getItem(3).title);
		assertTrue(expanded.getItem(3).isAsset());
		assertTrue(new File(app.getFilesDir(), FILE).exists());

		// Clearing the in-memory playlist means the checks below can only pass if the playlist
		// really came from the file.
		Audio248447_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = handle(load(86400000L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		Playlist playlist = Audio248447_PlaylistManager.getCurrentPlaylist();
		assertTrue(playlist.hasSameTracks(expanded));
		// The loaded folder equals the first path segment of the cacheId set in expand.
		assertEquals("Audio248447", playlist.folder);
		// A one-day maximum age on a file written moments ago leaves FRESH recorded for
		// readStatus.
		assertEquals(PlaylistStatus.FRESH, Audio248447_PlaylistManager.readStatus(app));
	}

	@Test
	public void staleAndMissingFilesAreNotLoaded() throws Exception {
		// With no file written yet, LOAD answers NOT_LOADED and puts NOT_FOUND in the STATUS
		// extra.
		Intent missing = handle(load(86400000L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		expand();
		File file = new File(app.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Only the timestamp is moved two days back, so a one-day maximum age finds the file stale
		// while its tracks stay readable.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		Intent stale = handle(load(86400000L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		// A maximum age of 0 skips the check.
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", handle(load(0L)).getAction());
	}

	@Test
	public void aListAtAnAddressExpandsIntoStreamsAndFiles() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// An extended M3U with two entries: the one with length -1 must become a stream and the
		// one with length 30 a downloadable file, as the assertions check.
		byte[] list = "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n#EXTINF:30,Song\nhttp://127.0.0.1:1/a.mp3\n"
				.getBytes(StandardCharsets.UTF_8);
		server.createContext("/list.m3u", exchange -> {
			exchange.sendResponseHeaders(200, list.length);
			exchange.getResponseBody().write(list);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
			// One track of type playlist whose file is the list's address; build fetches it and
			// puts the list's two entries in place of that one track.
			Playlist playlist = new Playlist.PlaylistBuilder("Audio248447/x", "x")
					.addTracks(new String[] {url}, new String[] {"List"}, new String[] {"d"}, new String[] {"playlist"}).build();
			assertEquals(2, playlist.size());
			assertEquals("Radio", playlist.getItem(0).title);
			assertTrue(playlist.getItem(0).type.isStream());
			assertTrue(playlist.getItem(1).isDownloadable());
		} finally {
			// Done in finally so that a failing assertion still frees the port; 0 means the server
			// does not wait before closing.
			server.stop(0);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aFileThatIsNoPlaylistIsALoadErrorInEveryManager() throws Exception {
		// Each number names a manager class, its action prefix and its playlist file, and every
		// manager must answer unparsable JSON in the same way.
		for (String screen : new String[] {"248447", "248448", "248451", "248464", "248466", "248478", "248480", "248481", "248482", "248496"}) {
			Files.write(new File(app.getFilesDir(), "Audio" + screen + "_playlist.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
			// Loaded by name so that one loop covers every manager; this unchecked cast is why the
			// test suppresses the warning.
			Class<IntentService> manager = (Class<IntentService>)Class.forName("com.Selbetor.Selbetor.Audio" + screen + "_PlaylistManager");
			Robolectric.buildIntentService(manager, new Intent("com.Selbetor.Selbetor.Audio" + screen + ".PlaylistManager.action.LOAD", null, app, manager)
					.putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json")).create().handleIntent();
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			Intent notLoaded = sent.get(sent.size() - 1);
			assertEquals("com.Selbetor.Selbetor.Audio" + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
			// The screen number is the assertion message, so a failure names the manager.
			assertEquals(screen, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void saveWithoutAPlaylistIsAnError() {
		// setUp left no current playlist, so SAVE has nothing to write.
		Intent error = handle(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		// The failure is recorded for readStatus as well as broadcast.
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio248447_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsTheNextLoad() {
		Audio248447_PlaylistManager manager = Robolectric.buildIntentService(Audio248447_PlaylistManager.class).create().get();
		// CANCEL goes to onStartCommand and LOAD straight to onHandleIntent on the same instance,
		// so the cancel is recorded before the load starts and the load ends as CANCELLED_LOADING.
		manager.onStartCommand(action("CANCEL"), 0, 1);
		manager.onHandleIntent(load(0L));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent cancelled = sent.get(sent.size() - 1);
		assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
		assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
		// A cancelled load never sets a current playlist.
		assertNull(Audio248447_PlaylistManager.getCurrentPlaylist());
	}
}
