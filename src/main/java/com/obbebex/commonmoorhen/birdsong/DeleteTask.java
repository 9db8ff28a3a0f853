package com.obbebex.commonmoorhen.birdsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback whether it went.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteCallback
	{
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	DeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onComplete(result);
	}
}
