/*
 * Shows a screen asking the user to make AdminReceiver a device administrator. Its button opens
 * the system add-device-admin screen for that receiver with request code 0. A successful result
 * for that code closes this activity. Any other result leaves the screen open, so the user can
 * press the button again.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.CommonUtil;

public class ForceAddDeviceAdminActivity extends Activity {
    /**
     * Request code shared by the launch and the result check.
     */
    final int requestCode = 0;

    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
        // A cancel or any other request code leaves the screen up.
        if (code != requestCode || resultCode != Activity.RESULT_OK) {
            return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_device_admin);

        String message = CommonUtil.getResourceString(R.string.force_device_admin_message);

        TextView text = findViewById(R.id.force_device_admin_message);
        text.setText(message);

        Button button = findViewById(R.id.force_device_admin_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch the activity to have the user enable our admin.
                ComponentName adminReceiver = new ComponentName(ForceAddDeviceAdminActivity.this,
                        AdminReceiver.class);
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminReceiver);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // CLEAR_TOP keeps repeated presses from stacking several admin prompts.
                startActivityForResult(intent, requestCode);
            }
        });
    }
}
