/*
 * Stages and outcomes of a manager's load, expand and save work, stored and sent by name, so
 * renaming a constant stops saved names from matching.
 */
package com.Selbetor.Selbetor;

/**
 * What a playlist manager last did. The managers keep its name in their preferences and in the
 * STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, STALE, FRESH, NOT_FOUND, LOADING, EXPANDING, SAVING, EXPANDED, SAVED,
	ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
