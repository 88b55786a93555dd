/*
 * Downloads remote tracks one at a time on a single worker thread into files named from the
 * address, and keeps one CacheItem record per address in a concurrent map. Every change to a
 * record rewrites the whole set, as one JSON object keyed by address, into the file given to
 * requestSave; until requestSave is called, save does nothing. A download can be stopped by
 * address through a shared set that the copy loop checks after every read. A finished download can
 * start the player with a PLAY intent. Screens call the public methods through the binder, or send
 * DOWNLOAD and DELETE intents.
 */
package com.Selbetor.Selbetor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download cache: fetches remote tracks over HTTP on a worker thread into the app's cache
 * folder and keeps a CacheItem per address. requestSave names the file in the app's files folder
 * that the records are read from and kept in.
 */
public class AudioCacheService extends Service {

	private static final String ACTION = "com.Selbetor.Selbetor.AudioCache.action.";
	/**
	 * Same extra prefix as AudioService uses, so FROM_URI means the same thing in both services.
	 */
	private static final String EXTRA = "com.Selbetor.Selbetor.extra.";

	private final ServiceBinder binder = new ServiceBinder(this);
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * Addresses whose download should stop. downloadItem removes an address again, and the worker
	 * thread reads the set between buffer writes.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
	/**
	 * A single thread, so queued downloads run strictly one after another in the order they were
	 * queued.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Null until requestSave is called; while it is null, no record is written.
	 */
	private String saveFile;

	/** The file a track is downloaded to. */
	static File cacheFile(Context context, String uri) {
		// Falls back to the internal cache folder when there is no external cache dir.
		File folder = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		// The name joins the address's hashCode in hex with its length; for example, a hash of 255
		// and a length of 30 give audio_ff_30. The same address always maps to the same file.
		return new File(folder, "audio_" + Integer.toHexString(uri.hashCode()) + "_" + uri.length());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		String uri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
		if (uri != null && (ACTION + "DOWNLOAD").equals(action)) {
			downloadItem(uri, false, intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		} else if (uri != null && (ACTION + "DELETE").equals(action)) {
			deleteItem(uri);
		}
		// With START_NOT_STICKY the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow drops downloads still waiting in the queue and interrupts the one that is
		// running.
		worker.shutdownNow();
		super.onDestroy();
	}

	public boolean containsItem(String uri) {
		return items.containsKey(uri);
	}

	public CacheItem getItem(String uri) {
		return items.get(uri);
	}

	public String getFilePath(String uri) {
		return cacheFile(this, uri).getPath();
	}

	/**
	 * The first time an address is seen, this creates a STOPPED record that is not downloaded.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public void setDownloaded(String uri, boolean downloaded) {
		itemFor(uri).downloaded = downloaded;
		save();
	}

	public void setStatus(String uri, CacheItem.CacheState state) {
		itemFor(uri).state = state;
		save();
	}

	/**
	 * Like the other setters, this rewrites the whole record file on every call, including each
	 * progress update.
	 */
	public void setProgress(String uri, int progress) {
		itemFor(uri).progress = progress;
		save();
	}

	/**
	 * Queues the download of uri. A downloaded item is fetched again only when replace is set.
	 * With autoplay the player plays the track once it is here.
	 */
	public void downloadItem(final String uri, boolean replace, final boolean autoplay) {
		final CacheItem item = itemFor(uri);
		// The download is skipped only when the record says downloaded and the file still exists;
		// a missing file is fetched again even without replace.
		if (item.downloaded && !replace && cacheFile(this, uri).exists()) {
			return;
		}
		// Clears any earlier cancel so this new request is not stopped as soon as it starts.
		cancelled.remove(uri);
		item.state = CacheItem.CacheState.QUEUED;
		save();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread. On failure or cancel the record is left as it was,
				// apart from any change cancelDownload made.
				if (download(uri)) {
					item.downloaded = true;
					item.state = CacheItem.CacheState.STOPPED;
					save();
					if (autoplay) {
						// Uses AudioService's PLAY action with the FROM_URI extra, so the player
						// finds the track by its address.
						Intent play = new Intent("com.Selbetor.Selbetor.audio.action.PLAY", null, AudioCacheService.this, AudioService.class);
						startService(play.putExtra(EXTRA + "FROM_URI", uri));
					}
				}
			}
		});
	}

	private boolean download(String uri) {
		File target = cacheFile(this, uri);
		// Data goes to the .part file and is renamed only when complete, so the final name never
		// holds a half-written track that the player could pick up.
		File part = new File(target.getPath() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
			try {
				// Any response other than 200 counts as a failure.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					int n;
					// Cancellation is checked after each read, so a cancelled download stops
					// within one 8192-byte buffer.
					while ((n = in.read(buffer)) != -1 && !cancelled.contains(uri)) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			// A cancel that arrives after the last read still discards the data, and a failed
			// rename also counts as a failure.
			if (!cancelled.contains(uri) && part.renameTo(target)) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached on every failure or cancel, so no .part file is left behind.
		part.delete();
		return false;
	}

	public void cancelDownload(String uri) {
		cancelled.add(uri);
		CacheItem item = items.get(uri);
		// Only a QUEUED record is set back to STOPPED; a download that is already running is
		// stopped through the cancelled set.
		if (item != null && item.state == CacheItem.CacheState.QUEUED) {
			item.state = CacheItem.CacheState.STOPPED;
			save();
		}
	}

	/** Removes the downloaded file and the record. */
	public void deleteItem(String uri) {
		// The address is marked cancelled first, so a running download cannot rename a new file
		// into place after this delete.
		cancelled.add(uri);
		cacheFile(this, uri).delete();
		items.remove(uri);
		save();
	}

	/** Reads the records kept in filename, adds the ones not held yet, and keeps them there. */
	public void requestSave(String filename) {
		// Set first, so the save at the end of this method and every later change go to this file.
		saveFile = filename;
		File file = new File(getFilesDir(), filename);
		if (file.exists()) {
			try {
				byte[] data = Files.readAllBytes(file.toPath());
				JSONObject records = new JSONObject(new String(data, StandardCharsets.UTF_8));
				for (Iterator<String> keys = records.keys(); keys.hasNext();) {
					String uri = keys.next();
					JSONObject record = records.getJSONObject(uri);
					// A record already held in memory wins over the stored one for the same
					// address.
					if (!items.containsKey(uri)) {
						CacheItem item = new CacheItem();
						item.downloaded = record.getBoolean("downloaded");
						item.state = CacheItem.CacheState.valueOf(record.getString("state"));
						item.progress = record.getInt("progress");
						items.put(uri, item);
					}
				}
			} catch (IOException | JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		save();
	}

	/**
	 * synchronized because both the worker thread and callers save; each call writes the whole
	 * map.
	 */
	private synchronized void save() {
		if (saveFile == null) {
			return;
		}
		try {
			JSONObject records = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				records.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded)
						.put("state", item.state.name()).put("progress", item.progress));
			}
			// FileOutputStream truncates the file, so it only ever holds the latest snapshot.
			OutputStream out = new FileOutputStream(new File(getFilesDir(), saveFile));
			try {
				out.write(records.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}
}
