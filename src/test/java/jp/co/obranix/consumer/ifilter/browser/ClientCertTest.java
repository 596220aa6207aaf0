/*
 * Installs a PKCS12 file through CertInstaller and checks that BrowserActivity's WebViewClient
 * answers a client-certificate request with the installed key and chain. A test-only security
 * provider maps the PKCS12 KeyStore to BouncyCastle's class and stays first in the provider list
 * for the whole test. CertManager's store and the HDID setting are wiped around each run, so every
 * run starts with no certificates.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.time.Duration;

import app.cert.CertManager;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.clientauth.CertInstaller;

@RunWith(RobolectricTestRunner.class)
public class ClientCertTest {
    /** On Android, PKCS12 is BouncyCastle's: the test takes it too. */
    private final Provider android = new Provider("AndroidPkcs12Test", "1.0", "PKCS12 as on Android") {
        {
            // The service is registered by the class's name, so KeyStore.getInstance("PKCS12")
            // finds it once the provider is inserted.
            putService(new Service(this, "KeyStore", "PKCS12", PKCS12KeyStoreSpi.BCPKCS12KeyStore.class.getName(), null, null));
        }
    };

    /** Records how the browser answered. */
    private static class Request extends ClientCertRequest {
        /**
         * Both fields stay null until proceed runs, so a null key after a request means the
         * browser never picked a certificate.
         */
        PrivateKey key;
        X509Certificate[] chain;

        @Override public String[] getKeyTypes() { return null; }
        @Override public Principal[] getPrincipals() { return null; }
        @Override public String getHost() { return "secure.example"; }
        @Override public int getPort() { return 443; }
        @Override public void proceed(PrivateKey privateKey, X509Certificate[] chain) { key = privateKey; this.chain = chain; }
        /**
         * ignore and cancel record nothing, so a browser that takes either path leaves key null
         * and fails the assertions.
         */
        @Override public void ignore() { }
        @Override public void cancel() { }
    }

    @Before
    public void setUp() {
        // Position 1 puts this provider ahead of every other PKCS12 implementation for all lookups
        // during the test.
        Security.insertProviderAt(android, 1);
        CertManager.deleteAll();
    }

    @After
    public void tearDown() {
        CertManager.deleteAll();
        // The provider is removed by the name its constructor gave it.
        Security.removeProvider(android.getName());
        // HDID is set inside the test and cleared here, so it does not reach later tests.
        ConfigStore.common.putString("HDID", null);
    }

    @Test
    public void installedPkcs12AnswersClientCertRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("done_first_settings", true).commit();
        ConfigStore.common.putString("HDID", "device-key");
        File file = new File(app.getCacheDir(), "client.p12");
        // The fixture comes from the classpath next to this class and is copied to a real cache
        // file, because the install intent carries a file URI.
        try (InputStream in = getClass().getResourceAsStream("client.p12")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/x-pkcs12");
        Robolectric.buildActivity(CertInstaller.class, view).setup();
        // The installer asks for the file's password in a dialog; the test types it and presses
        // the positive button.
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.cert_install_password)).setText("secret");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The install completes asynchronously, and the loop treats a null listCerts as not yet
        // done. It gives at most 200 rounds, each of 10 ms real sleep plus 100 ms of looper time.
        for (int i = 0; i < 200 && CertManager.listCerts() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, CertManager.listCerts().length);

        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView page = browser.getTopWindow();
        Request request = new Request();
        shadowOf(page).getWebViewClient().onReceivedClientCertRequest(page, request);
        // Item 0 of the chooser dialog is the one certificate installed above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNotNull(request.key);
        // A length of 1 means the single certificate from the file is passed on with nothing
        // added.
        assertEquals(1, request.chain.length);

        // The certificate chosen for the host answers its next request without asking.
        Request again = new Request();
        // No dialog item is clicked this time, so if the browser asked again, proceed would never
        // run and again.key would stay null.
        shadowOf(page).getWebViewClient().onReceivedClientCertRequest(page, again);
        assertNotNull(again.key);
    }
}
