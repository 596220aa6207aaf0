/*
 * Decides whether the device is on the office network. It sends an encrypted request to a host and
 * port from the settings and accepts only a reply that decrypts to "success". check() picks one of
 * three states (0 disabled, 1 outside, 2 inside), stores it in a static field shared by every
 * instance and returns it. UrlPolicy reads that state through Browser.checkOffice and relaxes
 * filtering when it is 2.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.security.SecureRandom;

import app.core.AppContext;
import app.core.AppConstants;
import app.core.ConfigStore;
import crypto.Cryptor;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import http.HttpRequest;

public class OfficeChecker {
	/**
	 * Index into STATE_NAMES, so setState with a value outside 0 to 2 throws. The field is static,
	 * which means constructing any instance resets it to 0 for every reader.
	 */
	private static int state;
	private static final String[] STATE_NAMES = { "disable", "out", "in" };

	public OfficeChecker() {
		state = 0;
	}

	private boolean verifyOffice() {
		String url = String.format(
				"http://%s:%d/check_office",
				ConfigStore.settings.getString(AppConstants.KEY_CHECK_OFFICE_HOST),
				ConfigStore.settings.getInt(AppConstants.KEY_CHECK_OFFICE_PORT)
			);

		// A random number plus the protocol line forms a per-request key. The reply body is
		// decrypted with this same string.
		String key = (new SecureRandom().nextLong() & Long.MAX_VALUE) + "CANCELLER/1.0\r\n";
		// Starts from the shared Browser.arsCryption, but when a build-wide cryptionKey is set a
		// fresh Cryptor carrying that key is used instead.
		Cryptor outCryptor = Browser.arsCryption;
		String cryptionKey = FeatureFlags.cryptionKey;
		if (cryptionKey != null) {
			outCryptor = new Cryptor();
			outCryptor.setKey(cryptionKey);
		}

		byte[] payload = Auth.makeBodyJNI(
				ConfigStore.prefs.getString("ARID"),
				key, "",
				"CANCELLER/1.0",
				ConfigStore.prefs.getString("SERIALID"),
				ConfigStore.prefs.getInt("ENCODE_TYPE"),
				outCryptor.getIv(), outCryptor.getKey(), outCryptor.getSalt(), outCryptor.getMac()
			);

		HttpRequest request = new HttpRequest(url);
		request.setTimeout(10000);
		request.setBody(payload);

		byte[] reply = request.execute();
		if (reply == null) { return false; }
		// The reply must begin with the same 15-byte protocol line. A 4-byte original size follows
		// at offset 15, and the encrypted body starts at offset 19.
		if (!AppUtil.decodeRange(reply, 0, 15).equals("CANCELLER/1.0\r\n")) { return false; }

		Cryptor inCryptor = new Cryptor();
		inCryptor.setKey(key);

		int origSize = AppUtil.readInt(reply, 15, 4);
		byte[] encoded = AppUtil.copyRange(reply, 19, reply.length - 19);
		byte[] body = inCryptor.decrypt(ConfigStore.prefs.getInt("ENCODE_TYPE"), encoded, encoded.length, origSize);
		if (body == null || body.length == 0) { return false; }

		// Only an exact decoded "success" counts as inside; any other text means outside.
		return "success".equals(AppUtil.decodeBytes(body));
	}

	public synchronized int check() {
		Log.i("checkoffice", "check");

		// Returns disabled (0) when the network is unusable or the office setting is below 1.
		if(!AppUtil.isNetworkUsable() || ConfigStore.settings.getInt(AppConstants.KEY_OFFICE_ENABLED) < 1) {
			setState(0);
			return 0;
		}

		ConnectivityManager cm = (ConnectivityManager) AppContext.context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (cm == null){
			setState(1);
			return 1;
		}

		NetworkInfo info = cm.getActiveNetworkInfo();
		// verifyOffice is called only on Wi-Fi, or on other networks when mobile use is allowed.
		// Any other connection, or a failed check, gives outside (1).
		if (info != null && info.isConnected()) {
			if (
					(info.getType() == ConnectivityManager.TYPE_WIFI || AppUtil.isMobileAllowed(AppContext.context))
					&& verifyOffice()
				)
			{
				setState(2);
				return 2;
			} else {
				setState(1);
				return 1;
			}

		} else {
			setState(1);
			return 1;
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int s) {
		state = s;
		Log.i("checkoffice", "set state:" + STATE_NAMES[s]);
	}
}
