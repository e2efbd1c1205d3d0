package com.velsafen.ta3alom.logha.alfarancia;

import android.os.AsyncTask;

// SKELETON: signatures fixed; behaviour to be completed.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleteResult(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return Boolean.FALSE;
	}
}
