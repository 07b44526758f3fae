/*
 * Builds the settings screen by letting the superclass set up the activity, then inflating every
 * preference from the preferences XML resource.
 */
package org.syvivia.radartrap;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen with every preference that the screens and the service read.
 */
public class Prefs extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
