/*
 * Handles each request on the IntentService worker thread. It reads the track, the playlist folder
 * and the kind of sound from the extras, creates a MediaStore audio entry flagged for that kind,
 * copies the track's bytes into it and makes the new entry the default for that kind. An
 * IOException or SecurityException at any step ends in the ERROR broadcast, and only a finished
 * copy leads to RINGTONE_SET.
 */
package com.Selbetor.Selbetor;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds it to MediaStore in the
 * shared folder for that kind of sound, copies the track there (an asset from the playlist's
 * folder, or a downloaded file) and sets it with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.Selbetor.Selbetor.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent != null ? (AudioItem)intent.getParcelableExtra(PREFIX + "AUDIO_ITEM") : null;
		String folder = intent != null ? intent.getStringExtra(PREFIX + "AUDIO_FOLDER") : null;
		// A null intent also has a null item, so it fails at the check below.
		int type = intent != null ? intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE) : 0;
		try {
			if (item == null || item.type.isStream()) {
				throw new IOException("Not a track that can be copied");
			}
			// Alarm goes to the Alarms folder, notification to Notifications, and any other type
			// to Ringtones.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// An asset is looked up under the playlist's folder, the same way the playlist builder
			// finds asset lists; anything else is read from the file that
			// AudioCacheService.cacheFile names for its address.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new FileInputStream(AudioCacheService.cacheFile(this, item.uri));
			ContentValues values = new ContentValues();
			// The display name is the last segment of the track's address, so "tones/bell.mp3"
			// gives "bell.mp3".
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// insert can return null; then no output stream is opened and the check below reports
			// it as an IOException.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = uri != null ? getContentResolver().openOutputStream(uri) : null;
			try {
				if (out == null) {
					throw new IOException("MediaStore did not take " + item.uri);
				}
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// Both streams are closed whether or not the copy finished.
				in.close();
				if (out != null) {
					out.close();
				}
			}
			// Set only after every byte is copied, so the default never points at a partly written
			// entry.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT));
		}
	}
}
