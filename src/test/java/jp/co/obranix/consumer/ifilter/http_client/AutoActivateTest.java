/*
 * Sends the ACTIVATE broadcast to the AutoActivate receiver on a device prepared as the carrier
 * edition. The device has a ready SIM, a SIM serial number, the phone-state permission and a
 * connected Wi-Fi network, which is what activation needs. One test points NetConfig.activateUrl
 * at an ArsStubServer that provisions a device. The other points it at a bare JDK HttpServer that
 * reports success without any settings. Static state in FeatureFlags, NetConfig and ConfigStore
 * outlives each test, so ArsTestSupport.resetState runs both in prepareDevice and in tearDown.
 */
package jp.co.obranix.consumer.ifilter.http_client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;

import app.core.ConfigStore;
import core.NetConfig;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import stubs.ars.ArsStubServer;

@RunWith(RobolectricTestRunner.class)
public class AutoActivateTest {
    /**
     * This stays null in the test that runs its own HttpServer, hence the null check in tearDown.
     */
    private ArsStubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        ArsTestSupport.resetState();
    }

    /** A carrier device on Wi-Fi with a SIM and the phone permission, as activation needs. */
    private static Application prepareDevice() {
        // The reset comes first, so values left by an earlier test in the same JVM cannot decide
        // the outcome.
        ArsTestSupport.resetState();
        FeatureFlags.edition = "carrier";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimSerialNumber("8981200000000000001");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return app;
    }

    @Test
    public void theActivateBroadcastSignsUpAndStoresTheSettings() throws Exception {
        Application app = prepareDevice();
        // Port 0 takes a free port, which is read back through getPort to build the activation
        // URL.
        server = ArsStubServer.start(0);
        NetConfig.activateUrl = "http://127.0.0.1:" + server.getPort() + "/smph/register/activate.php";

        app.sendBroadcast(new Intent("ACTIVATE").setClass(app, AutoActivate.class));
        // Activation completes off the broadcast call, so the assertions wait until AUTH_STATUS
        // has become 2.
        ArsTestSupport.idleUntil(() -> ConfigStore.settings.getInt("AUTH_STATUS") == 2);
        assertEquals(1, AutoActivate.getActivateState());
        // The stub issues the ARID as hex(16): 16 random bytes at two hex digits each gives 32
        // characters.
        assertEquals(32, ConfigStore.settings.getString("ARID").length());
        assertEquals(2, ConfigStore.settings.getInt("AUTH_STATUS"));
    }

    @Test
    public void aSignUpWithResultZeroButNoSettingsCountsAsAFailedTry() throws Exception {
        Application app = prepareDevice();
        // Port 0 takes a free port, and a backlog of 0 makes the JDK use its default.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with only the cookie result=0 and the 2-byte body "OK". There is
        // no common_settings cookie, so the app gets a success code with nothing to store.
        bare.createContext("/", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "result=0; Path=/");
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("OK".getBytes());
            ex.close();
        });
        bare.start();
        try {
            NetConfig.activateUrl = "http://127.0.0.1:" + bare.getAddress().getPort() + "/smph/register/activate.php";
            AutoActivate.activateIfSigned();
            app.sendBroadcast(new Intent("ACTIVATE").setClass(app, AutoActivate.class));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // The retry counter reaching 1 marks one failed try, after which the activate state
            // must read -1.
            ArsTestSupport.idleUntil(() -> prefs.getInt("activate_count2", 0) == 1);
            assertEquals(1, prefs.getInt("activate_count2", 0));
            assertEquals(-1, AutoActivate.getActivateState());
        } finally {
            // The bare server is stopped in finally, even when an assertion fails, because
            // tearDown only stops an ArsStubServer.
            bare.stop(0);
        }
    }
}
