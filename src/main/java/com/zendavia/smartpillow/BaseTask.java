/*
 * Runs an AsyncTask only when the phone reports a network connection; without one it shows a toast
 * and cancels before any work starts. The constructor decides whether a non-cancelable progress
 * dialog is shown. onPreExecute creates the dialog, and onPostExecute or onCancelled closes it.
 * Subclasses do their own pre-run UI work in onPreExe, because onPreExecute is final.
 */
package com.zendavia.smartpillow;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zendavia.smartpillow.util.PhoneTool;

/**
 * Base task that checks the network before running and can show a modal progress dialog. The
 * dialog stays up until onPostExecute, or onCancelled for a cancelled task, dismisses it.
 */
public abstract class BaseTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	private Context mContext;

	public BaseTask(Context context) {
		this(context, false, 0);
	}

	public BaseTask(Context context,boolean showDialog,int titleRes) {
		mContext = context;
		this.showDialog=showDialog;
		this.titleRes=titleRes;
	}

	private boolean showDialog;
	private int titleRes;
	private ProgressDialog mProgressDialog;

	@Override
	protected final void onPreExecute() {
		// Cancelling here means onCancelled runs instead of onPostExecute, and no dialog has been
		// created yet, hence the null check there.
		if (!PhoneTool.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, R.string.network_not_connected,
					Toast.LENGTH_SHORT).show();
			cancel(true);
		} else {
			if (showDialog) {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
				mProgressDialog.setTitle(titleRes);
				mProgressDialog.setMessage(mContext
						.getString(R.string.waiting));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
			}

			onPreExe();// 使用这个方法代替执行UI操作
		}

	}

	public void onPreExe() {

	}

	@Override
	protected void onPostExecute(Result result) {
		// Testing showDialog is enough, because onPostExecute only follows the non-cancelled
		// branch, where the dialog was built; subclasses must call super to close it.
		if (showDialog)
			mProgressDialog.dismiss();
	}

	@Override
	protected void onCancelled() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	public Context getContext() {
		return mContext;
	}

}
