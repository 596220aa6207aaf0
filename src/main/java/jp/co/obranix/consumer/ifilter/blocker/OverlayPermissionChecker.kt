/*
 * Tracks whether this app holds the system-alert-window app op and reports it through the
 * AccessChecker methods. Both init and an app-op watcher call persistState, which passes the
 * current status and the previously saved one to BrowserHelper.updateStatus and then keeps the
 * current one, so init must load savedStatus before its first call. isGranted rechecks at most
 * once per 30 seconds of the elapsed time it is given. When the op is not allowed, it posts an
 * important notification whose pending intent opens the overlay permission screen for this
 * package, and it cancels that notification once access is back. getMode refreshes the shared mode
 * field, which the cached answer also reads.
 */
package jp.co.obranix.consumer.ifilter.blocker

import android.annotation.TargetApi
import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.preference.PreferenceManager
import helper.BrowserHelper
import jp.co.obranix.consumer.ifilter.R
import jp.co.obranix.consumer.ifilter.util.AppUtil
import jp.co.obranix.consumer.ifilter.util.Notifications

@TargetApi(Build.VERSION_CODES.Q)
class OverlayPermissionChecker(context: Context) : AccessChecker (context) {
    /**
     * This holds the last app-op result. It starts as MODE_ERRORED, so getMode reports 1 until a
     * check returns MODE_ALLOWED.
     */
    private var mode = AppOpsManager.MODE_ERRORED
    /**
     * Status last handed to BrowserHelper.updateStatus as the previous value; it is loaded from
     * preferences in init and defaults to 1 when nothing is stored.
     */
    private var savedStatus = 1
    private val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    /**
     * Remaining wait before isGranted queries again; it starts at 0 so the first call always
     * checks.
     */
    private var cooldownMillis: Long = 0
    /**
     * Set only when this checker posted the notification, so cancelImportantNotification runs just
     * once after access returns.
     */
    private var alertShown = false

    init {
        appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, "jp.co.obranix.consumer.ifilter") { _, packageName ->
            if (packageName != "jp.co.obranix.consumer.ifilter") {
                return@startWatchingMode
            }
            persistState ()
        }
        // Loaded before the first persistState so that call compares the live status against the
        // stored one rather than the default.
        savedStatus = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(SHARED_PREFERENCE_KEY, 1)
        persistState ()
    }

    private fun persistState () {
        val curStatus: Int = getMode ()
        BrowserHelper.updateStatus (mContext, curStatus, savedStatus, "app_disabled_1", SHARED_PREFERENCE_KEY)
        savedStatus = curStatus
    }

    override fun isGranted(elapsedMillis: Int): Boolean {
        // Example: after a check sets 30000, calls with elapsedMillis 1000 return the cached
        // answer 29 times, and the 30th brings the value to 0 and checks again.
        cooldownMillis -= elapsedMillis
        if (cooldownMillis > 0) {
            return mode == AppOpsManager.MODE_ALLOWED
        }
        cooldownMillis = 30_000

        // getMode also updates the mode field, so the cached branch above reflects this check.
        when (getMode()) {
            NEEDS_SETTING -> {
                // Request code 0 with FLAG_IMMUTABLE; the data URI limits the settings screen to
                // this package.
                val intent = PendingIntent.getActivity(mContext, 0, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse("package:jp.co.obranix.consumer.ifilter")), PendingIntent.FLAG_IMMUTABLE)
                Notifications.showImportantNotification(
                    AppUtil.loadString(R.string.permission_required),
                    mContext.getString(R.string.system_alert_disabled_1), intent)
                alertShown = true
                return false
            }
            else -> {
                if (alertShown) {
                    alertShown = false
                    Notifications.cancelImportantNotification()
                }
                return true
            }
        }
    }

    override fun getMode(): Int {
        val saved = mode
        mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), "jp.co.obranix.consumer.ifilter")
        // MODE_IGNORED の場合は前回の値を維持する
        if (mode == AppOpsManager.MODE_IGNORED) {
            // Example: MODE_ALLOWED followed by MODE_IGNORED still returns SET, while MODE_IGNORED
            // on the first call leaves MODE_ERRORED and returns NEEDS_SETTING.
            mode = saved
        }
        return if (mode == AppOpsManager.MODE_ALLOWED) SET else NEEDS_SETTING
    }

    override val description: String
        get() = mContext.getString(R.string.first_setting_system_alert)

    override fun openSettings () {
        // The new-task flag lets the screen start from a context that is not an Activity.
        mContext.startActivity(Intent(mContext, ForceSetSystemAlertActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        private const val SHARED_PREFERENCE_KEY = "system_alert_state"
    }
}
