/*
 * Shows a block screen whose layout depends on the FeatureFlags mode: primary mode gets
 * simple_block with a close button, secondary mode gets simple_block_secondary, and any other mode
 * sets no content. Intent extras choose whether the button is shown, whether closing goes home
 * through AppWatcher instead of finishing, and an optional message text. Clicks act only in
 * primary mode.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.DeviceInfo;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import ui.StatusBarStyler;

public class SimpleBlockActivity extends AppCompatActivity implements View.OnClickListener {

    Button button;
    private boolean useButton;
    private boolean goHome;

    public void onClick(View v) {
        if (!FeatureFlags.isPrimaryMode()) {
            return;
        }

        if (v == button) {
            if (goHome) {
                AppWatcher.getInstance().goHome();
            }
            else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutId;
        if (FeatureFlags.isPrimaryMode()) {
            layoutId = R.layout.simple_block;
        }
        else if (FeatureFlags.isSecondaryMode()) {
            layoutId = R.layout.simple_block_secondary;
        }
        else {
            layoutId = -1;
        }

        if (layoutId != -1) {
            setContentView(layoutId);
        }

        if (AppUtil.isCenteredHeader()) {
            ((LinearLayout)findViewById(R.id.header_layout)).setGravity(Gravity.CENTER);
            ((ImageView)findViewById(R.id.header_icon)).setImageResource(R.drawable.header_icon_centered);
        }

        // Outside primary mode useButton stays false, since extra_use_button is read only in
        // primary mode; within it the extra defaults to true.
        useButton = FeatureFlags.isPrimaryMode();
        goHome = false;

        Intent intent = getIntent();
        if (intent != null) {
            if (FeatureFlags.isPrimaryMode()) {
                useButton = intent.getBooleanExtra("extra_use_button", true);
            }

            // extra_go_home routes both the button and Back to goHome instead of
            // finishing.
            goHome = intent.getBooleanExtra("extra_go_home", false);

            if (intent.hasExtra("extra_message")) {
                // The message goes to the text view of the current mode's layout; with neither
                // mode active it is dropped.
                int messageId;
                if (FeatureFlags.isPrimaryMode()) {
                    messageId = R.id.simple_block_message_text;
                    ((TextView)findViewById(messageId)).setText(intent.getStringExtra("extra_message"));
                }
                else if (FeatureFlags.isSecondaryMode()) {
                    messageId = R.id.simple_block_message_secondary;
                    ((TextView)findViewById(messageId)).setText(intent.getStringExtra("extra_message"));
                }
            }
        }

        // The two branches exclude each other: under the alternate theme only the status bar is
        // styled, and the close button gets neither a listener nor hiding.
        if (DeviceInfo.useAlternateTheme()) {
            StatusBarStyler styler = new StatusBarStyler(getWindow());
            styler.apply(null, false, null, false);
        }
        else if (FeatureFlags.isPrimaryMode()) {
            button = findViewById(R.id.close_button);
            if (useButton) {
                button.setOnClickListener(this);
            }
            else {
                // Without the button it is both hidden and disabled, so it cannot fire onClick.
                button.setVisibility(View.GONE);
                button.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back falls to the default handling unless extra_go_home was set; other keys always do.
        if (!goHome || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        AppWatcher.getInstance().goHome();
        return true;
    }
}
