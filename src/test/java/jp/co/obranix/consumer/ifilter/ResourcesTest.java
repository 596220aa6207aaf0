/*
 * Checks the resources that code uses by raw number, so that renumbering or changing one fails
 * here. Otherwise it would surface as a cast or lookup failure where the number is used.
 * assertView inflates one layout under the app theme and checks each listed id is present with the
 * given view type. The other tests check a layout used through RemoteViews, resource type names,
 * format arguments, array sizes and an animatable drawable.
 */
package jp.co.obranix.consumer.ifilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources the code uses by number: their types, the views in them, and what callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Layouts are inflated under R.style.AppTheme, so theme attributes they use resolve as they do
     * in the app.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.AppTheme);

    private void assertView(int layout, Class<?> type, int... ids) {
        // With a null parent, the root's layout params are not applied; only the view tree matters
        // here.
        View root = LayoutInflater.from(context).inflate(layout, null);
        for (int id : ids) {
            View v = root.findViewById(id);
            // isInstance is false for null, so a missing id fails the same way as a wrong type.
            // The message names the layout and id in hex.
            assertTrue(Integer.toHexString(layout) + "/" + Integer.toHexString(id), type.isInstance(v));
        }
    }

    @Test
    public void numberedLayoutsHoldTheViewsTheCodeCasts() {
        assertView(2131492930, TextView.class, 2131296874);
        assertView(2131492930, Button.class, 2131296389);
        assertView(2131493037, TextView.class, 2131296536);
        assertView(2131493037, Button.class, 2131296370);
        assertView(2131493037, LinearLayout.class, 2131296730);
        assertView(2131493037, ImageView.class, 2131296731);
        assertView(2131492950, TextView.class, 2131296607);
        assertView(2131492950, LinearLayout.class, 2131296730);
        assertView(2131492950, ImageView.class, 2131296731);
        assertView(2131492951, Button.class, 2131296370);
        assertView(2131493007, LinearLayout.class, 2131296425, 2131296730);
        assertView(2131493007, Button.class, 2131296424, 2131296914);
        assertView(2131493007, CheckBox.class, 2131296349);
        assertView(2131493007, TextView.class, 2131296944);
        assertView(2131493007, ImageView.class, 2131296731);
        assertView(2131493008, ImageView.class, 2131296556);
        assertView(2131493008, TextView.class, 2131296887, 2131296377);
    }

    @Test
    public void toastLayoutWorksAsRemoteViews() {
        // RemoteViews inflates the layout on its own terms and accepts only view types it
        // supports, so this catches a layout the toast code could not show.
        RemoteViews views = new RemoteViews(context.getPackageName(), 2131493049);
        views.setTextViewText(2131296878, "text");
        View v = views.apply(context, new FrameLayout(context));
        assertEquals("text", ((TextView) v.findViewById(2131296878)).getText().toString());
    }

    @Test
    public void numberedValuesKeepTheirTypesAndArguments() {
        Resources res = context.getResources();
        assertEquals("style", res.getResourceTypeName(2131952389));
        assertEquals("drawable", res.getResourceTypeName(2131231147));
        // The formats must take these arguments: one number; two numbers, shown as 09:05, so both
        // are zero-padded to two digits; and one string.
        assertTrue(res.getString(2131886496, 5).contains("5"));
        assertTrue(res.getString(2131886574, 9, 5).contains("09:05"));
        assertTrue(res.getString(2131886750, "Chat").contains("Chat"));
        // Sample bookmarks are read in title/URL pairs.
        assertEquals(0, res.getStringArray(2130903042).length % 2);
        // Bits 8 and 13 start the next groups, so longer arrays would name the same bit twice.
        assertTrue(res.getTextArray(2130903046).length <= 13 - 8);
        assertTrue(res.getTextArray(2130903044).length <= 23 - 13);
        // Callers start the spinner as an animation, so the drawable must implement Animatable.
        assertTrue(res.getDrawable(R.drawable.spinner_white_16, null) instanceof Animatable);
    }
}
