/*
 * Keeps static, process-wide state that decides when to ask one registered listener for a reset,
 * passing one of three event types. A Timer started by idleTimeoutEvent(true) checks every five
 * seconds whether the last recorded interaction is older than the timeout, which is five minutes
 * unless setIdleTimeout changes it. The two notify methods raise the app-stopped event only after
 * appStoppedEvent(true) has been called. forceReset fires at once. No event is delivered while the
 * listener is null.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.os.SystemClock;

import app.core.AppContext;

import java.util.Timer;
import java.util.TimerTask;

/**
 * リセットが必要なイベントを通知する。
 * ・タイマーが切れた
 * ・全てのアクティビティーが終了された
 * null にセットしてもイベント通知は行わない
 */
public class ResetEvent {
    /**
     * 5 × 60 × 1000 = 300000 ms, five minutes.
     */
    private static final long IDLE_TIMEOUT_DEFAULT = 5 * 60 * 1000;
    /**
     * Checking every 5000 ms means an idle event can arrive up to about five seconds after the
     * timeout passes.
     */
    private static final long IDLE_CHECK_SPAN = 5 * 1000;

    public static final int  TYPE_IDLE_TIMEOUT = 1;
    public static final int  TYPE_APP_STOPPED = 2;
    public static final int  TYPE_FORCE = 3;

    public interface EventListener {
        void onResetEvent(int type);
    }

    private static EventListener mEventListener;
    private static Timer mIdleTimeoutEvent;
    private static boolean mAppStoppedEvent;
    private static long mLastUsed;
    private static long mTimeOut = IDLE_TIMEOUT_DEFAULT;

    public static void appStoppedEvent(boolean enabled) {
        mAppStoppedEvent = enabled;
    }

    public  static void forceReset() {
        if (mEventListener != null) {
            mEventListener.onResetEvent(TYPE_FORCE);
        }
    }

    public static void idleTimeoutEvent(boolean enabled) {
        if (enabled) {
            if (mIdleTimeoutEvent == null) {
                mLastUsed = SystemClock.elapsedRealtime();
                mIdleTimeoutEvent = new Timer("ResetEvent");
                // Uses a first delay of 0 and a period of IDLE_CHECK_SPAN. The first check runs
                // immediately, just after mLastUsed was reset, so it cannot fire on that tick.
                mIdleTimeoutEvent.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Read once: the main thread may clear the listener meanwhile.
                        EventListener listener = mEventListener;
                        if (listener != null) {
                            if (timeout()) {
                                listener.onResetEvent(TYPE_IDLE_TIMEOUT);
                            }
                        }
                    }
                }, 0, IDLE_CHECK_SPAN);
            }
        } else {
            if (mIdleTimeoutEvent != null) {
                // A cancelled Timer cannot be scheduled again, so the field is cleared and the
                // next enable builds a new one.
                mIdleTimeoutEvent.cancel();
                mIdleTimeoutEvent = null;
            }
        }
    }

    public static void notifyActivityStopped() {
        if (mAppStoppedEvent && mEventListener != null) {
            // Fires only when AppContext reports no started activities.
            if (AppContext.getStartedCount() == 0) {
                mEventListener.onResetEvent(TYPE_APP_STOPPED);
            }
        }
    }

    public static void notifyMultiWindowMode() {
        if (mAppStoppedEvent && mEventListener != null) {
            // Suppressed while a ResetTask is running.
            if (!ResetTask.isRunning()) {
                mEventListener.onResetEvent(TYPE_APP_STOPPED);
            }
        }
    }

    public static void notifyUserInteraction() {
        mLastUsed = SystemClock.elapsedRealtime();
    }

    public static void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Converts seconds to milliseconds, so 600 becomes 600000. The timer picks this up on its next
     * check.
     */
    public static void setIdleTimeout(long sec) {
        mTimeOut = sec * 1000;
    }

    private static boolean timeout() {
        long now = SystemClock.elapsedRealtime();
        boolean timeout = (now - mLastUsed > mTimeOut);
        if (timeout) {
            // Resetting mLastUsed restarts the idle window. With the default timeout and no
            // interaction, events arrive about every 300000 ms rather than on every 5 s check.
            mLastUsed = now;
        }
        return timeout;
    }
}
