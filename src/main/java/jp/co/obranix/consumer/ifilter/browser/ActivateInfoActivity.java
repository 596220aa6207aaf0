/*
 * Builds a simple screen in code, a message with register and close buttons, and offers two static
 * show() helpers that open it only when AppUtil.hasLicense() is false. Register opens the signup
 * page in the app's own BrowserActivity and closes this screen. Close just finishes, leaving the
 * default canceled result.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppConfig;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * Tells that the filter is not active (no valid registration) and offers the registration page.
 * Ends with RESULT_OK when the user goes to register.
 */
public class ActivateInfoActivity extends WrapActivity {

    /** Shows the screen unless the filter is active. */
    public static void show(Activity activity) {
        if (!AppUtil.hasLicense()) {
            activity.startActivity(new Intent(activity, ActivateInfoActivity.class));
        }
    }

    /** As show(Activity), for a result; true when the screen was shown. */
    public static boolean show(Activity activity, int requestCode) {
        // Returning false tells the caller that no result will come for this request code.
        if (AppUtil.hasLicense()) return false;
        activity.startActivityForResult(new Intent(activity, ActivateInfoActivity.class), requestCode);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.check_unactivated_all);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels: a density of 2.0 gives 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(this);
        message.setText(R.string.activate_info_message);
        root.addView(message);

        Button register = new Button(this);
        register.setText(R.string.activate_info_register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The partner signup page is used only in the partner variant and only when its
                // url is set; otherwise signupUrl is used.
                String url = FeatureFlags.isPartnerVariant() && AppConfig.signupPartnerUrl != null
                        ? AppConfig.signupPartnerUrl : AppConfig.signupUrl;
                // The explicit component together with ACTION_VIEW makes the page open in this
                // app's browser rather than another one.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), ActivateInfoActivity.this, BrowserActivity.class));
                // The result is set before finish() so the caller receives it.
                setResult(RESULT_OK);
                finish();
            }
        });
        root.addView(register);

        Button close = new Button(this);
        close.setText(R.string.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close);
        setContentView(root);
    }
}
