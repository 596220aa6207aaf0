/*
 * Builds the brightness and volume dialog views by hand, inflating each layout and calling
 * onBindDialogView inside a bare Robolectric activity. It then moves the SeekBars and reads back
 * what reached Settings.System through the activity's ContentResolver and what reached the shadow
 * AudioManager. Brightness is checked in manual and in automatic mode. Volume is checked per
 * stream, through a parcelled save and restore, and through closing with OK and reopening under
 * both values of notifications_use_ring_volume. JUnit makes a new instance for each test, so every
 * test gets its own activity and resolver fields.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentResolver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.obranix.consumer.ifilter.R;

/** The brightness and volume dialogs write what their sliders show. */
@RunWith(RobolectricTestRunner.class)
public class SlidersTest {
    /** Inflates the display screen's XML, as its handler does. */
    public static class DisplayScreen extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflating pref_display lets bindBrightness find the BrightnessPreference under the
            // key "brightness".
            addPreferencesFromResource(R.xml.pref_display);
        }
    }

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final ContentResolver resolver = activity.getContentResolver();

    private SeekBar bindBrightness() {
        DisplayScreen screen = new DisplayScreen();
        // commitNow attaches the fragment synchronously, so findPreference on the next line
        // already sees the inflated screen.
        activity.getFragmentManager().beginTransaction().add(screen, "display").commitNow();
        BrightnessPreference pref = (BrightnessPreference) screen.findPreference("brightness");
        // Every call inflates a new dialog view and binds it, so the SeekBar returned is wired to
        // the preference at that moment. The second test step therefore picks up the mode it has
        // just written.
        View view = LayoutInflater.from(activity).inflate(R.layout.preference_brightness, null);
        pref.onBindDialogView(view);
        return view.findViewById(R.id.seekBar);
    }

    @Test
    public void brightnessSliderWritesTheLevelOrTheAutoAdjustment() throws Exception {
        bindBrightness().setProgress(70);
        // Progress 70 in manual mode must be stored as a SCREEN_BRIGHTNESS of 100, the mapping
        // this test pins down.
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));

        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // In automatic mode, progress 75 is written as an adjustment of 0.5 under
        // screen_auto_brightness_adj. SCREEN_BRIGHTNESS keeps the 100 from the first step, so the
        // slider must not write the level in this mode.
        bindBrightness().setProgress(75);
        assertEquals(0.5f, Settings.System.getFloat(resolver, "screen_auto_brightness_adj"), 0.001f);
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }

    private View bindVolumes(RingerVolumePreference pref) {
        // A fresh view on every bind means that any progress a rebound SeekBar shows came from the
        // preference and not from an earlier view.
        View view = LayoutInflater.from(activity).inflate(R.layout.ringer_volume_preference, null);
        pref.onBindDialogView(view);
        return view;
    }

    @Test
    public void eachVolumeSliderWritesItsOwnStreamAndSurvivesASavedState() {
        // The shadow AudioManager keeps a volume per stream, so getStreamVolume reads back what
        // the sliders set.
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        RingerVolumePreference pref = new RingerVolumePreference(activity, null);
        pref.setPersistent(false);
        View view = bindVolumes(pref);
        // The ids pair by index with the streams (notification, music, alarm, system, call).
        ((SeekBar) view.findViewById(R.id.notification_volume)).setProgress(3);
        ((SeekBar) view.findViewById(R.id.ringer_volume)).setProgress(4);
        // The assertions pin notification_volume to STREAM_ALARM and ringer_volume to
        // STREAM_MUSIC.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The state makes a real round trip through a Parcel, so the saved state's Parcelable
        // write and read are exercised and not just the object in memory. setDataPosition(0)
        // rewinds the parcel before it is read.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(pref.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        Parcelable state = parcel.readParcelable(getClass().getClassLoader());
        // The alarm volume is changed behind the preference, so only the restore can bring back 3
        // on both the slider and the stream.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // The dialog is bound before onRestoreInstanceState, so the restored values land on the
        // new view's SeekBars.
        View restored = bindVolumes(pref);
        pref.onRestoreInstanceState(state);
        assertEquals(3, ((SeekBar) restored.findViewById(R.id.notification_volume)).getProgress());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void volumesSetOnTheDialogStayAfterOk() {
        RingerVolumePreference pref = new RingerVolumePreference(activity, null);
        // Slider i gets progress i + 1: alarm 1, ringer 2, notification 3, media 4, call 5. Any
        // visible slider that shows another number after reopening therefore points to a specific
        // id.
        int[] ids = {R.id.alarm_volume, R.id.ringer_volume, R.id.notification_volume, R.id.media_volume, R.id.call_volume};
        // Both values of the ring-volume link run on the same preference instance, so the second
        // pass starts from what the first pass closed with.
        for (boolean followRing : new boolean[] {true, false}) {
            // While notifications follow the ringtone volume, their slider is hidden.
            Settings.System.putInt(resolver, "notifications_use_ring_volume", followRing ? 1 : 0);
            View view = bindVolumes(pref);
            for (int i = 0; i < ids.length; i++) ((SeekBar) view.findViewById(ids[i])).setProgress(i + 1);
            // true is the OK button, so the values should be kept rather than rolled back.
            pref.onDialogClosed(true);
            View reopened = bindVolumes(pref);
            for (int i = 0; i < ids.length; i++) {
                SeekBar bar = reopened.findViewById(ids[i]);
                // Hidden sliders are skipped, since only the visible ones are expected to show
                // what was set.
                if (bar.getVisibility() == View.VISIBLE) assertEquals(i + 1, bar.getProgress());
            }
            // alarm_volume must be hidden exactly when followRing is true.
            assertEquals(followRing, reopened.findViewById(R.id.alarm_volume).getVisibility() != View.VISIBLE);
        }
    }
}
