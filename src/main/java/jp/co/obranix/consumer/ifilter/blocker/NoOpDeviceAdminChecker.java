/*
 * Device-admin guard that reports state 3 and always answers 0 without reading the policy, so the
 * watcher never asks for activation or sends the user home.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;

/**
 * Device-admin guard for devices without device admin (TV): not applicable, never asks.
 */
public class NoOpDeviceAdminChecker extends DeviceAdminChecker {
    public NoOpDeviceAdminChecker(Context context) {
        super(context);
    }

    /** 3: not applicable. */
    @Override
    public int getState() {
        return 3;
    }

    @Override
    public int evaluateAdminState(String packageName, String className) {
        return 0;
    }
}
