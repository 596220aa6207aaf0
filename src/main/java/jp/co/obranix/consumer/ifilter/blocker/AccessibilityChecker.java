/*
 * Tells the access-check base whether the accessibility blocking service is connected and how to
 * fix it when it is not. getMode gives SET while AccessibilityBlockService reports a connection
 * and NEEDS_SETTING otherwise, getAction names the guard with a string resource, and openSettings
 * launches ForceAddAccessibilityActivity. The same context is kept here and handed to the base.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;
import android.content.Intent;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.service.AccessibilityBlockService;

public final class AccessibilityChecker extends AccessChecker {

    private final Context context;

    public AccessibilityChecker(Context ctx) {
        super(ctx);

        this.context = ctx;
    }

    @Override
    protected int getMode() {
        return AccessibilityBlockService.Companion.isConnected() ? SET : NEEDS_SETTING;
    }

    @Override
    protected String getAction() {
        return this.context.getString(R.string.accessibility_guard_label);
    }

    @Override
    protected void openSettings() {
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
        Intent intent = (new Intent(this.context, ForceAddAccessibilityActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }
}
