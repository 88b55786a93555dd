/*
 * A plain mutable record that AudioCacheService keeps for each address and writes to its JSON
 * file.
 */
package com.Selbetor.Selbetor;

/** The download cache's record of one track. */
public class CacheItem {

	/** QUEUED waits for a download; the others follow what the player does with the track. */
	public enum CacheState { QUEUED, PLAYING, STREAMING, STOPPED, PAUSED }

	public boolean downloaded;
	public CacheState state = CacheState.STOPPED;
	/** Where playback of the track stands, in milliseconds. */
	public int progress;
}
