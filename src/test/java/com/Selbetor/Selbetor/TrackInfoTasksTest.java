/*
 * Tests the background tasks behind the track info: StreamMetadataTask fetches a status page from
 * a local HttpServer and reports to a FetchListener, while AssetMetadataTask and FileMetadataTask
 * read tags through the shadow MediaMetadataRetriever and pass a TrackInfo or null to a
 * TrackInfoCallback. Both kinds of callback append to one list, whose order the tests assert.
 * finish polls a task and idles the main looper so its result callbacks run on the test thread.
 */
package com.Selbetor.Selbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The stream status fetch and the tag readers behind the track-info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private HttpServer server;
	/**
	 * Comma-separated status fields; the first test maps them as 12 current, 1 status, 40 peak,
	 * 100 max, 9 unique and 128 bitrate listeners, with everything after the sixth comma, its own
	 * comma included, as the title.
	 */
	private String page = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
	/**
	 * Written on the test thread and read on the server's handler thread, hence volatile.
	 */
	private volatile boolean slow;
	/**
	 * Holds a slow response until counted down, either by the cancel test or by tearDown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Object> delivered = new ArrayList<Object>();

	private final MetadataFetcher.FetchListener listener = new MetadataFetcher.FetchListener() {
		@Override
		public void onMetadata(StreamMetadata metadata) {
			delivered.add(metadata);
		}

		@Override
		public void onFailure(String failedPage, int code) {
			delivered.add(failedPage + " " + code);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; stream() reads it back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The stream URL's path is "/;stream.mp3", yet only /7.html is answered, so the tests pass
		// only if the task derives this status page from the stream URL.
		server.createContext("/7.html", exchange -> {
			if (slow) {
				try {
					// The wait is bounded, so a missed countDown delays the handler by at most
					// five seconds.
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// answers at once
				}
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The content length is the byte count, not the character count.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Releases any handler still blocked in slow mode before the server stops.
		release.countDown();
		server.stop(0);
	}

	private String stream() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// Gives up after 250 rounds of 20 ms, about five seconds, without failing; the assertions
		// that follow then fail instead.
		for (int i = 0; i < 250 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theStatusPageReachesTheListener() throws Exception {
		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(stream());
		finish(task);
		StreamMetadata metadata = (StreamMetadata)delivered.get(0);
		assertEquals(1, metadata.status);
		assertEquals(12, metadata.currentListeners);
		assertEquals(9, metadata.uniqueListeners);
		assertEquals(40, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Artist - Song, live", metadata.getTitle());
	}

	@Test
	public void otherPagesFailWithTheirCodeThenGiveEmptyMetadata() throws Exception {
		page = "<html><body><h1>Not here</h1></body></html>";
		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(stream());
		finish(task);
		// A page without the comma-separated fields is reported as failure code -1 for the stream
		// URL, then the shared empty metadata instance is delivered.
		assertEquals(stream() + " -1", delivered.get(0));
		assertSame(StreamMetadata.empty(), delivered.get(1));

		delivered.clear();
		page = "<html><body>a,1,b,c,d,e,Song</body></html>";
		task = new StreamMetadataTask(listener);
		task.execute(stream());
		finish(task);
		// Non-numeric fields give failure code -3; only the first delivery is checked here.
		assertEquals(stream() + " -3", delivered.get(0));
	}

	@Test
	public void aCancelledFetchDeliversNothing() throws Exception {
		slow = true;
		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(stream());
		// Cancelled while the handler is still blocked, then released so the fetch can end;
		// neither listener method may be called.
		task.cancel(true);
		release.countDown();
		finish(task);
		assertTrue(task.isCancelled());
		assertTrue(delivered.isEmpty());
	}

	@Test
	public void tagTasksGiveTheRegisteredTagsOrNull() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio248447/tone_1.wav");
		// The shadow keys registered tags by data source, so these must match the descriptor,
		// offset and length the task hands to the retriever.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		TrackInfoCallback callback = info -> delivered.add(info);
		AssetMetadataTask assetTask = new AssetMetadataTask(callback);
		assetTask.execute(afd);
		finish(assetTask);
		TrackInfo info = (TrackInfo)delivered.get(0);
		assertEquals("Tuner", info.artist);
		assertEquals("Tones", info.album);
		assertEquals("2026", info.year);

		FileMetadataTask fileTask = new FileMetadataTask(callback);
		// No tags are registered for this path, so the callback receives null, and the size check
		// proves it was called exactly once.
		fileTask.execute("/sdcard/untagged.mp3");
		finish(fileTask);
		assertEquals(2, delivered.size());
		assertNull(delivered.get(1));
	}
}
