/*
 * Snackbar-style bottom bar that shows a caller-supplied content view, handing all showing and
 * animation to the Material base class.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;
import com.google.android.material.snackbar.Snackbar;

public final class DownloadBar extends BaseTransientBottomBar<DownloadBar> {
	public DownloadBar(ViewGroup parent, View content, ContentViewCallback contentViewCallback) {
		super(parent, content, contentViewCallback);
	}
}
