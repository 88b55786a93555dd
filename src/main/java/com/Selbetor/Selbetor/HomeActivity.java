/*
 * Shows the titles array as a plain list and launches the entry at the same index in the
 * class-name array. The two arrays must keep the same length and order, or a tap opens the wrong
 * screen.
 */
package com.Selbetor.Selbetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the screens by title and opens the one tapped. */
public class HomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] classes = getResources().getStringArray(R.array.home_screen_classes);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_screen_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The activity supplies the package, so each name is a class inside this app.
				startActivity(new Intent().setClassName(HomeActivity.this, classes[position]));
			}
		});
		setContentView(list);
	}
}
