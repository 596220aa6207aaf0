package jp.co.obranix.consumer.ifilter.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.CommonSettings;
import app.core.ConfigStore;

/** The home page dialog's button fills in the start page the server set. */
@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsFragmentTest {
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

    @Test
    public void homepageButtonFillsTheField() {
        ConfigStore.settings.putString(CommonSettings.startpageUrlKey, "https://kids.example/start");
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        BrowserSettingsFragment fragment = new BrowserSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.findPreference("homepage").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        View content = dialog.getDialog().findViewById(android.R.id.edit).getRootView();
        find(content, Button.class).performClick();
        assertEquals("https://kids.example/start", find(content, EditText.class).getText().toString());
    }
}
