/*
 * Receives the server's answer to a sign-up SMS request made by SignUpFragment. On success it
 * closes the progress dialog and, if a listener is attached, hands it the requested E.164 number
 * and the response. On failure it logs the error, closes the dialog and shows an error message.
 */
package account;

import android.view.View;
import android.widget.TextView;

import com.talradex.client.NorwoodClient;
import com.talradex.model.APIModels;
import com.talradex.worldphone.R;

import logging.Logger;

class SignUpSmsCallback implements NorwoodClient.ResultCallback<APIModels.SignupResponse> {

  final String phoneNumber;
  final SignUpFragment fragment;
  final TextView errorView;

  SignUpSmsCallback(SignUpFragment fragment, String phoneNumber, TextView errorView) {
    this.fragment = fragment;
    this.phoneNumber = phoneNumber;
    this.errorView = errorView;
  }

  @Override
  public void onSuccess(APIModels.SignupResponse response) {
    fragment.dismissProgress();
    if (fragment.listener != null) {
      fragment.listener.onSignupSent(phoneNumber, response);
    }
  }

  @Override
  public void onFailure(Throwable e) {
    Logger.error("SignUpFragment", "Error requesting sign-up SMS.", e);
    fragment.dismissProgress();
    // getString needs the fragment attached to a context, so the error is shown only while the
    // fragment is added.
    if (fragment.isAdded()) {
      errorView.setText(fragment.getString(R.string.sign_up_error_sign_up));
      errorView.setVisibility(View.VISIBLE);
    }
  }
}
