/*
 * Replaces the running-task lookup with one result built in the constructor; the ActivityManager
 * set up by the base is never queried here.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;

import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;

/**
 * Always returns the same instance, naming this app's BrowserActivity with state 0.
 */
class FixedActivityChecker extends ActivityChecker {

    private CheckResult fixedResult = new CheckResult();

    FixedActivityChecker(Context context) {
        super(context);

        fixedResult.packageName = "jp.co.obranix.consumer.ifilter";
        fixedResult.className = BrowserActivity.class.getName();
        fixedResult.state = 0;
    }

    /**
     * The same mutable object is returned each time, so a caller that edits it changes every later
     * result.
     */
    CheckResult getTopActivity(int elapsedMs) {
        return fixedResult;
    }
}
