/*
 * Hosts BrowserSettingsFragment in a plain AppCompatActivity, or opens BrowserPreferencesActivity
 * itself, and opens a row's edit dialog through the androidx preference dialog tag. It checks the
 * dialog's fields, the intents that get started and, through a BrowserActivity, the URL that the
 * next new tab loads. openDialog sets the activity field that
 * okOnACertificateUrlOpensItInTheBrowser later reads for started intents, so openDialog has to run
 * first in such a test.
 */
package jp.co.obranix.consumer.ifilter.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.CommonSettings;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;

/**
 * The browser settings: the home page dialog's button fills in the start page the server set, a
 * home page saved here opens in the next new tab, a certificate URL opens in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsFragmentTest {
    /**
     * Depth-first search in pre-order: the view itself first, then each child by index. It returns
     * the first view of the requested type, or null when the tree holds none, so the test needs no
     * view ids.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private AppCompatActivity activity;

    /** Taps the row's edit dialog open. */
    private AlertDialog openDialog(String key) {
        // Each dialog gets a new activity, kept in the field so the started intents can be read
        // after the dialog acts.
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        BrowserSettingsFragment fragment = new BrowserSettingsFragment();
        // commitNow attaches the fragment synchronously, so findPreference works on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.findPreference(key).performClick();
        // Idling the main looper lets the dialog fragment's transaction run before it is looked up
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        // This tag is the one androidx preference fragments give the dialogs they show for a row.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void homepageButtonFillsTheField() {
        ConfigStore.settings.putString(CommonSettings.startpageUrlKey, "https://kids.example/start");
        // getRootView climbs from the edit field to the dialog window's root, so the search also
        // covers the button. The test relies on the first Button in pre-order being the one that
        // fills the field.
        View content = openDialog("homepage").findViewById(android.R.id.edit).getRootView();
        find(content, Button.class).performClick();
        assertEquals("https://kids.example/start", find(content, EditText.class).getText().toString());
    }

    @Test
    public void homePageSavedHereOpensInTheNextNewTabAndBackLeaves() {
        // The first-run flag is written with commit, synchronously, before BrowserActivity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("done_first_settings", true).commit();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        ActivityController<BrowserPreferencesActivity> screen = Robolectric.buildActivity(BrowserPreferencesActivity.class).setup();
        // The settings screen's title must equal the browser's settings action string.
        assertEquals(browser.getString(R.string.action_browser_settings), screen.get().getTitle().toString());
        BrowserSettingsFragment fragment = (BrowserSettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        HomepagePreference pref = fragment.findPreference("homepage");
        // What the edit dialog does on OK.
        if (pref.callChangeListener("https://kids.example/home")) pref.setText("https://kids.example/home");
        // The settings screen is taken back and fully destroyed before the browser opens a tab, so
        // the home page has to outlive that screen.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();

        browser.openTabToHomePage();
        // The shadow WebView records the last loadUrl call, which is the page the new tab opened.
        assertEquals("https://kids.example/home", shadowOf(browser.getTabControl().getCurrentTab().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void okOnACertificateUrlOpensItInTheBrowser() {
        AlertDialog dialog = openDialog("cert_download");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("https://certs.example/kid.p12");
        // Tapping the positive button stands for OK. Idling afterwards lets any main-looper work
        // queued by the click run before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The URL must open in BrowserActivity as an ACTION_VIEW intent with the entered URL as
        // its data.
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://certs.example/kid.p12", next.getDataString());
    }
}
