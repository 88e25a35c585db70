/*
 * Base activity that turns every back press into exitApp, which calls ProgressNotifier's
 * dismissAll with this activity and then finishes it.
 */
package app.vcard;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import app.backup2.ProgressNotifier;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Subclasses can override this to change what a back press does.
     */
    protected void exitApp() {
        ProgressNotifier.INSTANCE.dismissAll(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is created enabled, so it takes back presses from the start.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    final private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            exitApp();
        }
    };
}
