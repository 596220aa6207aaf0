/*
 * Runs a subclass's background work behind an indeterminate ProgressDialog and reports the outcome
 * as a toast. onPreExecute shows the dialog on mContext, and onPostExecute or onCancelled
 * dismisses it. After that, a true result shows mSucceededToast and false shows mFailedToast, and
 * a null message shows nothing.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * 非同期処理＋ローディングダイアログ
 */
public abstract class ProgressTask extends AsyncTask<Integer,Integer,Boolean> {
    protected Context mContext;
    protected CharSequence mMessage;
    protected CharSequence mSucceededToast;
    protected CharSequence mFailedToast;
    protected ProgressDialog mDialog = null;

    protected ProgressTask(Context context, CharSequence message, CharSequence succeededToast, CharSequence failedToast) {
        mContext = context;
        mMessage = message;
        mSucceededToast = succeededToast;
        mFailedToast = failedToast;
    }

    /**
     * An IllegalArgumentException from dismiss is ignored, and mDialog is cleared in every case so
     * a second call does nothing.
     */
    public void dismissDialog() {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // 例外は無視する
        } finally {
            mDialog = null;
        }
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        dismissDialog();
        CharSequence message = (result)? mSucceededToast : mFailedToast;
        if (message != null) {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage(mMessage);
        mDialog.setIndeterminate(true);
        mDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mDialog.setProgress(values[0]);
    }
}
