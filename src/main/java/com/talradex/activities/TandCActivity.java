/*
 * Presents the licence in a fragment and ends with one of two activity results; nothing is stored
 * here, and the caller decides what each result means.
 */
package com.talradex.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import account.LicenseFragment;

import com.talradex.worldphone.R;

/**
 * Shows the licence terms. Accept returns RESULT_OK to the launcher; Decline, like Back, returns
 * RESULT_CANCELED, which closes the app.
 */
public class TandCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tand_c);
        // Guarded so that recreation doesn't add a second licence fragment over the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.license_container, new LicenseFragment()).commit();
        }
        findViewById(R.id.accept).setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.decline).setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
