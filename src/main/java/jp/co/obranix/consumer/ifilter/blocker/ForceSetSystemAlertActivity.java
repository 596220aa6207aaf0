/*
 * Fills the shared force_screen layout with the overlay message; its button opens the system page
 * for drawing over other apps and then shows the overlay_screen_toast string. Nothing finishes
 * this screen, so it stays open behind the settings page.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;

public final class ForceSetSystemAlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.force_screen);
        ((TextView) this.findViewById(R.id.force_message)).setText(AppUtil.getResourceString(R.string.overlay_screen_message));
        this.findViewById(R.id.force_button).setOnClickListener((view) -> {
            // The package URI opens this app's own entry on the overlay permission page.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setData(Uri.parse("package:jp.co.obranix.consumer.ifilter"));
            startActivity(intent);
            // The toast is shown right after startActivity returns, without waiting for the
            // settings page.
            Notifications.showToast(AppUtil.getResourceString(R.string.overlay_screen_toast));
        });
    }
}
