/*
 * A Handler callback that reposts itself: each tick runs the given code and schedules the next
 * one, so the first run comes one period after start.
 */
package com.Selbetor.Selbetor;

import android.os.Handler;
import android.os.Looper;

/** Runs its Runnable on the main thread every half second between start and stop. */
public class BlinkController {
	private static final long PERIOD = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkController(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				handler.postDelayed(this, PERIOD);
			}
		};
	}

	public void start() {
		// A start while already running is ignored, so ticks never double up.
		if (!running) {
			running = true;
			handler.postDelayed(tick, PERIOD);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
