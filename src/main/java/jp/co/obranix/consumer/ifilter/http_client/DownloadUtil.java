/*
 * Starts file downloads for the browser and reacts when they finish. Most downloads go through the
 * system DownloadManager. In VPN mode on Android 7.0–9, when the user preference allows it and the
 * VPN is up, the file is instead fetched on a worker thread with a size cap and then registered as
 * a completed download. As a BroadcastReceiver, the class handles download-complete broadcasts:
 * update downloads go to the update notifier, PKCS#12 files go to the certificate installer, and
 * 401 failures are retried with Basic credentials that WebView has stored. Download parameters
 * travel between methods in a ContentValues under keys such as uri, hint, mimetype, cookiedata,
 * referer, useragent, total_bytes and authorization.
 */
package jp.co.obranix.consumer.ifilter.http_client;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.clientauth.CertInstaller;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;

import download.DownloadRecordStore;
import http.HttpRequest;

import flags.FeatureFlags;

import app.core.AppContext;

import update.UpdateNotifier;

public class DownloadUtil extends BroadcastReceiver {
    private static final Uri DOWNLOAD_PROVIDER_URI = Uri.parse("content://downloadprovider.example/my_downloads");
    /**
     * Guards the direct path: enqueueDownload sets it before starting the worker thread and the
     * thread clears it after downloadDirectly returns. A second direct request in between gets the
     * "already running" snackbar and -1.
     */
    private static Boolean downloadRunning = false;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. It caps direct downloads, and it is the size assumed by
     * the free-space check when total_bytes is absent.
     */
    private static final long MAX_DOWNLOAD_SIZE = 10 * 1024 * 1024;

    /**
     * Called on a worker thread from resumeAuthDownload because it does a blocking HEAD request.
     * Only a 401 carrying a Basic realm leads further; every other outcome is just logged. The
     * credential lookup is posted to the main looper because a WebView has to be created on the UI
     * thread.
     */
    private void authenticateDownload(final Context context, final ContentValues values) {
        HttpRequest httpRequest = new HttpRequest(values.getAsString("uri"));
        // Capacity 2 fits the two optional headers, Cookie and Referer.
        Map<String, String> headers = new HashMap<String, String>(2);
        String cookie = values.getAsString("cookiedata");
        if (cookie != null)
            headers.put("Cookie", cookie);
        String referrer = values.getAsString("referer");
        if (referrer != null)
            headers.put("Referer", referrer);
        httpRequest.setHeaders(headers);
        httpRequest.setUserAgent(values.getAsString("useragent"));
        httpRequest.head();
        if (httpRequest.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            final String wwwAuth = httpRequest.getHeader("WWW-Authenticate");
            if (wwwAuth == null) {
                Log.e("DownloadUtil", "authenticateDownload WWW-Authenticate error");
                return;
            }
            // Captures the realm text, so Basic realm="Files" gives Files. The greedy .* runs to
            // the last quote in the header.
            final Matcher matcher = Pattern.compile("Basic realm=\"(.*)\"").matcher(wwwAuth);
            if (!matcher.find()) {
                Log.e("DownloadUtil", "authenticateDownload WWW-Authenticate format error");
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String uri = values.getAsString("uri");
                    WebView webView = new WebView(context);
                    // Looks up the user name and password saved for this host and realm, as [0]
                    // and [1], or null if none are stored. The WebView is destroyed right after,
                    // because it is needed only for this lookup.
                    String[] credentials = webView.getHttpAuthUsernamePassword(Uri.parse(uri).getHost(), matcher.group(1));
                    webView.destroy();
                    String authStr = null;
                    if (credentials != null) {
                        // Example: user "a" and password "b" give "a:b", which encodes to "YTpi",
                        // so the header value is "Basic YTpi". NO_WRAP keeps the value on one line
                        // so it stays a valid header value.
                        authStr = "Basic " +
                                Base64.encodeToString((credentials[0] + ":" + credentials[1]).getBytes(),
                                        Base64.NO_WRAP);
                    }
                    String normalizedUri = AppUtil.normalizeUrl(uri);
                    // Falls back to the raw URL when AppUtil.normalizeUrl returns null.
                    String realmKey = normalizedUri != null? normalizedUri: uri;
                    // Remember the realm requested for this URL
                    synchronized (AppContext.authRealms) {
                        AppContext.authRealms.put(realmKey, matcher.group(1));
                    }
                    if (authStr != null) {
                        values.put("authorization", authStr);
                        // In VPN mode the retry sends this value as the Authorization header. If
                        // that retry fails with 401 again, resumeAuthDownload sees the stored
                        // authorization and returns false, so the failure is reported instead of
                        // looping.
                        DownloadUtil.enqueueDownload(context, values);
                    } else {
                        Log.d("DownloadUtil", "authenticateDownload credentials error");
                        Notifications.showSnackbar(R.string.download_authentication_failed, -1);
                    }
                }
            });
        } else {
            Log.e("DownloadUtil", "authenticateDownload head " + httpRequest.getResponseCode());
        }
    }

    /**
     * Each ';'-separated parameter of the Content-Disposition header is tried against the three
     * patterns. A later plain or Base64 name replaces an earlier one. The name then loses any
     * directory part and falls back to URLUtil.guessFileName. Finally the extension is checked
     * against the MIME type and one is appended when it is missing or disagrees.
     */
    public static String resolveFileName(String url, String disposition, String mimeType) {
        String filename = null;
        if (disposition != null && !disposition.isEmpty()) {
            // Matches the RFC 2047 form, for example filename="=?utf-8?B?...?=". normalPat would
            // also match this text, so this pattern is tried first. If Base64 decoding throws,
            // normalPat then takes the still-encoded text as the name.
            Pattern base64Pat = Pattern.compile("\\s*filename\\s*=\\s*\"?=\\?utf-8\\?B\\?([^\"]*)\\?=", Pattern.CASE_INSENSITIVE);
            // The opening quote is optional and the capture stops at the next quote or the end of
            // the parameter, so filename="report.pdf" gives report.pdf. The form filename*= does
            // not match here, because '*' sits between the name and '='.
            Pattern normalPat = Pattern.compile("\\s*filename\\s*=\\s*\"?([^\"]*)", Pattern.CASE_INSENSITIVE);
            Pattern extPat = Pattern.compile("\\s*filename\\s*\\*=\\s*(\\S+?)\\s*'[^']*'\\s*(.+)", Pattern.CASE_INSENSITIVE);
            for (String param : disposition.split(";")) {
                Matcher m = base64Pat.matcher(param);
                if (m.find()) {
                    try {
                        filename = new String(Base64.decode(m.group(1), Base64.DEFAULT));
                        continue;
                    } catch (Exception ignored) {
                    }
                }
                m = normalPat.matcher(param);
                if (m.find()) {
                    filename = m.group(1);
                    continue;
                }
                // The extended "filename*=" form ends the loop, so it wins over any plain filename
                // given earlier or later. The language tag between the quotes may be empty or any
                // tag, e.g. "UTF-8''a%20b.pdf" or "UTF-8'en'a%20b.pdf" gives "a b.pdf".
                m = extPat.matcher(param);
                if (m.find()) {
                    try {
                        filename = URLDecoder.decode(m.group(2), m.group(1));
                        break;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Keeps only the text after the last '/' or '\', so "dir/a.txt" becomes "a.txt". An empty
        // name, "." or ".." becomes null, which sends control to the URL-based guess.
        filename = baseName(filename);
        if (filename == null) {
            filename = URLUtil.guessFileName(url, disposition, mimeType);
        }
        boolean invalidExt = true;
        String ext = "";
        // The lastIndexOf call relies on guessFileName having returned a name. For
        // "archive.tar.gz" the extension is "gz". A name ending in '.' gives an empty extension
        // and is treated as invalid.
        int index = filename.lastIndexOf('.');
        if (index > -1) {
            ext = filename.substring(index + 1).toLowerCase();
        }
        // The extension is kept when the MIME type is null, generic, or maps from it. Example:
        // "a.txt" with "application/pdf" fails, because "txt" maps to "text/plain", so "pdf" is
        // appended and the result is "a.txt.pdf".
        if (!ext.isEmpty()) {
            if (mimeType == null
                    || "application/octet-stream".equals(mimeType)
                    || mimeType.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext))) {
                invalidExt = false;
            }
        }
        if (invalidExt) {
            String extFromMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // When the MIME type has no known extension, the name is returned unchanged.
            if (extFromMime != null && !extFromMime.isEmpty()) {
                filename += "." + extFromMime;
            }
        }
        return filename;
    }

    private static String baseName(String name) {
        if (name == null) return null;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(slash + 1);
        return base.isEmpty() || ".".equals(base) || "..".equals(base) ? null : base;
    }

    /**
     * Only the generic application/octet-stream is replaced, using the file's extension. "x.PDF"
     * yields "application/pdf". Any other type, or a name without a usable extension, is returned
     * as given.
     */
    public static String resolveMimeType(String filename, String mimeType) {
        if ("application/octet-stream".equals(mimeType) && filename != null) {
            String ext = "";
            int index = filename.lastIndexOf('.');
            if (index > -1) {
                ext = filename.substring(index + 1).toLowerCase();
            }
            if (!ext.isEmpty()) {
                String mimeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (mimeFromExt != null && !mimeFromExt.isEmpty()) {
                    mimeType = mimeFromExt;
                }
            }
        }
        return mimeType;
    }

    /**
     * Runs on the worker thread started by enqueueDownload. It checks free space, picks an unused
     * name in the public Downloads folder, streams the body with HttpRequest, and registers the
     * file with DownloadManager so it shows up with an id. On failure it shows a snackbar and
     * deletes the file.
     */
    private static void downloadDirectly(final Context context, final ContentValues values) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Long contentLength = values.getAsLong("total_bytes");
        // When the size is unknown, the check still requires 10 MiB of usable space.
        if (contentLength == null) {
            contentLength = MAX_DOWNLOAD_SIZE;
        }
        if (dir == null || dir.getUsableSpace() < contentLength) {
            Notifications.showSnackbar(R.string.download_error_space, -1);
            return;
        }
        String filename = baseName(values.getAsString("hint"));
        if (filename == null) {
            filename = URLUtil.guessFileName(values.getAsString("uri"), null, values.getAsString("mimetype"));
        }
        File file = new File(dir, filename);
        // Collision example: if "a.pdf" exists, the loop tries "a-1.pdf", then "a-2.pdf", and so
        // on up to "a-999.pdf". index > 0 means a leading-dot name such as ".profile" counts as
        // having no extension, giving ".profile-1".
        if (file.exists()) {
            String ext = "";
            int index = filename.lastIndexOf('.');
            if (index > 0) {
                ext = filename.substring(index);
                filename = filename.substring(0, index);
            }
            for (int i = 1; i < 1000; i++) {
                file = new File(dir, String.format("%s-%d%s", filename, i, ext));
                if (!file.exists()) break;
            }
        }
        HttpRequest httpRequest = new HttpRequest(values.getAsString("uri"));
        httpRequest.setUserAgent(values.getAsString("useragent"));
        Map<String, String> headers = new ArrayMap<>(2);
        String cookie = values.getAsString("cookiedata");
        if (cookie != null && !cookie.isEmpty()) {
            headers.put("Cookie", cookie);
        }
        String referer = values.getAsString("referer");
        if (referer != null && !referer.isEmpty()) {
            headers.put("Referer", referer);
        }
        httpRequest.setHeaders(headers);
        httpRequest.setOutputFile(file);
        // The same 10 MiB cap that enqueueDownload checked against total_bytes is passed to the
        // request.
        httpRequest.setMaxSize(MAX_DOWNLOAD_SIZE);
        if (httpRequest.download()) {
            String mimeType = httpRequest.getHeader("Content-Type");
            // The server's Content-Type is preferred unless it is empty or generic; then the
            // caller's mimetype is used.
            if (mimeType == null || mimeType.isEmpty() || "application/octet-stream".equals(mimeType)) {
                mimeType = values.getAsString("mimetype");
            }
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The arguments are title, description (the source URL), media-scannable, type, path,
            // length and show-notification. The returned id lets the browser find this entry like
            // any queued download.
            long dlId = dm.addCompletedDownload(file.getName(), values.getAsString("uri"),
                    true, mimeType, file.getPath(), file.length(), true);
            if (AppContext.browserActive) {
                context.startActivity(new Intent(context, BrowserActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setAction("ACTION.NOTIFY_DOWNLOAD")
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, dlId));
            }
        } else {
            Notifications.showSnackbar(R.string.download_error_failed, -1);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Returns -1 on the direct path, because no DownloadManager id exists when the call returns.
     * Otherwise it returns the id from DownloadManager.enqueue. The preference "download_for_vpn"
     * defaults to shouldDownloadForVpn, and the whole direct branch also needs API 24–28 and a
     * connected VPN.
     */
    public static long enqueueDownload(final Context context, final ContentValues values) {
        if (FeatureFlags.isVpnMode() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("download_for_vpn", shouldDownloadForVpn())
                && isLegacyDownloadSupported() && AppUtil.isVpnConnected(context)) {
            Long contentLength = values.getAsLong("total_bytes");
            // A known size must be between 1 and 10,485,759 bytes. Both total_bytes = 0 and
            // total_bytes = 10,485,760 get the "too large" message.
            if (contentLength == null || (contentLength > 0 && contentLength < MAX_DOWNLOAD_SIZE)) {
                // The flag is read and set inside one block, before the thread exists.
                synchronized (downloadRunning) {
                    if (downloadRunning) {
                        Notifications.showSnackbar(R.string.download_error_already_running, -1);
                        return -1;
                    }
                    downloadRunning = true;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadDirectly(context, values);
                        downloadRunning = false;
                    }
                }).start();
            } else {
                Notifications.showSnackbar(R.string.download_error_too_large, -1);
            }
            return -1;
        }
        Uri downloadUri = Uri.parse(values.getAsString("uri"));
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // Destination rules: outside VPN mode the file goes to public Downloads under the hint. A
        // consumer build with hidden visibility on Q+ instead uses the app's external files dir,
        // which replaces the earlier destination.
        if (!FeatureFlags.isVpnMode()) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, values.getAsString("hint"));
        }
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setMimeType(values.getAsString("mimetype"));
        request.setDescription(values.getAsString("uri"));
        Integer visibility = values.getAsInteger("visibility");
        if (visibility == null)
            visibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
        if (FeatureFlags.isConsumer()
                && visibility == DownloadManager.Request.VISIBILITY_HIDDEN
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, values.getAsString("hint"));
        } else if (FeatureFlags.isVpnMode()) {
            // A VPN-mode PKCS#12 file is hidden from the notification and the Downloads UI. On API
            // below N no destination is set, so DownloadManager picks its default location.
            if ("application/x-pkcs12".equals(values.getAsString("mimetype"))) {
                visibility = DownloadManager.Request.VISIBILITY_HIDDEN;
                request.setVisibleInDownloadsUi(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, values.getAsString("hint"));
                }
            } else {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, values.getAsString("hint"));
            }
        }
        // Applied after the branches, so the forced VISIBILITY_HIDDEN above takes effect.
        request.setNotificationVisibility(visibility);
        String referer = values.getAsString("referer");
        if (referer != null && referer.length() > 0) {
            request.addRequestHeader("Referer", referer);
        }
        String cookieData = values.getAsString("cookiedata");
        if (cookieData != null && cookieData.length() > 0) {
            request.addRequestHeader("Cookie", cookieData);
        }
        request.addRequestHeader("User-Agent", values.getAsString("useragent"));
        // Carries the Basic value that authenticateDownload stores, so only VPN-mode retries send
        // credentials.
        if (FeatureFlags.isVpnMode()) {
            String auth = values.getAsString("authorization");
            if (auth != null && auth.length() > 0) {
                request.addRequestHeader("Authorization", auth);
            }
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (FeatureFlags.isVpnMode()) {
            // The values are stored under the new id, so resumeAuthDownload can rebuild the same
            // request after a 401.
            long downloadId = dm.enqueue(request);
            new DownloadRecordStore(context).save(downloadId, values);
            return downloadId;
        } else {
            return dm.enqueue(request);
        }
    }

    /**
     * Serves as the default for the "download_for_vpn" preference, so it is on by default exactly
     * where the direct path is possible.
     */
    public static boolean shouldDownloadForVpn() {
        return isLegacyDownloadSupported();
    }

    /**
     * Returns a cursor already moved to the row for the id, or null. The caller must close the
     * cursor it receives; an empty cursor is closed here.
     */
    public static Cursor queryDownloadCursor(Context context, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        final Cursor cursor = dm.query(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Builds an ACTION_VIEW intent for the downloaded file and closes the cursor on every path
     * that returns. It returns null when the row is missing, when downloads are disabled, when no
     * activity can open the file, or when the file is an APK on O+ and the app does not declare
     * REQUEST_INSTALL_PACKAGES.
     */
    public static Intent createOpenFileIntent(Context context, long downloadId) {
        final Cursor cursor = queryDownloadCursor(context, downloadId);
        if (cursor == null) return null;
        String mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
        if ("application/vnd.android.package-archive".equals(mediaType)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (!Arrays.asList(packageInfo.requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                cursor.close();
                return null;
            }
        }
        if (!FeatureFlags.isDownloadDisabled()) {
            final Uri contentUri;
            if (FeatureFlags.isConsumer() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String mediaUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI));
                contentUri = Uri.parse(mediaUri);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                contentUri = FileProvider.getUriForFile(context, FeatureFlags.isConsumer() ?
                        "jp.co.obranix.consumer.ifilter.browser.fileprovider" : "jp.co.obranix.business.ifilter.browser.fileprovider",
                        new File(Uri.parse(fileUri).getPath()));
            } else {
                String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                contentUri = Uri.fromFile(new File(filename));
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, mediaType);
            cursor.close();
            if (intent.resolveActivity(context.getPackageManager()) != null) return intent;
        } else {
            cursor.close();
        }
        return null;
    }

    public static String getDownloadTitle(Context context, long downloadId) {
        final Cursor cursor = queryDownloadCursor(context, downloadId);
        if (cursor == null) return null;
        final String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
        cursor.close();
        return title;
    }

    /**
     * Returns false when the stored values already carry authorization, meaning a credentialed
     * retry already failed, so the caller reports the failure. Otherwise it starts the HEAD probe
     * off the broadcast thread and returns true, so no error is shown.
     */
    private boolean resumeAuthDownload(final Context context, long downloadId) {
        final ContentValues values = new DownloadRecordStore(context).load(downloadId);
        if (values.getAsString("authorization") != null)
            return false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                authenticateDownload(context, values);
            }
        }).start();
        return true;
    }

    /**
     * Only the three disabled states give false; both the default state and the enabled state
     * count as enabled.
     */
    public static boolean isDownloadProviderEnabled() {
        int state = AppContext.context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    }

    public static boolean isLegacyDownloadSupported() {
        // True for API 24 (N) through 28, since Q is 29, and only in VPN mode.
        return FeatureFlags.isVpnMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * DownloadManager.remove also deletes any partial or complete file for the entry.
     */
    public static void removeDownload(Context context, long downloadId) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.remove(downloadId);
    }

    /**
     * Ignores everything but download-complete broadcasts. A matching update download goes only to
     * the update notifier. A successful PKCS#12 file on non-consumer builds opens in
     * CertInstaller, and other successes notify a running browser. Failures either start a
     * credential retry or show a message, and the entry is removed either way.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (FeatureFlags.isDownloadDisabled()) return;
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;

        // When the extra is missing, the id is -1, and the saved update id, which defaults to -1,
        // is not treated as a match.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (FeatureFlags.isUpdateEnabled()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            long updateDownloadId = sp.getLong("update_download_id", -1);
            if (updateDownloadId > -1 && updateDownloadId == downloadId) {
                UpdateNotifier.getInstance().onUpdateDownloaded();
                return;
            }
        }
        final Cursor cursor = queryDownloadCursor(context, downloadId);
        if (cursor == null) return;
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            String mimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            // The intent keeps the file's data and type, but setClass redirects it to
            // CertInstaller instead of an outside viewer.
            if (!FeatureFlags.isConsumer() && "application/x-pkcs12".equals(mimeType)) {
                Intent openIntent = createOpenFileIntent(context, downloadId);
                // No intent is given when no app handles the file; then nothing is opened.
                if (openIntent != null) {
                    context.startActivity(openIntent
                            .setClass(context.getApplicationContext(), CertInstaller.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("from_download", true));
                    Log.d("DownloadUtil", "cert success");
                }
            } else {
                if (AppContext.browserActive) {
                    context.startActivity(new Intent(context, BrowserActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setAction("ACTION.NOTIFY_DOWNLOAD")
                            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
                }
            }
        } else if (status == DownloadManager.STATUS_FAILED) {
            boolean reported = false;
            // For HTTP errors COLUMN_REASON holds the status code, so 401 shows up here. Only
            // non-consumer builds retry with credentials.
            if (!FeatureFlags.isConsumer() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)) ==
                    HttpURLConnection.HTTP_UNAUTHORIZED) {
                reported = resumeAuthDownload(context, downloadId);
            }
            if (!reported) {
                // The message depends on the reason: a 401 shows the authentication message,
                // anything else the generic failure message.
                Notifications.showSnackbar(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)) == HttpURLConnection.HTTP_UNAUTHORIZED
                        ? R.string.download_authentication_failed : R.string.download_error_failed, -1);
            }
            // The failed entry is removed in both cases; a retry enqueues a new request from the
            // stored values and gets a new id.
            removeDownload(context, downloadId);
        }
        cursor.close();
    }
}
