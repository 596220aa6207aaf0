/*
 * Base activity for the settings screens that hooks lifecycle events by mode. In browser mode,
 * start, stop, resume, pause and user interaction are reported to AppContext, AppUtil and
 * ResetEvent, and the activity is refreshed when AppUtil asks. In filter mode, pausing while
 * finishing with protection on sends the user home through AppWatcher unless suppressResident is
 * set.
 */
package jp.co.obranix.consumer.ifilter.preference;

import androidx.appcompat.app.AppCompatActivity;

import flags.FeatureFlags;
import app.core.AppContext;
import app.core.DeviceInfo;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.browser.ResetEvent;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class WrapPreferenceActivity extends AppCompatActivity {
  /**
   * When true, finishing in filter mode skips the go-home step.
   */
  boolean suppressResident = false;

  void setSuppressResident(boolean suppressResident) {
    this.suppressResident = suppressResident;
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (FeatureFlags.isBrowserMode()) {
      if (AppUtil.needsActivityRefresh()) {
        AppUtil.refreshActivity(WrapPreferenceActivity.this);
      }
      AppUtil.onActivityPaused(WrapPreferenceActivity.this);
    } else if (FeatureFlags.isFilterMode()) {
      if (DeviceInfo.isProtectionEnabled()) {
        // Only a finishing activity counts, so pauses from rotation or another screen on top don't
        // send the user home.
        if (isFinishing()) {
          if (!suppressResident) {
            AppWatcher.getInstance().goHome();
          }
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (!FeatureFlags.isBrowserMode()) {
      return;
    }
    // The same refresh check runs in onPause, so a pending refresh is caught on either side of a
    // pause.
    if (AppUtil.needsActivityRefresh()) {
      AppUtil.refreshActivity(WrapPreferenceActivity.this);
    }
    AppUtil.onActivityResumed(WrapPreferenceActivity.this);
    AppUtil.checkActivityState(WrapPreferenceActivity.this);
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (!FeatureFlags.isBrowserMode()) {
      return;
    }
    AppContext.onActivityStarted();
    AppUtil.onActivityStarted(WrapPreferenceActivity.this);
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (!FeatureFlags.isBrowserMode()) {
      return;
    }
    AppContext.onActivityStopped();
    AppUtil.onActivityStopped(WrapPreferenceActivity.this);
    ResetEvent.notifyActivityStopped();
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();

    if (!FeatureFlags.isBrowserMode()) {
      return;
    }
    ResetEvent.notifyUserInteraction();
  }
}
