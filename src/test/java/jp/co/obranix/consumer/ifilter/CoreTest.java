/*
 * Robolectric unit tests of the core helpers, each checked against independent computation or
 * fixed values. The settings store is checked across reload, PasswordCipher's output against a
 * hand-written SHA-256 and AES-CBC decryption, trimLog against a byte budget, AppConfig URLs per
 * edition, and CertManager's import and file naming. CertManager's naming is checked against rows
 * written straight into its database. AppConfig's URLs are static, so @After puts the edition back
 * to consumer and rebuilds them after the soho test.
 */
package jp.co.obranix.consumer.ifilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.cert.CertManager;
import app.core.AppConfig;
import app.core.AppContext;
import app.core.ConfigStore;
import app.core.SettingsStore;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.util.Md5Hash;
import jp.co.obranix.consumer.ifilter.util.PasswordCipher;
import jp.co.obranix.consumer.ifilter.util.SupportUtil;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @After
    public void resetEdition() {
        FeatureFlags.edition = "consumer";
        AppConfig.buildUrls();
    }

    @Test
    public void storeKeepsTextAndParsesOnReadAfterReload() {
        // The value is written through one instance and read through a fresh one, so it must come
        // from the file. It is stored as the text "8080" and parsed by getInt.
        new SettingsStore("test_settings.dat").putString("ARS_SERVER_PORT", "8080");
        SettingsStore reloaded = new SettingsStore("test_settings.dat");
        assertEquals(8080, reloaded.getInt("ARS_SERVER_PORT"));
        // A missing key reads as the empty string, or as the supplied default for getInt.
        assertEquals("", reloaded.getString("missing"));
        assertEquals(7, reloaded.getInt("missing", 7));
    }

    @Test
    public void provisionedValuesReachEveryStoreName() {
        ConfigStore.common.putString("ARID", "0123");
        // A value written through common is seen under settings and prefs, so all three names read
        // the same data.
        assertEquals("0123", ConfigStore.settings.getString("ARID"));
        assertEquals("0123", ConfigStore.prefs.getString("ARID"));
        assertSame(ConfigStore.bookmarks, ConfigStore.bookmarkSettings);
    }

    @Test
    public void md5IsLowercaseHex() {
        // This is the standard MD5 of "abc": 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hash.md5("abc"));
    }

    @Test
    public void passwordCipherOutputDecryptsWithPlainAes() throws Exception {
        byte[] salt = PasswordCipher.instance.randomBytes(16);
        String encoded = PasswordCipher.instance.encryptWithPassword("SERIAL-1234", "secret", salt);
        byte[] all = Base64.decode(encoded, Base64.NO_WRAP);
        // The encoded form starts with the 16 raw salt bytes.
        assertEquals(Arrays.toString(salt), Arrays.toString(Arrays.copyOf(all, 16)));
        byte[] derived = new byte[0];
        // Key derivation: each round SHA-256-hashes the bytes derived so far, then the password,
        // then the salt, and appends 32 bytes. Two rounds give 64 ≥ 48 bytes. Bytes 0–31 are the
        // AES-256 key and bytes 32–47 the IV.
        while (derived.length < 48) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(derived);
            sha.update("secret".getBytes(StandardCharsets.UTF_8));
            sha.update(salt);
            byte[] d = sha.digest();
            byte[] next = Arrays.copyOf(derived, derived.length + d.length);
            System.arraycopy(d, 0, next, derived.length, d.length);
            derived = next;
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, 0, 32, "AES"), new IvParameterSpec(derived, 32, 16));
        // The part after the salt is itself Base64 text, so it is decoded a second time to get the
        // ciphertext.
        byte[] cipherText = Base64.decode(Arrays.copyOfRange(all, 16, all.length), Base64.NO_WRAP);
        assertEquals("SERIAL-1234", new String(aes.doFinal(cipherText), StandardCharsets.UTF_8));
    }

    @Test
    public void trimLogKeepsTheNewestLinesWithinTheByteBudget() {
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            log.append("ログ").append(i).append("\n");
        }
        // Each line is 8 bytes in UTF-8: the newest three fit in 30 bytes, after the cut's newline.
        assertEquals("\nログ7\nログ8\nログ9\n", SupportUtil.trimLog(log, 30).toString());
    }

    @Test
    public void appConfigUrlsFollowTheEdition() {
        assertEquals("https://secure.vendor.example/ifilter/smph/register/signup.php", AppConfig.signupUrl);
        assertEquals("https://secure.vendor.example/ifilter/smph/register/setup.php?", AppConfig.setupUrlPrefix);
        FeatureFlags.edition = "soho";
        AppConfig.buildUrls();
        // The soho URLs keep an empty path segment, "smph//register", and the assertions pin that
        // exact text.
        assertEquals("https://secure.vendor.example/smph//register/signup.php", AppConfig.signupUrl);
        assertEquals("https://secure.vendor.example/smph//register/setup.php?setupok=1", AppConfig.setupOkUrl);
    }

    @Test
    public void certManagerImportsAPkcs12AndListsIt() throws Exception {
        File p12 = new File(AppContext.context.getCacheDir(), "client.p12");
        // The JDK's keytool generates an RSA key pair and a self-signed certificate into a PKCS12
        // file protected by pass123.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "client", "-dname", "CN=Family Client,O=Test",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "pass123")
                .redirectErrorStream(true).start();
        // Exit code 0 means the keystore file was written.
        assertEquals(0, keytool.waitFor());
        ConfigStore.common.putString("HDID", "device-1");
        // The manager is made anew, on this test's files.
        Field instance = CertManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With no certificates, listCerts returns null rather than an empty array.
        assertNull(CertManager.listCerts());

        KeyStore ks = CertManager.loadKeyStore(Files.readAllBytes(p12.toPath()), "pass123");
        assertEquals(0, CertManager.addCert(ks));
        // Adding the same keystore again returns 3 and adds no entry; the list still holds one
        // certificate.
        assertEquals(3, CertManager.addCert(ks));
        CertManager.CertInfo[] certs = CertManager.listCerts();
        assertEquals(1, certs.length);
        // The listed name is the certificate's CN, and the first import is stored under cert-1.
        assertEquals("Family Client", certs[0].name);
        assertEquals("cert-1", certs[0].file);

        // With cert-1 to cert-10 taken, the next name is cert-11 (in text order cert-10 comes before cert-2).
        CertManager.deleteAll();
        // The rows go straight into list_t with serials no real certificate has, so they only
        // occupy the names cert-1 to cert-10.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppContext.context.getDatabasePath("certs.db").getPath(), null, 0);
        for (int n = 1; n <= 10; n++) {
            ContentValues row = new ContentValues();
            row.put("file", "cert-" + n);
            row.put("serial", "other-" + n);
            db.insert("list_t", null, row);
        }
        db.close();
        assertEquals(0, CertManager.addCert(ks));
        // Text order would end at cert-9 and suggest cert-10, a taken name. cert-11 shows the
        // number after the highest one in use is chosen.
        assertEquals("cert-11", CertManager.listCerts()[0].file);
    }
}
