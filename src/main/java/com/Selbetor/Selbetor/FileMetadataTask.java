/*
 * Reads a track's artist, album and year on a worker thread and hands the result to the callback
 * on the main thread. A failed read is delivered as null, the same as a track without tags.
 */
package com.Selbetor.Selbetor;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track file; executed with its path or address. */
public class FileMetadataTask extends Fetcher<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public FileMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	/** Artist, album and year, or null when the track has none of them. */
	static TrackInfo tags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An address with a scheme uses the overload that takes request headers, here an empty
			// map; a plain path uses the file overload.
			if (paths[0].contains("://")) {
				retriever.setDataSource(paths[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(paths[0]);
			}
			return tags(retriever);
		} catch (RuntimeException e) {
			// A bad path or a source that cannot be opened comes back as null rather than failing
			// the task.
			return null;
		} finally {
			// release declares IOException, so it is caught here; it runs on every path, so the
			// retriever is released after failures too.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
