/*
 * Runs the fetch and parse on a worker thread and keeps the address and a failure code in fields
 * that onPostExecute reads on the main thread; a null result stands for failure.
 */
package com.Selbetor.Selbetor;

import java.io.IOException;

/** Fetches and parses a stream's status page; executed with the stream's address. */
public class StreamMetadataTask extends Fetcher<String, StreamMetadata> {
	private final MetadataFetcher.FetchListener listener;
	private String stream;
	private int failure;

	public StreamMetadataTask(MetadataFetcher.FetchListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		stream = uris[0];
		try {
			return StreamMetadata.fromHtml(MetadataFetcher.readStatusPage(stream));
		} catch (IOException e) {
			failure = MetadataFetcher.UNREADABLE;
		} catch (NumberFormatException e) {
			// NumberFormatException is a subclass of IllegalArgumentException, so this catch has
			// to come before the next one to be reached.
			failure = MetadataFetcher.BAD_COUNTS;
		} catch (IllegalArgumentException e) {
			failure = MetadataFetcher.NOT_A_STATUS_PAGE;
		}
		return null;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		// The failure is reported first and the empty instance follows, so listeners receive
		// onMetadata every time.
		if (metadata == null) {
			listener.onFailure(stream, failure);
			metadata = StreamMetadata.empty();
		}
		listener.onMetadata(metadata);
	}
}
