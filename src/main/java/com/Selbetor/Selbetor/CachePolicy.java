/*
 * Static checks with no state of their own; the private constructor keeps the class from being
 * instantiated.
 */
package com.Selbetor.Selbetor;

import android.os.Environment;

/** When the download cache's files can be trusted and queued downloads may run. */
public final class CachePolicy {

	private CachePolicy() {
	}

	/** Downloaded files live on external storage, so they count only while it is mounted. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads resume by themselves. */
	public static boolean isAutoDownloadEnabled() {
		// Always true in this code.
		return true;
	}
}
