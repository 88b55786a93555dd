/*
 * Tests every screen other than Audio248447 through the same helper: open the screen from its
 * place in the home list, compare the row titles, play the second row and wait for the first row's
 * info dialog. Each screen gets its own Host, and services run only when the host runs them. Two
 * shared behaviours follow: a screen recreated while its track info is being fetched must still
 * show the info, and the rows' image view must still measure when the ancestor it refers to is
 * missing.
 */
package com.Selbetor.Selbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each screen beside Audio248447, opened from the home list: its tracks, playing and track info;
 * then what the screens share: track info across a recreation, and the rows' image.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Opens the screen, checks its rows, plays the second row and shows the first row's info. */
	private void openPlayAndShowInfo(int position, String... titles) throws Exception {
		// A new Host per screen, so player and services carry nothing over from other screens.
		Host host = new Host();
		Activity screen = host.open(position);
		RecyclerView recycler = (RecyclerView)screen.findViewById(R.id.recycler);
		// The count comes from the adapter, and only the laid-out children checked below must
		// match the given titles.
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView)recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		// Playing the second row makes the title check tell a played track apart from the default
		// first one.
		recycler.getChildAt(1).performClick();
		host.run();
		assertTrue(host.player.isPlaying());
		assertEquals(titles[1], ((TextView)screen.findViewById(R.id.track_title)).getText().toString());

		askFirstTrackInfo(screen);
		assertEquals(titles[0], shownInfoTitle());
	}

	private static void askFirstTrackInfo(Activity screen) {
		RoboMenuItem info = new RoboMenuItem(0);
		// Group 6 is the track-info action, as in the Audio248447 tests; the item id 0 picks the
		// first row.
		info.setGroupId(6);
		screen.onContextItemSelected(info);
	}

	/** Waits for the track-info dialog and gives its title. */
	private static String shownInfoTitle() throws InterruptedException {
		// Polls for up to about 5 seconds until the latest dialog has a title view; an earlier
		// dialog without one does not end the wait.
		for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
	}

	/**
	 * A screen recreated while it fetches an asset's info, with its list loading again from the
	 * manager: Android shows the saved progress dialog again, which Robolectric leaves to the test.
	 */
	@Test
	public void anExpandableScreenRecreatedDuringATrackInfoFetchShowsTheInfo() throws Exception {
		// Audio248447 and two screens whose tests say they expand their lists.
		for (Class<? extends Activity> screenClass : Arrays.asList(Audio248447.class, Audio248464.class, Audio248496.class)) {
			Host host = new Host();
			// Built directly rather than through the home list, so the controller can recreate it.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
			host.run();
			String first = ((TextView)((RecyclerView)controller.get().findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.row_title)).getText().toString();
			askFirstTrackInfo(controller.get());
			// Recreated while the fetch started just above is still pending.
			controller.recreate();
			// The dialog is shown again on the new instance, which must then pass the pending info
			// on to it.
			controller.get().showDialog(3);
			host.run();
			// The class name labels the assertion, so a failure names the screen.
			assertEquals(screenClass.getSimpleName(), first, shownInfoTitle());
		}
	}

	/** A row image capped by an ancestor id that no ancestor of its own has keeps its given size. */
	@Test
	public void anImageCappedByAMissingAncestorMeasures() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
		activity.setContentView(image, new ViewGroup.LayoutParams(100, 100));
		int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
		// Measured in an exact 400 by 400 window; the check requires the 100 from the layout
		// params, not the window's 400.
		activity.getWindow().getDecorView().measure(spec, spec);
		assertEquals(100, image.getMeasuredWidth());
	}

	@Test
	public void audio248448() throws Exception {
		// The first argument is the screen's place in the home list; the titles are its rows in
		// order.
		openPlayAndShowInfo(1, "Low tone", "High tone", "Local radio");
	}

	@Test
	public void audio248464ExpandsItsList() throws Exception {
		openPlayAndShowInfo(2, "First beep", "Second beep", "Third beep");
	}

	@Test
	public void audio248478() throws Exception {
		openPlayAndShowInfo(3, "First chime", "Second chime", "Downloadable chime");
	}

	@Test
	public void audio248480() throws Exception {
		openPlayAndShowInfo(4, "First bell", "Second bell", "Third bell");
	}

	@Test
	public void audio248481() throws Exception {
		openPlayAndShowInfo(5, "First whistle", "Second whistle", "Whistle radio");
	}

	@Test
	public void audio248482() throws Exception {
		openPlayAndShowInfo(6, "Low drum", "Middle drum", "High drum");
	}

	@Test
	public void audio248496ExpandsItsList() throws Exception {
		openPlayAndShowInfo(7, "Test signal", "High test signal", "Local station");
	}

	@Test
	public void audio248451ExpandsItsList() throws Exception {
		openPlayAndShowInfo(8, "First click", "Second click", "Third click");
	}

	@Test
	public void audio248466ExpandsItsList() throws Exception {
		openPlayAndShowInfo(9, "First pip", "Second pip", "Third pip");
	}
}
