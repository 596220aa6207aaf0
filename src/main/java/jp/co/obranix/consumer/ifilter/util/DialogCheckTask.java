/*
 * Checks in the background, behind a progress dialog, whether the support server answers. The
 * title, message and failure strings are handed to ProgressTask. doInBackground posts a report to
 * the support URL. onPostExecute re-enables the optional preference when the check fails.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.content.Context;

import androidx.preference.DialogPreference;

import app.core.AppConfig;
import jp.co.obranix.consumer.ifilter.R;
import http.HttpRequest;

public class DialogCheckTask extends ProgressTask {
    private DialogPreference preference;

    public DialogCheckTask(final Context context) {
        super(context, context.getText(R.string.alarm_check_online_title), context.getText(R.string.alarm_check_online_message), context.getText(R.string.generic_failure));
    }

    public DialogCheckTask(final Context context, DialogPreference preference) {
        this(context);
        this.preference = preference;
    }

    @Override
    protected Boolean doInBackground(Integer... args) {
        boolean online = false;
        // A null context or no network skips the request and reports offline.
        if (mContext != null && AppUtil.isNetworkAvailable(mContext)) {
            final HttpRequest http = new HttpRequest(AppConfig.supportInfoUrl);
            http.setBody(SupportUtil.buildReport(0));
            byte[] result = http.send();
            // A reply starting with the character '0' counts as online; a null, empty or
            // '1'-prefixed reply does not.
            online = result != null && result.length > 0 && result[0] == '0';
        }
        return online;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Only failure re-enables the preference; success leaves its state unchanged.
        if (result == false && preference != null) {
            preference.setEnabled(true);
        }
    }
}
