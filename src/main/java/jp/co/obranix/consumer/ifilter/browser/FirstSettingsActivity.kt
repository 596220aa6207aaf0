/*
 * Drives the first-run setup screen, with one button per required item: runtime permissions,
 * overlay, usage stats, device admin, accessibility and exact alarms. onCreate wires every button
 * to onClick, which opens the matching setting screen. Each onResume rereads all states, enables
 * only the buttons still pending and hides those that do not apply. Once nothing is pending, it
 * saves done_first_settings, moves to BrowserActivity after one second and updates ResidentService
 * after three. While the screen is paused, FirstSettingsThread polls the same states and
 * relaunches this activity as soon as one changes; onResume interrupts that thread.
 */
package jp.co.obranix.consumer.ifilter.browser

import android.app.Activity
import android.app.AlarmManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import jp.co.obranix.consumer.ifilter.R
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher
import jp.co.obranix.consumer.ifilter.blocker.ForceAddDeviceAdminActivity
import jp.co.obranix.consumer.ifilter.blocker.ForceExactAlarmActivity
import jp.co.obranix.consumer.ifilter.service.ResidentService
import jp.co.obranix.consumer.ifilter.util.AppUtil
import jp.co.obranix.consumer.ifilter.util.Permissions

class FirstSettingsActivity : Activity(),
    View.OnClickListener {

    /**
     * Holds the polling thread started by onPause; onResume interrupts and clears it, so at most
     * one is referenced at a time.
     */
    private var checkThread: Thread? = null
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val mode = getSystemService(UI_MODE_SERVICE) as UiModeManager
        setContentView(R.layout.activity_first_settings)
        val tvDescription = findViewById<TextView>(R.id.textDescription)
        // FROM_HTML_MODE_LEGACY exists only from N, so older releases use the single-argument
        // fromHtml.
        val description: Spanned =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                AppUtil.loadString(
                    R.string.first_settings_description),
                Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(
                AppUtil.loadString(R.string.first_settings_description))
        tvDescription.text = description
        // <権限取得　ボタン>
        val permissionBtn = findViewById<Button>(R.id.buttonGrantAllPermission)
        permissionBtn.setOnClickListener(this)
        val networkBtn = findViewById<Button>(R.id.buttonNetWatch)
        // Labels for the AppWatcher buttons come from AppWatcher rather than fixed layout text.
        networkBtn.text = AppWatcher.getInstance().overlayLabel
        networkBtn.setOnClickListener(this)
        val serviceBtn = findViewById<Button>(R.id.buttonServiceWatch)
        serviceBtn.text = AppWatcher.getInstance().usageStatsLabel
        serviceBtn.setOnClickListener(this)
        // <＞デバイス管理の有効化　ボタン>
        val adminBtn = findViewById<Button>(R.id.buttonAddDeviceAdmin)
        adminBtn.setOnClickListener(this)
        // <＞ユーザー補助の有効化　ボタン>
        val accessBtn = findViewById<Button>(R.id.buttonAddAccessibility)
        accessBtn.text = AppWatcher.getInstance().getAccessibilityLabel()
        accessBtn.setOnClickListener(this)
        // 正確なアラーム
        val exactBtn = findViewById<Button>(R.id.buttonRequestExactAlarm)
        exactBtn.setOnClickListener(this)
    }

    /**
     * The three AppWatcher buttons have AppWatcher open their settings screen, and return. The
     * exact alarm button opens a screen only on S and later.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        // Only the permission, device admin and, on S and later, exact alarm branches produce an
        // Intent. Every other branch returns early, so startActivity below runs only with an
        // intent built here.
        val intent: Intent = when(view.id){
            // 機能別権限　ボタン
            R.id.buttonGrantAllPermission -> Intent(this@FirstSettingsActivity, ForceSetPermissionActivity::class.java)
            // デバイス管理取得　ボタン
            R.id.buttonAddDeviceAdmin -> Intent(this@FirstSettingsActivity, ForceAddDeviceAdminActivity::class.java)
            // アクセシビリティ許可　ボタン
            R.id.buttonAddAccessibility -> {
                AppWatcher.getInstance().openAccessibilitySettings()
                return
            }
            R.id.buttonNetWatch -> {
                AppWatcher.getInstance().openOverlaySettings()
                return
            }
            R.id.buttonServiceWatch -> {
                AppWatcher.getInstance().openUsageStatsSettings()
                return
            }
            // アラーム権限　ボタン
            R.id.buttonRequestExactAlarm -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent(this@FirstSettingsActivity, ForceExactAlarmActivity::class.java)
                } else {
                    return
                }
            }
            else -> {
                return
            }
        }
        startActivity(intent)
    }

    override fun onPause() {
        // Created before super.onPause so its starting values are the states at the moment the
        // user leaves, for example for a settings screen.
        checkThread = FirstSettingsThread(this@FirstSettingsActivity)
        checkThread?.start()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Interrupting wakes the thread from sleep, and its InterruptedException handler then ends
        // run, so polling stops once the screen is back.
        checkThread?.let{
            it.interrupt()
            checkThread = null
        }
        // 各状態 1:要設定 2:設定済み それ以外:対象外
        // ＠権限取得ボタン
        var pendingCount = 0
        val permissionBtn = findViewById<Button>(R.id.buttonGrantAllPermission)
        // A non-null result from getRequiredPermissions means permissions are still missing.
        if (null != Permissions.getRequiredPermissions (false)) {
            permissionBtn.isEnabled = true
            pendingCount++
        } else {
            permissionBtn.isEnabled = false
        }
        val networkBtn = findViewById<Button>(R.id.buttonNetWatch)
        // State 2 and unknown states both disable the button, but only values other than 1 and 2
        // also hide it. Example: overlay state 2 leaves a visible greyed button and adds nothing
        // to pendingCount.
        when (AppWatcher.getInstance().getOverlayState()) {
            1 -> {
                networkBtn.isEnabled = true
                networkBtn.visibility = View.VISIBLE
                pendingCount++
            }
            2 -> {
                networkBtn.isEnabled = false
                networkBtn.visibility = View.VISIBLE
            }
            else -> {
                networkBtn.isEnabled = false
                networkBtn.visibility = View.GONE
            }
        }
        val serviceBtn = findViewById<Button>(R.id.buttonServiceWatch)
        when (AppWatcher.getInstance().getUsageStatsState()) {
            1 -> {
                serviceBtn.isEnabled = true
                serviceBtn.visibility = View.VISIBLE
                pendingCount++
            }
            2 -> {
                serviceBtn.isEnabled = false
                serviceBtn.visibility = View.VISIBLE
            }
            else -> {
                serviceBtn.isEnabled = false
                serviceBtn.visibility = View.GONE
            }
        }
        // ＠デバイス管理取得　ボタン
        val adminBtn = findViewById<Button>(R.id.buttonAddDeviceAdmin)
        when (AppWatcher.getInstance().deviceAdminState) {
            1 -> {
                adminBtn.isEnabled = true
                adminBtn.visibility = View.VISIBLE
                pendingCount++
            }
            2 -> {
                adminBtn.isEnabled = false
                adminBtn.visibility = View.VISIBLE
            }
            else -> {
                adminBtn.isEnabled = false
                adminBtn.visibility = View.GONE
            }
        }
        // ＠アクセシビリティ許可　ボタン
        val accessBtn = findViewById<Button>(R.id.buttonAddAccessibility)
        when (AppWatcher.getInstance().getAccessibilityState()) {
            1 -> {
                accessBtn.isEnabled = true
                accessBtn.visibility = View.VISIBLE
                pendingCount++
            }
            2 -> {
                accessBtn.isEnabled = false
                accessBtn.visibility = View.VISIBLE
            }
            else -> {
                accessBtn.isEnabled = false
                accessBtn.visibility = View.GONE
            }
        }
        // 正確なアラーム
        val exactBtn = findViewById<Button>(R.id.buttonRequestExactAlarm)
        // Example: below UPSIDE_DOWN_CAKE or in TV mode the check returns null, so the button is
        // hidden and not counted; false is the only result that leaves it enabled and pending.
        when (canScheduleExactAlarms(exactBtn.context)) {
            null -> {
                // 機能無効
                exactBtn.isEnabled = false
                exactBtn.visibility = View.GONE
            }
            true -> {
                exactBtn.isEnabled = false
                exactBtn.visibility = View.VISIBLE
            }
            else -> {
                exactBtn.isEnabled = true
                exactBtn.visibility = View.VISIBLE
                pendingCount++
            }
        }
        if (pendingCount > 0) {
            // 設定不備のボタンが1つでもあれば無反応
            return
        }
        // 全項目完了なら次画面へ遷移
        val handler = Handler()
        // The preference is written before BrowserActivity starts, so the completed setup is
        // recorded even though this screen finishes right after.
        handler.postDelayed({
            // 初期設定完了を保存して次画面へ遷移する
            val saved = PreferenceManager.getDefaultSharedPreferences(this@FirstSettingsActivity)
            saved.edit()
                .putBoolean("done_first_settings", true)
                .apply()

            val intent = Intent(this@FirstSettingsActivity, BrowserActivity::class.java)
            startActivity(intent)
            finish()
        }, 1000L)
        // This runs two seconds after the screen has finished and still uses this activity as the
        // context, because posted tasks are not removed on finish.
        handler.postDelayed({
            // サービス起動
            ResidentService.updateService(this@FirstSettingsActivity, 0)
        }, 3000L)
    }

    // ////////////////////////// 権限設定項目の変化をチェックする別スレッド

    class FirstSettingsThread (private val context: Context) : Thread() {
        /**
         * Each flag is true when that item needs no action: no missing permission list, a state
         * other than 1, or exact alarms allowed or not applicable. These first values are taken
         * when onPause builds the thread.
         */
        private var prevPermission = Permissions.getRequiredPermissions (false) == null
        private var prevBackgroundSetting =
            AppWatcher.getInstance().getOverlayState() != 1
        private var prevAppWatchSetting =
            AppWatcher.getInstance().getUsageStatsState() != 1
        private var prevDeviceAdmin =
            AppWatcher.getInstance().getDeviceAdminState() != 1
        private var prevAccessibility =
            AppWatcher.getInstance().getAccessibilityState() != 1
        /**
         * Comparing with false counts both true and null as done, matching how onResume treats
         * null as not applicable.
         */
        private var prevExactAlarm = canScheduleExactAlarms(context) != false

        override fun run() {
            try {
                while (true) {
                    // 0.5秒ごとに確認
                    sleep(500L)
                    val curPermission = Permissions.getRequiredPermissions(false) == null
                    val curBackgroundSetting =
                        AppWatcher.getInstance().getOverlayState() != 1
                    val curAppWatchSetting =
                        AppWatcher.getInstance().getUsageStatsState() != 1
                    val curDeviceAdmin =
                        AppWatcher.getInstance().getDeviceAdminState() != 1
                    val curAccessibility =
                        AppWatcher.getInstance().getAccessibilityState() != 1
                    val curExactAlarm = canScheduleExactAlarms(context) != false
                    // A change in either direction triggers the relaunch, so revoking a setting
                    // also brings the user back to this screen.
                    if (curPermission != prevPermission || curBackgroundSetting != prevBackgroundSetting
                        || curAppWatchSetting != prevAppWatchSetting || curDeviceAdmin != prevDeviceAdmin
                        || curAccessibility != prevAccessibility || curExactAlarm != prevExactAlarm) {
                        // 設定が変わったら画面を再表示する
                        Intent(context, FirstSettingsActivity::class.java).apply {
                            context.startActivity(this)
                        }
                        // The thread ends after one relaunch, and the next onPause starts a fresh
                        // one.
                        return
                    }
                    prevPermission = curPermission
                    prevBackgroundSetting = curBackgroundSetting
                    prevAppWatchSetting = curAppWatchSetting
                    prevDeviceAdmin = curDeviceAdmin
                    prevAccessibility = curAccessibility
                    prevExactAlarm = curExactAlarm
                    // When every item is already done there is nothing left to watch, so polling
                    // stops without relaunching, and onResume handles the completed case when the
                    // user returns.
                    if (curPermission && curBackgroundSetting && curAppWatchSetting
                        && curDeviceAdmin && curAccessibility && curExactAlarm) {
                        // 全て設定完了なら監視ｽﾚｯﾄﾞ停止
                        break
                    }
                }
            } catch (e: InterruptedException) {
                // 割り込みで終了
            }
        }

    }

    companion object {
        /**
         * アラーム権限有効化チェック
         *
         * @return AlarmManager.canScheduleExactAlarms()
         *   null:機能無効(TVモードだったり端末が旧バージョン)
         */
        fun canScheduleExactAlarms (context: Context): Boolean? {
            // UiModeManager is used only to exclude TV mode, and exact alarms are checked only
            // from UPSIDE_DOWN_CAKE on.
            val mode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && mode.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                return alarmManager.canScheduleExactAlarms()
            }
            // Null tells callers the exact-alarm item does not apply; onResume hides its button
            // and the polling thread treats it as done.
            return null
        }

    }
}
