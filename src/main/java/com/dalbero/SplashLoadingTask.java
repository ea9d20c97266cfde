package com.dalbero;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

/**
 * Loads the icon catalogue off the main thread. The bar reaches 100 only when CoreMain loaded
 * without error; the listener then reads the bar to decide what to show.
 */
public class SplashLoadingTask extends AsyncTask<Void, Void, Boolean> {

	public interface LoadingTaskFinishedListener {
		void onTaskFinished();
	}

	private final Context context;
	private final ProgressBar progressBar;
	private final LoadingTaskFinishedListener finishedListener;

	public SplashLoadingTask(Context context, ProgressBar progressBar, LoadingTaskFinishedListener finishedListener) {
		this.context = context;
		this.progressBar = progressBar;
		this.finishedListener = finishedListener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		CoreMain coreMain = new CoreMain(context);
		return !coreMain.hasError;
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		progressBar.setProgress(loaded ? 100 : 0);
		finishedListener.onTaskFinished();
	}
}
