/*
 * Runs the sign-up flow in one fragment container, moving between a sign-up form and a
 * token-verification screen, and returns RESULT_OK once the new account has been connected.
 * onCreate picks the first screen from the stored "verifyToken" flag, so a relaunch after a signup
 * was sent opens at verification. The fragments call back into the listener methods. onSignupSent
 * saves the server's signup values and shows verification, and onNumberChanged does the same for a
 * new number. toggleSignUpFragment switches between the two screens, and onAccountReady stores the
 * credentials and connects on a background thread. The progress dialog is created in onCreate,
 * which must run before showProgressDialog.
 */
package com.talradex.activities;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talradex.GanymedeManager;
import com.talradex.WorldPhone;
import com.talradex.helpers.SecurePreferences;
import com.talradex.model.APIModels;
import com.talradex.worldphone.R;

import account.SignUpFragment;
import account.VerifyTokenFragment;
import account.SignUpBaseFragment;

import auth.AccountResult;

public class SignUpActivity extends AppCompatActivity implements SignUpFragment.SignUpListener,VerifyTokenFragment.VerifyListener {
    /**
     * Shared between showProgressDialog on the UI thread and the dismissal that completeSignUp
     * posts from its worker thread.
     */
    private ProgressDialog progressDialog;
    /**
     * Any exception from dismissing is swallowed, so a failure here never stops the activity from
     * finishing.
     */
    private void  dismissProgressDialog(){
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e){

        }
    }
    private void  showProgressDialog(String msg){
        progressDialog.setMessage(msg);
        progressDialog.show();
    }
    /**
     * Runs on the worker thread started by onAccountReady, because the connect call may block or
     * throw.
     */
    private void completeSignUp()
    {
        try {
            GanymedeManager.getInstance().connectToServer(WorldPhone.getInstance().getActiveAccount());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            runOnUiThread(()->dismissProgressDialog());
            setResult(RESULT_OK);
            finish();
        }
    }
    @Override
    public void onAccountReady(AccountResult accountResult) {
        // The id and token from the verification result must be on the active account before
        // completeSignUp connects with it.
        WorldPhone.getInstance().getActiveAccount().setAccountId(accountResult.getAccountId());
        WorldPhone.getInstance().getActiveAccount().setToken(accountResult.getAuthToken());
        // Reads the value onSignupSent stored, and falls back to 0 when no signup response was
        // saved.
        int signupIncentive = WorldPhone.getInstance().getPreferences().getInt2("signupIncentive", 0);
        WorldPhone.getInstance().getAccountModel().setBonusMinutes(signupIncentive);
        showProgressDialog(getString(R.string.completeing_sign_up));
        new Thread(()->completeSignUp()).start();
    }

    @Override
    public void onNumberChanged(String countryCode,String phoneNumber) {
        WorldPhone.getInstance().getNumberManager().setMobileNumber(phoneNumber);
        // Replaces the current screen with a fresh verification fragment and pushes it on the back
        // stack, so Back returns to the form. commitAllowingStateLoss lets the change go through
        // even after the activity's state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, VerifyTokenFragment.newInstance(WorldPhone.getInstance().getNumberManager().getPrimaryNumber(), WorldPhone.getInstance().getAndroidId(), WorldPhone.getInstance().getPendingTarget()), "verify_token").addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onSignupSent(String phoneNumber, APIModels.SignupResponse signupResponse) {
        WorldPhone.getInstance().getNumberManager().setMobileNumber(phoneNumber);
        SecurePreferences settings = WorldPhone.getInstance().getPreferences();
        // Every write before the last uses CommitMode.None, and only the final signupIncentive
        // write uses Apply. The verifyToken flag set here is what makes onCreate open verification
        // on a later launch.
        settings.putBoolean("verifyToken",true, SecurePreferences.CommitMode.None);
        settings.putString2("inviteText", signupResponse.inviteText, SecurePreferences.CommitMode.None);
        settings.putInt("perUserInviteBonus", signupResponse.perUserInviteBonus, SecurePreferences.CommitMode.None);
        settings.putInt("viralThreshold", signupResponse.viralThreshold, SecurePreferences.CommitMode.None);
        settings.putInt("viralUserInviteBonus", signupResponse.viralUserInviteBonus, SecurePreferences.CommitMode.None);
        settings.putString2("sharingText", signupResponse.sharingText, SecurePreferences.CommitMode.None);
        settings.putInt("sharingIncentive", signupResponse.sharingIncentive, SecurePreferences.CommitMode.None);
        settings.putString2("landingUrl", signupResponse.landingURL, SecurePreferences.CommitMode.None);
        settings.putInt("signupIncentive", signupResponse.signupIncentive, SecurePreferences.CommitMode.Apply);

        try {
            // A verification screen already shown, for example by onNumberChanged, is not added a
            // second time. An IllegalStateException from the transaction is ignored.
            if (getSupportFragmentManager().findFragmentByTag("verify_token") == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, VerifyTokenFragment.newInstance(WorldPhone.getInstance().getNumberManager().getPrimaryNumber(), WorldPhone.getInstance().getAndroidId(), WorldPhone.getInstance().getPendingTarget()), "verify_token").addToBackStack(null).commitAllowingStateLoss();
            }
        }catch (IllegalStateException ex){
        }


    }

    @Override
    public void toggleSignUpFragment() {
        // If the form is attached, popping the back stack returns to the screen below it.
        // Otherwise a new form is pushed, prefilled with the IMSI, device id and primary number.
        if(getSupportFragmentManager().findFragmentByTag("sign_up") != null){
            getSupportFragmentManager().popBackStackImmediate();
        }else{
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, SignUpFragment.newInstance(WorldPhone.getInstance().getActiveAccount().getImsi(),WorldPhone.getInstance().getAndroidId(),WorldPhone.getInstance().getNumberManager().getPrimaryNumber()), "sign_up").addToBackStack(null).commit();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // All setup depends on the layout containing the fragment container.
        if (findViewById(R.id.fragment_container) != null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            // On recreation the fragment manager restores the shown fragment itself, so adding one
            // here would duplicate it. The dialog is still rebuilt first because it is not
            // restored.
            if (savedInstanceState != null ) {
                return;
            }
            SignUpBaseFragment  fragment;
            String phoneNumber = WorldPhone.getInstance().getNumberManager().getPrimaryNumber();
            String deviceId = WorldPhone.getInstance().getAndroidId();
            boolean verifyToken = WorldPhone.getInstance().getPreferences().getBoolean2("verifyToken",false);
            String registrationCode = WorldPhone.getInstance().getPendingTarget();
            if (verifyToken ) {
                fragment = VerifyTokenFragment.newInstance(phoneNumber, deviceId,registrationCode);
            }else {
                fragment = SignUpFragment.newInstance(WorldPhone.getInstance().getActiveAccount().getImsi(), deviceId, phoneNumber);
            }
            // The tag matches the one looked up by onSignupSent and toggleSignUpFragment. This
            // first fragment is not put on the back stack, so Back from it leaves the activity.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, verifyToken ? "verify_token" : "sign_up").commit();
        }
    }
}
