/*
 * Builds the launcher list from the activities in this app's package info, leaving out this class
 * itself, and shows each one's label as a row. A tap starts the activity at that row's position by
 * its class name.
 */
package com.pridetia.germanyradio;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the station screens the manifest declares, by their titles, and opens the one
 * tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
	/**
	 * Filled in the same order as the adapter's titles, so a row position is also an index into
	 * this list.
	 */
	private final List<String> stationClasses = new ArrayList<String>();

	@Override
	protected void setContentView() {
		List<String> titles = new ArrayList<String>();
		try {
			for (ActivityInfo activity : getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES).activities) {
				// The launcher is skipped so it never lists itself.
				if (!activity.name.equals(getClass().getName())) {
					stationClasses.add(activity.name);
					titles.add(getString(activity.labelRes));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so this is treated as a state that cannot
			// occur.
			throw new IllegalStateException(e);
		}
		ListView stations = new ListView(this);
		stations.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		stations.setOnItemClickListener(this);
		setContentView(stations);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, stationClasses.get(position)));
	}
}
