package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.ars3client.ExactAlarmUnblockActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * Uses the same layout as the other Force* screens. The button opens ExactAlarmUnblockActivity on
 * top, and this screen stays underneath.
 */
public final class ForceExactAlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(2131492930);
        ((TextView) this.findViewById(2131296874)).setText(AppUtil.getResourceString(2131886436));
        ((Button) this.findViewById(2131296389)).setOnClickListener((view) -> {
            startActivity(new Intent(this, ExactAlarmUnblockActivity.class));
        });
    }
}
