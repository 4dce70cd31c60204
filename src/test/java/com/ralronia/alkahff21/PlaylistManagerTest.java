/*
 * Drives the launcher's PlaylistManager service through its LOAD, EXPAND, SAVE and CANCEL actions
 * and checks what it reports. Each test clears the loaded playlist and AudioService's playlist,
 * records the manager's five broadcast actions, then starts intents and waits with Host.runUntil.
 * Results are checked three ways: by the broadcast action, by the status read back with
 * readStatus, and by the playlist in memory or on file. The static helpers here also build, save
 * and load playlists for the other tests.
 */
package com.ralronia.alkahff21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys for this manager; its action and broadcast names use getActionPrefix instead.
	 */
	static final String EXTRA = "com.example.alkahff21.PlaylistManager.extra.";
	/**
	 * The two tracks the app ships, in resource order.
	 */
	static final List<String> SHIPPED = Arrays.asList("http://localhost:8080/track1.mp3", "http://localhost:8080/track2.mp3");

	private final String prefix = PlaylistManager.getActionPrefix();
	private Application app;
	private List<Intent> received;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		PlaylistManager.setLoadedPlaylist(null);
		// Cleared so that assertSame can only pass if the manager handed AudioService its playlist
		// during this test.
		AudioService.playlist = null;
		received = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	/** A playlist of the given tracks, with their titles the file names. */
	static Playlist playlist(String... items) {
		Playlist playlist = new Playlist("id", "name");
		for (String item : items) {
			playlist.items.add(item);
			// The title is the text after the last slash, so /music/a.mp3 gives a.mp3; with no
			// slash, lastIndexOf returns -1 and the whole string is kept.
			playlist.titles.add(item.substring(item.lastIndexOf('/') + 1));
			playlist.descriptions.add("");
			playlist.trackTypes.add("audio/mpeg");
		}
		return playlist;
	}

	static void save(String filename, Playlist playlist) throws IOException {
		// Writes through the app's own loader, so the file has the format the manager reads.
		new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), filename);
	}

	static Playlist load(String filename) throws IOException {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(RuntimeEnvironment.getApplication(), filename);
		return loader.getPlaylist(RuntimeEnvironment.getApplication());
	}

	/** Starts the intent and waits for the next broadcast; returns it, with the status it carries. */
	private Intent run(Intent intent) {
		// Counted before starting, so the returned broadcast is the first this intent caused; if
		// none comes, runUntil fails after ten seconds.
		int before = received.size();
		app.startService(intent);
		Host.runUntil(() -> received.size() > before);
		return received.get(before);
	}

	private Intent task(String action, String filename) {
		// FILENAME may be null, as it is for CANCEL.
		return new Intent(prefix + "action." + action, null, app, PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
	}

	private void assertBroadcast(String action, PlaylistStatus status, Intent broadcast) {
		assertEquals(prefix + "broadcast." + action, broadcast.getAction());
		// Checks the status the manager persisted as well as the broadcast.
		assertEquals(status, PlaylistManager.readStatus(app));
	}

	@Test
	public void aSavedFileLoadsAndAudioServiceIsTold() throws IOException {
		save("list", playlist("/music/a.mp3"));
		assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, run(PlaylistManager.createLoadIntent(app, "list")));
		assertEquals(Arrays.asList("/music/a.mp3"), PlaylistManager.getLoadedPlaylist().items);
		assertSame(PlaylistManager.getLoadedPlaylist(), AudioService.playlist);
	}

	@Test
	public void expandAddsTheShippedTracksAndSavesThem() throws IOException {
		// The list already holds the second shipped track, which shows whether expanding adds it
		// twice.
		PlaylistManager.setLoadedPlaylist(playlist(SHIPPED.get(1)));
		app.startService(PlaylistManager.createExpandIntent(app, "list"));
		// Expanding alone gives two broadcasts: PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
		Host.runUntil(() -> received.size() == 2);
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, received.get(1));
		assertSame(PlaylistManager.getLoadedPlaylist(), AudioService.playlist);

		PlaylistManager.setLoadedPlaylist(null);
		run(PlaylistManager.createLoadIntent(app, "list"));
		// The kept track comes first and only the missing shipped track is appended, giving track
		// two then track one; the appended track gets its shipped title.
		assertEquals(Arrays.asList(SHIPPED.get(1), SHIPPED.get(0)), PlaylistManager.getLoadedPlaylist().items);
		assertEquals("Example track one", PlaylistManager.getLoadedPlaylist().titles.get(1));
	}

	@Test
	public void saveWritesTheLoadedPlaylist() throws IOException {
		PlaylistManager.setLoadedPlaylist(playlist("/music/a.mp3", "/music/b.mp3"));
		assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, run(task("SAVE", "list")));
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), load("list").titles);
	}

	@Test
	public void cancelEndsARunningLoadAndAnExpandHandledAfterIt() throws IOException {
		// 20000 tracks make the load long enough that the CANCEL, started in the same round,
		// reaches it while it is still running.
		String[] items = new String[20000];
		for (int i = 0; i < items.length; i++) items[i] = "/music/" + i + ".mp3";
		save("list", playlist(items));
		app.startService(PlaylistManager.createLoadIntent(app, "list"));
		app.startService(task("CANCEL", null));
		Host.runUntil(() -> received.size() == 1);
		assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, received.get(0));

		PlaylistManager.setLoadedPlaylist(playlist("/music/a.mp3"));
		app.startService(PlaylistManager.createExpandIntent(app, "list"));
		app.startService(task("SAVE", "copy"));
		// The cancel still applies to the next EXPAND, which reports CANCELLED_EXPANDING, while
		// the SAVE after it succeeds: three broadcasts in all.
		Host.runUntil(() -> received.get(received.size() - 1).getAction().endsWith("PLAYLIST_SAVED"));
		assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(3, received.size());
	}

	@Test
	public void rules_staleMissingEmptyNameNothingLoadedAndTheStatusHelpers() throws IOException, InterruptedException {
		save("list", playlist("/music/a.mp3"));
		// Sleeping 5 ms makes the file older than the 1 ms maximum age below.
		Thread.sleep(5);
		Intent stale = run(PlaylistManager.createLoadIntent(app, "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, stale);
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run(PlaylistManager.createLoadIntent(app, "missing")));
		// An empty file name is reported as an error, while a name with no file behind it is only
		// NOT_FOUND.
		assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, run(PlaylistManager.createLoadIntent(app, "")));
		// Nothing is loaded, because the stale load kept nothing, so both expanding and saving
		// fail.
		assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, run(PlaylistManager.createExpandIntent(app, "list")));
		assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run(task("SAVE", "list")));
		// After these failures, no status reads as busy.
		assertFalse(PlaylistManager.isLoadingOrExpanding(app) || PlaylistManager.isSavingOrExpanding(app));

		// Writes the status string straight into the preferences file the helpers read, to test
		// them without a running task.
		app.getSharedPreferences("com.example.alkahff21.Audioplayer_1607617648_e29e1f3854.PlaylistManager", 0)
				.edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(PlaylistManager.isExpanding(app) && PlaylistManager.isLoadingOrExpanding(app) && PlaylistManager.isSavingOrExpanding(app));
		app.getSharedPreferences("com.example.alkahff21.Audioplayer_1607617648_e29e1f3854.PlaylistManager", 0)
				.edit().putString("STATUS", "LOADING").commit();
		// LOADING counts only for isLoadingOrExpanding.
		assertTrue(PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(PlaylistManager.isExpanding(app) || PlaylistManager.isSavingOrExpanding(app));
	}
}
