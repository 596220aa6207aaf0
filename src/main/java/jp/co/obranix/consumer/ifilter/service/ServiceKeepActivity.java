/*
 * Starts AppWatcher watching, with argument 0, only on devices that DeviceInfo reports as
 * restricted, then finishes at once so the activity never stays on screen.
 */
package jp.co.obranix.consumer.ifilter.service;

import android.app.Activity;
import android.os.Bundle;

import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

import app.core.DeviceInfo;

public class ServiceKeepActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DeviceInfo.isRestrictedDevice()) {
            AppWatcher.getInstance().startWatching(0);
        }
        finish();
    }
}
