/*
 * Re-authenticates when the date has changed: if the current date (year, month and day from
 * StrictTimeManager) differs from AUTH_LAST_UPDATE and ARID is exactly 32 characters, it calls
 * Auth.authenticate up to three times and sleeps 10 seconds after each failure, the last one
 * included. This thread never writes AUTH_LAST_UPDATE itself.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;

import java.util.Calendar;

import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class AuthRefreshThread extends Thread {
	private Context ctx;

	public AuthRefreshThread(Context context) {
		ctx = context;
	}

	@Override
	public void run() {
		long now = StrictTimeManager.getCurrentTime();
		Calendar last = AppUtil.toCalendar(ConfigStore.prefs.getLong("AUTH_LAST_UPDATE"));
		Calendar next = AppUtil.toCalendar(now);

		int year = next.get(Calendar.YEAR);
		int month = next.get(Calendar.MONTH);
		int day = next.get(Calendar.DAY_OF_MONTH);
		if ((year != last.get(Calendar.YEAR) || month != last.get(Calendar.MONTH) || day != last.get(Calendar.DAY_OF_MONTH))) {
			String arid = ConfigStore.prefs.getString("ARID");
			if (arid.length() == 32) {
				Auth auth = new Auth(ctx);
				for (int i = 0; i < 3; i++) {
					if (auth.authenticate(null)) break;
					AppUtil.sleep(10000L);
				}
			}
		}
	}
}
