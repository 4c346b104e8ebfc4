/*
 * Shows PermissionsExplanationFragment with the refused-permission list from the intent and turns
 * Back into a retry. It clears the launcher's block flag before starting LinphoneLauncherActivity,
 * so the new launcher isn't blocked, then finishes so it isn't left under the launcher.
 */
package com.talradex.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import account.PermissionsExplanationFragment;

import com.talradex.worldphone.R;

/**
 * Explains the permissions the launcher found refused (extra "permisssionList"). The launcher has
 * finished itself and blocked the launch, so Retry (the fragment's back press) releases it and starts
 * the launcher again to check them anew.
 */
public class PermissionsExplanationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_explanation);
        // On recreation the fragment manager restores the fragment, so it is added only on first
        // creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.permissions_container,
                    PermissionsExplanationFragment.newInstance(getIntent().getStringArrayListExtra("permisssionList"))).commit();
        }
    }

    @Override
    public void onBackPressed() {
        LinphoneLauncherActivity.setLaunchBlocked(false);
        startActivity(new Intent(this, LinphoneLauncherActivity.class));
        finish();
    }
}
