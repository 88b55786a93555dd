/*
 * Holds a track list with a current position and moves through it in list order or in a shuffled
 * order drawn to start at the current track, wrapping only when repeat covers all tracks.
 * PlaylistBuilder collects tracks from resource arrays, expanding .m3u lists from the assets or
 * the network, and build copies them into a new Playlist. PlaylistFile saves a playlist's settings
 * and tracks as JSON through a side file and a rename, and reads them back in two calls, open then
 * read. Shuffling draws from one shared Random created on first use.
 */
package com.Selbetor.Selbetor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a shuffled play order and a repeat mode. Its
 * id is the screen's cache id, "Audio248447/playlist_…"; the part before the slash is the folder
 * under assets/ that its asset tracks are in.
 */
public class Playlist {

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/** Who moves to the next track: the user, or the player at the end of a track. */
	public enum AdvanceSource { MANUAL, AUTOMATIC }

	/**
	 * Shared by every playlist; created once by ensureInitialized.
	 */
	private static Random random;
	/** Set by the screens' builders so the managers' builders can read .m3u lists from the assets. */
	private static Context appContext;

	public final String id;
	public final String name;
	public String title;
	public String creator;
	public String description;
	public String info;
	public final String folder;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * The list passed to the constructor is kept as it is; build passes in its own copy.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 only for a list that was empty when built; setCurrentIndex and step only store indices
	 * inside the list.
	 */
	private int currentIndex;
	/** The play order in SHUFFLE: list indices, the current track first. */
	private int[] shuffled;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
		this.folder = folderOf(id);
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Takes the text before the first slash, so "Music/list_a" gives "Music"; a null id, an id
	 * without a slash or one that starts with a slash gives "".
	 */
	private static String folderOf(String id) {
		return id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
	}

	/** Makes the random source that shuffle uses, once. */
	public static void ensureInitialized() {
		// The class lock makes concurrent first calls create a single Random.
		synchronized (Playlist.class) {
			if (random == null) {
				random = new Random();
			}
		}
	}

	/** True when an entry typed "playlist" names a list to expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		// Pairs the two arrays index by index up to the shorter one; an entry with an empty file
		// name never counts.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An out-of-range index is ignored and the current track stays as it was.
	 */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// False for -1, so an empty list has no current row.
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		// The first match wins when the same track appears twice.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean hasSameId(Playlist other) {
		// Two playlists with null ids are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist object. */
	public boolean matches(Object other) {
		// Identity only, unlike hasSameId and hasSameTracks, which compare ids or tracks.
		return other == this;
	}

	/** The same tracks in the same list order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		// Compares position by position, so the same tracks in another order count as different.
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Draws a new play order that starts with the current track. */
	public void shuffle() {
		ensureInitialized();
		int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = i;
		}
		// Fisher–Yates: each position i, from the end, swaps with a random position from 0 to i,
		// so every order is equally likely.
		for (int i = newOrder.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = swap;
		}
		// Then moves the current track to the front: with order [2,0,1] and current 0, slots 1 and
		// 0 trade, giving [0,2,1]. With currentIndex -1 nothing matches and the order stays as
		// drawn.
		for (int i = 0; i < newOrder.length; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
			}
		}
		shuffled = newOrder;
	}

	/**
	 * Moves to the next track in play order. Past the last one it wraps in ALL_TRACKS and
	 * otherwise stays, returning false. At the end of a track in ONE_TRACK it stays on it.
	 */
	public boolean next(AdvanceSource source) {
		// Only the player's own advance repeats a single track; a manual next still moves on.
		if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return isValidIndex(currentIndex);
		}
		return step(1);
	}

	/** Moves to the previous track in play order, wrapping only in ALL_TRACKS. */
	public boolean previous() {
		return step(-1);
	}

	private boolean step(int direction) {
		if (items.isEmpty()) {
			return false;
		}
		// Draws an order when there is none yet, or when the track count no longer matches the
		// stored order.
		if (order == PlaylistOrder.SHUFFLE && (shuffled == null || shuffled.length != items.size())) {
			shuffle();
		}
		int position = currentIndex;
		// Finds the current track's place in the play order, so stepping moves through shuffled
		// positions rather than list indices.
		if (order == PlaylistOrder.SHUFFLE) {
			for (int i = 0; i < shuffled.length; i++) {
				if (shuffled[i] == currentIndex) {
					position = i;
				}
			}
		}
		position += direction;
		// With three tracks, position 3 after the last becomes (3+3)%3 = 0 and -1 before the first
		// becomes (-1+3)%3 = 2; without ALL_TRACKS both return false and the index stays.
		if (position < 0 || position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = (position + items.size()) % items.size();
		}
		// Maps the play-order position back to a list index: order [2,0,1] at position 2 selects
		// track 1.
		currentIndex = order == PlaylistOrder.SHUFFLE ? shuffled[position] : position;
		return true;
	}

	/**
	 * Builds a playlist from the four track arrays: files, titles, descriptions and types. A
	 * "playlist" entry is expanded into the tracks of the .m3u list it names, read from the asset
	 * folder or from its address.
	 */
	public static class PlaylistBuilder {
		/**
		 * cacheId also picks, through folderOf, the asset folder that expand reads lists from;
		 * with a null id, list names are looked up at the assets root.
		 */
		public String cacheId;
		public PlaylistSource source;
		public String ownerClassName;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title;
		public String creator;
		public String description;
		public String info;

		private final String name;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * volatile so that a flag written on the building thread is seen by another thread calling
		 * isStarted, isRunning or cancel.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistBuilder(Activity activity) {
			this(null, null);
			// Stores the application context, not the activity, in the shared static field that
			// expand reads.
			appContext = activity.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name) {
			this.cacheId = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources r = context.getResources();
			return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes),
					r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
		}

		/**
		 * files sets the number of entries and types must be at least as long; a missing title
		 * falls back to the file name and a missing description to "". cancel stops the loop
		 * before the next entry.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
				String description = i < descriptions.length ? descriptions[i] : "";
				if (type == AudioItem.TrackType.PLAYLIST) {
					running = true;
					try {
						expand(files[i], description);
					} catch (IOException e) {
						// A list that cannot be opened or read is skipped; tracks it added before
						// the failure stay, and the remaining entries still run.
						e.printStackTrace();
					} finally {
						running = false;
					}
				} else {
					tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i], description, type));
				}
			}
			return this;
		}

		/**
		 * Reads an .m3u list. "#EXTINF:seconds,title" names the next entry; an address with -1
		 * seconds is a live stream, any other address a remote file, and a plain name an asset.
		 */
		private void expand(String list, String description) throws IOException {
			InputStream in;
			// A full http or https address is read from the network; any other name is an asset
			// under the cache id's folder, so "a.m3u" with id "Music/list_a" opens "Music/a.m3u".
			if (list.startsWith("http://") || list.startsWith("https://")) {
				in = new URL(list).openStream();
			} else if (appContext != null) {
				String folder = folderOf(cacheId);
				in = appContext.getAssets().open(folder.length() > 0 ? folder + "/" + list : list);
			} else {
				// With no application context stored yet, an asset list cannot be opened, so the
				// entry fails as not found.
				throw new FileNotFoundException(list);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try {
				String entryTitle = null;
				boolean live = false;
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					// 8 is the length of "#EXTINF:"; "#EXTINF:-1,Radio One" gives seconds "-1",
					// marking the entry live, and the title "Radio One". Without a comma the whole
					// rest is the seconds and no title is kept.
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						String seconds = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
						live = seconds.equals("-1");
						entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A line without "://" is an asset name; an address is a stream after a -1
						// duration and a file otherwise.
						AudioItem.TrackType type = !line.contains("://") ? AudioItem.TrackType.ASSET
								: live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
						tracks.add(new AudioItem(line, entryTitle != null ? entryTitle : line, description, type));
						// The title and live flag apply to one entry only, so a later line with no
						// #EXTINF before it uses its own text as its title.
						entryTitle = null;
						live = false;
					}
				}
			} finally {
				reader.close();
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** From the first addTracks until build. */
		public boolean isStarted() {
			return started;
		}

		/** While an entry is being expanded. */
		public boolean isRunning() {
			return running;
		}

		public Playlist build() {
			// Resets started; the builder keeps its tracks, so a later addTracks adds to them.
			started = false;
			// Copies the tracks so later changes to the builder do not reach the built playlist.
			Playlist playlist = new Playlist(cacheId, name, new ArrayList<AudioItem>(tracks));
			playlist.title = title;
			playlist.creator = creator;
			playlist.description = description;
			playlist.info = info;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			// Draws the order now, led by the current track (index 0, or -1 for an empty list), so
			// the first step already follows it.
			if (order == PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Saves a playlist as JSON with the time it was written, in the app's files folder, and
	 * reads it back: open reads the file, read turns it into a playlist. Setting stopMode to
	 * CANCELLED stops a read or write in progress; a cancelled or failed write leaves the old file
	 * and throws IOException.
	 */
	public static class PlaylistFile {

		public enum StopMode { CANCELLED }

		/**
		 * volatile because it can be set from another thread while open or write runs.
		 */
		public volatile StopMode stopMode;
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;
		private volatile boolean reading;
		private volatile boolean writing;
		/**
		 * Set only by a JSON error in open and never cleared.
		 */
		private boolean failed;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return stopMode == StopMode.CANCELLED;
		}

		/** The file was read but is not a saved playlist. */
		public boolean isFailed() {
			return failed;
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}

		/**
		 * Reads the whole file as text, adding '\n' after each line, then parses it and stores its
		 * timestamp. A missing file throws from openFileInput. A cancel skips the parsing and
		 * leaves json null. Invalid JSON, or JSON without a timestamp, sets failed instead of
		 * throwing.
		 */
		public void open(Context context, String filename) throws IOException {
			reading = true;
			try {
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
				try {
					String line;
					while ((line = reader.readLine()) != null && !isCancelled()) {
						text.append(line).append('\n');
					}
				} finally {
					reader.close();
				}
				if (!isCancelled()) {
					json = new JSONObject(text.toString());
					timestamp = json.getLong("timestamp");
				}
			} catch (JSONException e) {
				failed = true;
			} finally {
				reading = false;
			}
		}

		/**
		 * Works from the json that open stored, so it needs a completed open on this object first.
		 * A missing uri, type, id, order, repeatMode or currentIndex, or an unknown enum name,
		 * ends as IOException. A missing track title or description becomes "", and the other
		 * optional fields become null.
		 */
		public Playlist read(Context context) throws IOException {
			try {
				JSONArray array = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject track = array.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
							track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.performer = track.optString("performer", null);
					item.composer = track.optString("composer", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist result = new Playlist(json.getString("id"), json.optString("name", null), items);
				result.title = json.optString("title", null);
				result.creator = json.optString("creator", null);
				result.description = json.optString("description", null);
				result.info = json.optString("info", null);
				result.order = PlaylistOrder.valueOf(json.getString("order"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// An index outside the tracks read is ignored, leaving 0, or -1 for an empty list;
				// it is set before shuffle so the drawn order starts with it.
				result.setCurrentIndex(json.getInt("currentIndex"));
				if (result.order == PlaylistOrder.SHUFFLE) {
					result.shuffle();
				}
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a saved playlist", e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			writing = true;
			try {
				JSONObject out = new JSONObject();
				// The save time, which open later reads back into timestamp.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				// putOpt leaves out null values, and read turns them back into null or "".
				out.putOpt("name", playlist.name);
				out.putOpt("title", playlist.title);
				out.putOpt("creator", playlist.creator);
				out.putOpt("description", playlist.description);
				out.putOpt("info", playlist.info);
				out.put("order", playlist.order.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).putOpt("title", item.title)
							.putOpt("description", item.description).putOpt("performer", item.performer)
							.putOpt("composer", item.composer).putOpt("year", item.year).put("type", item.type.name()));
				}
				out.put("tracks", array);
				File target = new File(context.getFilesDir(), filename);
				File part = new File(context.getFilesDir(), filename + ".part");
				// Writes to filename.part first; only the rename touches filename, so a failure or
				// cancel before it leaves the previous save as it was.
				FileOutputStream stream = new FileOutputStream(part);
				try {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					stream.close();
				}
				// Cancel is checked only after all bytes are written; a cancelled or failed rename
				// deletes the part file and throws.
				if (isCancelled() || !part.renameTo(target)) {
					part.delete();
					throw new IOException(isCancelled() ? "Write cancelled" : "Could not replace " + filename);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				writing = false;
			}
		}
	}
}
