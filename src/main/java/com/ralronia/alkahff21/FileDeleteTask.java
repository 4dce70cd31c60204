/*
 * Runs File.delete in the background on the first path passed to execute, then hands the listener
 * the result on the main thread. The result is false when the file is missing or cannot be
 * deleted.
 */
package com.ralronia.alkahff21;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports the result there. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteResultListener {
		void onDeleteResult(boolean success);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleteResult(success);
	}
}
