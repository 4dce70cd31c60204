/*
 * Runs one sequence of playlist tasks through each of four further playlist manager services, one
 * run per manager. Each parameter row gives the screen name that forms the manager's action and
 * broadcast prefix, the service class, and the static getter for the playlist that manager holds.
 * Intents are queued with startService, and Host.runUntil starts them in the order sent. The
 * manager therefore sees LOAD, EXPAND and SAVE in sequence, and its broadcasts are counted through
 * Host.record.
 */
package com.ralronia.alkahff21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/** A load, an expand that saves after, and a save, through each of the other four managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OtherPlaylistManagersTest {

	/**
	 * The extra keys are the same for all four managers; only the action and broadcast names carry
	 * the screen's prefix.
	 */
	static final String EXTRA = "com.ralronia.alkahff21.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{"Audioplayer_1607618007_a42b02315e", Audioplayer_PlaylistManager.class,
						(Supplier<Playlist>) Audioplayer_PlaylistManager::getCurrentPlaylist},
				{"Audioplayer_1607617647_65e5c98d09", Audioplayer_1607617647_65e5c98d09_PlaylistManager.class,
						(Supplier<Playlist>) Audioplayer_1607617647_65e5c98d09_PlaylistManager::getLoadedPlaylist},
				{"Audioplayer_1607617648_f366ef4492", Audioplayer_1607617648_f366ef4492_PlaylistManager.class,
						(Supplier<Playlist>) Audioplayer_1607617648_f366ef4492_PlaylistManager::getLoadedPlaylist},
				{"Audioplayer_1607618069_b9d7c84a97", Audioplayer_1607618069_b9d7c84a97_PlaylistManager.class,
						(Supplier<Playlist>) Audioplayer_1607618069_b9d7c84a97_PlaylistManager::getLastPlaylist}});
	}

	private final String prefix;
	private final Class<? extends Service> manager;
	/**
	 * Lets the test compare the manager's loaded playlist with the one AudioService was handed.
	 */
	private final Supplier<Playlist> loadedPlaylist;

	public OtherPlaylistManagersTest(String screen, Class<? extends Service> manager, Supplier<Playlist> loadedPlaylist) {
		this.prefix = "com.ralronia.alkahff21." + screen + ".PlaylistManager.";
		this.manager = manager;
		this.loadedPlaylist = loadedPlaylist;
	}

	@Test
	public void loadsExpandsSavesAndCancelsAnExpandHandledAfterACancel() throws IOException {
		Host.reset();
		Application app = RuntimeEnvironment.getApplication();
		PlaylistManagerTest.save("list", PlaylistManagerTest.playlist("/music/a.mp3"));
		List<Intent> received = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
				prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");

		// A maximum age of 0 still lets the just-saved file load, so the first broadcast is
		// PLAYLIST_LOADED.
		app.startService(new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		// Expanding from the shipped resource arrays with SAVE_AFTER_EXPANDING set gives
		// PLAYLIST_EXPANDED, then PLAYLIST_SAVED for list. The SAVE to copy below gives the fourth
		// broadcast.
		app.startService(new Intent(prefix + "action.EXPAND", null, app, manager).putExtra(EXTRA + "FILENAME", "list")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.files).putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		app.startService(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", "copy"));
		Host.runUntil(() -> received.size() == 4);

		String[] actions = new String[4];
		// Strips the prefix so the expected names read the same for every manager.
		for (int i = 0; i < 4; i++) actions[i] = received.get(i).getAction().substring(prefix.length());
		assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_SAVED"),
				Arrays.asList(actions));
		// The saved track stays first and the two shipped tracks are appended, in both list and
		// copy.
		List<String> expanded = Arrays.asList("/music/a.mp3", "http://localhost:8080/track1.mp3", "http://localhost:8080/track2.mp3");
		assertEquals(expanded, PlaylistManagerTest.load("list").items);
		assertEquals(expanded, PlaylistManagerTest.load("copy").items);
		assertSame(loadedPlaylist.get(), AudioService.playlist);

		// After CANCEL, the next EXPAND, sent without extras, must end with status
		// CANCELLED_EXPANDING, while the SAVE after it still succeeds.
		app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
		app.startService(new Intent(prefix + "action.EXPAND", null, app, manager));
		app.startService(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", "copy"));
		Host.runUntil(() -> received.size() > 4 && received.get(received.size() - 1).getAction().endsWith("PLAYLIST_SAVED"));
		assertEquals("CANCELLED_EXPANDING", received.get(4).getStringExtra(EXTRA + "STATUS"));
		// Exactly two broadcasts follow the first four: the one carrying CANCELLED_EXPANDING and
		// the final PLAYLIST_SAVED.
		assertEquals(6, received.size());
	}
}
