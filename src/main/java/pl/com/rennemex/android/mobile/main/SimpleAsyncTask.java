package pl.com.rennemex.android.mobile.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

/**
 * Runs an OnSimpleTask off the UI thread while an indeterminate progress dialog shows. A null
 * result of inBackground leads to onPostExecute; any other result, or the message of an
 * exception thrown there, goes to onMessage instead.
 */
public class SimpleAsyncTask extends AsyncTask<Void, Void, String>
{
	private static final String TAG = SimpleAsyncTask.class.getName();

	private final FragmentManager fragmentManager;
	private final OnSimpleTask task;
	private IndeterminateProgressDialog progressDialog = null;

	private SimpleAsyncTask(FragmentManager fragmentManager, OnSimpleTask task)
	{
		this.fragmentManager = fragmentManager;
		this.task = task;
	}

	public static SimpleAsyncTask newInstance(FragmentManager fragmentManager, OnSimpleTask task)
	{
		return new SimpleAsyncTask(fragmentManager, task);
	}

	@Override
	protected void onPreExecute()
	{
		// No dialog without a manager, or once its state is saved (a commit would throw).
		if (fragmentManager != null && !fragmentManager.isStateSaved())
		{
			progressDialog = IndeterminateProgressDialog.newInstance(-1);
			progressDialog.show(fragmentManager, TAG);
		}
	}

	@Override
	protected String doInBackground(Void... voids)
	{
		Dialog dialog = progressDialog == null ? null : progressDialog.getDialog();
		try
		{
			return task.inBackground(dialog instanceof AlertDialog ? (AlertDialog) dialog : null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "inBackground", e);
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (progressDialog != null)
			progressDialog.dismissAllowingStateLoss();
		if (result == null)
			task.onPostExecute();
		else
			task.onMessage(result);
	}
}
