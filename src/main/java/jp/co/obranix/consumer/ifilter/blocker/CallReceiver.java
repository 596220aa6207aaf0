/*
 * Blocks phone calls while filtering applies, then posts a notice worded by whether the timer
 * usage rule is active. Outgoing-call broadcasts are cancelled by clearing the result data, and
 * ringing phone-state broadcasts end the incoming call. Numbers in NumberWhitelist pass, compared
 * after +81 is turned into 0. Dialing an emergency number passes and stores its time. Incoming
 * calls within 30 minutes of that time are not ended.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.Set;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.CommonUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;
import jp.co.obranix.consumer.ifilter.util.Permissions;
import whitelist.NumberWhitelist;
import debug.DebugConfig;
import flags.FeatureFlags;

// Call receiver
public class CallReceiver extends BroadcastReceiver {
    /**
     * +81から始まる番号をローカル番号に変換するメソッド。
     *
     * @param phoneNumber 変換したい電話番号
     * @return 変換後の電話番号
     */
    public static String normalizeNumber(String phoneNumber) {
        // 引数が+81 からはじまっているなら、0に変更して返す
        if (phoneNumber != null && phoneNumber.startsWith("+81")) {
            // For example, "+819012345678" becomes "09012345678". Null and other numbers are
            // returned unchanged.
            return "0" + phoneNumber.substring("+81".length());
        }

        return phoneNumber;
    }

    private boolean endIncomingCall(Context context) {
        // API 28 and later use TelecomManager.endCall, which needs ANSWER_PHONE_CALLS. Without
        // that permission false is returned and the call keeps ringing.
        if (Build.VERSION.SDK_INT >= 28) {
            if (Permissions.hasPermission(Manifest.permission.ANSWER_PHONE_CALLS)) {
                final TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                tm.endCall();
                if (DebugConfig.enabled) {
                    Log.d("CallReceiver", "incoming end call");
                }
                return true;
            }
            else {
                if (DebugConfig.enabled) {
                    Log.d("CallReceiver", "permission error");
                }
            }
        }
        else {
            String msg = "incoming error1";
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> managerClass;
            try {
                // Older releases reach the ITelephony object through the manager's declared
                // getITelephony method and call its endCall by reflection.
                managerClass = Class.forName(telephonyManager.getClass().getName());
            } catch (ClassNotFoundException e) {
                Log.e("CallReceiver", msg, e);
                return false;
            }
            msg = "incoming error2";
            try {
                Method method = managerClass.getDeclaredMethod("getITelephony");
                method.setAccessible(true);
                Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
                Object telephonyService = telephonyClass.cast(method.invoke(telephonyManager));
                method = telephonyClass.getDeclaredMethod("endCall");
                method.invoke(telephonyService);
                if (DebugConfig.enabled) {
                    Log.d("CallReceiver", "incoming end call");
                }
                return true;
            } catch (Exception e) {
                // Any failure is logged with the stage message ("incoming error2" here) and ends
                // in false.
                Log.e("CallReceiver", msg, e);
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // From API 29 the outgoing-call action is ignored entirely.
        if (Build.VERSION.SDK_INT >= 29
                && action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            return;
        }

        // ブロック対象端末ではない場合は何もしない
        if(!FeatureFlags.isCallBlockingEnabled() || !CommonUtil.isPhoneFeatureEnabled()){
            return;
        }

        // タイマー機能状態
        final boolean usageRuled = AppWatcher.getInstance().checkUsage();

        // Blocking applies when the usage rule is active or AppWatcher reports a login app; with
        // neither, every call passes.
        if (!usageRuled && !AppWatcher.getInstance().hasLoginApp()) {
            return;
        }

        CharSequence title, message;
        if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // 通話ブロック
            String phoneNumber = normalizeNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)); // 電話番号を補足
            // An emergency number is never cancelled. Its time is stored so that callbacks can
            // reach the user afterwards.
            if (PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
                // 緊急通報先番号なら発信させる
                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("emergency_call_time",
                        System.currentTimeMillis()).apply();
                if (DebugConfig.enabled) {
                    Log.d("CallReceiver", "emergency number");
                }
                return;
            }

            NumberWhitelist whitelist = new NumberWhitelist(context);
            Set<String> numbers = whitelist.getNumbers();
            if (numbers.contains(phoneNumber)) {
                return; // ホワイトリスト利用
            }
            // 発信を終了させる
            if (DebugConfig.enabled) {
                Log.d("CallReceiver", "outgoing end call");
            }
            // Clearing the result data of the ordered NEW_OUTGOING_CALL broadcast cancels the
            // dial.
            setResultData(null);

            if (usageRuled) {
                title = context.getText(R.string.force_stop_message);
                message = context.getText(R.string.force_stop_call);
            } else {
                title = context.getText(R.string.tethering_block_message);
                message = context.getText(R.string.str_block_call);
            }
        } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = manager.getCallState();
            if (state != TelephonyManager.CALL_STATE_RINGING) {
                return; // 着信中以外は何もしない
            }
            // 拒絶機能
            String incomingNumber = normalizeNumber(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)); // 電話番号を補足
            // A ringing state with no number extra is left alone.
            if (incomingNumber == null) {
                return;
            }
            NumberWhitelist whitelist = new NumberWhitelist(context);
            Set<String> numbers = whitelist.getNumbers();
            if (numbers.contains(incomingNumber)) {
                return; // ホワイトリスト利用
            }
            // 緊急通報から30分は着信させる
            long emergencyTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("emergency_call_time", 0L);
            // For example, an emergency call at time T keeps incoming calls open until T +
            // 1,800,000 ms. The default of 0 never holds calls open at current times.
            if (emergencyTime + 30 * 60 * 1000 > System.currentTimeMillis()) {
                return;
            }
            // 着信を終了させる
            if (!endIncomingCall(context)) {
                // The notice is shown only when the call was actually ended.
                return;
            }
            if (usageRuled) {
                title = context.getText(R.string.force_stop_message);
                message = context.getText(R.string.force_stop_incoming);
            } else {
                title = context.getText(R.string.tethering_block_message);
                message = context.getText(R.string.str_block_incoming);
            }
        } else {
            return;
        }

        // Both blocking paths end here with the title and message chosen above.
        Notifications.showIntentNotice(title, message);
    }
}
