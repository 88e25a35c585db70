/*
 * Shows the activity_welcome layout after BaseActivity's own creation steps, and holds no state or
 * input handling of its own.
 */
package app.ObroVik.activities;

import android.os.Bundle;

import com.ObroVik.R;

import app.vcard.BaseActivity;

public class LauncherActivity extends BaseActivity {

   
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

    }
}
