/*
 * Runs once per process, before any activity, service or receiver: it stores the Application in
 * AppContext.context first, then registers the notification channels, loads libarsbody and reads
 * in the category names and block reason texts.
 */
package jp.co.obranix.consumer.ifilter;

import android.app.Application;

import app.core.AppContext;
import jp.co.obranix.consumer.ifilter.ars3client.BlockReasons;
import jp.co.obranix.consumer.ifilter.ars3client.NativeBodies;
import jp.co.obranix.consumer.ifilter.util.Notifications;

/**
 * Sets the process-wide context before any other part of the app runs, registers the
 * notification channels, loads the native request-body builders and the block pages' texts.
 */
public class FilterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.context = this;
        Notifications.createNotificationChannels(this);
        NativeBodies.load();
        BlockReasons.loadCategoryNames();
        BlockReasons.loadBlockReasonTexts();
    }
}
