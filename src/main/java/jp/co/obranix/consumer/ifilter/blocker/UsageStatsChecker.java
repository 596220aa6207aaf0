/*
 * Implements the AccessChecker hooks for usage access. getMode() reads the app-op for this app's
 * uid, getAction() gives the title shown for the setting, and openSettings() starts the screen
 * that leads the user to it.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import jp.co.obranix.consumer.ifilter.R;

/**
 * Guard of usage access (OPSTR_GET_USAGE_STATS), which the activity checkers read the foreground
 * app with. Its settings button opens ForceSetUsageStatsActivity.
 */
public class UsageStatsChecker extends AccessChecker {
    public UsageStatsChecker(Context context) {
        super(context);
    }

    @Override
    protected int getMode() {
        AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mContext.getPackageName());
        // MODE_DEFAULT leaves the decision to the permission.
        boolean granted = mode == AppOpsManager.MODE_DEFAULT
                ? mContext.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
                : mode == AppOpsManager.MODE_ALLOWED;
        // Any other mode, such as MODE_IGNORED or MODE_ERRORED, ends as NEEDS_SETTING.
        return granted ? SET : NEEDS_SETTING;
    }

    @Override
    protected String getAction() {
        // The usage-access title (also ForceDialogActivity's).
        return mContext.getString(R.string.usage_access_title);
    }

    @Override
    protected void openSettings() {
        Intent intent = new Intent(mContext, ForceSetUsageStatsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
