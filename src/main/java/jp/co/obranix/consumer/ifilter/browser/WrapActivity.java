/*
 * An Activity base that, when FeatureFlags is enabled, forwards lifecycle events to AppUtil,
 * AppContext and ResetEvent; with the flag off, each override only calls super. Start and stop
 * mark foreground and background and register or unregister the activity. Stop and user
 * interaction are reported to ResetEvent.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.os.Build;

import app.core.AppContext;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class WrapActivity extends Activity {
	@Override
	protected void onPause() {
		super.onPause();
		if (!FeatureFlags.isEnabled()) {
			return;
		}
		if (AppUtil.needsPreparation()) {
			AppUtil.prepare(this);
		}
		// Below Q, pause and resume state is applied here; from Q, onTopResumedActivityChanged
		// applies it, since several activities can be resumed but only one is top-resumed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			AppUtil.applyPauseState(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!FeatureFlags.isEnabled()) {
			return;
		}
		if (AppUtil.needsPreparation()) {
			AppUtil.prepare(this);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			AppUtil.applyResumeState(this);
			AppUtil.applyResumeExtras(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!FeatureFlags.isEnabled()) {
			return;
		}
		AppContext.enterForeground();
		AppUtil.registerActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!FeatureFlags.isEnabled()) {
			return;
		}
		AppContext.enterBackground();
		AppUtil.unregisterActivity(this);
		ResetEvent.notifyActivityStopped();
	}

	@Override
	public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
		if (!FeatureFlags.isEnabled()) {
			super.onTopResumedActivityChanged(isTopResumedActivity);
			return;
		}
		// As in onPause and onResume, prepare runs first whenever AppUtil reports it is needed.
		if (AppUtil.needsPreparation()) {
			AppUtil.prepare(this);
		}
		if (isTopResumedActivity) {
			AppUtil.applyResumeState(this);
			AppUtil.applyResumeExtras(this);
		} else {
			AppUtil.applyPauseState(this);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (!FeatureFlags.isEnabled()) {
			return;
		}
		ResetEvent.notifyUserInteraction();
	}
}
