/*
 * Runs a browser reset as a ProgressTask for a BrowserActivity, optionally behind a progress
 * dialog. The constructor turns the mode into two flags. A data-only reset clears privacy data in
 * onPreExecute. A tab-closing reset posts work to the main looper from doInBackground: it first
 * removes the active tab page and closes menus and dialogs. One second later it clears data and
 * replaces all tabs with a fresh home-page tab. Static flags let other code ask whether a reset is
 * running and whether it started without a visible dialog.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import app.core.AppConstants;
import app.core.AppContext;
import app.core.ConfigStore;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;

/**
 * MODE_PROGRESS_ONLY, like any unknown mode, sets neither flag, so the task only shows the dialog
 * and waits.
 */
class ResetTask extends ProgressTask {
    public static final int MODE_AUTO_RESET = 0;
    public static final int MODE_AUTO_RESET_BY_CREATE = 1;
    public static final int MODE_FORCE_RESET = 2;
    public static final int MODE_PROGRESS_ONLY = 3;

    private BrowserActivity mBrowserActivity;

    private boolean mClearDataOnly;
    private boolean mCloseTab;
    /**
     * Static, so it reflects the latest task in the process; it is set in onPreExecute and cleared
     * in onPostExecute.
     */
    private static boolean mIsRunning;
    /**
     * Stays true unless a progress dialog was actually shown for the current task.
     */
    private static boolean mBackGroundInit;

    public static boolean isBackGroundInit() {
        return mBackGroundInit;
    }

    public static boolean isRunning() {
        return mIsRunning;
    }

    protected ResetTask(BrowserActivity activity, int mode) {
        super(activity, activity.getString(R.string.progress_dialog_message), null, null);
        mBrowserActivity = activity;
        switch (mode) {
        case MODE_AUTO_RESET:
            // A RESET_MODE of 1 closes tabs; any other value only clears data.
            mCloseTab = ConfigStore.options.getInt(AppConstants.RESET_MODE) == 1;
            mClearDataOnly = !mCloseTab;
            break;
        case MODE_FORCE_RESET:
            // A forced reset leaves mClearDataOnly false, and its data is cleared in the delayed
            // tab step instead.
            mCloseTab = true;
            break;
        case MODE_AUTO_RESET_BY_CREATE:
            mCloseTab = false;
            mClearDataOnly = true;
            break;
        default:
            break;
        }
    }

    @Override
    public void dismissDialog() {
        // The dialog may exist without ever having been shown when the activity was finishing, so
        // it is checked with isShowing before being dismissed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected Boolean doInBackground(Integer... params)	{
        if (mCloseTab) {
            // Tab and UI changes are posted to the main looper rather than run on the thread
            // executing doInBackground.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mBrowserActivity.mActiveTabsPage != null) {
                        mBrowserActivity.removeActiveTabPage(true);
                    }
                    mBrowserActivity.closeMenusAndDialogs();
                }
            });

            // Scheduled 1000 ms later, so it runs after the first posted runnable.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BrowserSettings.getInstance(mContext).clearPrivacyData(mContext, true);
                    // Selects tab 0, then closes the tab at index 1 until only one remains. It
                    // opens a home-page tab, switches to it at index 1 and closes the old tab 0,
                    // leaving only the new tab.
                    mBrowserActivity.switchToTab(0);
                    while (mBrowserActivity.getTabControl().getTabCount() > 1) {
                        mBrowserActivity.closeTab(mBrowserActivity.getTabControl().getTab(1));
                    }
                    mBrowserActivity.openTabToHomePage();
                    mBrowserActivity.switchToTab(1);
                    mBrowserActivity.closeTab(mBrowserActivity.getTabControl().getTab(0));
                }
            }, 1000);
        }
        // With a dialog, this thread sleeps 2000 ms to keep the progress visible. Without one it
        // returns at once, possibly before the posted tab work has run.
        if (mDialog != null) {
            AppUtil.sleep(2000L);
        }
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Cleared after super, so isRunning stays true until the base class has handled the
        // result.
        mIsRunning = false;
    }

    @Override
    protected void onPreExecute() {
        // Stays true when progress display is off or the activity is finishing, because the dialog
        // is then never shown.
        mBackGroundInit = true;
        if (AppContext.showProgress) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage(mMessage);
            mDialog.setIndeterminate(true);
            if (!mBrowserActivity.isFinishing()) {
                mDialog.show();
                mBackGroundInit = false;
            }
        }
        mIsRunning = true;
        if (mClearDataOnly) {
            // Data-only resets clear privacy data here, before doInBackground starts.
            BrowserSettings.getInstance(mContext).clearPrivacyData(mContext, true);
        }
    }

}
