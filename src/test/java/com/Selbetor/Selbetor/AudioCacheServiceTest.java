/*
 * Tests the download cache against a loopback HTTP server with two endpoints. One sends the whole
 * track at once. The other streams it in 1000-byte chunks and holds each later chunk until the
 * release latch opens, so a download can be cancelled while it is under way. Commands reach the
 * service through onStartCommand or direct calls. Downloads finish on a worker thread, so the
 * tests poll the service's records. The last test shows that records kept under a file name can be
 * read back by a new instance.
 */
package com.Selbetor.Selbetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * All zero except the byte set in setUp, so a file of zeros alone cannot pass the content
	 * check.
	 */
	private static final byte[] TRACK = new byte[20000];
	private HttpServer server;
	private String base;
	/**
	 * firstChunk opens as soon as the slow response has sent one chunk; release holds back each
	 * following chunk, for up to five seconds each.
	 */
	private final CountDownLatch firstChunk = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		TRACK[1] = 7;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.sendResponseHeaders(200, TRACK.length);
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			// A length of 0 makes the server use chunked transfer, so the client learns no size in
			// advance.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			try {
				// Up to 200 chunks of 1000 bytes, which is 200000 bytes in all and more than
				// TRACK's length; once release opens, the rest flows without waiting.
				for (int i = 0; i < 200; i++) {
					body.write(TRACK, 0, 1000);
					body.flush();
					firstChunk.countDown();
					release.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException | java.io.IOException e) {
				// the client went away
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// Opening release before stop means a slow handler still in its loop does not wait out its
		// five-second timeouts.
		release.countDown();
		server.stop(0);
	}

	private void command(String action, String uri) {
		// Delivered to onStartCommand directly, where a startService call would be handled; the
		// action suffix chooses DOWNLOAD or DELETE.
		service.onStartCommand(new Intent("com.Selbetor.Selbetor.AudioCache.action." + action)
				.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", uri), 0, 1);
	}

	/**
	 * Polls for up to about 5 seconds and returns quietly on timeout, leaving the caller's
	 * assertion to fail.
	 */
	private void awaitDownloaded(String uri) throws InterruptedException {
		for (int i = 0; i < 100 && !(service.containsItem(uri) && service.getItem(uri).downloaded); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void downloadWritesTheFileAndDeleteRemovesIt() throws Exception {
		String uri = base + "/track.mp3";
		command("DOWNLOAD", uri);
		awaitDownloaded(uri);
		assertTrue(service.getItem(uri).downloaded);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));

		command("DELETE", uri);
		assertFalse(service.containsItem(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		String slow = base + "/slow.mp3";
		service.downloadItem(slow, false, false);
		assertTrue(firstChunk.await(5, TimeUnit.SECONDS));
		// firstChunk guarantees the transfer is already under way when it is cancelled.
		service.cancelDownload(slow);
		// Lets the server carry on, so the cancelled read can end.
		release.countDown();
		// The worker takes one download at a time, so this one ends after the cancelled one.
		String after = base + "/track.mp3";
		service.downloadItem(after, false, false);
		awaitDownloaded(after);
		assertTrue(service.getItem(after).downloaded);
		assertFalse(service.getItem(slow).downloaded);
		assertFalse(new File(service.getFilePath(slow)).exists());
		// Neither the finished file nor a file with the .part suffix may be left behind.
		assertFalse(new File(service.getFilePath(slow) + ".part").exists());
	}

	@Test
	public void requestSaveKeepsTheRecordsForTheNextInstance() {
		// Once a file name is set, later changes are kept under it. A new instance knows nothing
		// of them until it calls requestSave with the same name, which reads the records back.
		service.requestSave("Audio248447_cache.dat");
		service.setDownloaded("http://a/1.mp3", true);
		service.setStatus("http://a/1.mp3", CacheItem.CacheState.PAUSED);
		service.setProgress("http://a/1.mp3", 1234);

		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(next.containsItem("http://a/1.mp3"));
		next.requestSave("Audio248447_cache.dat");
		CacheItem item = next.getItem("http://a/1.mp3");
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertEquals(1234, item.progress);
	}
}
