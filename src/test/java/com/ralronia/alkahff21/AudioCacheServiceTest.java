/*
 * Drives AudioCacheService end to end under Robolectric, against a local HttpServer that serves a
 * whole track, a slow chunked track and an HTML page. Each test sends intents or calls the
 * service, then waits through Host for the broadcasts or entry states it expects. Together the
 * tests cover downloads, cache hits, cancels, deletes, saving and loading cache files, switching
 * and merging them, eviction and error paths.
 */
package com.ralronia.alkahff21;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	static final String ACTION = "com.ralronia.alkahff21.AudioCache.action.";
	static final String BROADCAST = "com.ralronia.alkahff21.AudioCache.broadcast.";
	static final String EXTRA = "com.ralronia.alkahff21.extra.";

	/**
	 * The bytes follow i*7 so the content is not uniform, and a shifted or truncated copy fails
	 * assertArrayEquals.
	 */
	private final byte[] track = new byte[20000];
	/**
	 * Counts hits on /track.mp3, to show that a cached URL is not fetched a second time.
	 */
	private final AtomicInteger trackRequests = new AtomicInteger();
	/**
	 * Released once the slow answer has sent its first chunk.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private HttpServer server;
	private Application app;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < track.length; i++) track[i] = (byte) (i * 7);
		// Port 0 takes a free port; url reads back the one that was chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.mp3", exchange -> {
			trackRequests.incrementAndGet();
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, track.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(track);
			}
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length. Fifty
			// chunks of 1000 bytes, 100 ms apart, take about five seconds, which leaves time to
			// cancel midway.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 50; i++) {
					out.write(track, 0, 1000);
					out.flush();
					slowStarted.countDown();
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// The charset parameter checks that the downloader compares only the media type; 5 is
			// the length of "<p/>\n".
			exchange.sendResponseHeaders(200, 5);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("<p/>\n".getBytes());
			}
		});
		server.start();

		Host.reset();
		app = RuntimeEnvironment.getApplication();
		// Every cache file name the tests use gets null registered first, the same call the
		// saved-cache test makes to stand for a new process.
		for (String name : new String[] {"", "main", "other", "saved", "a", "b"}) {
			AudioCacheService.registerCacheMap(name, null);
		}
		cache = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent intent(String action, String fromUri) {
		// Builds an explicit intent to AudioCacheService whose action is the action prefix plus
		// the given name.
		return new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", fromUri);
	}

	private static boolean has(List<Intent> received, String action, String fromUri) {
		for (Intent intent : received) {
			// Matches on FROM_URI as well as the action, because the broadcasts carry the
			// request's extras and other URIs may be in flight.
			if (intent.getAction().equals(BROADCAST + action) && fromUri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) return true;
		}
		return false;
	}

	private String download(String uri) {
		// Recording starts before the service does, so the DOWNLOADED broadcast cannot pass
		// unseen.
		List<Intent> received = Host.record(BROADCAST + "DOWNLOADED");
		app.startService(intent("DOWNLOAD", uri));
		Host.runUntil(() -> has(received, "DOWNLOADED", uri));
		return cache.getFilePath(uri);
	}

	@Test
	public void downloadPutsTheServedBytesInTheCacheAndSendsTheAutoplayIntent() throws IOException {
		String uri = url("/track.mp3");
		List<Intent> received = Host.record(BROADCAST + "DOWNLOADED", BROADCAST + "DOWNLOADING");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(intent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		Host.runUntil(() -> has(received, "DOWNLOADED", uri));

		File file = new File(cache.getFilePath(uri));
		assertEquals(cache.getCacheDirectory(), file.getParent());
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isStored(uri));
		assertTrue(has(received, "DOWNLOADING", uri));
		// The autoplay PendingIntent's broadcast is the first one the application sent.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aCachedUrlIsAlreadyInCacheWithoutASecondRequestOrAForegroundNotification() {
		String uri = url("/track.mp3");
		download(uri);
		List<Intent> received = Host.record(BROADCAST + "ALREADY_IN_CACHE");
		// true means the request was accepted; the answer is ALREADY_IN_CACHE rather than a second
		// GET.
		assertTrue(cache.downloadWithoutOverwrite(uri));
		Host.runUntil(() -> has(received, "ALREADY_IN_CACHE", uri));
		assertEquals(1, trackRequests.get());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelDuringASlowAnswerLeavesNoPartialFile() throws InterruptedException {
		String uri = url("/slow.mp3");
		// Only queued here; startRequestedServices below starts the download.
		assertTrue(cache.download(uri, false, false, null));
		Host.startRequestedServices();
		// Waits for the first chunk, so the cancel below lands while the body is still streaming.
		slowStarted.await();
		Host.runUntil(() -> cache.getEntry(uri).status == CacheItem.CacheItemStatus.DOWNLOADING);
		cache.cancelDownload(uri);
		Host.runUntil(() -> cache.getEntry(uri).status == CacheItem.CacheItemStatus.CANCELLED);
		// The partly written file is gone.
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheStoredFile() {
		String uri = url("/track.mp3");
		File file = new File(download(uri));
		List<Intent> received = Host.record(BROADCAST + "DELETED");
		app.startService(intent("DELETE", uri));
		Host.runUntil(() -> has(received, "DELETED", uri));
		assertFalse(file.exists());
		assertFalse(cache.isStored(uri));
	}

	@Test
	public void aSavedCacheComesBackInANewInstance() {
		List<Intent> notFound = Host.record("com.ralronia.alkahff21.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		cache.setCurrentFile("saved");
		// "saved" has no file yet, so FILE_NOT_FOUND is awaited before any entries are set.
		Host.runUntil(() -> !notFound.isEmpty());
		cache.setEntryState("u", 7, CacheItem.CacheItemStatus.DOWNLOADED);
		cache.setEntryFlag("u", true);
		List<Intent> saved = Host.record(BROADCAST + "SAVED");
		app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
		Host.runUntil(() -> !saved.isEmpty());
		// The SAVED broadcast names the file that was current.
		assertEquals("saved", saved.get(0).getStringExtra(EXTRA + "FILENAME"));

		// A new process: the old instance and the registered maps are gone.
		Host.stop(AudioCacheService.class);
		AudioCacheService.registerCacheMap("saved", null);
		List<Intent> loaded = Host.record("com.ralronia.alkahff21.AudioCacheLoader.broadcast.LOADED");
		// The new instance reads the file back through LOAD_CACHE.
		app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved"));
		Host.runUntil(() -> !loaded.isEmpty());
		AudioCacheService fresh = Host.service(AudioCacheService.class);
		fresh.setCurrentFile("saved");
		// Both the stored flag and the value 7 survived the round trip.
		assertTrue(fresh.isStored("u"));
		assertEquals(7, fresh.getEntry("u").value);
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsLeftForTheNextSave() throws InterruptedException {
		List<Intent> notFound = Host.record("com.ralronia.alkahff21.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		cache.setCurrentFile("saved");
		Host.runUntil(() -> !notFound.isEmpty());
		List<Intent> saved = Host.record(BROADCAST + "SAVED");
		app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
		Host.startRequestedServices();
		Thread.sleep(5);
		// The save has started, and its result is not handled yet
		cache.setEntryStatus("u", CacheItem.CacheItemStatus.DOWNLOADED);
		Host.runUntil(() -> saved.size() == 1);
		// ONLY_IF_CHANGED still saves, because the change made after the first save began was not
		// counted as saved.
		app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		Host.runUntil(() -> saved.size() == 2);
	}

	@Test
	public void eachCacheFileKeepsItsOwnEntries() {
		cache.setCurrentFile("a");
		cache.setEntryValue("first", 1);
		cache.setCurrentFile("b");
		// Entries set under "a" are not visible while "b" is current, and they come back when "a"
		// is current again.
		assertFalse(cache.isReady("first"));
		cache.setEntryValue("second", 2);
		cache.setCurrentFile("a");
		assertTrue(cache.isReady("first"));
		assertFalse(cache.isReady("second"));
	}

	@Test
	public void aSwitchBeforeTheOldFileHasLoadedKeepsItsSavedEntries() throws IOException, InterruptedException {
		AudioCacheMap a = new AudioCacheMap(10, null);
		a.setValue("first", 1);
		try (OutputStream out = app.openFileOutput("a", Context.MODE_PRIVATE)) {
			// Writes a cache file holding first = 1 directly, for the loader to read.
			a.write(out);
		}
		cache.setCurrentFile("a");
		AudioCacheMap placeholder = AudioCacheService.findCacheMap("a");
		Host.startRequestedServices();
		// The loader has read the file; the service has not heard of it yet
		while (AudioCacheService.findCacheMap("a") == placeholder) Thread.sleep(5);
		cache.setCurrentFile("b");
		cache.setCurrentFile("a");
		// The entry read from disk survives the switch away and back.
		assertEquals(1, cache.getEntry("first").value);
	}

	@Test
	public void mergeAndDeleteTakesInTheOtherFileAndSkipsAMissingOneLater() throws IOException {
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setValue("theirs", 2);
		try (OutputStream out = app.openFileOutput("other", Context.MODE_PRIVATE)) {
			other.write(out);
		}
		List<Intent> received = Host.record(BROADCAST + "LOADED");
		cache.setCurrentFile("main");
		cache.setEntryValue("ours", 1);
		cache.mergeAndDelete("other");
		// Waits both for the merge's LOADED broadcast and for "other" to be deleted.
		Host.runUntil(() -> received.size() == 1 && !app.getFileStreamPath("other").exists());
		assertTrue(cache.isReady("ours"));
		assertEquals(2, cache.getEntry("theirs").value);

		List<Intent> notFound = Host.record("com.ralronia.alkahff21.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		cache.mergeAndDelete("none");
		Host.runUntil(() -> !notFound.isEmpty());
		cache.mergeAndDelete("none");
		// A name already found missing is not looked up again, so no service start follows.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws IOException {
		String uri = url("/track.mp3");
		cache.setCurrentFile("other");
		cache.downloadWithoutOverwrite(uri);
		String path = cache.getFilePath(uri);
		// Switches away before the download finishes.
		cache.setCurrentFile("main");
		List<Intent> received = Host.record(BROADCAST + "DOWNLOADED");
		Host.runUntil(() -> has(received, "DOWNLOADED", uri));

		// The main map never gets the entry. The result goes into the file for "other", under the
		// same path that was handed out while "other" was current.
		assertFalse(cache.isReady(uri));
		AudioCacheService.registerCacheMap("other", null);
		try (InputStream in = app.openFileInput("other")) {
			AudioCacheMap saved = AudioCacheMap.read(in, 10);
			assertTrue(saved.isStored(uri));
			assertEquals(path, saved.getFilePath(uri));
		}
	}

	@Test
	public void theLeastRecentlyUsedStoredEntryIsDroppedWithItsFile() {
		String uri = url("/track.mp3");
		File file = new File(download(uri));
		List<Intent> received = Host.record(BROADCAST + "DELETED");
		// Adding defaultCacheSize more entries pushes out the downloaded URL, the least recently
		// used entry: N + 1 entries for N places, so it is dropped and its file deleted.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
			cache.setEntryValue("entry" + i, i);
		}
		Host.runUntil(() -> has(received, "DELETED", uri));
		assertFalse(file.exists());
		assertFalse(cache.isReady(uri));
		assertTrue(cache.isReady("entry0"));
	}

	@Test
	public void errorPaths_httpErrorsUnacceptableTypesNoConnectionAndAMissingCacheFile() {
		List<Intent> errors = Host.record(BROADCAST + "ERROR");
		cache.downloadWithoutOverwrite(url("/missing.mp3"));
		Host.runUntil(() -> errors.size() == 1);
		// The server has no /missing.mp3, so it answers 404 and the error message carries that
		// code.
		assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		cache.downloadWithoutOverwrite(url("/page.html"));
		Host.runUntil(() -> errors.size() == 2);
		assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		// A rejected type also leaves the entry in ERROR.
		assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getEntry(url("/page.html")).status);

		app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "nothing"));
		// Loading a cache file that does not exist counts as the third ERROR.
		Host.runUntil(() -> errors.size() == 3);

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network, the download request is refused outright.
		assertFalse(cache.downloadWithoutOverwrite(url("/track.mp3")));
	}
}
