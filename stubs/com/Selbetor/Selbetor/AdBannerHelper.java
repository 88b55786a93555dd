package com.Selbetor.Selbetor;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner service, which is not part of this app: it shows no ad and keeps
 * the banner's place hidden.
 */
public final class AdBannerHelper {

	private AdBannerHelper() {
	}

	public static void setup(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	public static void reload() {
	}
}
