/*
 * Any intent whose action is not CANCEL is a download request: it carries FROM_URI and TO_PATH,
 * and may carry ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES. A CANCEL intent needs only FROM_URI.
 * IntentService runs onHandleIntent one intent at a time on a single worker thread, but
 * onStartCommand sees each intent first on the main thread. The shared cancelledUris set is how a
 * cancel reaches a download that is queued or already running.
 */
package com.ralronia.alkahff21;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request at a time on the worker thread,
 * and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry
 * the request's extras. A download that does not complete leaves no file behind.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.ralronia.alkahff21.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.ralronia.alkahff21.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.ralronia.alkahff21.extra.FROM_URI";

	/** At most one PROGRESS broadcast in this many milliseconds. */
	private static final long PROGRESS_INTERVAL = 250;

	/**
	 * URIs whose queued or running downloads are cancelled. A URI leaves the set when its CANCEL
	 * request reaches the worker, so the cancel does not reach downloads requested after it.
	 */
	private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Caught here on the main thread, so it reaches a download that is already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null) cancelledUris.add(fromUri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent comes when the service is restarted without one. Requests without FROM_URI
		// are dropped with no broadcast.
		if (intent == null) return;
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (fromUri == null) return;
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Example: DOWNLOAD u, CANCEL u and DOWNLOAD u are queued in that order. The first
			// download finds u in the set and reports CANCELLED, this step removes u, and the
			// second download runs.
			cancelledUris.remove(fromUri);
			return;
		}
		if (cancelledUris.contains(fromUri)) {
			broadcast("CANCELLED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);

		File file = new File(intent.getStringExtra("com.ralronia.alkahff21.extra.TO_PATH"));
		boolean complete = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String acceptHeader = intent.getStringExtra("com.ralronia.alkahff21.extra.ACCEPT_HEADER");
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int responseCode = connection.getResponseCode();
			// Only 2xx responses pass. 200/100 and 206/100 both give 2, while 404 gives 4 and a
			// reply that is not valid HTTP (-1) gives 0.
			if (responseCode / 100 != 2) {
				broadcastError(intent, getString(R.string.download_http_error, fromUri, responseCode));
				return;
			}
			String mimeType = connection.getContentType();
			// Keeps only the media type, in lowercase, so "Text/HTML; charset=utf-8" compares as
			// "text/html". A missing Content-Type becomes "".
			mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
			List<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ralronia.alkahff21.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				broadcastError(intent, getString(R.string.download_unacceptable_type, fromUri, mimeType));
				return;
			}
			// This is -1 when the server sends no length, as with a chunked reply, so TOTAL_BYTES
			// can be -1 in PROGRESS broadcasts.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS broadcast.
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) >= 0; ) {
					// Checked before each write, so a cancel stops the copy within one read of up
					// to 8192 bytes. The loop otherwise ends when read returns -1 at the end of
					// the stream.
					if (cancelledUris.contains(fromUri)) break;
					out.write(buffer, 0, read);
					progressBytes += read;
					if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL) {
						lastProgressTime = System.currentTimeMillis();
						Intent progress = broadcastIntent("PROGRESS", intent);
						progress.putExtra("com.ralronia.alkahff21.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.ralronia.alkahff21.extra.TOTAL_BYTES", totalBytes);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
				// The set is checked again after the last read, so a cancel that lands once the
				// stream is drained still counts.
				complete = !cancelledUris.contains(fromUri);
			}
			// Both streams are closed by this point, so the file is complete on disk before
			// DOWNLOADED goes out.
			broadcast(complete ? "DOWNLOADED" : "CANCELLED", intent);
		} catch (IOException e) {
			broadcastError(intent, getString(R.string.download_failed, fromUri));
		} finally {
			if (connection != null) connection.disconnect();
			// Runs on every path that did not finish, including the HTTP and type errors, which
			// return before the file is opened. Deleting a file that does not exist only returns
			// false.
			if (!complete) file.delete();
		}
	}

	/** A broadcast of the given kind that carries all extras of the request. */
	private Intent broadcastIntent(String kind, Intent request) {
		Intent intent = new Intent(BROADCAST_PREFIX + kind);
		// A receiver's filter must list CATEGORY_DEFAULT, or these broadcasts will not match it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets a receiver match each broadcast to its request by
		// FROM_URI or TO_PATH.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(String kind, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(kind, request));
	}

	private void broadcastError(Intent request, String errorMessage) {
		Intent intent = broadcastIntent("ERROR", request);
		intent.putExtra("com.ralronia.alkahff21.extra.ERROR_MESSAGE", errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
