/*
 * Checks the track list's grid on a screen 600dp wide, and the display settings screen that
 * switches the grid. Each test starts a launcher screen with nothing loaded and waits for its two
 * shipped titles. It then reads the column count from the list's GridLayoutManager. The player
 * reads the grid setting from the app's default shared preferences, which the first test writes
 * directly and the second changes through the settings screen.
 */
package com.ralronia.alkahff21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The screen is three reference widths (200dp) wide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp-mdpi")
public class GridTest {

	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		PlaylistManager.setLoadedPlaylist(null);
		AudioCacheService.registerCacheMap(Audioplayer.AUDIO_CACHE_FILE, null);
		Host.serveBinding(AudioCacheService.class);
	}

	/**
	 * Two rows are the shipped tracks; waiting for them makes sure the list was laid out before
	 * its columns are read.
	 */
	private Audioplayer startPlayer() {
		Audioplayer player = Robolectric.buildActivity(Audioplayer.class).setup().get();
		Host.runUntil(() -> PlayerScreensTest.titles(player).size() == 2);
		return player;
	}

	/**
	 * Throws ClassCastException unless the list has a GridLayoutManager; with the grid off the
	 * test still expects one, with a span count of 1.
	 */
	private static int columns(Audioplayer player) {
		RecyclerView trackList = player.findViewById(R.id.track_list);
		return ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount();
	}

	@Test
	public void theTrackListHasAsManyColumnsAsReferenceWidthsWithTheGridOn() {
		Audioplayer player = startPlayer();
		// 600dp over a 200dp reference width gives 3 columns; the count may only be set after the
		// first layout, hence the wait.
		Host.runUntil(() -> columns(player) == 3);

		// commit writes synchronously, so the player started on the next line already sees the
		// grid off.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("grid", false).commit();
		assertEquals(1, columns(startPlayer()));
		// Attached again, the first player's list counts its columns anew from the minimum
		RecyclerView trackList = player.findViewById(R.id.track_list);
		ViewGroup parent = (ViewGroup) trackList.getParent();
		parent.removeView(trackList);
		parent.addView(trackList);
		assertEquals(1, columns(player));
	}

	/** The first view under root, depth first, that is a TextView showing the text. */
	private static TextView find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void theMenuOpensDisplaySettingsWhoseGridCheckboxHasAWrappingTitleAndTurnsTheGridOffAndOn() {
		Audioplayer player = startPlayer();
		shadowOf(player).clickMenuItem(R.id.display_settings);
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(DisplaySettings.class.getName(), next.getComponent().getClassName());

		DisplaySettings settings = Robolectric.buildActivity(DisplaySettings.class, next).setup().get();
		String title = app.getString(R.string.grid_setting_title);
		// The settings rows are bound after layout, so the title view may not exist right after
		// setup.
		Host.runUntil(() -> find(settings.getWindow().getDecorView(), title) != null);
		TextView titleView = find(settings.getWindow().getDecorView(), title);
		assertFalse(titleView.isSingleLine());

		View row = titleView;
		while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
		// The grid starts on, as the three-column check in the other test shows, so the first
		// click turns it off and the second turns it back on.
		row.performClick();
		assertFalse(DisplaySettings.isGridEnabled(app));
		row.performClick();
		assertTrue(DisplaySettings.isGridEnabled(app));
	}
}
