/*
 * Wraps one window and sets its bar colours and light-bar icon flags in a single call. It does
 * nothing below API 23 and changes only the two light flags, keeping the decor view's other system
 * UI flags.
 */
package ui;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sets the colours and icon shade of a window's status and navigation bars.
 */
public class StatusBarStyler {
    private final Window window;

    public StatusBarStyler(Window window) {
        this.window = window;
    }

    /**
     * A null colour keeps the bar's current colour; a light bar gets dark icons. The light
     * navigation bar needs API 26, the rest API 23.
     */
    public void apply(Integer statusBarColor, boolean lightStatusBar, Integer navigationBarColor, boolean lightNavigationBar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (statusBarColor != null || navigationBarColor != null) {
            // Bar colours take effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so the flag
            // is added whenever a colour is given.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        if (statusBarColor != null) window.setStatusBarColor(statusBarColor);
        if (navigationBarColor != null) window.setNavigationBarColor(navigationBarColor);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Read, modify, write: the other visibility flags stay as they were, and a false argument
        // clears the light flag.
        flags = lightStatusBar ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // Below API 26 the navigation light flag is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags = lightNavigationBar ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
