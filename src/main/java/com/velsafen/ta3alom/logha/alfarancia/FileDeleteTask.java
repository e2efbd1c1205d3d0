package com.velsafen.ta3alom.logha.alfarancia;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells its callback whether they are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	/** Told on the main thread whether every file is gone. */
	public interface FileDeleteCallback {
		void onDeleteResult(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			if (!file.delete() && file.exists()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onDeleteResult(deleted);
		}
	}
}
