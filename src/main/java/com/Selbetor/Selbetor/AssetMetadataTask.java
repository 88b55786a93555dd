/*
 * Reads the tags of one asset track by pointing a MediaMetadataRetriever at that asset's byte
 * range and reading them through FileMetadataTask.tags. onPostExecute hands the result, which may
 * be null, to the callback.
 */
package com.Selbetor.Selbetor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; executed with its AssetFileDescriptor, which it closes. */
public class AssetMetadataTask extends Fetcher<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are required because an asset descriptor can cover only a
			// slice of a larger file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return FileMetadataTask.tags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Release and close run whether or not the read worked; an IOException from close is
			// only printed.
			try {
				retriever.release();
				files[0].close();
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
