/*
 * Shows a mandatory-setting screen that asks the user to turn on the accessibility permission,
 * reusing the device admin dialog layout. The open-settings button starts disabled and is enabled
 * only while the checkbox is ticked. Pressing it opens the system accessibility settings and shows
 * a short guide toast, and the exit button just finishes the screen. The result coming back from
 * the settings screen is not acted on here.
 */
package jp.co.obranix.consumer.ifilter.blocker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import jp.co.obranix.consumer.ifilter.R
import jp.co.obranix.consumer.ifilter.util.AppUtil
import jp.co.obranix.consumer.ifilter.util.Notifications

/**
 *　アクセシビリティ権限　必須設定ダイアログ
 * - resources/layout/activity_force_add_device_admin.xml
 */
class ForceAddAccessibilityActivity : Activity() {

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        // ////////
        // layout

        setContentView(R.layout.activity_force_add_device_admin)

        // The title format string receives the accessibility label as its argument, and the same
        // title is later prefixed to the checkbox text.
        title = getString(R.string.force_add_access_grant_title, getString(R.string.access_label))

        val descriptionText = AppUtil.loadString(R.string.access_warning_must)
        val tvDescription = findViewById<TextView>(R.id.textView)
        tvDescription.text = descriptionText

        val initCheckBox = findViewById<CheckBox>(R.id.checkBox)
        // Unticking disables the settings button again, so it can be used only while the box stays
        // checked.
        initCheckBox.setOnCheckedChangeListener { _, isChecked: Boolean ->
            val btn = findViewById<Button>(R.id.buttonOpenSettings)
            btn.isEnabled = isChecked
        }
        initCheckBox.visibility = View.VISIBLE
        initCheckBox.isEnabled = true
        initCheckBox.text = title.toString() + initCheckBox.text

        val addBtn = findViewById<Button>(R.id.buttonOpenSettings)
        addBtn.setOnClickListener {
            // アクセシビリティ設定画面へ直接遷移させる
            startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).also {
                // Assigning flags replaces any flags already on the intent rather than adding to
                // them.
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }, 0)
            // 解除画面遷移直後のトーストを案内でだす
            Notifications.showToastDuration(AppUtil.loadString(R.string.force_add_accessibility), 500)
        }
        // Disabled at start to match the checkbox, which is assumed unticked when the screen
        // opens.
        addBtn.isEnabled = false

        val exitBtn = findViewById<Button>(R.id.buttonExit)
        exitBtn.setOnClickListener {
            finish()
        }
        exitBtn.visibility = View.VISIBLE
        exitBtn.isEnabled = true
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
    }
}
