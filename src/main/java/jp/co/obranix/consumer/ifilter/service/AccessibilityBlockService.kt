package jp.co.obranix.consumer.ifilter.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Reads the URL shown by in-app browsers (LINE's) for the app watcher, while the watcher runs.
 */
class AccessibilityBlockService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = true
    }

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        connected = false
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (!enabled || event == null || event.packageName != LINE_PACKAGE) return
        val url = findUrl(rootInActiveWindow ?: return)
        if (url != null) lastUrl = url
    }

    override fun onInterrupt() {
    }

    /** The first text in the window that reads as a web address. */
    private fun findUrl(node: AccessibilityNodeInfo): String? {
        val text = node.text?.toString()
        if (text != null && (text.startsWith("http://") || text.startsWith("https://"))) return text
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            val url = findUrl(child)
            if (url != null) return url
        }
        return null
    }

    companion object {
        private const val LINE_PACKAGE = "jp.naver.line.android"

        @Volatile
        private var connected = false

        @Volatile
        private var enabled = false

        @Volatile
        private var lastUrl = ""

        fun isConnected(): Boolean = connected

        @JvmStatic
        fun setServiceEnabled(enable: Boolean) {
            enabled = enable
            if (!enable) lastUrl = ""
        }

        /** The last URL read, once: it is cleared by reading. */
        @JvmStatic
        fun peekLastUrl(): String {
            val url = lastUrl
            lastUrl = ""
            return url
        }
    }
}
