/*
 * Forces a full filter refresh in the background by sending every version counter as zero, then
 * reports the outcome to an optional preference. The constructor gives ProgressTask the progress,
 * success and failure messages. doInBackground returns the result of the send. onPostExecute then
 * either fires the preference's change listener or re-enables the preference.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;

import androidx.preference.DialogPreference;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;

public class FilterUpdateTask extends ProgressTask {
    private DialogPreference preference;

    public FilterUpdateTask(Context context) {
        super(context, context.getText(R.string.filter_updating), context.getText(R.string.filter_updated), context.getText(R.string.generic_failure));
    }

    public FilterUpdateTask(Context context, DialogPreference preference) {
        this(context);
        this.preference = preference;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {

        // A separate Rating instance is refreshed before the send, and the send below then uses a
        // new instance of its own.
        new Rating().refresh(true);

        // フィルタを更新
        Boolean result = false;
        StringBuilder body = new StringBuilder();
        body.append("filter_version_m:0\r\ncommon_version_m:0\r\nbookmark_version_m:0\r\nexcept_authority_version:0\r\n");
        // Filter mode 1 sends one more counter line. Like the other lines, it is zeroed and ends
        // with CRLF.
        if (AppUtil.getFilterMode() == 1) {
            body.append("d_contents_update_time:0");
            body.append("\r\n");
        }
        result = new Rating().sendRating(null, body.toString());
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The one-argument constructor leaves no preference to update.
        if (preference == null) {
            return;
        }
        // On success the listener gets null as its new value. On failure the preference is only
        // re-enabled, so the user can start another update.
        if (result) {
            preference.callChangeListener(null);
        }
        else 
            preference.setEnabled(true);
    }
}
