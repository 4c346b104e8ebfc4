/*
 * Handles the server's reply to a mobile-number change that SignUpFragment started, holding the
 * requested E.164 number, the time the user submitted and the views to update. On success it
 * reports the old and new number to the fragment's listener, but no sooner than 20 seconds after
 * submit. On failure it shows an error and submits the form again.
 */
package account;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talradex.client.NorwoodClient;
import com.talradex.worldphone.R;

import logging.Logger;

class ChangeNumberCallback implements NorwoodClient.SimpleCallback {

  final String phoneNumber;
  final long startTime;
  final Button submitButton;
  final TextView errorView;
  final SignUpFragment fragment;

  ChangeNumberCallback(SignUpFragment fragment, String phoneNumber, long startTime, TextView errorView, Button submitButton) {
    this.fragment = fragment;
    this.phoneNumber = phoneNumber;
    this.startTime = startTime;
    this.errorView = errorView;
    this.submitButton = submitButton;
  }

  private void notifyChanged(String newNumber) {
    fragment.dismissProgress();
    if (fragment.listener != null) {
      // The old number is read from the fragment when the delayed call runs, not when the request
      // was made.
      fragment.listener.onNumberChanged(fragment.mobileNumber, newNumber);
    }
  }

  @Override
  public void onSuccess2() {
    // The listener call is delayed so that it lands at least 20000 ms after submit. For a reply
    // 3000 ms after submit, notifyChanged runs 17000 ms later.
    fragment.postAfterDelay(() -> notifyChanged(phoneNumber), startTime, 20000L);
  }

  @Override
  public void onFailure(Throwable e) {
    Logger.error("SignUpFragment", "Error changing mobile number.", e);
    fragment.dismissProgress();
    errorView.setText(fragment.getString(R.string.sign_up_error_change_number));
    errorView.setVisibility(View.VISIBLE);
    // After clearing, the submit click takes the signUp path with the same field text.
    fragment.mobileNumber = null;
    submitButton.callOnClick();
  }
}
