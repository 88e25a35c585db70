/*
 * Shows the welcome layout, immediately opens MainActivity and finishes itself so back does not
 * return here.
 */
package app.ObroVik.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ObroVik.R;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        startActivity(new Intent(this,MainActivity.class));
        finish();

    }
}
