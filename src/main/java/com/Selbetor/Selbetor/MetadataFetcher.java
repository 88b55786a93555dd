/*
 * Derives a stream's status page address and reads that page over HTTP into a string that
 * StreamMetadata parses. StreamMetadataTask calls readStatusPage off the main thread and turns its
 * exceptions into the codes below.
 */
package com.Selbetor.Selbetor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page that a stream's server publishes at /7.html beside the stream. The codes
 * that a failure carries: -1 the page is not a status page, -2 the page could not be read (no
 * answer, or an HTTP error), -3 a status page whose counts are not numbers.
 */
public final class MetadataFetcher {
	static final int NOT_A_STATUS_PAGE = -1;
	static final int UNREADABLE = -2;
	static final int BAD_COUNTS = -3;

	/** What a stream metadata task delivers; after a failure onMetadata gets StreamMetadata.empty(). */
	public interface FetchListener {
		void onMetadata(StreamMetadata metadata);

		/** page is the stream's address whose status page failed, code one of the codes above. */
		void onFailure(String page, int code);
	}

	private MetadataFetcher() {
	}

	static String readStatusPage(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection)page.openConnection();
		// Servers answer a player's agent with the stream itself.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			// Any status other than 200 becomes an IOException, which StreamMetadataTask reports
			// as UNREADABLE.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Stops reading once 65536 bytes are held, so a large answer is cut; the last read can
			// add up to one more 4096-byte buffer.
			while (out.size() < 65536 && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString(StandardCharsets.UTF_8.name());
		} finally {
			connection.disconnect();
		}
	}
}
