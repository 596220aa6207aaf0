/*
 * Hosts the browser settings screen and its nested preference screens, keeping the action bar
 * title in step with the screen shown. Tapping a preference that names a fragment swaps that
 * fragment in on the back stack and takes the preference's title. In browser mode, popping back to
 * the root resets the title. The title is saved with the instance state and set again on
 * re-creation, because the nested fragment comes back but the title set here would not.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;

public class BrowserPreferencesActivity extends WrapPreferenceActivity
    implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

  private final String titleKey = "browser_preferences_activity_title";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.settings, new BrowserSettingsFragment())
          .commit();
    } else {
      CharSequence title = savedInstanceState.getCharSequence(titleKey);
      setTitle(title);
    }

    if(FeatureFlags.isBrowserMode()){
      getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
          // An empty back stack means the root screen is showing again.
          if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setTitle(R.string.action_browser_settings);
          }
        }
      });
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save current activity title so we can set it again after a configuration change
    outState.putCharSequence(titleKey, getTitle());
  }

  @Override
  public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
    // Instantiate the new Fragment
    final Bundle args = pref.getExtras();
    // The preference's fragment class name is instantiated through the fragment factory and given
    // the preference's extras as arguments; the caller becomes its target fragment with request
    // code 0.
    final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
            getClassLoader(),
            pref.getFragment());
    fragment.setArguments(args);
    fragment.setTargetFragment(caller, 0);
    // Replace the existing Fragment with the new Fragment
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.settings, fragment)
            .addToBackStack(null)
            .commit();
    // Returning true tells the preference library the navigation was handled here.
    setTitle(pref.getTitle());
    return true;
  }
}
