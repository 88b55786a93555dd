/*
 * Holds the listener counts, bitrate and song title read from a status page, and only fromHtml
 * fills them in. empty() returns one shared instance whose numbers are 0 and whose title is "".
 */
package com.Selbetor.Selbetor;

/**
 * What a stream's server says of it on its status page: the body of its /7.html, one line
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	/** Nonzero while the server has a source. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String title = "";

	/** The one instance that stands for no metadata; the screens compare it by identity. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** The song playing now, "" when the server names none. */
	public String getTitle() {
		return title;
	}

	/**
	 * Parses a status page. Throws IllegalArgumentException for a page without a status line
	 * and NumberFormatException for one whose counts are not numbers.
	 */
	public static StreamMetadata fromHtml(String html) {
		// Drops everything up to and including the body tag and everything from its closing tag
		// on, ignoring case and line breaks: "<html><body>3,1,10,100,5,128,A - Song</body></html>"
		// leaves "3,1,10,100,5,128,A - Song".
		String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
		// The limit of 7 keeps commas inside the title, so a title "Song, Live" stays whole in the
		// last field.
		String[] fields = body.split(",", 7);
		// Fewer than six fields, or markup left in the body, means there is no status line;
		// exactly six fields is a page with no title.
		if (fields.length < 6 || body.indexOf('<') >= 0) {
			throw new IllegalArgumentException("Not a status page");
		}
		StreamMetadata metadata = new StreamMetadata();
		metadata.currentListeners = Integer.parseInt(fields[0].trim());
		metadata.status = Integer.parseInt(fields[1].trim());
		metadata.peakListeners = Integer.parseInt(fields[2].trim());
		metadata.maxListeners = Integer.parseInt(fields[3].trim());
		metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
		metadata.bitrate = Integer.parseInt(fields[5].trim());
		metadata.title = fields.length > 6 ? fields[6].trim() : "";
		return metadata;
	}
}
