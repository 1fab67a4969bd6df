package pl.com.rennemex.android.mobile.main;

import android.app.AlertDialog;

/**
 * This interface provide control over simple task in async mode.
 */
public interface OnSimpleTask
{
	void onPostExecute();

	void onMessage(String msg);

	/**
	 * Runs off the UI thread and receives the progress dialog. onPostExecute follows when it
	 * finishes.
	 */
	String inBackground(AlertDialog progressBar);
}
