/*
 * Forwards a pin-shortcut request to the given ShortcutManager and returns its result, passing the
 * callback IntentSender straight through.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public final class PinShortcutRequest {

	public static boolean requestPin(
		ShortcutManager manager,
		ShortcutInfo shortcutInfo,
		IntentSender callback) {
		return manager.requestPinShortcut(shortcutInfo, callback);
	}

}
