/*
 * Drives the blocker's screens and services against a local stub server: the unblock request sent
 * from the block screen, the temporary-unblock password dialog, call screening during blocked
 * time, the permission and settings screens, and the device-admin receiver. Every test starts from
 * reset shared state with a server provisioned with a parent password. tearDown stops the server
 * and resets again, so static configuration does not leak into the next test.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.widget.TextView;

import com.android.internal.telecom.ICallRedirectionAdapter;
import com.android.internal.telecom.ICallRedirectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Calendar;

import app.core.AppConfig;
import app.core.AppConstants;
import app.core.AppContext;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.browser.ForceSetPermissionActivity;
import jp.co.obranix.consumer.ifilter.service.CallService;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import stubs.ars.ArsStubServer;

@RunWith(RobolectricTestRunner.class)
public class BlockerScreensTest {
    private Application app;
    private ArsStubServer server;

    @Before
    public void setUp() throws Exception {
        ArsTestSupport.resetState();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and getPort reports it for the URLs built in
        // the tests.
        server = ArsStubServer.start(0);
        // The password given here is the one the unblock test later enters as correct.
        ArsTestSupport.provision(server, "parent-pass");
    }

    @After
    public void tearDown() {
        server.stop();
        ArsTestSupport.resetState();
    }


    @Test
    public void theUnblockRequestReachesTheServer() throws Exception {
        // Points the cancel-app URL at the stub server, so the request is recorded there.
        AppConfig.cancelAppUrl = "http://127.0.0.1:" + server.getPort() + "/smph_android/cancel_app/request";
        Intent intent = new Intent(app, BlockActivity.class).putExtra("Type", 0)
                .putExtra("AppId", "com.example.game").putExtra("Name", "Game");
        BlockActivity activity = Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.block_reason_text)).setText("homework&tests");
        activity.findViewById(R.id.button_cancel_request).performClick();
        // The request is sent asynchronously, so the test idles until the server has recorded one
        // before reading it.
        ArsTestSupport.idleUntil(() -> !server.getCancelRequests().isEmpty());
        String request = server.getCancelRequests().get(0);
        // The field order is checked as well: appname, apptitle, block_category=11 and arid lead
        // the body.
        assertTrue(request, request.startsWith("appname=com.example.game&apptitle=Game&block_category=11&arid="));
        assertTrue(request, request.endsWith("&message=homework%26tests"));
    }

    @Test
    public void aDetectedUrlTurnsTheProtectButtonIntoAddingTheApp() {
        Intent intent = new Intent(app, BlockActivity.class).putExtra("Type", 0).putExtra("AppId", "com.example.game")
                .putExtra("Name", "Game").putExtra("AccessibilityDetectUrl", "https://video.example/");
        BlockActivity activity = Robolectric.buildActivity(BlockActivity.class, intent).setup().get();
        // With an AccessibilityDetectUrl extra, the protect button shows the add-filter-app label
        // instead of its usual text.
        assertEquals(app.getString(R.string.add_filter_app), ((TextView) activity.findViewById(R.id.protect_features)).getText().toString());
    }

    /**
     * Builds a fresh TemporaryUnblockActivity for each attempt, so the wrong and right passwords
     * each get their own dialog.
     */
    private TemporaryUnblockDialogHolder openUnblock() {
        return new TemporaryUnblockDialogHolder(Robolectric.buildActivity(
                jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity.class).setup().get());
    }

    private static final class TemporaryUnblockDialogHolder {
        final Activity activity;

        TemporaryUnblockDialogHolder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Types the password into the dialog tagged temporary_unblock_dialog and presses its
         * positive button as a user would. It throws if no fragment with that tag is shown.
         */
        void enter(String password) {
            android.app.DialogFragment f = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("temporary_unblock_dialog");
            android.app.AlertDialog d = (android.app.AlertDialog) f.getDialog();
            ((TextView) d.findViewById(R.id.password)).setText(password);
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void temporaryUnblockRefusesAWrongPasswordAndAcceptsTheRightOne() throws Exception {
        TemporaryUnblockDialogHolder wrong = openUnblock();
        wrong.enter("guess");
        // A wrong password still finishes the activity, but leaves unblockState at 0. The right
        // one sets it nonzero and finishes with RESULT_OK.
        ArsTestSupport.idleUntil(wrong.activity::isFinishing);
        assertEquals(0, AppContext.unblockState);
        TemporaryUnblockDialogHolder right = openUnblock();
        right.enter("parent-pass");
        ArsTestSupport.idleUntil(right.activity::isFinishing);
        assertTrue(AppContext.unblockState != 0);
        assertEquals(Activity.RESULT_OK, shadowOf(right.activity).getResultCode());
    }

    /**
     * Binds CallService through the call-redirection interface and places a call. It returns which
     * adapter method the service chose: cancelled, placed or redirected, or none if it had not
     * answered by the time the main looper was idle.
     */
    private String placeCall(String number) throws Exception {
        CallService service = Robolectric.buildService(CallService.class).create().get();
        ICallRedirectionService binder = ICallRedirectionService.Stub.asInterface(
                service.onBind(new Intent(CallRedirectionService.SERVICE_INTERFACE)));
        final String[] outcome = {"none"};
        binder.placeCall(new ICallRedirectionAdapter.Stub() {
            @Override public void cancelCall() { outcome[0] = "cancelled"; }
            @Override public void placeCallUnmodified() { outcome[0] = "placed"; }
            @Override public void redirectCall(Uri u, PhoneAccountHandle h, boolean c) { outcome[0] = "redirected"; }
        }, Uri.parse("tel:" + number), new PhoneAccountHandle(new android.content.ComponentName("com.android.phone", "Telephony"), "sim1"), false);
        // The service's answer may be posted to the main looper, so the looper is drained before
        // the outcome is read.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome[0];
    }

    @Test
    public void aCallDuringBlockedTimeIsStoppedButAnEmergencyCallIsNot() throws Exception {
        Calendar now = Calendar.getInstance();
        StringBuilder allDay = new StringBuilder();
        // 96 slots of 15 minutes cover the whole day, and all are set to '1'.
        for (int i = 0; i < 96; i++) allDay.append('1');
        // The key suffix is the day of week minus one: Sunday (1) gives 0 and Saturday (7) gives
        // 6.
        ConfigStore.common.putString(AppConstants.SCHEDULE_KEY_PREFIX + (now.get(Calendar.DAY_OF_WEEK) - 1), allDay.toString());
        ConfigStore.common.putInt(AppConstants.KEY_FILTER_MODE, 1);
        // In blocked time an ordinary number is cancelled, while 112 still goes through unchanged.
        assertEquals("cancelled", placeCall("0312345678"));
        assertEquals("placed", placeCall("112"));
    }

    @Test
    public void theCallPermissionsAndTheCallRedirectionRoleAreAsked() {
        Activity screen = Robolectric.buildActivity(ForceSetPermissionActivity.class).setup().get();
        // The permission screen asks for the call permissions as soon as it is set up.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)));
        // An int array of zeros grants every permission, since PERMISSION_GRANTED is 0. The screen
        // then moves on to a RoleManager role request.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeviceAdminChangeUpdatesTheService() {
        // Enabling device admin starts ResidentService, so the service learns of the change.
        new AdminReceiver().onEnabled(app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ResidentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void eachForceScreenOpensTheSettingsItNames() {
        // The usage-access and overlay screens use the same numeric view id for their button.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, clickForce(ForceSetUsageStatsActivity.class, 2131296389));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, clickForce(ForceSetSystemAlertActivity.class, 2131296389));
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, clickForce(ForceAddDeviceAdminActivity.class, R.id.force_device_admin_button));
        Activity accessibility = Robolectric.buildActivity(ForceAddAccessibilityActivity.class).setup().get();
        // The checkbox is ticked before the button that opens accessibility settings is pressed.
        accessibility.findViewById(R.id.checkBox).performClick();
        accessibility.findViewById(R.id.buttonOpenSettings).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(accessibility).getNextStartedActivity().getAction());
        Activity exactAlarm = Robolectric.buildActivity(ForceExactAlarmActivity.class).setup().get();
        exactAlarm.findViewById(2131296389).performClick();
        Intent next = shadowOf(exactAlarm).getNextStartedActivity();
        // The exact-alarm screen opens an activity by explicit class rather than by a settings
        // action, so the class name is compared.
        assertEquals("jp.co.obranix.consumer.ifilter.ars3client.ExactAlarmUnblockActivity", next.getComponent().getClassName());
    }

    /**
     * Builds the screen, clicks the given button and returns the action of the activity it
     * started. assertNotNull fails at the screen whose click started nothing.
     */
    private String clickForce(Class<? extends Activity> screen, int buttonId) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        activity.findViewById(buttonId).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next.getAction();
    }
}
