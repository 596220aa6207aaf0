/*
 * Base edit-text preference for the settings screens. It registers itself as the bind listener, so
 * subclasses override onBindEditText and call super to keep the drag handling. In browser mode the
 * field gets a drag listener that cancels drags when AppUtil reports drag and drop as restricted.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class WrapEditTextPreference extends EditTextPreference implements View.OnDragListener, EditTextPreference.OnBindEditTextListener {
  WrapEditTextPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnBindEditTextListener(this);
  }

  @Override
  public void onBindEditText(EditText editText) {
    if (!FeatureFlags.isBrowserMode()) {
      return;
    }
    editText.setOnDragListener(this);
  }

  @Override
  public boolean onDrag(View view, DragEvent event) {
    if (FeatureFlags.isBrowserMode()) {
      // cancelDragAndDrop needs Android 7.0 (API 24), hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        if (AppUtil.isDragAndDropRestricted()) {
          view.cancelDragAndDrop();
        }
      }
      // Returning false turns down the drag for this view.
      return false;
    }
    return false;
  }
}
