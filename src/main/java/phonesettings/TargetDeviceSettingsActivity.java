package phonesettings;

/**
 * The device settings of the one target model (A101LV).
 */
public class TargetDeviceSettingsActivity extends SettingsActivity {
}
