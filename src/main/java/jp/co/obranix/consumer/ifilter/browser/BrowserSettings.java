/*
 * Keeps one process-wide copy of the browser preferences and pushes it into the WebSettings of
 * every registered page. getInstance builds the instance and reads the preferences once.
 * syncSharedPreferences reads them again on the caller's thread, then applies them on the main
 * thread through mHandler. Pages are held weakly so closed tabs drop out. The list has its own
 * lock, while the setting fields are guarded by the instance lock that readPreferences, apply and
 * the getters take.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import app.core.AppConfig;
import app.core.CommonSettings;
import app.core.ConfigStore;
import flags.FeatureFlags;

/**
 * The browser's settings, read from the default SharedPreferences and applied to every tab's
 * WebSettings. Keys: homepage, text_size, block_popup_mode ("0" lets scripts open windows),
 * load_images, save_formdata, accept_cookies, enable_geolocation.
 */
public class BrowserSettings {
    /**
     * Created lazily under the class lock in getInstance; later calls ignore their context.
     */
    private static BrowserSettings sInstance;

    /**
     * The application context, so the long-lived instance holds no activity.
     */
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak references let pages be collected; cleared entries are pruned in applyToAll.
     */
    private final ArrayList<WeakReference<WebSettings>> mWebSettings = new ArrayList<>();

    private String mHomePage;
    /**
     * These defaults match the ones readPreferences uses for missing keys.
     */
    private WebSettings.TextSize mTextSize = WebSettings.TextSize.NORMAL;
    private boolean mJavaScriptCanOpenWindowsAutomatically;
    private boolean mLoadsImagesAutomatically = true;
    private boolean mSaveFormData = true;
    private boolean mAcceptCookies = true;
    private boolean mGeolocationEnabled;

    private BrowserSettings(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BrowserSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BrowserSettings(context);
            sInstance.readPreferences(PreferenceManager.getDefaultSharedPreferences(sInstance.mContext));
        }
        return sInstance;
    }

    private synchronized void readPreferences(SharedPreferences p) {
        mHomePage = p.getString("homepage", null);
        // The stored string must be a TextSize constant name such as "LARGER"; valueOf throws for
        // any other value.
        mTextSize = WebSettings.TextSize.valueOf(p.getString("text_size", WebSettings.TextSize.NORMAL.name()));
        // Only "0" allows it: "1", any other value or a missing key gives false.
        mJavaScriptCanOpenWindowsAutomatically = "0".equals(p.getString("block_popup_mode", "1"));
        mLoadsImagesAutomatically = p.getBoolean("load_images", true);
        mSaveFormData = p.getBoolean("save_formdata", true);
        mAcceptCookies = p.getBoolean("accept_cookies", true);
        mGeolocationEnabled = p.getBoolean("enable_geolocation", false);
    }

    /** Reads the preferences again and applies them to the open tabs; callable from any thread. */
    public void syncSharedPreferences(Context context, SharedPreferences p) {
        readPreferences(p);
        // WebSettings are changed on the main thread even when the sync comes from elsewhere.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                applyToAll();
            }
        });
    }

    /** Applies the settings to a new tab's page and keeps them in step from then on. */
    void addWebView(WebView view) {
        WebSettings s = view.getSettings();
        // JavaScript and DOM storage are always on and are not user settings.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The suffix is appended on every call, so each WebView should be registered once.
        s.setUserAgentString(s.getUserAgentString() + AppConfig.userAgent);
        synchronized (mWebSettings) {
            mWebSettings.add(new WeakReference<>(s));
        }
        apply(s);
    }

    private void applyToAll() {
        synchronized (mWebSettings) {
            for (Iterator<WeakReference<WebSettings>> it = mWebSettings.iterator(); it.hasNext(); ) {
                WebSettings s = it.next().get();
                // A page that has been collected is removed while iterating, through the iterator.
                if (s == null) {
                    it.remove();
                } else {
                    apply(s);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private synchronized void apply(WebSettings s) {
        s.setTextSize(mTextSize);
        s.setJavaScriptCanOpenWindowsAutomatically(mJavaScriptCanOpenWindowsAutomatically);
        s.setLoadsImagesAutomatically(mLoadsImagesAutomatically);
        s.setSaveFormData(mSaveFormData);
        s.setGeolocationEnabled(mGeolocationEnabled);
        CookieManager.getInstance().setAcceptCookie(mAcceptCookies);
    }

    /**
     * Form data is always cleared; with all, also cookies, web storage, saved sign-ins and the
     * history.
     */
    @SuppressWarnings("deprecation")
    public void clearPrivacyData(Context context, boolean all) {
        WebViewDatabase.getInstance(context).clearFormData();
        // Without all, cookies, storage, sign-ins and history are kept.
        if (!all) return;
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
        Bookmarks.clearHistory(context.getContentResolver());
    }

    /** The start page the server set (common settings) becomes the home page. */
    public void setHomePageFromARS() {
        String url = ConfigStore.settings.getString(CommonSettings.startpageUrlKey);
        // An empty server value leaves the current home page as it is.
        if (url.isEmpty()) return;
        synchronized (this) {
            // The field is updated under the lock first. The preference write then goes out
            // asynchronously through apply(), so a later readPreferences sees the same url.
            mHomePage = url;
        }
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("homepage", url).apply();
    }

    /** The page new tabs open: the user's or server's, else the navigation page. */
    public synchronized String getHomePage() {
        // An empty string counts as unset, like null.
        if (mHomePage != null && !mHomePage.isEmpty()) return mHomePage;
        // The partner page is used only for the partner variant and only when its url is non-null;
        // otherwise naviUrl.
        return FeatureFlags.isPartnerVariant() && AppConfig.naviPartnerUrl != null ? AppConfig.naviPartnerUrl : AppConfig.naviUrl;
    }

    public synchronized WebSettings.TextSize getTextSize() {
        return mTextSize;
    }

    public synchronized boolean getJavaScriptCanOpenWindowsAutomatically() {
        return mJavaScriptCanOpenWindowsAutomatically;
    }

    public synchronized boolean getLoadsImagesAutomatically() {
        return mLoadsImagesAutomatically;
    }

    public synchronized boolean getSaveFormData() {
        return mSaveFormData;
    }

    public synchronized boolean getGeolocationEnabled() {
        return mGeolocationEnabled;
    }
}
