/*
 * A WebView that, in a BrowserActivity's full screen, shows a cancel button when the user flings
 * and fades it out three seconds after the last fling; tapping the button leaves full screen. The
 * button, gesture detector and main-looper handler are built only when FeatureFlags is enabled at
 * construction. A fling fades the button in and schedules a TimerTask, which posts the fade-out
 * back to the main thread through mHandler. The view never attaches the button itself:
 * getFSCancelBtn hands it out, and its FrameLayout.LayoutParams expect a FrameLayout parent. The
 * client setters record their arguments so the compat getters can return them before O.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import app.core.DeviceInfo;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class TitleBarWebView extends WebView {
	private static final String TAG = "TitleBarWebView";

	private Context		mContext;
	private ImageButton	mFSCancelBtn;
	/**
	 * A new Timer is made for each fling; mTask stays non-null from scheduling until a click or
	 * the next fling cancels it.
	 */
	private Timer		mTimer;
	private TimerTask	mTask;
	private Handler		mHandler;
	private GestureDetector mGestureDetector;
	/**
	 * The last clients passed to the setters, used as the fallback by the pre-O compat getters.
	 */
	private WebChromeClient	mChromeClient;
	private WebViewClient	mViewClient;

	public TitleBarWebView(Context context) {
		super(context);
		// With the flag off, init is skipped, so mContext, mGestureDetector, mHandler and
		// mFSCancelBtn stay null and getFSCancelBtn returns null.
		if (FeatureFlags.isEnabled()) {
			init(context);
		}
	}

	public TitleBarWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (FeatureFlags.isEnabled()) {
			init(context);
		}
	}

	public TitleBarWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (FeatureFlags.isEnabled()) {
			init(context);
		}
	}

	public static TitleBarWebView getInstance(Context context) {
		return new TitleBarWebView(context);
	}

	private void init(Context context) {
		mContext = context;
		mGestureDetector = new GestureDetector(mContext, onGestureListener);
		mHandler = new Handler(Looper.getMainLooper());
		// hidden while fully transparent, shown again once it fades in
		mFSCancelBtn = new ImageButton(mContext) {
			public void setAlpha(float alpha) {
				super.setAlpha(alpha);
				if (alpha == 0f) {
					setVisibility(View.INVISIBLE);
				} else if (getVisibility() == View.INVISIBLE) {
					setVisibility(View.VISIBLE);
				}
			}
		};
		mFSCancelBtn.setBackgroundColor(Color.TRANSPARENT);
		mFSCancelBtn.setImageResource(R.drawable.holo_dark_ic_aar_ic_cancel);
		// At alpha 0 the override makes the button INVISIBLE, so it starts hidden and does not
		// take clicks.
		mFSCancelBtn.setAlpha(0f);
		FrameLayout.LayoutParams	params =
			new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The && checks the type before the cast; any other Context gets the top-right position.
		if (mContext instanceof BrowserActivity &&
			DeviceInfo.isLargeScreen((Activity)mContext)) {
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		} else {
			params.gravity = Gravity.TOP | Gravity.RIGHT;
		}
		mFSCancelBtn.setLayoutParams(params);
		mFSCancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((BrowserActivity)mContext).switchFullScreen(false);
				// Cancelling the pending fade-out matters because it animates from alpha 1, which
				// would briefly show the button again after it has been hidden here.
				if (mTask != null) {
					mTask.cancel();
					mTimer.cancel();
					mTask = null;
				}
				mFSCancelBtn.setAlpha(0f);
			}
		});
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Each child is drawn between save and restore, so a matrix or clip change it leaves on
		// the canvas does not reach the next child.
		canvas.save();
		boolean	rc = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return rc;
	}

	View getFSCancelBtn() {
		return mFSCancelBtn;
	}

	@SuppressWarnings("deprecation")
	public WebChromeClient getWebChromeClientCompat() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return getWebChromeClient();
		} else {
			// older platforms: try a hidden getter, else the client set through this view
			try {
				// getMethod finds only public methods on the runtime class; any failure, including
				// a missing method, falls back to the recorded client.
				Method	m = getClass().getMethod("getWebChromeClient");
				return (WebChromeClient) m.invoke(this);
			} catch (Exception e) {
				return mChromeClient;
			}
		}
	}

	@SuppressWarnings("deprecation")
	public WebViewClient getWebViewClientCompat() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return getWebViewClient();
		} else {
			// older platforms: try a hidden getter, else the client set through this view
			try {
				Method	m = getClass().getMethod("getWebViewClient");
				return (WebViewClient) m.invoke(this);
			} catch (Exception e) {
				return mViewClient;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean onDragEvent(DragEvent event) {
		// This check does not depend on FeatureFlags; AppUtil.needsDragCancel alone decides, and
		// WebView still receives the event afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (AppUtil.needsDragCancel()) {
				cancelDragAndDrop();
			}
		}
		return super.onDragEvent(event);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!FeatureFlags.isEnabled()) {
			return super.onTouchEvent(event);
		}

		// Flings are tracked only in a BrowserActivity's full screen; mGestureDetector is null when the flag
		// was off at construction.
		if (mGestureDetector != null && mContext instanceof BrowserActivity
				&& ((BrowserActivity)mContext).isFullScreen()) {
			// The detector sees each event first; when it reports the event consumed, the
			// short-circuit skips WebView's own handling.
			return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		super.setWebChromeClient(client);
		// Recorded after WebView receives it, for getWebChromeClientCompat.
		mChromeClient = client;
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		super.setWebViewClient(client);
		// Recorded for getWebViewClientCompat.
		mViewClient = client;
	}

	private final GestureDetector.SimpleOnGestureListener
		onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(
			MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The fade-in runs only from fully hidden; a fling while the button is visible or
			// fading skips it but still restarts the countdown.
			if (mFSCancelBtn.getAlpha() == 0f) {
				ObjectAnimator	anim =
					ObjectAnimator.ofFloat(
						mFSCancelBtn, "alpha",
						new float[] {0f, 1f});
				anim.setDuration(500);
				anim.start();
			}

			// restart the countdown that fades the cancel button out again
			if (mTask != null) {
				mTask.cancel();
				mTimer.cancel();
				mTask = null;
			}
			// A cancelled java.util.Timer cannot schedule again, so each fling gets a new one.
			mTimer = new Timer("FullSceenCancel");
			mTask = new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's own thread, so the animation is posted to the
					// main looper.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ObjectAnimator	anim =
								ObjectAnimator.ofFloat(
									mFSCancelBtn, "alpha",
									new float[] {1f, 0f});
							anim.setDuration(1000);
							anim.start();
						}
					});
				}
			};
			// Example: flings at 0 s and 2 s start the fade-out at 5 s, and it lasts 1000 ms.
			mTimer.schedule(mTask, 3*1000);
			// SimpleOnGestureListener returns false here, so the fling does not count as consumed
			// and WebView still handles it.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	};
}
