/*
 * Runs the app once in the JVM as a device would start after setup. It provisions the device on
 * ArsStubServer and sets done_first_settings, then builds the launcher activity. It keeps building
 * whichever activity the previous one started, up to five in all. The last one built is laid out
 * at 720×1280, drawn with native graphics and saved as target/screen.png. printTexts walks its
 * view tree. All output lines start with "START:" so they can be picked out of the test log.
 */
package jp.co.obranix.consumer.ifilter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: launches the stand-in rating server and signs the device up on it, as on a
 * device whose first settings are done; then launches the manifest's launcher activity under
 * Robolectric, follows the activities it starts, prints the one on top with the texts on its
 * screen and saves a PNG of it.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        stubs.ars.ArsStubServer server = stubs.ars.ArsStubServer.start(0);
        ArsTestSupport.provision(server, "parent-pass");
        // apply() writes to disk later, but it updates the in-memory preferences at once, so the
        // launcher already sees the flag.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("done_first_settings", true).apply();
        System.out.println("START: stand-in rating server on 127.0.0.1:" + server.getPort() + ", device signed up, first settings done");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = null;
        // The chain is capped at five activities, so activities that keep starting each other
        // cannot loop forever. It ends early when nothing else was started.
        for (int i = 0; intent != null && i < 5; i++) {
            Class<? extends Activity> cls;
            try {
                // A class missing from the classpath ends the chain, and top keeps the previous
                // activity.
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("START: " + intent.getComponent().getClassName() + " is not in the build yet");
                break;
            }
            top = Robolectric.buildActivity(cls, intent).setup().get();
            // One second of main-looper time lets delayed work the activity posted run, which may
            // start the next activity.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // Returns the next activity start recorded by the shadow application, or null when
            // there is none, which ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
        // No activity was built, for example because the launcher class is missing, so nothing is
        // printed or saved.
        if (top == null) return;
        System.out.println("START: top activity " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        // Measuring and laying out the decor view fixes its size at 720×1280, so draw() fills the
        // whole bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: screen saved to " + png.getAbsolutePath());
        server.stop();
    }

    private static void printTexts(View view) {
        // A hidden view's children are skipped too, because this return comes before the
        // recursion.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.webkit.WebView) {
            System.out.println("START: page " + ((android.webkit.WebView) view).getUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("START: text \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
