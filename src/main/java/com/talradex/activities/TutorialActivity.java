/*
 * Shows the tutorial screen and logs an analytics event when it opens and when "get started" is
 * tapped. The tap returns RESULT_OK, while leaving with Back gives the caller RESULT_CANCELED.
 */
package com.talradex.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.talradex.WorldPhone;
import com.talradex.worldphone.R;

public class TutorialActivity extends AppCompatActivity {

    private void onGetStartedClicked(View view){
        // The result must be set before finish for the caller to receive it.
        setResult(RESULT_OK);
        WorldPhone.getInstance().logAnalyticsEvent("","Sign Up","tutorial_complete",0);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.get_started).setOnClickListener((view)->onGetStartedClicked(view));
        WorldPhone.getInstance().logAnalyticsEvent("","Sign Up","tutorial_begin",0);
    }
}
