// Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity
// (com.google.android.gms:play-services-oss-licenses), which the package registry does not serve.
// It lists the licences of the libraries the app uses from the small list below.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Shows the libraries the app uses, each with its licence.
 */
public class OssLicensesMenuActivity extends Activity {
    private static final String APACHE_2 = "Apache License, Version 2.0";
    private static final String ANDROID_SDK = "Android Software Development Kit License";

    /** Library name and licence, one pair a row. */
    private static final String[][] LIBRARIES = {
            {"AndroidX AppCompat", APACHE_2},
            {"AndroidX Preference", APACHE_2},
            {"Material Components for Android", APACHE_2},
            {"Kotlin Standard Library", APACHE_2},
            {"kotlinx.coroutines", APACHE_2},
            {"Google Play services", ANDROID_SDK},
            {"Google Play Billing Library", ANDROID_SDK},
    };

    private static String activityTitle;

    /** Title of the screen, set before it is opened. */
    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
        // Rows come from the fixed list and give only each licence's name, while the Play services
        // screen lists the build's licence data and opens each licence's text on tap.
        String[] rows = new String[LIBRARIES.length];
        for (int i = 0; i < LIBRARIES.length; i++) {
            rows[i] = LIBRARIES[i][0] + "\n" + LIBRARIES[i][1];
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
