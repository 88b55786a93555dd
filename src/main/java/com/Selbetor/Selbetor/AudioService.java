package com.Selbetor.Selbetor;

/**
 * The player service.
 */
public class AudioService {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }
}
