/*
 * A TabActivity base with the same flag-gated lifecycle forwarding as WrapActivity, except that
 * pause and resume state is applied on every platform version and there is no top-resumed
 * handling. With the flag off, each override only calls super. Start and stop mark foreground and
 * background and register or unregister the activity; stop and user interaction notify ResetEvent.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.TabActivity;

import app.core.AppContext;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class WrapTabActivity extends TabActivity {
	@Override
	protected void onPause() {
		super.onPause();
		if (!FeatureFlags.isEnabled()) {
			return;
		}
		// Preparation, when AppUtil reports it is needed, always comes before state is applied.
		if (AppUtil.needsPreparation()) {
			AppUtil.prepare(this);
		}
		AppUtil.applyPauseState(this);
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
		AppUtil.applyResumeState(this);
		AppUtil.applyResumeExtras(this);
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
	public void onUserInteraction() {
		super.onUserInteraction();
		if (!FeatureFlags.isEnabled()) {
			return;
		}
		ResetEvent.notifyUserInteraction();
	}
}
