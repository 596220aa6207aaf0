/*
 * Fills the shared force_screen layout with the usage access message; its button opens the usage
 * access settings page and shows a toast. It launches the same settings action with the same flags
 * as the usage prompt in ForceDialogActivity, but it does not save the usage_stats_agreement
 * preference.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;

public class ForceSetUsageStatsActivity extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.force_screen);

        ((TextView)findViewById(R.id.force_message))
            .setText(AppUtil.getResourceString(R.string.usage_access_message));
        findViewById(R.id.force_button)
            .setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                            // FLAG_ACTIVITY_NEW_TASK, so the settings page starts at the root of a
                            // fresh task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                            Notifications.showToastDuration(AppUtil.getResourceString(R.string.usage_access_toast), 500);
                        }
                    });
    }
}
