/*
 * Shows the launch screen, then forwards the launch intent to BrowserActivity. If
 * AppContext.launched is already set, the intent goes straight through. Otherwise SplashHandler
 * runs after 200 ms to initialize DeviceInfo, mark the app ready and launched, start
 * BrowserActivity and finish. Below Android 12 the splash layout is set as content. From Android
 * 12 a pre-draw listener blocks drawing until SplashHandler sets mHandlerProcessComplete. Under
 * managed or legacy flags in safe mode, the activity only calls goHome and finishes.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import app.core.AppContext;
import app.core.DeviceInfo;
import flags.FeatureFlags;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

/**
 * スプラッシュ画面
 */

public class SplashActivity extends Activity {
	private Activity mActivity;
    /**
     * Set by SplashHandler and read by the pre-draw listener to let the screen draw.
     */
    private boolean mHandlerProcessComplete = false;

    private void startBrowserActivity(Intent intent) {
        // Once the app has launched, the intent goes to BrowserActivity with no delay and no
        // initialization.
        if (AppContext.launched && intent != null) {
            intent.setClass(this, BrowserActivity.class);
            startActivity(intent);
        } else {
            // Android 12 and later draw a system splash screen, so the layout is only set on older
            // versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                setContentView(R.layout.splash_layout);
            }
            new Handler().postDelayed(new SplashHandler(), 200);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to this activity's window.
        if (DeviceInfo.isDarkTheme()) {
            setTheme(R.style.DarkTheme);
        }
        super.onCreate(savedInstanceState);
        mActivity = this;
        final Intent intent = getIntent();
        if (FeatureFlags.isManaged() || FeatureFlags.isLegacy()) {
            // In safe mode under these flags the activity goes home instead of opening the
            // browser.
            if (getPackageManager().isSafeMode()) {
                AppWatcher.getInstance().goHome();
                finish();
                return;
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            startBrowserActivity(intent);
        } else {

            final View root = findViewById(android.R.id.content);
            // Returning false cancels each frame, so the first screen stays up until SplashHandler
            // sets mHandlerProcessComplete. startBrowserActivity runs only on the first pass.
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                boolean firstCall = true;
                @Override
                public boolean onPreDraw() {
                    if (firstCall) {
                        firstCall = false;
                        startBrowserActivity(intent);
                    }
                    if (mHandlerProcessComplete) {
                        root.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A later intent is forwarded to BrowserActivity with only its target class changed.
        intent.setClass(this, BrowserActivity.class);
        startActivity(intent);
    }

    class SplashHandler implements Runnable {
        @Override
        public void run() {
            Intent intent = getIntent();
            // Reuses the launch intent so its action and data reach BrowserActivity.
            intent.setClass(mActivity, BrowserActivity.class);
            DeviceInfo.initialize();
            AppContext.ready = Boolean.TRUE;
            AppContext.launched = true;
            // Set before finish so the pre-draw listener stops cancelling frames on its next pass.
            mHandlerProcessComplete = true;
            startActivity(intent);
            finish();
        }
    }
}
