/*
 * Starts the launcher screen twice against the same app files and checks where its track list
 * comes from each time. The first start has nothing loaded and no playlist file, and must end
 * showing the two shipped titles with the playlist status SAVED. The second start must show the
 * same titles with status FRESH, so they were read from the file the first start wrote.
 */
package com.ralronia.alkahff21;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerStartTest {

	@Test
	public void aFirstStartListsTheShippedTracksAndALaterStartLoadsThemSaved() {
		Host.reset();
		Application app = RuntimeEnvironment.getApplication();
		PlaylistManager.setLoadedPlaylist(null);
		AudioCacheService.registerCacheMap(Audioplayer.AUDIO_CACHE_FILE, null);
		Host.serveBinding(AudioCacheService.class);
		List<String> shipped = Arrays.asList("Example track one", "Example track two");

		ActivityController<Audioplayer> first = Robolectric.buildActivity(Audioplayer.class).setup();
		Host.runUntil(() -> PlayerScreensTest.titles(first.get()).equals(shipped) && PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
		first.destroy();

		// Without clearing, the second screen would find the playlist still held in memory and
		// never read the saved file.
		PlaylistManager.setLoadedPlaylist(null);
		Audioplayer second = Robolectric.buildActivity(Audioplayer.class).setup().get();
		Host.runUntil(() -> PlayerScreensTest.titles(second).equals(shipped));
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
	}
}
