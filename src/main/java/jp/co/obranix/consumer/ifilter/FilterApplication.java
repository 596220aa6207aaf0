package jp.co.obranix.consumer.ifilter;

import android.app.Application;

import app.core.AppContext;

/**
 * Sets the process-wide context before any other part of the app runs.
 */
public class FilterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.context = this;
    }
}
