/*
 * Only opened from the notice: it cancels notification 1006 and finishes at once, without setting
 * any view of its own.
 */
package notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Target of the call-block notice (id 1006): opening it dismisses the notice.
 */
public class NotificationTargetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1006);
        finish();
    }
}
