/*
 * Fills the shared force_screen layout with the exact-alarm message and makes its button open
 * ExactAlarmUnblockActivity. Nothing finishes this screen on click, so it remains underneath the
 * opened activity and a new one is started on every click.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.ExactAlarmUnblockActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public final class ForceExactAlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.force_screen);
        ((TextView) this.findViewById(R.id.force_message)).setText(AppUtil.getResourceString(R.string.exact_alarm_screen_message));
        this.findViewById(R.id.force_button).setOnClickListener((view) -> {
            startActivity(new Intent(this, ExactAlarmUnblockActivity.class));
        });
    }
}
