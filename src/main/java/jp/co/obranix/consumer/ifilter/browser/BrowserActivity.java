/*
 * Runs the filtering browser's main screen, a vertical layout with the title bar above a frame
 * that holds only the current tab's page view. Each tab pairs a page view with a TabClient, a
 * TabChromeClient and a TabDownloadListener. TabClient.onPageStarted records the new URL and,
 * unless UrlPolicy allows it outright, hands it to checkUrl. checkUrl rates the URL on background
 * threads and posts the result back through mHandler, so showBlockPage swaps the page on the main
 * thread. Intents from other parts of the app reach handleIntent from onCreate and onNewIntent and
 * may load pages, show the block page or refresh the UI. mDialog, mPopupMenu and mActiveTabsPage
 * each hold at most one open dialog or menu, and reset events from ResetEvent are posted to the
 * main thread to start a ResetTask.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;

import app.auth.AuthManager;
import app.auth.BillingClientManager;
import app.cert.CertManager;
import app.core.AppConfig;
import app.core.AppConstants;
import app.core.AppContext;
import app.core.ConfigStore;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.ArsClientInitTask;
import jp.co.obranix.consumer.ifilter.ars3client.BlockReasons;
import jp.co.obranix.consumer.ifilter.ars3client.SafeSearchHelper;
import jp.co.obranix.consumer.ifilter.ars3client.UpdateCheckThread;
import jp.co.obranix.consumer.ifilter.ars3client.UrlPolicy;
import jp.co.obranix.consumer.ifilter.http_client.DownloadUtil;
import jp.co.obranix.consumer.ifilter.preference.ApplicationPreferencesActivity;
import jp.co.obranix.consumer.ifilter.preference.BrowserPreferencesActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Permissions;

/**
 * The browser's main screen: the title bar above the current tab's page. Every http(s) page a tab
 * starts is rated by the filter (UpdateCheckThread) unless UrlPolicy exempts it, and a page the
 * filter flags is replaced by the block page. Shown only once the first settings are done.
 */
public class BrowserActivity extends WrapActivity implements ResetEvent.EventListener {
    /**
     * Request code for BrowserBookmarksPage; onActivityResult loads the URL it returns.
     */
    static final int REQUEST_BOOKMARKS = 1;
    /**
     * Request code passed with the runtime permission request in handlePermission.
     */
    static final int REQUEST_PERMISSIONS = 2;
    /** Request code of AddBookmarkPage (TitleBarTablet uses it too). */
    static final int REQUEST_ADD_BOOKMARK = 3;
    /**
     * Upper bound on open tabs. The new-tab menu item, the tab list's new-tab button and a
     * bookmark opened with newTab all check it, but openTab itself does not.
     */
    static final int MAX_TABS = 8;
    /** Tag of a page view showing the block page; going back skips the blocked page too. */
    static final String BLOCK_PAGE_TAG = "BLOCK_PAGE_ONPAGE";
    /**
     * Prefix for text that fixUrl cannot read as an address; the text is appended URI-encoded.
     */
    private static final String SEARCH_URL = "https://www.google.co.jp/search?q=";
    /** Usage-time block (StrictTimeManager, BlockActivity's timer block). */
    private static final int CATEGORY_USAGE_TIME = 18;

    /**
     * Item ids of the title bar's popup menu, matched in onMenuItemClick.
     */
    private static final int MENU_NEW_TAB = 1;
    private static final int MENU_BOOKMARKS = 2;
    private static final int MENU_ADD_BOOKMARK = 3;
    private static final int MENU_ADD_TO_HOME = 4;
    private static final int MENU_PAGE_INFO = 5;
    private static final int MENU_FULL_SCREEN = 6;
    private static final int MENU_BROWSER_SETTINGS = 7;
    private static final int MENU_SETTINGS = 8;

    /** The list of open tabs while it is shown. */
    AlertDialog mActiveTabsPage;

    /**
     * Owns the ordered tab list and knows which tab is current; the frame shows only that tab's
     * view.
     */
    private final TabControl mTabControl = new TabControl();
    /**
     * Main-thread handler. Billing results, rating results and reset events are all posted through
     * it before they touch any view.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TitleBar mTitleBar;
    private FrameLayout mContentFrame;
    /**
     * The popup menu while it is shown, kept so closeMenusAndDialogs can dismiss it.
     */
    private PopupMenu mPopupMenu;
    /** The address editor, page info or certificate choice, while shown. */
    AlertDialog mDialog;
    /**
     * True while the window is full screen and the title bar is gone; onBackPressed leaves full
     * screen before going back.
     */
    private boolean mFullScreen;
    /**
     * Last provisioning task. startProvisioning starts a new one only when this is null or
     * finished, so two never run at once.
     */
    private ArsClientInitTask mInitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until the first settings are stored as done, the browser is not shown at all. The
        // activity finishes before any view or listener is set up, which is why onDestroy checks
        // mTitleBar.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("done_first_settings", false)) {
            // FirstSettingsActivity opens the browser again once everything is set.
            startActivity(new Intent(this, FirstSettingsActivity.class));
            finish();
            return;
        }
        // Marks the browser as showing and registers for reset events; onDestroy undoes both.
        AppContext.browserActive = true;
        ResetEvent.setEventListener(this);
        // The provisioning task syncs the cookies through it.
        android.webkit.CookieSyncManager.createInstance(this);

        // The title bar takes its wrapped height, while the content frame gets zero height with
        // weight 1 so it fills the rest.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mTitleBar = TitleBar.getInstance(this);
        root.addView(mTitleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContentFrame = new FrameLayout(this);
        root.addView(mContentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // A first tab always exists before the intent is handled, so handleIntent's current tab is
        // not null. The home page loads only when the intent did not load a page.
        Tab tab = openTab();
        if (!handleIntent(getIntent())) {
            loadUrl(tab, BrowserSettings.getInstance(this).getHomePage());
        }
        // A reset startup type of 1 in the server options runs an automatic reset each time this
        // screen is created.
        if (ConfigStore.options.getInt(AppConstants.RESET_STARTUP_TYPE, 0) == 1) {
            new ResetTask(this, ResetTask.MODE_AUTO_RESET_BY_CREATE).execute();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; the intent is then handled on the existing tabs
        // instead of recreating the screen.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In restricted mode the D-contents button is refreshed each time the screen comes back to
        // the front.
        if (FeatureFlags.isRestrictedMode()) {
            mTitleBar.updateDContentsButton();
        }
    }

    @Override
    protected void onDestroy() {
        // mTitleBar is null only when onCreate finished early for the first settings, and in that
        // case nothing was registered or opened.
        if (mTitleBar != null) {
            ResetEvent.setEventListener(null);
            AppContext.browserActive = false;
            closeMenusAndDialogs();
            removeActiveTabPage(false);
            // Every tab's page view is destroyed, not only the one attached to the frame.
            for (int i = 0; i < mTabControl.getTabCount(); i++) {
                mTabControl.getTab(i).getWebView().destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        ResetEvent.notifyMultiWindowMode();
    }

    @Override
    public void onBackPressed() {
        // Back first only leaves full screen. A later back goes to the previous page, closes the
        // tab or hides the app.
        if (mFullScreen) {
            switchFullScreen(false);
        } else {
            goBackOnePageOrQuit();
        }
    }

    /**
     * Handles what other parts of the app send (see the actions below). True when a page was
     * loaded into the current tab.
     */
    boolean handleIntent(Intent intent) {
        // A null intent, or one without an action, loads nothing and returns false, so onCreate
        // then loads the home page.
        String action = intent == null ? null : intent.getAction();
        if (action == null) return false;
        Tab tab = mTabControl.getCurrentTab();
        switch (action) {
            // The intent data becomes the page URL as it is, without fixUrl, though loadUrl still
            // applies safe search.
            case Intent.ACTION_VIEW:
                // Also the URL another app's in-app browser showed (extra ACCESSIBILITY_FILTERED_APP).
                Uri data = intent.getData();
                if (data == null) return false;
                loadUrl(tab, data.toString());
                return true;
            case "ACTION.SHOW_SNACKBAR":
                // A DURATION of -1, or none at all, means a short bar; any other value goes to
                // Snackbar as the duration. RES is the message's string resource.
                int duration = intent.getIntExtra("DURATION", -1);
                Snackbar.make(mContentFrame, intent.getIntExtra("RES", 0),
                        duration == -1 ? Snackbar.LENGTH_SHORT : duration).show();
                return false;
            case "ACTION_INTENT.AUTO_BLOCK_PAGE":
                // Without a category extra the usage-time reason is shown, and "-1" means the page
                // lists no categories.
                showBlockPage(tab, intent.getIntExtra("INTENT_DATA_CATEGORY_NO", CATEGORY_USAGE_TIME), "-1");
                return true;
            case "ACTION_INTENT.FORCE_TIMER_BLOCK_PAGE":
                showBlockPage(tab, CATEGORY_USAGE_TIME, "-1");
                return true;
            case "ACTION.NOTIFY_DOWNLOAD":
                showDownloadBar(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
                return false;
            case "ACTION_INTENT.LICENSE":
                // Loads the purchasing page when it is configured and the sign-up page otherwise,
                // then starts a Google Play purchase alongside it.
                loadUrl(tab, AppConfig.purchasingUrl != null ? AppConfig.purchasingUrl : AppConfig.signupUrl);
                startPurchase(tab);
                return true;
            case "ACTION.UPDATE_BROWSER_UI":
                updateBrowserUi();
                return false;
            case "ACTION_INTENT.ACCOUNT_DELETE":
                // The partner variant uses its own deletion page when one is configured, otherwise
                // the agreement page is used. Nothing loads when that is null too.
                String url = FeatureFlags.isPartnerVariant() && AppConfig.deleteAccountPartnerUrl != null
                        ? AppConfig.deleteAccountPartnerUrl : AppConfig.deleteAccountAgreementUrl;
                if (url == null) return false;
                loadUrl(tab, url);
                return true;
            default:
                return false;
        }
    }

    /**
     * Buys the licence on Google Play. The tab shows the purchase error page when the store, its
     * product list or a product on sale is missing, or when the purchase does not verify, and the
     * licence update page once it does.
     */
    private void startPurchase(final Tab tab) {
        // Creating the listener runs its field initializer, which passes the listener itself to
        // BillingClientManager.getInstance.
        new BillingClientManager.ManagerListener() {
            // Results may come on other threads: they are handled on the main thread, after this is set.
            final BillingClientManager manager = BillingClientManager.Companion.getInstance(this);

            @Override
            public void onSetupResult(final boolean success) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Tries each product id in order and stops at the first whose purchase
                        // flow launches. A failed setup, or no id launching, falls through to the
                        // error page. For example, with two ids where only the second launches,
                        // the first returns false, the second true, and no page loads.
                        if (success) {
                            for (String productId : AuthManager.productIds) {
                                if (manager.launchPurchaseFlow(productId, BrowserActivity.this)) return;
                            }
                        }
                        loadUrl(tab, AppConfig.purchaseErrorUrl);
                    }
                });
            }

            @Override
            public void onPurchaseReady() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A verified purchase loads the licence update page; anything else loads
                        // the purchase error page.
                        loadUrl(tab, manager.isPurchaseVerified() ? AppConfig.licenseUpdateDoneUrl : AppConfig.purchaseErrorUrl);
                    }
                });
            }
        };
    }

    // Tabs

    public TabControl getTabControl() {
        return mTabControl;
    }

    /**
     * Builds a tab around a new page view and registers the view with BrowserSettings. The three
     * clients capture this tab, so their callbacks know which tab they belong to. The new tab is
     * appended last and made current.
     */
    private Tab openTab() {
        TitleBarWebView view = TitleBarWebView.getInstance(this);
        Tab tab = new Tab(view);
        BrowserSettings.getInstance(this).addWebView(view);
        view.setWebViewClient(new TabClient(tab));
        view.setWebChromeClient(new TabChromeClient(tab));
        view.setDownloadListener(new TabDownloadListener(tab));
        mTabControl.addTab(tab);
        switchToTab(mTabControl.getTabCount() - 1);
        return tab;
    }

    /** Opens a new last tab with the home page and shows it. */
    public void openTabToHomePage() {
        loadUrl(openTab(), BrowserSettings.getInstance(this).getHomePage());
    }

    public void switchToTab(int index) {
        // If TabControl rejects the index, the screen stays as it is. Otherwise the frame swaps to
        // that tab's view and the title bar shows its URL, lock, favicon and buttons.
        if (!mTabControl.setCurrentTab(index)) return;
        attachCurrentTab();
        updateTitleBar();
    }

    /** Closing the last tab opens a home tab in its place. */
    public void closeTab(Tab tab) {
        // A tab not in the list (index -1) is ignored, so closing the same tab twice does nothing.
        int index = mTabControl.getTabIndex(tab);
        if (index < 0) return;
        // Whether the tab was current is read before removal, since removal changes the current
        // tab.
        boolean current = tab == mTabControl.getCurrentTab();
        mTabControl.removeTab(tab);
        // The view is detached from the frame before it is destroyed, so the frame never holds a
        // destroyed view.
        ViewGroup parent = (ViewGroup) tab.getWebView().getParent();
        if (parent != null) parent.removeView(tab.getWebView());
        tab.getWebView().destroy();
        if (mTabControl.getTabCount() == 0) {
            // With no tabs left a home tab is opened, so a current tab always exists afterwards.
            openTabToHomePage();
        } else if (current) {
            // When the current tab was closed, TabControl's new current index is shown. Closing
            // any other tab only changes the tab count in the title bar.
            switchToTab(mTabControl.getCurrentIndex());
        } else {
            mTitleBar.updateTabsImage();
        }
    }

    /** Puts the current tab's page (and, in full screen, its cancel button) on screen. */
    private void attachCurrentTab() {
        // The frame holds one page at a time, so the old view is removed before the current one is
        // added.
        mContentFrame.removeAllViews();
        Tab tab = mTabControl.getCurrentTab();
        if (tab == null) return;
        TitleBarWebView view = tab.getWebView();
        mContentFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View cancel = view.getFSCancelBtn();
        // The cancel button is taken from wherever it is and placed above the page, since a view
        // can have only one parent.
        if (mFullScreen && cancel != null) {
            if (cancel.getParent() != null) ((ViewGroup) cancel.getParent()).removeView(cancel);
            mContentFrame.addView(cancel);
        }
    }

    private void updateTitleBar() {
        Tab tab = mTabControl.getCurrentTab();
        if (tab == null) return;
        mTitleBar.setDisplayUrl(tab.getUrl(), urlType(tab));
        // The lock shows only for https pages whose load had no certificate error.
        mTitleBar.setVisibleLockIcon(tab.getUrl().startsWith("https:") && !tab.mSslError);
        mTitleBar.setFavicon(tab.getWebView().getFavicon());
        mTitleBar.updateTabsImage();
        mTitleBar.updateNavigation();
        mTitleBar.updateStar();
    }

    private static int urlType(Tab tab) {
        if (!tab.getUrl().startsWith("https:")) return TitleBar.URL_TYPE_NORMAL;
        return tab.mSslError ? TitleBar.URL_TYPE_UNSECURE : TitleBar.URL_TYPE_SECURE;
    }

    public void showActiveTabs() {
        // Any earlier tab list is dismissed first, so only one is ever open.
        removeActiveTabPage(false);
        int count = mTabControl.getTabCount();
        CharSequence[] items = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            Tab tab = mTabControl.getTab(i);
            String title = tab.getWebView().getTitle();
            // Tabs without a title are listed by their URL.
            items[i] = TextUtils.isEmpty(title) ? tab.getUrl() : title;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_bar_tabs)
                .setSingleChoiceItems(items, mTabControl.getCurrentIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeActiveTabPage(false);
                        switchToTab(which);
                    }
                })
                .setNeutralButton(R.string.browser_close_tab, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog dismisses itself after a button press, so the field is only
                        // cleared here and removeActiveTabPage will not dismiss it again.
                        mActiveTabsPage = null;
                        closeTab(mTabControl.getCurrentTab());
                    }
                });
        // The new-tab button appears only below MAX_TABS; with 8 tabs open it is left out.
        if (count < MAX_TABS) {
            builder.setPositiveButton(R.string.browser_new_tab, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActiveTabsPage = null;
                    openTabToHomePage();
                }
            });
        }
        mActiveTabsPage = builder.show();
    }

    public void removeActiveTabPage(boolean needUpdate) {
        if (mActiveTabsPage != null) {
            mActiveTabsPage.dismiss();
            mActiveTabsPage = null;
        }
        // needUpdate redraws the title bar for the current tab.
        if (needUpdate) updateTitleBar();
    }

    /**
     * Keeps at most one menu or dialog on screen; every opener of mDialog or mPopupMenu calls this
     * first.
     */
    public void closeMenusAndDialogs() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
        if (mDialog != null) {
            // cancel, not dismiss: a pending certificate request is cancelled with it.
            mDialog.cancel();
            mDialog = null;
        }
    }

    // Pages

    /** The current tab's page, or null. */
    public WebView getTopWindow() {
        Tab tab = mTabControl.getCurrentTab();
        return tab == null ? null : tab.getWebView();
    }

    private static boolean isBlockPage(WebView view) {
        return BLOCK_PAGE_TAG.equals(view.getTag());
    }

    /** A block page goes back over the blocked page as well, so it needs two steps. */
    public boolean canGoBack() {
        WebView view = getTopWindow();
        if (view == null) return false;
        // A block page needs two history entries behind it, because going back also skips the
        // blocked page.
        return isBlockPage(view) ? view.canGoBackOrForward(-2) : view.canGoBack();
    }

    public boolean canGoForward() {
        WebView view = getTopWindow();
        return view != null && view.canGoForward();
    }

    /** Without a page to go back to, a second tab closes and the last one sends the app back. */
    public void goBackOnePageOrQuit() {
        WebView view = getTopWindow();
        // History is tried first, then closing a second tab. Only the last tab with no history
        // moves the task back, without finishing the activity.
        if (view != null && canGoBack()) {
            if (isBlockPage(view)) {
                view.goBackOrForward(-2);
            } else {
                view.goBack();
            }
        } else if (mTabControl.getTabCount() > 1) {
            closeTab(mTabControl.getCurrentTab());
        } else {
            moveTaskToBack(true);
        }
    }

    public void goForward() {
        WebView view = getTopWindow();
        if (view != null) view.goForward();
    }

    public void reload() {
        WebView view = getTopWindow();
        if (view != null) view.reload();
    }

    public void stopLoading() {
        WebView view = getTopWindow();
        if (view != null) view.stopLoading();
        // Progress is forced to 100 so the bar stops showing a load, even when there is no page
        // view.
        mTitleBar.setProgress(100);
    }

    /** Search words become a search; a bare host gets http://. */
    static String fixUrl(String text) {
        String s = text.trim();
        if (Bookmarks.urlHasAcceptableScheme(s)) return s;
        if (s.indexOf(' ') < 0 && s.indexOf('.') > 0) return "http://" + s;
        return SEARCH_URL + Uri.encode(s);
    }

    /** Loads the url in the tab, rewritten for safe search where the search site allows it. */
    void loadUrl(Tab tab, String url) {
        // A null tab gets a fresh tab, so callers may pass the current tab without checking it.
        if (tab == null) tab = openTab();
        // The rewritten URL is read from SafeSearchHelper right after the check that sets it.
        if (SafeSearchHelper.applySafeSearch(url)) {
            url = SafeSearchHelper.getUrl();
        }
        // Clearing the tag ends block-page status, so going back no longer skips two entries.
        tab.getWebView().setTag(null);
        tab.getWebView().loadUrl(url);
    }

    void loadUrlFromUser(String text) {
        // Blank input is ignored; anything else goes through fixUrl into the current tab.
        if (text.trim().isEmpty()) return;
        loadUrl(mTabControl.getCurrentTab(), fixUrl(text));
    }

    // Title bar

    /** Edits the current address. */
    public void editUrl() {
        Tab tab = mTabControl.getCurrentTab();
        showUrlEditor(tab == null ? "" : tab.getUrl(), true);
    }

    /** Starts editing with the character typed on the title bar. */
    public void editUrl(String firstChar) {
        showUrlEditor(firstChar, false);
    }

    private void showUrlEditor(String text, boolean selectAll) {
        // Any open menu or dialog closes first, and the editor is stored in mDialog so it can be
        // closed the same way.
        closeMenusAndDialogs();
        final WrapEditText edit = new WrapEditText(this);
        edit.setId(android.R.id.edit);
        edit.setSingleLine(true);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        edit.setImeOptions(EditorInfo.IME_ACTION_GO);
        edit.setHint(R.string.title_bar_url_hint);
        edit.setText(text);
        // Editing the current address selects all of it for replacement; a typed first character
        // keeps the cursor after it.
        if (selectAll) {
            edit.selectAll();
        } else {
            edit.setSelection(edit.length());
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        mDialog = null;
                        loadUrlFromUser(edit.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go key submits; other editor actions are left to the default handling.
                if (actionId != EditorInfo.IME_ACTION_GO) return false;
                dialog.dismiss();
                // mDialog is cleared before loading so a later closeMenusAndDialogs does not
                // cancel a dialog that is already gone.
                mDialog = null;
                loadUrlFromUser(edit.getText().toString());
                return true;
            }
        });
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        mDialog = dialog;
    }

    /** Opens the bookmarks; the chosen one loads here or, with newTab, in a new tab. */
    public void bookmarksOrHistoryPicker(boolean newTab) {
        Tab tab = mTabControl.getCurrentTab();
        Intent i = new Intent(this, BrowserBookmarksPage.class)
                .putExtra(BrowserBookmarksPage.EXTRA_NEW_TAB, newTab);
        // The current URL and title go along only when a tab exists.
        if (tab != null) {
            i.putExtra(BrowserBookmarksPage.EXTRA_URL, tab.getUrl())
                    .putExtra(BrowserBookmarksPage.EXTRA_TITLE, tab.getWebView().getTitle());
        }
        startActivityForResult(i, REQUEST_BOOKMARKS);
    }

    public void showAddBookmarkDialog() {
        Tab tab = mTabControl.getCurrentTab();
        if (tab == null) return;
        Intent i = new Intent(this, AddBookmarkPage.class);
        // Passes the bookmark found for the page's URL and title; the result only refreshes the
        // star.
        i.putExtra(AddBookmarkPage.EXTRA_BOOKMARK,
                Bookmarks.getBookmark(getContentResolver(), tab.getUrl(), tab.getWebView().getTitle()));
        startActivityForResult(i, REQUEST_ADD_BOOKMARK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, missing data or a missing URL changes nothing.
        if (requestCode == REQUEST_BOOKMARKS && resultCode == RESULT_OK && data != null) {
            String url = data.getStringExtra(BrowserBookmarksPage.EXTRA_URL);
            if (url == null) return;
            // A new tab opens only while under MAX_TABS; otherwise the bookmark loads in the
            // current tab.
            boolean newTab = data.getBooleanExtra(BrowserBookmarksPage.EXTRA_NEW_TAB, false)
                    && mTabControl.getTabCount() < MAX_TABS;
            loadUrl(newTab ? openTab() : mTabControl.getCurrentTab(), url);
        } else if (requestCode == REQUEST_ADD_BOOKMARK) {
            // The add-bookmark result code is not checked; the star is refreshed whatever the
            // outcome.
            mTitleBar.updateStar();
        }
    }

    public void showPageInfo() {
        WebView view = getTopWindow();
        if (view == null) return;
        // Shows the current page's title and URL in mDialog, so it closes like any other dialog.
        closeMenusAndDialogs();
        mDialog = new AlertDialog.Builder(this).setTitle(view.getTitle())
                .setMessage(mTabControl.getCurrentTab().getUrl())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void openPopupMenu() {
        closeMenusAndDialogs();
        PopupMenu popup = new PopupMenu(this, mTitleBar.getRightSideButton());
        Menu menu = popup.getMenu();
        // New tab is disabled at MAX_TABS tabs, and adding a bookmark depends on
        // AppUtil.isBookmarkEnabled.
        menu.add(0, MENU_NEW_TAB, 0, R.string.browser_new_tab).setEnabled(mTabControl.getTabCount() < MAX_TABS);
        menu.add(0, MENU_BOOKMARKS, 0, R.string.title_bar_bookmark);
        menu.add(0, MENU_ADD_BOOKMARK, 0, R.string.browser_add_bookmark).setEnabled(AppUtil.isBookmarkEnabled());
        // Pinned shortcuts need API 26, so the item is left out below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menu.add(0, MENU_ADD_TO_HOME, 0, R.string.browser_add_to_home);
        }
        menu.add(0, MENU_PAGE_INFO, 0, R.string.title_bar_favicon);
        menu.add(0, MENU_FULL_SCREEN, 0, R.string.browser_full_screen);
        menu.add(0, MENU_BROWSER_SETTINGS, 0, R.string.action_browser_settings);
        menu.add(0, MENU_SETTINGS, 0, R.string.browser_app_settings);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The menu closes itself on a click, so only the field is cleared.
                mPopupMenu = null;
                switch (item.getItemId()) {
                    case MENU_NEW_TAB:
                        openTabToHomePage();
                        return true;
                    case MENU_BOOKMARKS:
                        bookmarksOrHistoryPicker(false);
                        return true;
                    case MENU_ADD_BOOKMARK:
                        showAddBookmarkDialog();
                        return true;
                    case MENU_ADD_TO_HOME:
                        addToHomeScreen();
                        return true;
                    case MENU_PAGE_INFO:
                        showPageInfo();
                        return true;
                    case MENU_FULL_SCREEN:
                        switchFullScreen(true);
                        return true;
                    case MENU_BROWSER_SETTINGS:
                        startActivity(new Intent(BrowserActivity.this, BrowserPreferencesActivity.class));
                        return true;
                    case MENU_SETTINGS:
                        startActivity(new Intent(BrowserActivity.this, ApplicationPreferencesActivity.class));
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
        mPopupMenu = popup;
    }

    /** Pins a shortcut that opens the current page in this browser. */
    private void addToHomeScreen() {
        Tab tab = mTabControl.getCurrentTab();
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        // Nothing happens without a tab, with an empty URL, or when pinning is unsupported.
        if (tab == null || tab.getUrl().isEmpty() || !PinShortcutSupport.isPinShortcutSupported(manager)) return;
        String title = tab.getWebView().getTitle();
        Bitmap favicon = tab.getWebView().getFavicon();
        // The URL is the shortcut id, so pinning the same page twice uses the same id. The label
        // falls back to the URL and the icon to the app's browser icon.
        ShortcutInfo info = new ShortcutInfo.Builder(this, tab.getUrl())
                .setShortLabel(TextUtils.isEmpty(title) ? tab.getUrl() : title)
                .setIcon(favicon != null ? Icon.createWithBitmap(favicon) : Icon.createWithResource(this, R.drawable.app_web_browser))
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(tab.getUrl()), this, BrowserActivity.class))
                .build();
        PinShortcutRequest.requestPin(manager, info, null);
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    /** Full screen hides the title bar; the page's cancel button (after a fling) leaves it. */
    public void switchFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Re-attaching the page adds or leaves out the cancel button according to the new mode.
        mTitleBar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        attachCurrentTab();
    }

    /** Logs in to the D-contents page with the token DContentsClient fetches. */
    public void loginToDContentsPage() {
        DContentsClient.fetchLoginPostData(new DContentsClient.Callback() {
            @Override
            public void onSuccess(byte[] data) {
                // The token time is saved before the login data is posted to the login URL in the
                // current tab.
                PreferenceManager.getDefaultSharedPreferences(BrowserActivity.this).edit()
                        .putLong("d_contents_token_time", System.currentTimeMillis()).apply();
                Tab tab = mTabControl.getCurrentTab();
                if (tab != null) tab.getWebView().postUrl(AppConfig.loginUrl, data);
                if (FeatureFlags.isRestrictedMode()) mTitleBar.updateDContentsButton();
            }

            @Override
            public void onError() {
                Toast.makeText(BrowserActivity.this, R.string.generic_failure, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** After provisioning: asks for the runtime permissions the filter still lacks. */
    public void handlePermission(boolean activated) {
        // Acts only after a successful activation; a null list means nothing is missing.
        if (!activated) return;
        String[] missing = Permissions.getRequiredPermissions(FeatureFlags.isMonitoring());
        if (missing != null) {
            ActivityCompat.requestPermissions(this, missing, REQUEST_PERMISSIONS);
        }
    }

    /** The server changed the settings (ServerOptionsApplier). */
    private void updateBrowserUi() {
        // Re-reads the browser settings from the default preferences, then refreshes the
        // D-contents button and the title bar.
        BrowserSettings.getInstance(this).syncSharedPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));
        if (FeatureFlags.isRestrictedMode()) {
            mTitleBar.updateDContentsButton();
        }
        updateTitleBar();
    }

    private void showDownloadBar(final long id) {
        // An unknown download id gives no title, and then no bar is shown.
        String title = DownloadUtil.getDownloadTitle(this, id);
        if (title == null) return;
        LinearLayout content = new LinearLayout(this);
        content.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView label = new TextView(this);
        label.setText(getString(R.string.browser_download_done, title));
        label.setTextColor(getResources().getColor(R.color.text_on_dark));
        content.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button open = new Button(this);
        open.setText(R.string.browser_download_open);
        content.addView(open);
        // Both animation callbacks are empty, so the content simply appears with the bar.
        final DownloadBar bar = new DownloadBar(mContentFrame, content, new BaseTransientBottomBar.ContentViewCallback() {
            @Override
            public void animateContentIn(int delay, int duration) {
            }

            @Override
            public void animateContentOut(int delay, int duration) {
            }
        });
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bar.dismiss();
                // When the open intent is null nothing opens; otherwise the opening app is granted
                // read access to the file.
                Intent intent = DownloadUtil.createOpenFileIntent(BrowserActivity.this, id);
                if (intent != null) {
                    startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                }
            }
        });
        bar.setDuration(BaseTransientBottomBar.LENGTH_LONG).show();
    }

    // Filtering

    /**
     * Rates the page in the background; when the filter flags it while the tab still shows it,
     * the block page replaces it.
     */
    private void checkUrl(final Tab tab, final String url, String referer) {
        // The rating runs on UpdateCheckThread while a second thread waits for it, so neither the
        // main thread nor the page load blocks.
        final UpdateCheckThread check = new UpdateCheckThread(referer, url);
        check.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    check.join();
                } catch (InterruptedException e) {
                    // An interrupted wait gives up quietly and the page stays shown.
                    return;
                }
                if (!check.isFiltered()) return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the tab was closed or moved to another URL
                        // meanwhile, for example when a slow rating of page A arrives after the
                        // user went on to B.
                        if (mTabControl.getTabIndex(tab) >= 0 && url.equals(tab.getUrl())) {
                            showBlockPage(tab, check.getRatingLevel(), check.getRatingDetail());
                        }
                    }
                });
            }
        }).start();
    }

    /** Replaces the tab's page by the block page for the reason; categories as "33/45" or "-1". */
    void showBlockPage(Tab tab, int reason, String categories) {
        if (tab == null) tab = openTab();
        WebView view = tab.getWebView();
        // Stops the blocked load and marks the tab blocked and tagged, so history, provisioning
        // and going back all treat it as the block page.
        view.stopLoading();
        tab.setBlocked(true);
        view.setTag(BLOCK_PAGE_TAG);
        // Every text put into the page is HTML-encoded, the URL included.
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>")
                .append(TextUtils.htmlEncode(getString(R.string.browser_block_title))).append("</h3><p>")
                .append(TextUtils.htmlEncode(BlockReasons.getBlockReasonText(reason))).append("</p><p>")
                .append(TextUtils.htmlEncode(tab.getUrl())).append("</p>");
        if (!"-1".equals(categories)) {
            StringBuilder names = new StringBuilder();
            // Each "/"-separated category number becomes its name, so "33/45" gives two names
            // joined by ", ".
            for (String category : categories.split("/")) {
                if (names.length() > 0) names.append(", ");
                names.append(BlockReasons.getCategoryName(AppUtil.parseInt(category)));
            }
            html.append("<p>").append(TextUtils.htmlEncode(getString(R.string.browser_block_categories, names))).append("</p>");
        }
        html.append("</body></html>");
        // The page has no base URL. Because onPageStarted ignores non-network URLs, the tab keeps
        // the blocked URL as its own.
        view.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
        // Only the current tab drives the title bar.
        if (tab == mTabControl.getCurrentTab()) {
            mTitleBar.setProgress(100);
            mTitleBar.updateNavigation();
        }
    }

    /** After the sign-up or setup page, the provisioning cookie it set is read. */
    private void startProvisioning(String url) {
        // Pages that are not configured are null and skipped.
        String[] pages = {AppConfig.signupSettingOkUrl, AppConfig.setupOkUrl, AppConfig.signupOkUrl,
                AppConfig.signupSettingOkPartnerUrl, AppConfig.setupOkPartnerUrl};
        for (String page : pages) {
            // The first matching prefix ends the search, whether or not a task was started.
            if (page != null && url.startsWith(page)) {
                if (mInitTask == null || mInitTask.getStatus() == AsyncTask.Status.FINISHED) {
                    mInitTask = new ArsClientInitTask(this, url);
                    mInitTask.execute();
                }
                return;
            }
        }
    }

    private void chooseClientCert(final ClientCertRequest request) {
        final String host = request.getHost();
        final CertManager.CertInfo[] certs = CertManager.listCerts();
        // Without a certificate list the request is cancelled, so it still gets an answer.
        if (certs == null) {
            request.cancel();
            return;
        }
        // The certificate used with this host before answers again.
        for (CertManager.CertInfo cert : certs) {
            if (host.equals(cert.host)) {
                CertManager.handleRequest(request, cert.id, host);
                return;
            }
        }
        // Otherwise the user chooses among all the certificates by name.
        String[] names = new String[certs.length];
        for (int i = 0; i < certs.length; i++) {
            names[i] = certs[i].name;
        }
        closeMenusAndDialogs();
        mDialog = new AlertDialog.Builder(this).setTitle(R.string.browser_cert_choose)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog = null;
                        CertManager.handleRequest(request, certs[which].id, host);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog, including through closeMenusAndDialogs, also
                        // cancels the request.
                        request.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onResetEvent(final int type) {
        // Idle timeouts arrive on ResetEvent's timer thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A reset is skipped while the screen is finishing or while another reset is
                // running. Force events get the force mode and all other types the auto mode.
                if (isFinishing() || ResetTask.isRunning()) return;
                new ResetTask(BrowserActivity.this, type == ResetEvent.TYPE_FORCE
                        ? ResetTask.MODE_FORCE_RESET : ResetTask.MODE_AUTO_RESET).execute();
            }
        });
    }

    /**
     * Per-tab page callbacks. Each holds its tab, so a background tab updates its own state but
     * redraws the title bar only when it is current.
     */
    private class TabClient extends WebViewClient {
        private final Tab mTab;

        TabClient(Tab tab) {
            mTab = tab;
        }

        /** Schemes of other apps stay closed; search sites get their safe-search form. */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning true cancels the navigation, so URLs whose scheme Bookmarks does not
            // accept go nowhere.
            if (!Bookmarks.urlHasAcceptableScheme(url)) return true;
            // When safe search rewrites to a different URL, the original load is cancelled and the
            // rewrite loaded. An already rewritten URL passes through, which stops a loop.
            if (SafeSearchHelper.applySafeSearch(url) && !url.equals(SafeSearchHelper.getUrl())) {
                view.loadUrl(SafeSearchHelper.getUrl());
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only http(s) loads update the tab, so data pages such as the block page leave the
            // tab's URL alone.
            if (!URLUtil.isNetworkUrl(url)) return;
            // The previous URL is read before it is overwritten and passed on as the referer, or
            // as null for the tab's first page.
            String referer = mTab.getUrl();
            mTab.setUrl(url);
            mTab.setBlocked(false);
            mTab.mSslError = false;
            view.setTag(null);
            // URLs that UrlPolicy exempts skip rating.
            if (!UrlPolicy.isUrlAllowed(url)) {
                checkUrl(mTab, url, referer.isEmpty() ? null : referer);
            }
            if (mTab == mTabControl.getCurrentTab()) {
                updateTitleBar();
                // Progress starts again from zero for the current tab.
                mTitleBar.initSetProgress(0);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Blocked pages are not recorded in history and never trigger provisioning.
            if (URLUtil.isNetworkUrl(url) && !mTab.isBlocked()) {
                Bookmarks.updateVisitedHistory(getContentResolver(), url, view.getTitle());
                startProvisioning(url);
            }
            if (mTab == mTabControl.getCurrentTab()) {
                mTitleBar.setProgress(100);
                mTitleBar.updateNavigation();
                mTitleBar.updateStar();
            }
        }

        /** A page with a bad certificate is not shown. */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is always cancelled, and the flag keeps the title bar unsecure until the
            // next page starts.
            handler.cancel();
            mTab.mSslError = true;
            if (mTab == mTabControl.getCurrentTab()) updateTitleBar();
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            chooseClientCert(request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                // Only main-frame failures are reported to CertManager.
                CertManager.notifyFailingUrl(request.getUrl().toString());
            }
        }

        /** Embedded videos play only while the daily video-site rating allows them. */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String host = uri.getHost();
            String path = uri.getPath();
            // Matches any host ending in youtube.com with a path under /embed/ and answers it with
            // an empty HTML body. Returning null lets every other request load normally.
            if (host != null && host.endsWith("youtube.com") && path != null && path.startsWith("/embed/")
                    && !UrlPolicy.isYoutubeAllowed()) {
                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            return null;
        }
    }

    private class TabChromeClient extends WebChromeClient {
        private final Tab mTab;

        TabChromeClient(Tab tab) {
            mTab = tab;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress and favicons of background tabs are dropped; updateTitleBar reads the
            // favicon again on a tab switch.
            if (mTab == mTabControl.getCurrentTab()) mTitleBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (mTab == mTabControl.getCurrentTab()) mTitleBar.setFavicon(icon);
        }
    }

    /** Hands the tab's downloads to DownloadUtil. */
    private class TabDownloadListener implements DownloadListener {
        private final Tab mTab;

        TabDownloadListener(Tab tab) {
            mTab = tab;
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are ignored while the feature flag disables them.
            if (FeatureFlags.isDownloadDisabled()) return;
            String fileName = DownloadUtil.resolveFileName(url, contentDisposition, mimetype);
            ContentValues values = new ContentValues();
            values.put("uri", url);
            values.put("useragent", userAgent);
            // The page's cookies and user agent, with the tab's URL as the referer, go along with
            // the download request.
            values.put("cookiedata", CookieManager.getInstance().getCookie(url));
            values.put("referer", mTab.getUrl());
            values.put("mimetype", DownloadUtil.resolveMimeType(fileName, mimetype));
            values.put("hint", fileName);
            // An unknown length of 0 or less is left out.
            if (contentLength > 0) values.put("total_bytes", contentLength);
            DownloadUtil.enqueueDownload(BrowserActivity.this, values);
        }
    }
}
