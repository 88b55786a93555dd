/*
 * Static helpers that read the application's label resource id and turn a label id into text.
 */
package com.Selbetor.Selbetor;

import android.app.Activity;
import android.content.Context;

/** The app's label, as a resource and as text. */
public final class AppLabels {

	private AppLabels() {
	}

	public static int getLabelResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of labelRes, or the app's label when labelRes is not a resource. */
	public static String getLabel(Activity activity, int labelRes) {
		// A labelRes of 0 or less, as when the manifest label is literal text, falls back to
		// loadLabel.
		return labelRes > 0 ? activity.getString(labelRes)
				: activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
	}
}
