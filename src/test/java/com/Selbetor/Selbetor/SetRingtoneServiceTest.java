/*
 * Tests that SetRingtoneService, driven by an Intent carrying an AudioItem, a folder and a
 * ringtone type, either installs the track as the default of that type and broadcasts
 * RINGTONE_SET, or broadcasts ERROR and leaves that default unset. The run helper builds the
 * intent, handles it on the test thread and returns the action of the last broadcast the
 * application recorded.
 */
package com.Selbetor.Selbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Both the extra keys and the broadcast actions asserted below are built on this prefix, so
	 * changing it affects both.
	 */
	private static final String PREFIX = "com.Selbetor.Selbetor.SetRingtoneService.";

	private String run(AudioItem item, int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio248447")
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work on the test thread, so its broadcast is already
		// recorded when the next line reads the list.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast counts; if the service sent none, get(-1) throws and the test
		// fails there.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void anAssetBecomesTheDefaultRingtone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String result = run(new AudioItem("tone_2.wav", "Second tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "RINGTONE_SET", result);
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// The default ringtone URI must resolve to a row that keeps the asset's display name and
		// is flagged as a ringtone (IS_RINGTONE 1).
		try (Cursor row = app.getContentResolver().query(ringtone, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("tone_2.wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
		}
		// Reading through the resolver checks that the audio bytes were copied, not only that a
		// row exists.
		try (InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
			assertEquals(4044, copy.readAllBytes().length);
		}
	}

	@Test
	public void aTrackThatCannotBeReadIsAnError() {
		Application app = RuntimeEnvironment.getApplication();
		// A FILE item whose path is a URL to port 1 on loopback, where nothing in the test
		// listens, so the service cannot read the track.
		String result = run(new AudioItem("http://127.0.0.1:1/a.mp3", "Remote", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);
		assertEquals(PREFIX + "ERROR", result);
		// A failed copy must leave the alarm default untouched, which here means still null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
