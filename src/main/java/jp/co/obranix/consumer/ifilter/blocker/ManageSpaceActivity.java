/*
 * Shows the manage_space layout without a title bar; its close button is the only view it listens
 * to, and a click on it finishes the activity.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import jp.co.obranix.consumer.ifilter.R;

public class ManageSpaceActivity extends Activity implements View.OnClickListener {

    Button closeButton;

    public void onClick(View v) {
        if (v == closeButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, or Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.manage_space);

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
    }
}
