/*
 * Supplies Audio248447's shared playlist screen with this screen's data by overriding its hooks.
 * These are the screen number string, resource ids for the track arrays and title, the
 * Audio248466_PlaylistManager class and its static calls, and factories for four track-info
 * callbacks bound to this activity. Each hook returns a fixed value or forwards directly to the
 * manager.
 */
package com.Selbetor.Selbetor;

/**
 * Audio248466's playlist screen: Audio248447's screen on Audio248466's resources, playlist manager
 * and track-info callbacks.
 */
public class Audio248466 extends Audio248447 {

	@Override
	String screenNumber() { return "248466"; }
	@Override
	int trackFilesRes() { return R.array.Audio248466_track_files; }
	@Override
	int trackTitlesRes() { return R.array.Audio248466_track_titles; }
	@Override
	int trackDescriptionsRes() { return R.array.Audio248466_track_descriptions; }
	@Override
	int trackTypesRes() { return R.array.Audio248466_track_types; }
	@Override
	int titleRes() { return R.string.Audio248466_activity_title; }
	@Override
	Class<?> managerClass() { return Audio248466_PlaylistManager.class; }
	/**
	 * The playlist goes through the manager's static getCachedPlaylist and setCachedPlaylist and
	 * is not kept on this activity.
	 */
	@Override
	Playlist managerPlaylist() { return Audio248466_PlaylistManager.getCachedPlaylist(); }
	@Override
	void setManagerPlaylist(Playlist p) { Audio248466_PlaylistManager.setCachedPlaylist(p); }
	@Override
	PlaylistStatus managerStatus() { return Audio248466_PlaylistManager.readStatus(this); }
	/**
	 * The three state hooks pass this activity to the manager and return its answer unchanged.
	 */
	@Override
	boolean isManagerLoadingOrExpanding() { return Audio248466_PlaylistManager.isLoadingOrExpanding(this); }
	@Override
	boolean isManagerExpanding() { return Audio248466_PlaylistManager.isExpanding(this); }
	@Override
	boolean isManagerSavingOrExpanding() { return Audio248466_PlaylistManager.isSavingOrExpanding(this); }
	/**
	 * Every factory call builds a new callback bound to this activity and, except for
	 * noItemRunnable, to the given item.
	 */
	@Override
	MetadataFetcher.FetchListener streamListener(AudioItem item) { return new Audio248466_TrackInfoFetchListener(this, item); }
	@Override
	TrackInfoCallback tagCallback(AudioItem item) { return new Audio248466_TrackInfoLoadCallback(this, item); }
	@Override
	Runnable noTagsRunnable(AudioItem item) { return new Audio248466_EmptyTrackInfoRunnable(this, item); }
	@Override
	Runnable noItemRunnable() { return new Audio248466_TrackInfoErrorRunnable(this); }
}
