/*
 * Adds a button beside the homepage field that puts the value given to setHomepage back into the
 * field. The click reads homepage when tapped, so a later setHomepage call still takes effect.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.co.obranix.consumer.ifilter.R;

public class HomepagePreference extends WrapEditTextPreference {
  private String homepage;

  public HomepagePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setHomepage(String homepage) {
    this.homepage = homepage;
  }

  @Override
  public void onBindEditText(EditText editText) {
    super.onBindEditText(editText);
    // The button joins the EditText's own parent; centering applies only when that parent is a
    // LinearLayout.
    ViewGroup parent = (ViewGroup) editText.getParent();
    final Button button = new Button(getContext());
    button.setText(R.string.homepage_setting_not_set_button);

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editText.setText(homepage);
      }
    });
    if (parent instanceof LinearLayout) {
      ((LinearLayout) parent).setGravity(Gravity.CENTER_HORIZONTAL);
    }
    parent.addView(button, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // Selects the text so typing replaces it.
    editText.selectAll();
  }
}
