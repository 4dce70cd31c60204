/*
 * Hosts a preference fragment built from the display_settings XML. It also offers static readers
 * for the values the player needs: the grid switch from the default shared preferences, and the
 * reference width from resources.
 */
package com.ralronia.alkahff21;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The display settings screen, opened from the player's options menu: the grid setting, whether
 * the track list is laid out in columns as wide as the reference width allows.
 */
public class DisplaySettings extends AppCompatActivity {

	/** The grid setting, in the default shared preferences; on by default. */
	static boolean isGridEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("grid", true);
	}

	/** The width, in pixels, that the grid's columns come closest to. */
	static int getReferenceWidth(Context context) {
		// getDimensionPixelSize converts the dimension to whole pixels for this device's density,
		// rounding, and gives at least one pixel for a nonzero size.
		return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment by itself, so adding another
		// here would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new DisplaySettingsFragment())
					.commit();
		}
	}

	public static class DisplaySettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.display_settings, rootKey);
		}
	}
}
