/*
 * Restricts what can be typed or pasted into the device-name field. When the dialog's EditText is
 * bound, three input filters run in order: one rejects control characters, one rejects text that
 * Shift_JIS can't represent, and a length filter caps the name.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceNamePreference extends WrapEditTextPreference {

  public DeviceNamePreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onBindEditText(final EditText editText) {
    super.onBindEditText(editText);

    // 制御文字(改行コード等)を入力不可とする
    InputFilter controlCharacterFilter =
        new InputFilter() {
          public CharSequence filter(
              CharSequence source,
              int start,
              int end,
              Spanned dest,
              int dstart,
              int dend) {

            // Checks the whole source text, and if any control character such as a newline is in
            // it the whole insertion is dropped, so pasting two lines inserts nothing.
            Pattern pat = Pattern.compile("\\p{Cntrl}");
            Matcher m = pat.matcher(source.toString());
            if (m.find()) {
              return "";
            } else {
              return source;
            }
          }
        };

    // 機種依存文字を入力不可とする
    InputFilter excludingDependCharacterFilter =
        new InputFilter() {
          @Override
          public CharSequence filter(
              CharSequence source,
              int start,
              int end,
              Spanned dest,
              int dstart,
              int dend) {

            // Round-trips the text through Shift_JIS; characters the charset can't encode come
            // back changed, the comparison fails and the insertion is dropped.
            String sourceStr = source.toString();
            boolean result;
            try {
              result =
                  new String(sourceStr.getBytes("Shift_JIS"), "Shift_JIS").equals(sourceStr);
            } catch (UnsupportedEncodingException e) {
              // Without Shift_JIS support every insertion is refused.
              return "";
            }
            if (!result) {
              return "";
            }
            return source;
          }
        };

    // LengthFilter counts UTF-16 chars, so the cap is 60 char units.
    final int MAX_DEVICE_NAME_LENGTH = 60;
    editText.setFilters(
        new InputFilter[] {
          controlCharacterFilter,
          excludingDependCharacterFilter,
          new InputFilter.LengthFilter(MAX_DEVICE_NAME_LENGTH)});
    // Selects the current name so typing replaces it.
    editText.selectAll();
  }
}
