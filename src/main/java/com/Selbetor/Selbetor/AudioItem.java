/*
 * Holds one track: its address or file name, the text shown for it, and a TrackType that decides
 * how the player opens it. Two items count as the same when type and uri match, whatever their
 * titles. Items cross between components as Parcelables, written and read field by field in one
 * fixed order.
 */
package com.Selbetor.Selbetor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name under the playlist's asset folder for an asset,
 * and an address for a remote file or a stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * What a track is, as the track types resource arrays name it in lower case. A PLAYLIST entry
	 * is an .m3u list that the playlist manager expands into the tracks it names.
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isStream() {
			return this == STREAM;
		}

		static TrackType fromName(String name) {
			// Trims and upper-cases in the root locale, so "Stream " maps to STREAM whatever the
			// device language; an unknown name makes valueOf throw.
			return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
		}
	}

	/**
	 * Every empty() call returns this one instance, so changing its fields changes them for every
	 * caller.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String performer;
	public String composer;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The shared item that stands for no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Only remote files can be kept in the download cache. */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	public boolean isUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem other) {
		// A null uri never matches, not even the same item.
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls, or the same reference twice, match before isSameAs is asked.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(performer);
		out.writeString(composer);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads must follow writeToParcel's order: uri, title and description, then performer,
			// composer, year and type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.performer = in.readString();
			item.composer = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
