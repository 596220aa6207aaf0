/*
 * Builds a warning screen from the intent extras appId, name, flag and blackActivity, then waits
 * for a button. The flag bits are split into groups, each group's set bits become the text of one
 * row, and empty groups add no row. Button handlers work through the AppWatcher singleton and then
 * close the screen.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * Warns about an app, listing the permission groups flagged in the "flag" bits. Allow either
 * marks the app's permissions as allowed (checkbox ticked) or grants a bypass. Uninstall starts
 * the system uninstaller.
 */
public class PermissionWarningActivity extends Activity implements View.OnClickListener {

    private LayoutInflater inflater;
    private LinearLayout warningContainer;
    private Button allowButton;
    private Button uninstallButton;
    private CheckBox checkBox;

    private String packageId;
    private String[] blackActivities;

    /**
     * Each row is inflated without a parent and appended to warningContainer in call order.
     */
    private void addWarningRow(int iconId, String title, String text) {
        View warningRow = inflater.inflate(R.layout.permission_warning_row, null);

        ImageView iconView = warningRow.findViewById(R.id.warning_row_icon);
        iconView.setImageResource(iconId);

        TextView titleView = warningRow.findViewById(R.id.warning_row_title);
        titleView.setText(title);

        TextView textView = warningRow.findViewById(R.id.warning_row_text);
        textView.setText(text);

        warningContainer.addView(warningRow);
    }

    /**
     * Shifts the group down to bit 0 and adds "●name " for each set bit i that has an entry i in
     * the string array; set bits beyond the array's length are ignored. Example: with bits 8 and
     * 10 set and shift 8, bits 0 and 2 remain, giving items[0] and items[2] each with a bullet and
     * a trailing space.
     */
    private String formatFlagNames(long flags, int shift, int arrayId) {
        flags = flags >>> shift;

        CharSequence[] items = getResources().getTextArray(arrayId);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < items.length; i++) {
            if (0L < ((1L << i) & flags)) {
                sb.append('\u25CF');
                sb.append(items[i]);
                sb.append(' ');
            }
        }

        return sb.toString();
    }

    private String getFlagWarningText(long flags) {
        if ((flags & 0x01) == 0x01) {
            return getString(R.string.permission_row_other_text);
        }

        return "";
    }

    /**
     * Groups start at bits 8, 13 and 23, so the privacy array can use at most five entries and the
     * device array at most ten before it would read the next group's bits; bit 0 alone selects the
     * other row. A set BlockRule.FLAG_SYSTEM hides the uninstall button.
     */
    private void showFlagWarnings(long flags) {
        if ((flags & BlockRule.FLAG_SYSTEM) == BlockRule.FLAG_SYSTEM) {
            uninstallButton.setVisibility(View.GONE);
        }
        String text;

        text = formatFlagNames(flags, 8, R.array.permission_items_privacy);
        if (0 < text.length()) {
            addWarningRow(R.drawable.warning_icon_privacy, getString(R.string.permission_row_privacy), text);
        }
        text = formatFlagNames(flags, 13, R.array.permission_items_device);
        if (0 < text.length()) {
            addWarningRow(R.drawable.warning_icon_device, getString(R.string.permission_row_device), text);
        }
        text = formatFlagNames(flags, 23, R.array.permission_items_system);
        if (0 < text.length()) {
            addWarningRow(R.drawable.warning_icon_system, getString(R.string.permission_row_system), text);
        }
        text = getFlagWarningText(flags);
        if (0 < text.length()) {
            addWarningRow(R.drawable.warning_icon_other, getString(R.string.permission_row_other), text);
        }
    }

    private void showAppName(String name) {
        String text = getResources().getString(R.string.permission_warning_title, name);

        TextView warningText = findViewById(R.id.warning_text);
        warningText.setText(text);
    }

    public void onClick(View v) {
        // Both action branches end in finish; clicks on any other view return early and leave the
        // screen open.
        AppWatcher watcher = AppWatcher.getInstance();

        if (v == allowButton) {
            // Ticked: the app's permissions are marked allowed. Unticked: a bypass callback covering
            // this package and its black activities.
            if (checkBox.isChecked()) {
                watcher.setPermissionsAllowed(packageId, true);
            }
            else {
                BlockDecider decider = new BlockDecider(new String [] {packageId}, null, blackActivities, null, null);
                decider.allowBypass();
                watcher.setCallback(decider);
            }
        }
        else if (v == uninstallButton) {
            // ***************************************
            // Uninstall Application
            final String [] WATCH_CLASSES = new String [] {
                "com.android.packageinstaller.UninstallerActivity",
                "com.android.packageinstaller.UninstallAppProgress"
            };

            Uri uri = Uri.parse("package:" + packageId);
            // The uninstaller is started first, then AppWatcher receives a bypass BlockDecider
            // built from the two package-installer class names.
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            BlockDecider decider = new BlockDecider(null, WATCH_CLASSES, null, null, null);
            decider.allowBypass();
            watcher.setCallback(decider);
        }
        else {
            return;
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.permission_warning);

        inflater = LayoutInflater.from(this);
        // The views must be looked up before showFlagWarnings runs, since it adds rows to
        // warningContainer and may hide uninstallButton.
        warningContainer = findViewById(R.id.warning_rows);
        allowButton = findViewById(R.id.allow_button);
        allowButton.setOnClickListener(this);
        uninstallButton = findViewById(R.id.uninstall_button);
        uninstallButton.setOnClickListener(this);
        checkBox = findViewById(R.id.block_app_check);

        Bundle extras = getIntent().getExtras();
        packageId = extras.getString("appId");
        showAppName(extras.getString("name"));
        // A missing flag extra reads as 0, which adds no rows.
        showFlagWarnings(extras.getLong("flag"));
        // blackActivities is used only later, by the Allow bypass in onClick.
        blackActivities = extras.getStringArray("blackActivity");

        if (AppUtil.isCenteredHeader()) {
            ((LinearLayout)findViewById(R.id.header_layout)).setGravity(Gravity.CENTER);
            ((ImageView)findViewById(R.id.header_icon)).setImageResource(R.drawable.header_icon_centered);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes this screen. It is consumed and routed to goHome.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            // Every other key keeps the default handling.
            return super.onKeyDown(keyCode, event);
        }

        AppWatcher.getInstance().goHome();
        return true;
    }
}
