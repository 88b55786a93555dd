/*
 * Supplies Audio248447's shared playlist screen with this screen's data by overriding its hooks.
 * These are the screen number string, resource ids for the four track arrays and the title, the
 * Audio248451_PlaylistManager class and its static playlist and status calls, and factories for
 * four track-info callbacks bound to this activity. The base class calls these hooks; each returns
 * a fixed value or forwards directly to the manager.
 */
package com.Selbetor.Selbetor;

/**
 * Audio248451's playlist screen: Audio248447's screen on Audio248451's resources, playlist manager
 * and track-info callbacks.
 */
public class Audio248451 extends Audio248447 {

	@Override
	String screenNumber() { return "248451"; }
	@Override
	int trackFilesRes() { return R.array.Audio248451_track_files; }
	@Override
	int trackTitlesRes() { return R.array.Audio248451_track_titles; }
	@Override
	int trackDescriptionsRes() { return R.array.Audio248451_track_descriptions; }
	@Override
	int trackTypesRes() { return R.array.Audio248451_track_types; }
	@Override
	int titleRes() { return R.string.Audio248451_activity_title; }
	@Override
	Class<?> managerClass() { return Audio248451_PlaylistManager.class; }
	/**
	 * The playlist is read and written through static manager methods and is not stored on this
	 * activity.
	 */
	@Override
	Playlist managerPlaylist() { return Audio248451_PlaylistManager.getCurrentPlaylist(); }
	@Override
	void setManagerPlaylist(Playlist p) { Audio248451_PlaylistManager.setCurrentPlaylist(p); }
	@Override
	PlaylistStatus managerStatus() { return Audio248451_PlaylistManager.readStatus(this); }
	/**
	 * The manager's isLoading backs the loading-or-expanding hook, and its isSaving backs the
	 * saving-or-expanding hook below.
	 */
	@Override
	boolean isManagerLoadingOrExpanding() { return Audio248451_PlaylistManager.isLoading(this); }
	@Override
	boolean isManagerExpanding() { return Audio248451_PlaylistManager.isExpanding(this); }
	@Override
	boolean isManagerSavingOrExpanding() { return Audio248451_PlaylistManager.isSaving(this); }
	/**
	 * Every factory call builds a new object bound to this activity and, except for
	 * noItemRunnable, to the given item.
	 */
	@Override
	MetadataFetcher.FetchListener streamListener(AudioItem item) { return new Audio248451_TrackInfoFetchListener(this, item); }
	@Override
	TrackInfoCallback tagCallback(AudioItem item) { return new Audio248451_TrackInfoLoadCallback(this, item); }
	@Override
	Runnable noTagsRunnable(AudioItem item) { return new Audio248451_EmptyTrackInfoRunnable(this, item); }
	@Override
	Runnable noItemRunnable() { return new Audio248451_TrackInfoErrorRunnable(this); }
}
