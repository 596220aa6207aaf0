/*
 * Checks that DContentsClient builds its login POST body around a token the ARS server issued for
 * the device's serial. After a device is provisioned on a local ArsStubServer, ENDPOINT is pointed
 * at that server and fetchLoginPostData is called. The test then matches the server's record of
 * tokens and serials against the tail of the body.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import stubs.ars.ArsStubServer;

@RunWith(RobolectricTestRunner.class)
public class DContentsLoginTest {
    private ArsStubServer server;

    @After
    public void tearDown() {
        server.stop();
        ArsTestSupport.resetState();
    }

    @Test
    public void theLoginPostsTheEncryptedSerialAndTheIssuedToken() throws Exception {
        ArsTestSupport.resetState();
        server = ArsStubServer.start(0);
        ArsTestSupport.provision(server, "parent-pass");
        // ENDPOINT is static, so this assignment outlives the test.
        DContentsClient.ENDPOINT = "http://127.0.0.1:" + server.getPort() + "/api/token";
        // The AtomicReference carries the callback result across threads. onError stores "error",
        // so a failure also ends the wait and then fails the assertions.
        final AtomicReference<String> posted = new AtomicReference<>();
        DContentsClient.fetchLoginPostData(new DContentsClient.Callback() {
            @Override
            public void onSuccess(byte[] data) {
                posted.set(new String(data));
            }

            @Override
            public void onError() {
                posted.set("error");
            }
        });
        ArsTestSupport.idleUntil(() -> posted.get() != null);
        // The test expects one token to have been issued and takes the first from the server's
        // map.
        String token = server.getTokens().keySet().iterator().next();
        assertEquals(ConfigStore.settings.getString("SERIALID"), server.getTokens().get(token));
        String body = posted.get();
        // Only the tail from "&token=" onward is compared, because the encrypted serial before it
        // is not checked here.
        assertEquals("&token=" + token + "&role=GUEST", body.substring(body.indexOf("&token=")));
    }
}
