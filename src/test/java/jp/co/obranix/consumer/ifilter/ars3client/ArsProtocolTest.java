package jp.co.obranix.consumer.ifilter.ars3client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import crypto.Cryptor;
import http.HttpRequest;
import jp.co.obranix.consumer.ifilter.util.Md5Hash;
import stubs.ars.ArsStubServer;

/**
 * Bodies from libarsbody against the stand-in server, replies read with Cryptor. Rating and
 * ServerTime are not in the build yet, so their native declarations are copied from the sources
 * into classes of a loader of their own.
 */
public class ArsProtocolTest {
    private static ArsStubServer server;
    private static URLClassLoader natives;
    private static JSONObject settings;
    private static Cryptor cryptor;

    @BeforeClass
    public static void setUp() throws Exception {
        server = ArsStubServer.start(0);
        Path dir = Files.createTempDirectory("arsbody");
        Path lib = Files.copy(Paths.get("target/native/libarsbody.so"), dir.resolve("libarsbody.so"));
        String pkg = "jp/co/obranix/consumer/ifilter/ars3client/";
        Path[] sources = new Path[2];
        String[] names = {"Rating", "ServerTime"};
        for (int i = 0; i < names.length; i++) {
            Matcher m = Pattern.compile("native byte\\[\\] makeBodyJNI\\([^)]*\\);")
                    .matcher(Files.readString(Paths.get("src/main/java", pkg + names[i] + ".java")));
            assertTrue(m.find());
            sources[i] = dir.resolve(names[i] + ".java");
            Files.writeString(sources[i], "package jp.co.obranix.consumer.ifilter.ars3client;\npublic class " + names[i]
                    + " {\n  static { System.load(\"" + lib + "\"); }\n  public " + m.group() + "\n}\n");
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dir.toString(), sources[0].toString(), sources[1].toString()));
        natives = new URLClassLoader(new URL[] {dir.toUri().toURL()}, ClassLoader.getPlatformClassLoader());

        HttpURLConnection signUp = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/ifilter/smph/register/signup.php?password=pass1234").openConnection();
        assertEquals(200, signUp.getResponseCode());
        String cookie = signUp.getHeaderField("Set-Cookie");
        String value = cookie.substring("common_settings=".length(), cookie.indexOf(';'));
        settings = new JSONArray(URLDecoder.decode(value, "utf-8")).getJSONObject(0);
        assertEquals(32, settings.getString("ARID").length());
        cryptor = new Cryptor();
        cryptor.setKey(settings.getString("ENCODE_KEY"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
        natives.close();
    }

    private static byte[] post(String path, byte[] body) {
        HttpRequest http = new HttpRequest("http://127.0.0.1:" + settings.optString("ARS_SERVER_PORT") + path);
        http.setBody(body);
        return http.send();
    }

    /** The plaintext of a reply framed with the header line, or null. */
    private static byte[] open(byte[] reply, String header, Cryptor key) {
        int pos = header.length();
        assertEquals(header, new String(reply, 0, pos, StandardCharsets.UTF_8));
        int n = ((reply[pos] & 0xff) << 24) | ((reply[pos + 1] & 0xff) << 16) | ((reply[pos + 2] & 0xff) << 8) | (reply[pos + 3] & 0xff);
        byte[] data = Arrays.copyOfRange(reply, pos + 4, reply.length);
        return key.decrypt(settings.optInt("ENCODE_TYPE"), data, data.length, n);
    }

    private static byte[] ratingBody(String url, Cryptor key) throws Exception {
        Class<?> rating = natives.loadClass("jp.co.obranix.consumer.ifilter.ars3client.Rating");
        return (byte[]) rating.getMethod("makeBodyJNI", String.class, String.class, int.class, String.class, String.class,
                int.class, String.class, String.class, String.class, String.class, int.class, byte[].class, int.class,
                int.class, int.class).invoke(rating.getConstructor().newInstance(), settings.getString("ARID"), "uuid-1",
                1, url, "Mozilla/5.0 \uD83D\uDE00", 202031, "2.02.03.0001", "filter_version_m:0\r\ncommon_version_m:0\r\n",
                "ARS/3.0", settings.getString("SERIALID"), settings.getInt("ENCODE_TYPE"), key.getKey(),
                key.getParamE(), key.getParamD(), key.getParamB());
    }

    @Test
    public void listedUrlIsBlockedByItsFirstBlockedCategory() throws Exception {
        byte[] p = open(post("/ars3/rating", ratingBody("https://www.weapons.example/shop?a=1", cryptor)), "ARS/3.0\r\n", cryptor);
        assertEquals(20, p.length);
        assertEquals(2, p[0]);
        assertEquals(47, p[2]);
        byte[] bitmap = new byte[16];
        bitmap[1] = (byte) 0x81; // categories 40 and 47: bits 8 and 15
        assertArrayEquals(bitmap, Arrays.copyOfRange(p, 3, 19));
        assertEquals(1, p[19]);
    }

    @Test
    public void unlistedOrUnblockedUrlIsAllowed() throws Exception {
        byte[] p = open(post("/ars3/rating", ratingBody("http://unlisted.test/", cryptor)), "ARS/3.0\r\n", cryptor);
        assertEquals(2, p[2]);
        assertArrayEquals(new byte[16], Arrays.copyOfRange(p, 3, 19));
        p = open(post("/ars3/rating", ratingBody("https://www.youtube.com/", cryptor)), "ARS/3.0\r\n", cryptor);
        assertEquals(2, p[2]);
        assertEquals(0x08, p[3 + 3]); // category 60: bit 28
    }

    @Test
    public void bodyUnderAnotherKeyIsRefusedAndAReplyDoesNotOpenUnderIt() throws Exception {
        Cryptor other = new Cryptor();
        other.setKey(settings.getString("ENCODE_KEY") + "x");
        assertNull(post("/ars3/rating", ratingBody("http://unlisted.test/", other)));
        assertNull(open(post("/ars3/rating", ratingBody("http://unlisted.test/", cryptor)), "ARS/3.0\r\n", other));
    }

    @Test
    public void serverTimeIsEpochSeconds() throws Exception {
        Class<?> serverTime = natives.loadClass("jp.co.obranix.consumer.ifilter.ars3client.ServerTime");
        byte[] body = (byte[]) serverTime.getMethod("makeBodyJNI", String.class, String.class, String.class, int.class,
                byte[].class, int.class, int.class, int.class).invoke(serverTime.getConstructor().newInstance(),
                settings.getString("ARID"), "", "ARS/3.0", settings.getInt("ENCODE_TYPE"), cryptor.getKey(),
                cryptor.getParamE(), cryptor.getParamD(), cryptor.getParamB());
        long before = System.currentTimeMillis() / 1000;
        byte[] p = open(post("/ars3/server_time", body), "ARS/3.0\r\n", cryptor);
        long after = System.currentTimeMillis() / 1000;
        assertEquals(2, p[0]);
        String text = new String(p, 1, p.length - 1, StandardCharsets.UTF_8);
        long seconds = Long.parseLong(text.substring(0, text.indexOf("\r\n")));
        assertTrue(before <= seconds && seconds <= after);
    }

    @Test
    public void passwordIsCheckedAgainstTheProvisionedMd5() throws Exception {
        NativeBodies.load();
        for (String password : new String[] {"pass1234", "wrong"}) {
            String replyKey = System.currentTimeMillis() + "ARS/3.0\r\n";
            String params = "password:" + Md5Hash.md5(password) + "\r\npassword_enckey:" + settings.getString("ENCODE_KEY");
            byte[] body = Auth.makeBodyJNI(settings.getString("ARID"), replyKey, params, "ARS/3.0",
                    settings.getString("SERIALID"), settings.getInt("ENCODE_TYPE"), cryptor.getIv(), cryptor.getKey(),
                    cryptor.getSalt(), cryptor.getMac());
            Cryptor in = new Cryptor();
            in.setKey(replyKey);
            byte[] p = open(post("/ars3/auth", body), "ARS/3.0\r\n", in);
            assertNotNull(p);
            String result = password.equals("pass1234") ? "result:0" : "result:1";
            assertTrue(new String(p, StandardCharsets.UTF_8).startsWith(result + "\r\n"));
        }
    }
}
