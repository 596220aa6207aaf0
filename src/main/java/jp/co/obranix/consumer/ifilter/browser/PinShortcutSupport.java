/*
 * Asks the given ShortcutManager whether pin-shortcut requests are supported and returns its
 * answer.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.pm.ShortcutManager;

public final class PinShortcutSupport {

	public static boolean isPinShortcutSupported(ShortcutManager manager) {
		return manager.isRequestPinShortcutSupported();
	}

}
