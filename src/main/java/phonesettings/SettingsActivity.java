package phonesettings;

import jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreference;

/**
 * The app's own device settings, shown on legacy builds in place of a blocked system screen.
 */
public class SettingsActivity extends MainPreference {
}
