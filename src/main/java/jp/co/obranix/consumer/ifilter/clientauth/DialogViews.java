/*
 * Holds the single inflated password dialog view and reads, writes and flags the text views inside
 * it by id.
 */
package jp.co.obranix.consumer.ifilter.clientauth;

import android.view.View;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.R;

class DialogViews {
    private View rootView = null;

    String getTextById(int id) {
        // Needs setView first and a text view with this id; unlike setTextById there is no null
        // check.
        return ((TextView) rootView.findViewById(id)).getText().toString();
    }

    View getView() {
        return rootView;
    }

    void setTextById(int id, String text) {
        // Null text and ids missing from the layout are ignored.
        if (text == null) {
            return;
        }
        TextView textView = rootView.findViewById(id);
        if (textView != null) {
            textView.setText(text);
        }
    }

    void setView(View view) {
        this.rootView = view;
    }

    void showError(int errorTextId) {
        TextView textView = rootView.findViewById(R.id.cert_install_error_text);
        textView.setText(errorTextId);
        textView.setVisibility(View.VISIBLE);
    }
}
