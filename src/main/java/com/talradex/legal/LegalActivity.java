/*
 * Shows the app's legal screen: the release number, plus four tappable rows that each open one
 * bundled legal text. onCreate inflates the layout, fills in the release number when version info
 * is available, and gives each row a click listener. Each listener calls showDocument with that
 * row's enum constant. showDocument maps the constant to a raw resource id and swaps a
 * DocumentFragment carrying that id into the container.
 */
package com.talradex.legal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.talradex.WorldPhone;
import com.talradex.worldphone.R;

import documents.DocumentFragment;

import java.util.Map;

public class LegalActivity extends AppCompatActivity {

    /**
     * One constant per clickable row; showDocument's switch turns each constant into the raw
     * resource that holds its text.
     */
    private enum LegalDocument {
        COPYRIGHT,
        LICENSE,
        PRIVACY,
        FAIR_PLAY,
    }

    private RelativeLayout copyrightNotice;
    private RelativeLayout termsAndLicense;
    private RelativeLayout privacyPolicy;
    private RelativeLayout fairPlayPolicy;

    /**
     * Builds a fresh DocumentFragment for each tap, so opening two documents in turn stacks two
     * separate fragments rather than reusing one.
     */
    private void showDocument(LegalDocument document)
    {
        Fragment newFragment = new DocumentFragment();
        Bundle args = new Bundle();
        // The value stays 0 when no case matches, and the check below then skips the transaction
        // entirely instead of committing a fragment with no content.
        int resourceId = 0;
        switch(document)
        {
            case COPYRIGHT:
                resourceId = R.raw.copyright;
                break;
            case LICENSE:
                resourceId = R.raw.license;
                break;
            case PRIVACY:
                resourceId = R.raw.privacy_policy;
                break;
            case FAIR_PLAY:
                // The missing break is harmless here because this is the last case in the switch.
                resourceId = R.raw.fair_play;
        }

        if(resourceId != 0) {
            // The resource id travels in the fragment's arguments under the key "CONTENT", and the
            // arguments must be set before the transaction commits.
            args.putInt("CONTENT", resourceId);
            newFragment.setArguments(args);
            // replace plus addToBackStack(null) means Back pops the document and returns to the
            // list instead of closing the activity.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, newFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        }

    }

    /**
     * Only delegates to the superclass; no result is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_activity);

        // Both keys must be present; otherwise release_number keeps whatever text the layout gives
        // it.
        Map packageInfo = WorldPhone.getInstance().getPackageVersionInfo();
        if(packageInfo.containsKey("versionCode") && packageInfo.containsKey("versionName"))
        {
            TextView releaseNumber = findViewById(R.id.release_number);
            // The legal_version format string receives versionName as its first argument and
            // versionCode as its second.
            releaseNumber.setText(String.format(getString(R.string.legal_version), packageInfo.get("versionName"), packageInfo.get("versionCode")));
        }

        // Each of the four rows is looked up by id and bound to showDocument with its own
        // constant; the ids must exist in legal_activity or the listener call fails.
        copyrightNotice = findViewById(R.id.copyright_notice);
        copyrightNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDocument(LegalDocument.COPYRIGHT);
            }
        });

        termsAndLicense = findViewById(R.id.terms_and_software_license);
        termsAndLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDocument(LegalDocument.LICENSE);
            }
        });

        privacyPolicy = findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDocument(LegalDocument.PRIVACY);
            }
        });

        fairPlayPolicy = findViewById(R.id.fair_play_policy);
        fairPlayPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDocument(LegalDocument.FAIR_PLAY);
            }
        });
    }
}
