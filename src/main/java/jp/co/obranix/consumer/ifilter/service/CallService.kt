/*
 * Screens outgoing calls and records when an emergency call ends. onPlaceCall lets a call through
 * unchanged unless blocking is enabled and AppWatcher reports either usage or a login app. In that
 * case it cancels any number that is neither an emergency number nor in NumberWhitelist, and shows
 * a notice. The single shared CallStateListener is registered or removed through
 * postCallStateUpdate on the main thread. It stores "emergency_call_time" in default preferences
 * when an emergency call goes from off-hook back to idle.
 */
package jp.co.obranix.consumer.ifilter.service

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telecom.CallRedirectionService
import android.telecom.PhoneAccountHandle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.preference.PreferenceManager
import app.core.AppContext
import jp.co.obranix.consumer.ifilter.R
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher
import jp.co.obranix.consumer.ifilter.blocker.CallReceiver
import jp.co.obranix.consumer.ifilter.util.AppUtil
import jp.co.obranix.consumer.ifilter.util.Notifications
import whitelist.NumberWhitelist

class CallService : CallRedirectionService() {
    class CallStateListener : PhoneStateListener() {
        /**
         * Starts at IDLE, so the first update after registering can never look like the end of a
         * call.
         */
        private var lastCallState: Int = TelephonyManager.CALL_STATE_IDLE
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            // Only the off-hook to idle transition, an active call ending, is checked; a number
            // that reaches isEmergencyNumber as null stores nothing.
            if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK
                    && state == TelephonyManager.CALL_STATE_IDLE) {
                val number = CallReceiver.normalizeNumber(phoneNumber)
                if (isEmergencyNumber(number)) {
                    PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit()
                        .putLong("emergency_call_time", System.currentTimeMillis()).apply()
                }
            }
            // Updated after the check, so the comparison above always sees the previous state.
            lastCallState = state
            super.onCallStateChanged(state, phoneNumber)
        }
    }

    override fun onPlaceCall(handle: Uri, initialPhoneAccount: PhoneAccountHandle,
            allowInteractiveResponse: Boolean) {
        // Each path ends in exactly one of placeCallUnmodified or cancelCall, which is why every
        // branch returns right after its call.
        if (!AppUtil.isBlockingEnabled()) {
            placeCallUnmodified()
            return
        }
        // Kept so the notice can say which condition caused the block; usage wins over the login
        // app when both hold.
        var usage = AppWatcher.getInstance().checkUsage()
        if (!usage && !AppWatcher.getInstance().hasLoginApp()) {
            placeCallUnmodified()
            return
        }
        // For a URI such as tel:110 the scheme-specific part is "110"; whitelist entries are
        // compared against the normalized form.
        val number = CallReceiver.normalizeNumber(handle.schemeSpecificPart)
        // Emergency numbers are never cancelled, even when they are absent from the whitelist.
        if (!isEmergencyNumber(number) && !NumberWhitelist(this).numbers.contains(number)) {
            cancelCall()
            var title: CharSequence
            var text: CharSequence
            if (usage) {
                title = getText(R.string.notice_monitoring)
                text = getText(R.string.notice_intent_monitoring)
            } else {
                title = getText(R.string.notice_login)
                text = getText(R.string.notice_intent_login)
            }
            Notifications.showIntentNotice(title, text)
            return
        }
        placeCallUnmodified()
    }

    companion object {
        /**
         * One shared instance, so the call that stops listening passes the same object that
         * started it.
         */
        var listener: CallStateListener? = null

        fun isEmergencyNumber(number: String?): Boolean {
            val manager = AppContext.context.getSystemService(
                    Context.TELEPHONY_SERVICE) as TelephonyManager
            // A null number short-circuits before the system lookup.
            return number != null && manager.isEmergencyNumber(number)
        }

        fun postCallStateUpdate(context: Context, listen: Boolean) {
            // Run on main thread
            Handler(Looper.getMainLooper()).post(Runnable {
                if (listener == null) listener = CallStateListener()
                val manager = context.getSystemService(
                        Context.TELEPHONY_SERVICE) as TelephonyManager
                // LISTEN_NONE removes the existing registration of the same listener.
                manager.listen(listener, if (listen) PhoneStateListener.LISTEN_CALL_STATE else
                        PhoneStateListener.LISTEN_NONE)
            })
        }
    }
}
