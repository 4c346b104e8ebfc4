/*
 * Handles links opened from outside the app. A link whose text contains "ci11" is passed unchanged
 * to LinphoneActivity. Any other link first shows a confirmation dialog, and on OK its query
 * parameters are copied into account preferences and LinphoneActivity is opened. The activity
 * finishes at once when there is no link or after forwarding, and otherwise when the dialog is
 * dismissed, so it never stays on screen itself.
 */
package com.talradex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talradex.WorldPhone;
import com.talradex.helpers.SecurePreferences;
import com.talradex.worldphone.R;

public class StartFromUriActivity extends Activity {
    /**
     * Assigned only in the OK handler, which is also the only place the put helpers are called.
     */
    private SecurePreferences settings;

    private void putBooleanSetting(int id,Boolean value){
        settings.putBoolean(getString(id),value, SecurePreferences.CommitMode.Apply);
    }
    private void putStringSetting(int id,String value){
        settings.putString2(getString(id),value, SecurePreferences.CommitMode.Apply);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        if (uri != null) {
           if (uri.toString().contains("ci11"))
           {
               Intent intent = new Intent(this,LinphoneActivity.class);
               intent.setData(uri);
               startActivity(intent);
           }
           else {
               // A link can come from any app or page, so its settings are applied only once the
               // user confirms them; the screen closes when the dialog does.
               new AlertDialog.Builder(this).setMessage(R.string.link_settings_confirm)
                       .setNegativeButton(android.R.string.cancel, null)
                       .setOnDismissListener(dialog -> finish())
                       .setPositiveButton(android.R.string.ok, (dialog, which) -> {
               settings = WorldPhone.getInstance().getPreferences();
               String username = uri.getQueryParameter("extension");
               String server_ip = uri.getQueryParameter("gan_ip");
               String hlr = uri.getQueryParameter("hlr");
               String mobile = uri.getQueryParameter("mobile");
               String userId = uri.getQueryParameter("user_id");
               String inviteUId = uri.getQueryParameter("invite_uid");
               String rsiEnabled = uri.getQueryParameter("remoteSignInEnabled");

               // The IMSI is set straight on the active account instead of being stored. A
               // NullPointerException here is ignored, so the other settings are still saved.
               try {
                   String imsi = uri.getQueryParameter("imsi_preference");
                   if (imsi != null) {
                       WorldPhone.getInstance().getActiveAccount().setImsi(imsi);
                   }
               }catch (NullPointerException ex){}

               // Stores text rather than a boolean, based only on whether the extension parameter
               // is present.
               if (username == null){
                   putStringSetting(R.string.pref_cookies_found, "false");
               }
               else{
                   putStringSetting(R.string.pref_cookies_found, "true");
               }
               // getQueryParameter gives null for a missing parameter, and that null is passed on
               // to putString2 as it is.
               putStringSetting(R.string.pref_username_key, username);
               putStringSetting(R.string.pref_digestuser_key, userId);
               putStringSetting(R.string.pref_mobile_key, mobile);
               putStringSetting(R.string.pref_server_ip_key, server_ip);
               putStringSetting(R.string.pref_hlr_key, hlr);
               putStringSetting(R.string.pref_invite_uid,inviteUId);
               // Remote sign-in stays on unless the parameter is exactly "false", so a missing
               // value counts as true.
               putBooleanSetting(R.string.pref_rsi_enabled_key, !"false".equals(rsiEnabled));
               Intent newIntent = new Intent(StartFromUriActivity.this, LinphoneActivity.class);
               // CLEAR_TOP with SINGLE_TOP reuses a running LinphoneActivity and removes anything
               // above it, instead of stacking a second copy.
               newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
               startActivity(newIntent);
                       }).show();
               // Returning skips the finish below while the dialog is up, and the dismiss listener
               // finishes the activity instead.
               return;
           }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
