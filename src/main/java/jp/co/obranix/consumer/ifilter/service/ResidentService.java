/*
 * Keeps protection running as a sticky foreground service. onCreate sets the static running flag
 * and starts the usage-time task. Each start command re-posts the status notification, restarts
 * the app watcher in the requested mode, sends the current blocking state to the call service and
 * starts a re-authentication thread. onDestroy clears the flag, cancels the task and reports call
 * blocking as off.
 */
package jp.co.obranix.consumer.ifilter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import jp.co.obranix.consumer.ifilter.ars3client.AuthRefreshThread;
import jp.co.obranix.consumer.ifilter.ars3client.UseTimeTask;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;

/**
 * The resident service: keeps the status notification up, and runs the app watcher, the call
 * state listener, the usage upload and the daily re-authentication.
 */
public class ResidentService extends Service {
    private static boolean running;
    private UseTimeTask useTimeTask;

    public static boolean isRunning() {
        return running;
    }

    public static void start(Context context, int mode) {
        updateService(context, mode);
    }

    /** Starts the service, or brings it up to date; mode 1 comes from the screen turning on. */
    public static void updateService(Context context, int mode) {
        Intent intent = new Intent(context, ResidentService.class).putExtra("mode", mode);
        // From API 26 a background start must be a foreground start, and the service must then
        // call startForeground soon, which is why onStartCommand does that first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        useTimeTask = new UseTimeTask(false);
        useTimeTask.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1000, Notifications.buildStatusNotification());
        // The system restarts a sticky service with a null intent, so the mode then falls back to
        // 0.
        int mode = intent == null ? 0 : intent.getIntExtra("mode", 0);
        AppWatcher.getInstance().startWatching(mode);
        CallService.Companion.postCallStateUpdate(this, AppUtil.isBlockingEnabled());
        new AuthRefreshThread(this).start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        useTimeTask.cancel();
        CallService.Companion.postCallStateUpdate(this, false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
