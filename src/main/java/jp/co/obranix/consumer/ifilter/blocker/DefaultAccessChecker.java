/*
 * Access checker whose getMode() always reports SET, so it never asks the user to change a
 * setting.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;

/**
 * Guard of a permission that this kind of device grants by default (TV, legacy builds): always
 * set.
 */
public class DefaultAccessChecker extends AccessChecker {
    public DefaultAccessChecker(Context context) {
        super(context);
    }

    @Override
    protected int getMode() {
        return SET;
    }
}
