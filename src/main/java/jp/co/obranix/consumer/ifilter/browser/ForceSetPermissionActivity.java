package jp.co.obranix.consumer.ifilter.browser;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

import jp.co.obranix.consumer.ifilter.util.Permissions;

/**
 * Asks for every runtime permission the filter still lacks (FirstSettingsActivity's "grant all"
 * button), with the call permissions the call-redirection role, then closes.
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
        // Outgoing calls reach CallService only while the app holds the call-redirection role.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Arrays.asList(permissions).contains(Manifest.permission.CALL_PHONE)) {
            startActivityForResult(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION), REQUEST_PERMISSIONS);
            return;
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }
}
