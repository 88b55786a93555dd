/*
 * Drives the app end to end with Robolectric's native graphics. The home list's adapter supplies
 * the screen titles, a click on the chosen one yields a started Intent, and its component name is
 * turned into the AndromoActivity subclass to build. host.run() is called after that screen is set
 * up and before its rows are read.
 */
package com.Selbetor.Selbetor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as a user would make it: opens the home list, prints the screens it lists, opens the
 * one named by -Dscreen (default the first), prints its tracks and saves a PNG of each screen
 * under target/. Run it with mvn -B -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Assumes the ListView is the first child of the content view; any other layout makes this
		// cast throw.
		ListView list = (ListView)((ViewGroup)home.findViewById(android.R.id.content)).getChildAt(0);
		String wanted = System.getProperty("screen");
		// An unset property gives null, and title.equals(null) is false, so an absent or unmatched
		// name keeps index 0.
		int chosen = 0;
		System.out.println("Screens:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String title = (String)list.getAdapter().getItem(i);
			System.out.println("  " + title);
			// If several titles match, the last one wins.
			if (title.equals(wanted)) {
				chosen = i;
			}
		}
		Host.savePng(home, "home");

		// getChildAt counts laid-out rows, so it lines up with the adapter position only while the
		// list shows its top.
		list.performItemClick(list.getChildAt(chosen), chosen, chosen);
		Intent opened = shadowOf(home).getNextStartedActivity();
		// asSubclass throws ClassCastException if the started screen is not an AndromoActivity.
		AndromoActivity screen = (AndromoActivity)Robolectric.buildActivity(
				Class.forName(opened.getComponent().getClassName()).asSubclass(AndromoActivity.class), opened).setup().get();
		host.run();
		RecyclerView tracks = (RecyclerView)screen.findViewById(R.id.recycler);
		System.out.println(screen.getTitle() + ":");
		// getChildCount covers only rows the RecyclerView has laid out, so a long list prints just
		// the visible tracks.
		for (int i = 0; i < tracks.getChildCount(); i++) {
			System.out.println("  " + ((TextView)tracks.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		Host.savePng(screen, screen.getClass().getSimpleName());
	}
}
