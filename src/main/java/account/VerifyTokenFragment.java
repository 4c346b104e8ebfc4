/*
 * Runs the SMS verification step of sign-up. The entered code is sent with the notification token
 * in a VerifyToken request, and onVerified either hands the account result to the host or shows an
 * error on the screen. While the fragment is resumed, a Runnable on the base class's handler
 * checks WorldPhone's pending target every second and copies it into an empty field; onResume
 * starts this check and onPause removes it. Resend and voice requests go through the Norwood
 * client and report back through CodeSent.
 */
package account;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talradex.WorldPhone;
import com.talradex.client.NorwoodClient;
import com.talradex.worldphone.R;

import api.BaseRequest;
import api.VerifyToken;

import auth.AccountResult;

import responses.VerifyTokenResponse;

/**
 * Takes the code of the sign-up SMS and checks it with the server. A code that SmsListener caught
 * (WorldPhone's pending target) fills the field by itself. The verified account goes to the host's
 * VerifyListener; "change number" goes back to the number entry. Without the SMS, the code can be
 * sent again or read out by a call.
 */
public class VerifyTokenFragment extends SignUpBaseFragment {

  /** How often the field looks for a code that SmsListener caught. */
  private static final long PENDING_TARGET_POLL_MS = 1000;

  /**
   * Set from the host in onAttach and cleared in onDetach, so it is null while the fragment is
   * detached.
   */
  VerifyListener listener;
  private String registrationCode;
  private EditText tokenEdit;
  private TextView errorMessage;
  private ProgressDialog progressDialog;

  /**
   * Fills the field only when it is empty, so a code the user has typed is not overwritten; it
   * keeps rescheduling itself until onPause removes it.
   */
  private final Runnable fillPendingTarget = new Runnable() {
    @Override
    public void run() {
      String code = WorldPhone.getInstance().getPendingTarget();
      if (!code.isEmpty() && tokenEdit != null && tokenEdit.getText().toString().trim().isEmpty()) {
        tokenEdit.setText(code);
      }
      handler.postDelayed(this, PENDING_TARGET_POLL_MS);
    }
  };

  public interface VerifyListener {
    void onAccountReady(AccountResult accountResult);
    void toggleSignUpFragment();
  }

  public VerifyTokenFragment() {
    // Required empty public constructor
  }

  /**
   * A registration code given here pre-fills the field when the view is built.
   */
  public static VerifyTokenFragment newInstance(String mobileNumber, String macAddress, String registrationCode) {
    VerifyTokenFragment fragment = new VerifyTokenFragment();
    Bundle args = new Bundle();
    args.putString("mobile_number", mobileNumber);
    args.putString("mac", macAddress);
    args.putString("registration_code", registrationCode);
    fragment.setArguments(args);
    return fragment;
  }

  private void submitToken() {
    String token = tokenEdit.getText().toString().trim();
    // An empty code is rejected on the device without sending a request.
    if (token.isEmpty()) {
      errorMessage.setText(getString(R.string.verify_error_empty_code));
      errorMessage.setVisibility(View.VISIBLE);
      return;
    }
    errorMessage.setVisibility(View.GONE);
    progressDialog.setMessage(getString(R.string.verify_requesting));
    progressDialog.show();
    // The outcome comes back to onVerified through the callback.
    new VerifyToken(token, getNotificationToken(), (status, response) -> onVerified(status, response));
  }

  private void onVerified(BaseRequest.Status status, responses.Response response) {
    // Dismissed first in every outcome, because the dialog cannot be cancelled by the user.
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    // Success needs both the status and a response; the response is then read as a
    // VerifyTokenResponse.
    if (status == BaseRequest.Status.Success && response != null) {
      // A code that was used is not offered again.
      WorldPhone.getInstance().setPendingTarget("");
      if (listener != null) {
        listener.onAccountReady(((VerifyTokenResponse) response).getAccountResult());
      }
    } else if (isAdded()) {
      // Unauthorised means the server rejected the code itself; any other failure gets the general
      // message.
      errorMessage.setText(getString(status == BaseRequest.Status.Unauthorised ? R.string.verify_error_wrong_code : R.string.verify_error));
      errorMessage.setVisibility(View.VISIBLE);
    }
  }

  /** When no SMS comes: a new code by SMS, or the code read out by a call; the reply shows on this screen. */
  private class CodeSent implements NorwoodClient.SimpleCallback {
    /**
     * String resource shown as a toast on success; it tells the SMS resend apart from the voice
     * call.
     */
    private final int sentMessage;

    CodeSent(int sentMessage) {
      this.sentMessage = sentMessage;
    }

    @Override
    public void onSuccess2() {
      // The callback can arrive after the fragment has been removed; isAdded skips the views then.
      if (isAdded()) {
        errorMessage.setVisibility(View.GONE);
        Toast.makeText(getContext(), sentMessage, Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public void onFailure(Throwable t) {
      if (isAdded()) {
        errorMessage.setText(getString(R.string.verify_error_code_not_sent));
        errorMessage.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement VerifyListener.
    listener = (VerifyListener) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mobileNumber = getArguments().getString("mobile_number");
      mac = getArguments().getString("mac");
      registrationCode = getArguments().getString("registration_code");
    }
    // Not cancellable, so it stays up until onVerified or onPause dismisses it.
    progressDialog = new ProgressDialog(getContext());
    progressDialog.setCancelable(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_verify_token, container, false);
    tokenEdit = (EditText) view.findViewById(R.id.token);
    errorMessage = (TextView) view.findViewById(R.id.error_message);
    ((TextView) view.findViewById(R.id.verify_sent_to)).setText(getString(R.string.verify_sent_to, mobileNumber == null ? "" : mobileNumber));
    // A code from the arguments pre-fills the field, and the polling check then leaves it alone
    // because the field is no longer empty.
    if (registrationCode != null) {
      tokenEdit.setText(registrationCode);
    }
    view.findViewById(R.id.verify).setOnClickListener(v -> submitToken());
    view.findViewById(R.id.change_number).setOnClickListener(v -> listener.toggleSignUpFragment());
    view.findViewById(R.id.resend_code).setOnClickListener(v -> WorldPhone.getInstance().getNorwoodClient().resendVerificationToken(new CodeSent(R.string.verify_code_resent)));
    view.findViewById(R.id.voice_code).setOnClickListener(v -> WorldPhone.getInstance().getNorwoodClient().requestVoiceVerification(new CodeSent(R.string.verify_code_calling)));
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The first check runs right away, not after a one-second delay.
    handler.post(fillPendingTarget);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the polling check and drops the dialog so neither stays active after the screen is
    // left.
    handler.removeCallbacks(fillPendingTarget);
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }
}
