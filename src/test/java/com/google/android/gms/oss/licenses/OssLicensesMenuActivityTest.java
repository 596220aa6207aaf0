package com.google.android.gms.oss.licenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OssLicensesMenuActivityTest {

    @Test
    public void listsTheLibrariesWithTheirLicences() {
        OssLicensesMenuActivity.setActivityTitle("Licences");
        OssLicensesMenuActivity activity = Robolectric.buildActivity(OssLicensesMenuActivity.class).setup().get();
        assertEquals("Licences", activity.getTitle().toString());

        ViewGroup content = activity.findViewById(android.R.id.content);
        ListAdapter adapter = ((ListView) content.getChildAt(0)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        assertTrue(rows.contains("kotlinx.coroutines\nApache License, Version 2.0"));
        assertTrue(rows.contains("Google Play services\nAndroid Software Development Kit License"));
    }
}
