/*
 * Stands in for the parts of a running device that the screen tests need. It holds one player and
 * one cache service, answers bind requests for the player with that same instance, and gives every
 * media source a five-second length. run carries out every started service in turn, sending the
 * player and the cache to their held instances and any other service to a fresh IntentService,
 * with the main looper idled between them. open taps a row of the home list and builds the
 * activity that the tap starts. savePng draws a window into an image file.
 */
package com.Selbetor.Selbetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The host's part that Robolectric leaves to the test: binds the player service, runs the
 * services the app starts, and gives the player's MediaPlayer a track of a few seconds to play.
 */
final class Host {
	/**
	 * One player and one cache for the life of the host, so their state lasts across run calls.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService player = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

	Host() {
		// Every media source reports 5000 ms, which the screens show as 0:05.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Binding to AudioService returns this player's binder, so the screen and the test work
		// with one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
	}

	/** Runs every service the app has started, and what they start in turn, then idles. */
	@SuppressWarnings("unchecked")
	void run() {
		// Idling first completes posted work from the last action, which may itself start
		// services.
		shadowOf(Looper.getMainLooper()).idle();
		// Loops until no started service is left, so services started while handling another are
		// also run.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cache.onStartCommand(intent, 0, 1);
			} else {
				try {
					// Any other service is built as an IntentService and handles its intent
					// synchronously on a fresh instance.
					Robolectric.buildIntentService((Class<IntentService>)Class.forName(name), intent).create().handleIntent();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			// Idled after each service so that broadcasts and posted work reach the screen before
			// the next one runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the screen at position in the home list, as a tap there does, and runs its services. */
	Activity open(int position) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The list is the first child of the home screen's content view.
		ListView list = (ListView)((ViewGroup)home.findViewById(android.R.id.content)).getChildAt(0);
		// Fires the item-click listener as a tap would, with the row id equal to the position.
		list.performItemClick(list.getChildAt(position), position, position);
		// The tap only records which activity to start; it is built and set up from that intent
		// here.
		Intent intent = shadowOf(home).getNextStartedActivity();
		try {
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			run();
			return screen;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Draws the activity's window into a PNG under target/. */
	static void savePng(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// The window must already be laid out, because createBitmap rejects a width or height of
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// FileOutputStream creates no folders, so target/ must already exist.
		try (OutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
