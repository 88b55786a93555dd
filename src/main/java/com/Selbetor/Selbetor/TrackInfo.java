/*
 * Holds a track's artist, album and year, stored exactly as the constructor receives them and
 * fixed afterwards.
 */
package com.Selbetor.Selbetor;

/** The tags read from a track. */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
