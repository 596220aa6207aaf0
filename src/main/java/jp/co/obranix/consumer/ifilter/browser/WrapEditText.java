/*
 * An EditText that, when FeatureFlags is enabled on N or later, cancels drag-and-drop whenever
 * AppUtil.needsDragCancel says so and still passes the event on.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.EditText;

import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class WrapEditText extends EditText {

	public WrapEditText(Context context) {
		super(context);
	}

	public WrapEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean onDragEvent(DragEvent event) {
		if (!FeatureFlags.isEnabled()) {
			return super.onDragEvent(event);
		}
		// cancelDragAndDrop exists only from N, so older versions just pass the event on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (AppUtil.needsDragCancel()) {
				cancelDragAndDrop();
			}
		}
		return super.onDragEvent(event);
	}

}
