/*
 * Reuses the temporary-unblock password screen as a password gate. onCreate hides any running
 * unblock from the base class, and unblock only checks the password on a PasswordCheckThread and
 * reports the outcome as the activity result.
 */
package permission;

import android.os.Bundle;

import app.core.AppContext;
import jp.co.obranix.consumer.ifilter.ars3client.PasswordCheckThread;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;

/**
 * Asks for the manage password before a protected system setting opens; RESULT_OK when it is
 * right. Unlike its base it unblocks nothing.
 */
public class PermissionRequestActivity extends TemporaryUnblockActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base would end a running unblock instead of asking: ask in any case.
        int unblockState = AppContext.unblockState;
        AppContext.unblockState = 0;
        super.onCreate(savedInstanceState);
        // Restored straight after super.onCreate, so a running unblock is not ended by opening
        // this screen.
        AppContext.unblockState = unblockState;
    }

    @Override
    protected void unblock(boolean keepChecked, String password) {
        new PasswordCheckThread(this, password) {
            @Override
            protected void onResult(int result) {
                // The result is set before finish, so the caller receives RESULT_OK only for
                // PASSWORD_OK and RESULT_CANCELED otherwise.
                setResult(result == PASSWORD_OK ? RESULT_OK : RESULT_CANCELED);
                super.onResult(result);
                finish();
            }
        }.start();
    }
}
