/*
 * Posts the request body to the given url through a ProgressTask that shows the sending, sent and
 * error texts from the block screen's resources. It reports back to that screen when sending
 * fails.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import http.HttpRequest;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;

/**
 * Sends the block screen's unblock request; the server's reply starts with '0' when it took it.
 */
public class CancelRequestTask extends ProgressTask {
    private final BlockActivity activity;
    private final String url;
    private final String body;

    public CancelRequestTask(BlockActivity activity, String url, String body) {
        super(activity, activity.getText(R.string.cancel_request_sending), activity.getText(R.string.cancel_request_sent),
                activity.getText(R.string.send_error_message));
        this.activity = activity;
        this.url = url;
        this.body = body;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        HttpRequest request = new HttpRequest(url);
        request.setBody(body);
        byte[] reply = request.post();
        // A null or empty reply, or any first byte other than the character '0', counts as not
        // sent.
        return reply != null && reply.length > 0 && reply[0] == '0';
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        super.onPostExecute(sent);
        // A failed request may be sent again.
        if (!sent) activity.setCancelButtonVisible(true);
    }
}
