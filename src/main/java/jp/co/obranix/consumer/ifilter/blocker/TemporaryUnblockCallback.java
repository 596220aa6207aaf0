/*
 * Reads and clears the shared AppContext.unblockState. Any non-zero value lets the decider pass,
 * and leaving clears only state 1, so state 2 survives leaving.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import app.core.AppContext;

/**
 * Ties a BlockDecider to the temporary unblock that TemporaryUnblockActivity grants with the
 * password: the decider lets its screens through only while the unblock lasts, and leaving them
 * ends an unblock that was not kept.
 */
public class TemporaryUnblockCallback {
    /** The unblock is on (AppContext.unblockState 1 or 2). */
    public boolean isUnblocked() {
        return AppContext.unblockState != 0;
    }

    /** The user left the decider's screens: an unblock without keep (state 1) ends. */
    public void onLeave() {
        if (AppContext.unblockState == 1) AppContext.unblockState = 0;
    }
}
