/*
 * Posts an important notification once the update download is ready. It reads the download id
 * stored under update_download_id in the default shared preferences, asks DownloadUtil for an
 * intent that opens that file, and wraps it in an immutable PendingIntent used as the
 * notification's tap action. One shared instance is reached through getInstance.
 */
package update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import app.core.AppContext;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.http_client.DownloadUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;

/**
 * Tells the user that the app update (the download "update_download_id") has arrived; tapping the
 * notice opens the installer.
 */
public class UpdateNotifier {
    private static final UpdateNotifier instance = new UpdateNotifier();

    public static UpdateNotifier getInstance() {
        return instance;
    }

    public void onUpdateDownloaded() {
        Context context = AppContext.context;
        long id = PreferenceManager.getDefaultSharedPreferences(context).getLong("update_download_id", -1);
        Intent open = DownloadUtil.createOpenFileIntent(context, id);
        if (open == null) return;
        // NEW_TASK is required because the activity is started from a PendingIntent outside any
        // activity task. The read grant lets the receiving app open the file's content URI.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pi = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notifications.showImportantNotification(context.getText(R.string.update_downloaded_title),
                context.getText(R.string.update_downloaded_text), pi);
    }
}
