/*
 * Shows the block screen for an app launch that was stopped, driven by the AppId, Type, Name,
 * Category, SpecialBrowser and Flag extras. onCreate first decides whether to skip the screen and
 * send the user to BrowserActivity instead. Otherwise it picks a message by type, inflates a
 * layout and sets up the unblock request form, a launch button and controls that depend on feature
 * flags. The form calls submitBlockRequest, which builds its query from getBlockCategoryCode and
 * runs a CancelRequestTask; that task is kept in cancelTask so that onPause can dismiss its
 * dialog.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.BlockReasons;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.browser.ActivateInfoActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.util.CommonUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;
import talvirel.BrowserUtil;
import flags.FeatureFlags;
import app.core.AppConfig;
import app.core.AppContext;
import app.core.CommonSettings;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import ui.StatusBarStyler;

// ブロック画面
public class BlockActivity extends AppCompatActivity {
    /**
     * Block type from the Type extra, defaulting to 0. It selects the category code, the message,
     * whether the screen is skipped and which buttons show.
     */
    private int blockType;
    private PackageManager packageManager = null;
    private String appId = "";
    private String appName = "";
    /**
     * Category ids from the Category extra. Both category formatters iterate this array directly,
     * so types 3 and 7 need the extra present.
     */
    private int[] categories = null;
    private boolean specialBrowser = false;
    /**
     * Whether the unblock request button is shown. It is written by updateCancelButton, saved as
     * isEnabledBlockCancel and restored in onCreate.
     */
    private boolean blockCancelEnabled = true;

    // カテゴリコードを取得する
    private String getBlockCategoryCode() {
        // Maps blockType to the block_category value. Type 0 gives "11" and type 6 gives "-1".
        // Type 3 joins the ids with '/', so {2, 15} builds "2/15/" and the trailing slash is cut
        // to give "2/15". Any other type, or type 3 with an empty array, leaves null, which
        // submitBlockRequest reports as a failure.
        String category = null;

        switch (blockType) {
            case 0:
                category = "11";
                break;
            case 3:
                StringBuilder categoryBuilder = new StringBuilder(32);
                for (int c : categories) {
                    categoryBuilder.append(c).append('/');
                }
                if (categoryBuilder.length() > 1) {
                    category = categoryBuilder.substring(0, categoryBuilder.length() - 1);
                } else {
                    Log.d("BlockActivity", "getCategory:format error");
                }
                break;
            case 6:
                category = "-1";
                break;
            default:
                Log.d("BlockActivity", "getCategory:type error");
                break;
        }
        return category;
    }

    // 対象のカテゴリを取得する
    private String getCategoryString() {
        // Joins the display name of each category with " / ", then drops the last three
        // characters, which are the final separator. For example, names A and B build "A / B / "
        // and return "A / B". With no categories the builder stays empty and the generic block
        // message is returned instead.
        StringBuilder categoryBuilder = new StringBuilder(32);
        for (int cat : categories) {
            categoryBuilder.append(BlockReasons.getCategoryName(cat)).append(" / ");
        }
        if (categoryBuilder.length() > 1) {
            return categoryBuilder.substring(0, categoryBuilder.length() - 3);
        }

        Log.d("BlockActivity", "getCategoryString:format error");
        return getString(R.string.tethering_block_message);
    }

    // ブロック解除リクエストを送信する
    private boolean submitBlockRequest() {
        // The soft keyboard is closed first, even when no request ends up being sent.
        TextView editView = findViewById(R.id.block_reason_text);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // With no connection the method still returns true, so the caller shows no send error. The
        // click handler has already checked isNetworkReady before calling here.
        if (!CommonUtil.isNetworkConnected(this)) {
            return true;
        }

        // Partner-brand builds post to a separate cancel URL.
        String cancelRequestUrl = CommonUtil.isSpecialBrand() ? AppConfig.cancelAppPartnerUrl : AppConfig.cancelAppUrl;

        // 送信中はボタンを隠す
        setCancelButtonVisible(false);

        // The button is hidden before the category code is checked, so a null code must show it
        // again.
        String blockCategoryCode = getBlockCategoryCode();
        if (blockCategoryCode == null) {
            setCancelButtonVisible(true);    // カテゴリが取得できないときはボタンを表示に戻す
            return false;
        }

        // Each value is URL-encoded, so an '&', '=' or '%' in the message or the app name stays
        // in its value.
        String cancelParam = String.format("appname=%s&apptitle=%s&block_category=%s&arid=%s&user_id=%s&message=%s",
                Uri.encode(appId), Uri.encode(appName), blockCategoryCode,
                Uri.encode(ConfigStore.instance.get("ARID")),
                Uri.encode(DeviceInfo.getUserId()), Uri.encode(editView.getText().toString()));

        // The task is kept in the field so that onPause can dismiss its dialog. Returning true
        // only means the task was started, not that the request succeeded.
        cancelTask = new CancelRequestTask(this, cancelRequestUrl, cancelParam);
        cancelTask.execute();

        return true;
    }

    /**
     * Null until the first request is sent; each later request replaces it.
     */
    private  CancelRequestTask cancelTask = null;

    private void updateCancelButton(boolean enabled, boolean invisible) {
        // The flag is stored even when the button is being hidden, so a hidden button stays hidden
        // after recreation.
        blockCancelEnabled = enabled;
        // When enabled is false, invisible chooses between INVISIBLE, which keeps the layout
        // space, and GONE, which removes it.
        int visibility = enabled ? View.VISIBLE : invisible ? View.INVISIBLE : View.GONE;
        findViewById(R.id.cancel_request).setVisibility(visibility);
    }

    void initLayout() {
        setContentView(R.layout.activity_block_base);
    }

    /**
     * Hiding through this method always uses INVISIBLE, which keeps the layout space. The
     * updateCancelButton(false, false) call in onCreate uses GONE instead.
     */
    void setCancelButtonVisible(boolean visible){
        updateCancelButton(visible, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. Request code 0 comes from the temporary-unblock
        // dialog launched by the protect button. The protect button also calls this method
        // directly with code 0 when system protect is off.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case 0:
                // アクセシビリティ設定画面を表示する
                Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // CLEAR_TOP reuses an existing settings activity instead of stacking another copy,
                // and the toast then tells the user what to change there.
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(settingsIntent);
                Notifications.showToast(CommonUtil.getResourceString(R.string.settings_disable_message));
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tablet theme is set before super.onCreate so that it applies to the views inflated
        // afterwards.
        if (FeatureFlags.isModernUi() && DeviceInfo.isTablet()) {
            setTheme(R.style.Theme_BlockActivity);
        }
        super.onCreate(savedInstanceState);

        // Default message; the type switch below may replace it.
        String message = getString(R.string.tethering_block_message);
        Intent intent = getIntent();
        appId   = intent.getStringExtra("AppId");
        blockType     = intent.getIntExtra("Type", 0);
        appName = intent.getStringExtra("Name");
        categories = intent.getIntArrayExtra("Category");
        specialBrowser = intent.getBooleanExtra("SpecialBrowser", false);
        // Bit mask, tested below against BlockRule.FLAG_BROWSER and BlockRule.FLAG_SYSTEM.
        long blockFlags = intent.getLongExtra("Flag", 0);
        boolean isSubDisplayMode = CommonUtil.getDisplayMode() == 1;
        packageManager = getPackageManager();
        // Safe mode turns off the browser hand-off and changes which buttons are shown.
        boolean isSafeMode = packageManager.isSafeMode();

        // The block screen is skipped outside safe mode for type 1, for type 8 unless it came from
        // the special browser, and for type 10 in accessibility mode.
        if (!isSafeMode
                && ((blockType == 8 && !specialBrowser)
                || blockType == 1
                || (FeatureFlags.isAccessibilityMode() && blockType == 10))) {
            // ブロック画面を表示せず、ブラウザ画面を起動する
            setContentView(R.layout.blocktop);
            // NEW_TASK and NO_ANIMATION make the browser replace the block screen without a
            // visible transition.
            Intent forceIntent = new Intent(this, BrowserActivity.class);
            forceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            forceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (blockType == 1) {
                forceIntent.setAction("ACTION_INTENT.FORCE_TIMER_BLOCK_PAGE");
            }
            else if (FeatureFlags.isAccessibilityMode() && blockType == 10) {
                forceIntent.setAction(Intent.ACTION_VIEW);
                // For type 10 the detected URL is opened with ACTION_VIEW, and the blocked app's
                // id is attached as ACCESSIBILITY_FILTERED_APP.
                forceIntent.setData(Uri.parse(intent.getStringExtra("AccessibilityDetectUrl")));
                forceIntent.putExtra("ACCESSIBILITY_FILTERED_APP", appId);
            }

            // Where activities can run on secondary displays, the browser is pinned to display 0,
            // the default display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    packageManager.hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS)) {
                startActivity(forceIntent, ActivityOptions.makeBasic().setLaunchDisplayId(0).toBundle());
            }
            else {
                startActivity(forceIntent);
            }
        }
        else {
            // 一般的なメッセージ表示
            switch (blockType) {
                // Types without a case here, such as 0, 4 and 8, keep the default message. Type 6
                // changes it only when the alternate-message flag is on.
                case 3:
                    message = getCategoryString();
                    break;
                case 1:
                    message = getString(R.string.force_stop_message);
                    break;
                case 9:
                    message = getString(R.string.app_dependency_block_message, intent.getStringExtra("DependAppName"));
                    break;
                case 5:
                    message = getString(R.string.tos_error_message);
                    break;
                case 6:
                    if (FeatureFlags.useAlternateMessage()) {
                        message = getString(R.string.alt_block_special_browser);
                    }
                    break;
                case 7:
                    // Type 7 prefixes the tethering text to the category list, for example
                    // "<prefix>A / B".
                    message = getString(R.string.app_tethering_block_message) + getCategoryString();
                    break;
            }
            setContentView(R.layout.activity_block);

            // Only modern-UI tablets restyle the reason field and the status bar here.
            if (FeatureFlags.isModernUi()) {
                if (DeviceInfo.isTablet()) {
                    findViewById(R.id.block_reason_text).setBackgroundResource(R.drawable.edittext_login_bg);
                    StatusBarStyler statusBarStyler = new StatusBarStyler(getWindow());
                    statusBarStyler.apply(null, false, null, false);
                }
            }
            else if (FeatureFlags.isAccessibilityMode()) {
                TextView tAppName = findViewById(R.id.accessibility_blocked_app_name);
                tAppName.setText(appName);
                TextView tMessage = findViewById(R.id.accessibility_message);
                tMessage.setText(message);
            }

            // The button flag is restored before the visibility logic below reads it.
            if (savedInstanceState != null) {
                // 保存された状態を復元する
                blockCancelEnabled = savedInstanceState.getBoolean("isEnabledBlockCancel", true);
            }

            // フィルター 入力値検証
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // An inserted chunk that contains any control character is rejected whole.
                    // Returning "" drops the insertion and returning source keeps it unchanged.
                    Pattern p = Pattern.compile("\\p{Cntrl}");
                    if (p.matcher(source.toString()).find()) {
                        return "";
                    }
                    return source;
                }
            };
            // Limits the reason text to 32 characters. Filters run in array order, so control
            // characters are rejected before the length is cut.
            InputFilter lengthFilter = new InputFilter.LengthFilter(32);
            InputFilter[] filters = {
                    filter,
                    lengthFilter
            };

            // ブロック解除申請
            TextView editView = findViewById(R.id.block_reason_text);
            editView.setFilters(filters);

            findViewById(R.id.button_cancel_request).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked here with isNetworkReady, and submitBlockRequest
                    // checks isNetworkConnected again. A false result from submitBlockRequest
                    // shows the send error.
                    if (!CommonUtil.isNetworkReady(v.getContext())) {
                        Notifications.showToastResNow(R.string.str_network_notification);
                        return;
                    }
                    if (!submitBlockRequest()) {
                        // エラーメッセージを表示
                        Notifications.showToastResNow(R.string.send_error_message);
                    }
                }
            });

            // The button can stay only outside types 7 and 9, and only in the classic UI or in
            // sub-display mode outside the special browser. In every other case GONE removes it.
            // Inside this branch, types 5, 4, 1 and safe-mode 8 hide it with INVISIBLE, as does a
            // restored disabled state.
            if (blockType != 7 && blockType != 9
                    && (!FeatureFlags.isModernUi() || (CommonUtil.getDisplayMode() == 1 && !specialBrowser))) {
                if (blockCancelEnabled) {
                    if (blockType == 5 || blockType == 4
                        || blockType == 1
                        || (isSafeMode && blockType == 8)) {
                        setCancelButtonVisible(false);
                    }
                } else {
                    setCancelButtonVisible(false);
                }
            } else {
                // ブロック解除申請ボタンを非表示にする
                updateCancelButton(false, false);
            }

            // Types 7 and 9 offer a button that launches the app, but only when AppWatcher returns
            // a launch intent for it.
            if (blockType == 7 || blockType == 9) {
                Intent newIntent = AppWatcher.getInstance().getLaunchIntent(appId);
                if (newIntent != null) {
                    Button lButton = findViewById(R.id.launch_app);
                    lButton.setVisibility(View.VISIBLE);
                    lButton.setText(AppWatcher.getInstance().getTosMessage(appName, appId));
                    lButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A failed launch only prints the stack trace, and the block screen
                            // stays.
                            try {
                                startActivity(newIntent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }

            if (FeatureFlags.isAccessibilityMode()) {
                View selectArea = findViewById(R.id.selectArea);
                UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                if (isSafeMode || uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                    // セーフモード時、Androidテレビの場合は地域選択を非表示にする
                    selectArea.setVisibility(View.INVISIBLE);
                }
                else {
                    // Opens the area-select page (areaSelectUrl for the special brand, naviUrl
                    // otherwise) in the in-app browser, clearing anything above it.
                    selectArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(BlockActivity.this, BrowserActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(CommonUtil.isSpecialBrand() ? AppConfig.areaSelectUrl : AppConfig.naviUrl));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                }

                View protectButton = findViewById(R.id.protect_features);
                String detectedUrl = intent.getStringExtra("AccessibilityDetectUrl");
                // The protect button is offered only with a detected URL and while the
                // accessibility guard needs setting.
                if (detectedUrl == null || AppWatcher.getInstance().getAccessibilityState() != AccessChecker.NEEDS_SETTING) {
                    protectButton.setVisibility(View.INVISIBLE);
                }
                else {
                    protectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When system protect is off, the dialog is skipped. This method
                            // instead calls onActivityResult with a successful code 0 result,
                            // which opens accessibility settings directly.
                            if (ConfigStore.instance.getInt(CommonSettings.useSystemProtectKey) != 1) {
                                onActivityResult(0, Activity.RESULT_OK, new Intent());
                            }
                            else {
                                // 一時解除ダイアログの結果は onActivityResult で受け取る
                                BlockDecider blockDecider = new BlockDecider(
                                        AppWatcher.getInstance().getSettingsPackages(), null, null, new TemporaryUnblockCallback(), null);
                                // The decider is registered as the pending callback before the
                                // dialog starts. The dialog is launched with use_pending_excluder
                                // set to true.
                                AppWatcher.getInstance().setPendingCallback(blockDecider);
                                Intent tempIntent = new Intent(AppContext.context, TemporaryUnblockActivity.class);
                                tempIntent.putExtra("dialog_title", getString(R.string.pref_protect_title));
                                tempIntent.putExtra("dialog_message", CommonUtil.getResourceString(R.string.protect_features_permit_msg));
                                tempIntent.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon);
                                tempIntent.putExtra("use_pending_excluder", true);
                                tempIntent.putExtra("show_keep_option", false);
                                startActivityForResult(tempIntent, 0);
                            }
                        }
                    });

                    // protect_features is the same view as protectButton, read here as a TextView
                    // to set its label.
                    TextView protectText = findViewById(R.id.protect_features);
                    protectText.setText(R.string.add_filter_app);

                }
            }
            else if (FeatureFlags.isModernUi()) {
                // For the special browser outside safe mode the whole content view is replaced.
                // Every later findViewById call therefore searches the brand layout, not
                // activity_block.
                if (specialBrowser && !isSafeMode) {
                    setContentView(R.layout.activity_brand_block);
                    TextView hText = findViewById(R.id.text_brand_block_header);
                    hText.setText(getString(R.string.block_brand_browser_text, appName, getString(R.string.menu_open_device_setting)));
                }
                else {
                    TextView tAppName = findViewById(R.id.blocked_app_name);
                    tAppName.setText(appName);
                    TextView tMessage = findViewById(R.id.message);
                    tMessage.setText(message);
                }
                if (specialBrowser && !isSafeMode) {
                    Button backButton = findViewById(R.id.btn_back);
                    backButton.setText(CommonUtil.getResourceString(R.string.menu_MainScreen));
                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(BlockActivity.this, BrowserActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                }

                // This block also runs in safe mode, where the block layout is still shown.
                if (specialBrowser) {
                    Button button = findViewById(R.id.button_brand_admin);
                    String buttonText = null;
                    Intent buttonIntent = null;
                    BlockDecider settingsBlockDecider = null;

                    // On API 24 and later, the button opens the default-apps settings, and only
                    // when the "jp.co.obranix.consumer.ifilter" package is not installed.
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (!BrowserUtil.isPackageInstalled(this, "jp.co.obranix.consumer.ifilter")) {
                            buttonText = getString(R.string.brand_browser_revert_default);
                            buttonIntent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                            buttonIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            String[] settingsClassList = new String [] {
                                    "com.android.settings.Settings$AdvancedAppsActivity",
                                    "com.android.settings.SubSettings"
                            };
                            // The decider lists the settings activity classes the button may open
                            // and has allowBypass set. It is handed to AppWatcher only when the
                            // button is clicked.
                            settingsBlockDecider = new BlockDecider(null, settingsClassList, null, null);
                            settingsBlockDecider.allowBypass();
                        }
                    }
                    else {
                        String targetApp = appId;
                        String targetName = appName;
                        // On tablets where the browser flag is clear, the target becomes
                        // "com.android.browser". If that package lookup fails, the app id is
                        // restored, and the name stays as appName.
                        if (DeviceInfo.isTablet() && (blockFlags & BlockRule.FLAG_BROWSER) != BlockRule.FLAG_BROWSER) {
                            // タブレットでは標準ブラウザを対象にする
                            targetApp = "com.android.browser";
                            PackageManager pm = getPackageManager();
                            try {
                                PackageInfo defInfo = pm.getPackageInfo("com.android.browser", 0);
                                if (defInfo != null) {
                                    ApplicationInfo appInfo = defInfo.applicationInfo;
                                    if (appInfo != null) {
                                        targetName = pm.getApplicationLabel(appInfo).toString();
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                // 取得失敗
                                Log.d("BlockActivity", String.format("not found %s", "com.android.browser"));
                                targetApp = appId;
                            }
                        }
                        // The cache-clear action is offered only if the target package is
                        // installed. Otherwise buttonText stays null and the button is not set up.
                        if (BrowserUtil.isPackageInstalled(this, targetApp)) {
                            buttonText = getString(R.string.brand_browser_cache_clear, targetName);
                            buttonIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            buttonIntent.setData(Uri.parse("package:" + targetApp));
                            buttonIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            String[] settingsClassList = new String [] {
                                    "com.android.settings.applications.InstalledAppDetails",
                                    "com.android.settings.SubSettings"
                            };
                            settingsBlockDecider = new BlockDecider(null, settingsClassList, null, null);
                            settingsBlockDecider.allowBypass();
                        }
                    }

                    // With no text chosen (API 24+ with the package installed, or an uninstalled
                    // target) the button gets no listener and is not made visible.
                    if (buttonText != null) {
                        button.setText(buttonText);
                        button.getPaint().setUnderlineText(true);
                        if (DeviceInfo.isTablet()) {
                            button.setBackgroundResource(R.drawable.button_gray_frame);
                        }
                        final Intent launchIntent = buttonIntent;
                        final BlockDecider decider = settingsBlockDecider;
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(launchIntent);
                                // The decider is passed to AppWatcher with blockingFlag right
                                // after the settings screen is started.
                                if (decider != null) {
                                    AppWatcher.getInstance().setCallbackWithFlags(decider, AppWatcher.blockingFlag);
                                }
                            }
                        });
                        button.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Outside the special browser, the area select button is shown unless
                    // sub-display mode is on.
                    if (!isSubDisplayMode) {
                        View areaSelectButton = findViewById(R.id.area_select_button);
                        areaSelectButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (CommonUtil.isSpecialBrand()) {
                LinearLayout baseLayout = findViewById(R.id.block_layout);
                // Special-brand builds center the block layout and swap in the brand icon.
                baseLayout.setGravity(Gravity.CENTER);
                ImageView iconView = findViewById(R.id.block_icon_image);
                iconView.setImageResource(R.drawable.brand_block_icon);
            }
        }

        // On API 33 and below, background processes of the blocked package are killed unless the
        // Flag mask has FLAG_SYSTEM set. This runs on every path, including the browser hand-off.
        if (Build.VERSION.SDK_INT <= 33
                && (blockFlags & BlockRule.FLAG_SYSTEM) != BlockRule.FLAG_SYSTEM) {
            final ActivityManager activityManager =
                    (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            //　バックグラウンドで動いているアプリを停止する
            activityManager.killBackgroundProcesses(appId);
        }
        if (FeatureFlags.isModernUi()) {
            // Runs on every modern-UI create, after the content view has been chosen.
            ActivateInfoActivity.show(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. It sends the user home instead of leaving the block screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AppWatcher.getInstance().goHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (FeatureFlags.isAccessibilityMode()) {
            View selectArea = findViewById(R.id.selectArea);
            if (selectArea != null) {
                // The area background is reset on each pause in accessibility mode.
                selectArea.setBackgroundResource(R.color.select_area_background);
            }
        }

        if (cancelTask != null) {
            // Dismisses the request task's dialog when the window loses focus, so it is not left
            // over this activity.
            cancelTask.dismissDialog();
        }
        super.onPause();

        // The user is sent home only when a modern-UI tablet screen is actually finishing, not on
        // every pause.
        if (FeatureFlags.isModernUi() && DeviceInfo.isTablet() && isFinishing()) {
            AppWatcher.getInstance().goHome();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, which defaults to true when the key is absent.
        outState.putBoolean("isEnabledBlockCancel", blockCancelEnabled);
    }
}
