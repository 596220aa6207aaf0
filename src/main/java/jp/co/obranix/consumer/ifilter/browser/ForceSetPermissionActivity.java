package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import jp.co.obranix.consumer.ifilter.util.Permissions;

/**
 * Asks for every runtime permission the filter still lacks (FirstSettingsActivity's "grant all"
 * button), then closes.
 */
public class ForceSetPermissionActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] missing = Permissions.getRequiredPermissions(false);
        if (missing == null) {
            finish();
            return;
        }
        ActivityCompat.requestPermissions(this, missing, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
