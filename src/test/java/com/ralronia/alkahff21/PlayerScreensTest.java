/*
 * Checks tapping and long-pressing tracks on four player screens, all subclasses of Audioplayer.
 * Before the screen starts, setUp writes a five-track playlist file: a local file ending in an
 * ID3v1 tag, a file that does not exist, a track served by a local HTTP server, a directory named
 * like a track, and a URL the server does not serve. The screen must list the five file names in
 * that order. The tests tap rows by position, so this order is what ties each row to its case.
 */
package com.ralronia.alkahff21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Playing a track and showing its track info on each player screen, the launcher and the three
 * others, as the host starts them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audioplayer.class}, {Audioplayer_1607617648_e29e1f3854.class},
				{Audioplayer_1607618007_a42b02315e.class}, {Audioplayer_Activity.class}});
	}

	private final Class<? extends Audioplayer> screen;
	private HttpServer server;
	private String tagged;
	private String missing;
	private String url;
	private String gone;
	private String unreadable;
	private Audioplayer player;

	public PlayerScreensTest(Class<? extends Audioplayer> screen) {
		this.screen = screen;
	}

	/** A file of some audio bytes that ends in an ID3v1 tag. */
	static byte[] taggedTrack() {
		// The audio part is all zeros; only the tag's content is read.
		byte[] track = new byte[1000];
		// An ID3v1 tag is the last 128 bytes: TAG, then a 30-byte title, artist and album, a
		// 4-byte year and a 30-byte comment, each space-padded by its %-Ns field, 127 bytes in
		// all.
		byte[] tag = String.format("TAG%-30s%-30s%-30s%-4s%-30s", "Title", "The Artist", "The Album", "1999", "A comment")
				.getBytes(StandardCharsets.ISO_8859_1);
		// Copied at offset 1000 - 128 = 872, so the tag fills bytes 872 to 998 and the last byte,
		// the genre, stays 0.
		System.arraycopy(tag, 0, track, track.length - 128, tag.length);
		return track;
	}

	@Before
	public void setUp() throws IOException {
		Host.reset();
		Application app = RuntimeEnvironment.getApplication();
		PlaylistManager.setLoadedPlaylist(null);
		AudioCacheService.registerCacheMap(Audioplayer.AUDIO_CACHE_FILE, null);
		// Every data source reports a 60000 ms duration and no preparation delay, so
		// ShadowMediaPlayer can prepare and play any track.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Host.serveBinding(AudioCacheService.class);

		// Port 0 lets the system pick a free port, which url reads back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served: 1000 zero bytes with an audio type, so the track plays but
		// carries no tag.
		server.createContext("/c.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 1000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1000]);
			}
		});
		server.start();

		File folder = app.getFilesDir();
		tagged = new File(folder, "a.mp3").getPath();
		Files.write(new File(tagged).toPath(), taggedTrack());
		missing = new File(folder, "b.mp3").getPath();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/c.mp3";
		// Same server, but no context matches this path, so the server answers 404.
		gone = url.replace("c.mp3", "e.mp3");
		unreadable = new File(folder, "d.mp3").getPath();
		// A directory with a track's name: it exists but cannot be read as a file.
		new File(unreadable).mkdir();
		PlaylistManagerTest.save(Audioplayer.PLAYLIST_FILE, PlaylistManagerTest.playlist(tagged, missing, url, unreadable, gone));

		player = Robolectric.buildActivity(screen).setup().get();
		// Five rows show the saved file was loaded, since the shipped list has only two tracks.
		Host.runUntil(() -> titles(player).size() == 5);
		assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3"), titles(player));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The titles that the screen's track list shows. */
	static List<String> titles(Audioplayer player) {
		RecyclerView trackList = player.findViewById(R.id.track_list);
		List<String> titles = new ArrayList<>();
		// Reads only the attached child views, the rows laid out on screen; every row must be a
		// TextView or the cast fails.
		for (int i = 0; i < trackList.getChildCount(); i++) titles.add(((TextView) trackList.getChildAt(i)).getText().toString());
		return titles;
	}

	private RecyclerView trackList() {
		return player.findViewById(R.id.track_list);
	}

	@Test
	public void aTapPlaysALocalFileOrADownloadedUrlAndReportsAMissingFile() {
		trackList().getChildAt(0).performClick();
		Host.runUntil(() -> AudioService.isPlaying(tagged));
		// The foreground notification names the track by its playlist title.
		Notification notification = shadowOf(Host.service(AudioService.class)).getLastForegroundNotification();
		assertEquals("a.mp3", notification.extras.getString(Notification.EXTRA_TITLE));

		trackList().getChildAt(1).performClick();
		Host.runUntil(() -> ("Unable to load " + missing).equals(ShadowToast.getTextOfLatestToast()));

		trackList().getChildAt(2).performClick();
		Host.runUntil(() -> AudioService.isPlaying(url));

		// Row 3, the directory, is left to the long-press test.
		trackList().getChildAt(4).performClick();
		Host.runUntil(() -> ("Unable to load " + gone).equals(ShadowToast.getTextOfLatestToast()));
	}

	private AlertDialog trackInfoDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it is excluded to keep a loading dialog from
		// being taken for the track info.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	@Test
	public void aLongPressShowsTheTagsTheFallbackOrTheError() {
		trackList().getChildAt(0).performClick();
		Host.runUntil(() -> AudioService.isPlaying(tagged));
		// The long press comes while the track is playing, so the info can include its position.
		trackList().getChildAt(0).performLongClick();
		Host.runUntil(() -> trackInfoDialog() != null);
		String info = shadowOf(trackInfoDialog()).getMessage().toString();
		assertTrue(info, info.contains("The Artist") && info.contains("The Album"));
		// The playing track's position, on the screens whose track info knows the track's path
		assertEquals(info, screen != Audioplayer_1607617648_e29e1f3854.class, info.contains("Playing at 0:"));
		// The dialog title is the playlist title, not the tag's title field.
		assertEquals("a.mp3", shadowOf(trackInfoDialog()).getTitle().toString());
		trackInfoDialog().dismiss();

		trackList().getChildAt(2).performLongClick();
		Host.runUntil(() -> trackInfoDialog() != null);
		assertEquals("c.mp3", shadowOf(trackInfoDialog()).getTitle().toString());
		// The served bytes hold no tag, so the fallback info names no artist.
		assertTrue(!shadowOf(trackInfoDialog()).getMessage().toString().contains("The Artist"));
		trackInfoDialog().dismiss();

		trackList().getChildAt(3).performLongClick();
		// The directory cannot be read, so the screen shows an error toast instead of a dialog.
		Host.runUntil(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
	}
}
