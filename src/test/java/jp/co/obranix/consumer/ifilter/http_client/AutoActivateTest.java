package jp.co.obranix.consumer.ifilter.http_client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.core.ConfigStore;
import core.NetConfig;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import stubs.ars.ArsStubServer;

@RunWith(RobolectricTestRunner.class)
public class AutoActivateTest {
    private ArsStubServer server;

    @After
    public void tearDown() {
        server.stop();
        ArsTestSupport.resetState();
    }

    @Test
    public void theActivateBroadcastSignsUpAndStoresTheSettings() throws Exception {
        ArsTestSupport.resetState();
        server = ArsStubServer.start(0);
        FeatureFlags.edition = "carrier";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimSerialNumber("8981200000000000001");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetConfig.activateUrl = "http://127.0.0.1:" + server.getPort() + "/smph/register/activate.php";

        app.sendBroadcast(new Intent("ACTIVATE").setClass(app, AutoActivate.class));
        ArsTestSupport.idleUntil(() -> ConfigStore.settings.getInt("AUTH_STATUS") == 2);
        assertEquals(1, AutoActivate.getActivateState());
        assertEquals(32, ConfigStore.settings.getString("ARID").length());
        assertEquals(2, ConfigStore.settings.getInt("AUTH_STATUS"));
    }
}
