/*
 * Screen for leasing a number and for logging in to or registering an account. The two pick rows
 * open LeaseActivity, with the LOCAL extra set true for one row and false for the other. The
 * account part is driven by a RegistrationState held in state. setState is the one place that
 * changes it and the views. The left and right link texts move between START, LOGIN and SIGNUP.
 * logIn and register call the Norwood client and move the state on from their callbacks. onStart
 * logs in by itself when credentials are stored. Passwords leave this screen only as a
 * DigestHelper digest, and that digest is what gets stored.
 */
package account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talradex.WorldPhone;
import com.talradex.activities.LeaseActivity;
import com.talradex.client.NorwoodClient;
import com.talradex.worldphone.R;

import hashing.DigestHelper;

import java.nio.charset.Charset;

public class RegisterNumberFragment extends Fragment{

  private RelativeLayout registrationLayout;
  private LinearLayout loggedInLayout;
  private ProgressBar progressBar;
  private TextView infoText;
  private TextView leftText;
  private TextView rightText;
  private TextView passwordText;
  private LinearLayout emailLayout;
  private LinearLayout passwordLayout;
  private LinearLayout passwordRepeatLayout;
  private EditText emailEdit;
  private EditText passwordEdit;
  private EditText passwordRepeatEdit;
  private TextView loggedInUser;
  
  private ProgressDialog progressDialog;
  /**
   * Set only through setState, first in onStart. Both click handlers switch on it.
   */
  private RegistrationState state;

  /**
   * In START the screen offers a choice between logging in and signing up. LOGIN and SIGNUP show
   * the form. LOGGING_IN shows only the progress bar, and LOGGED_IN shows the signed-in user.
   */
  private enum RegistrationState {
    START,
    LOGIN,
    SIGNUP,
    LOGGED_IN,
    LOGGING_IN
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created once so that showProgress and dismissProgress always act on the same dialog.
    progressDialog = new ProgressDialog(getContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.register_number, container, false);

    RelativeLayout nearbyLayout = (RelativeLayout) rootView.findViewById(R.id.pick_nearby);
    nearbyLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getActivity(), LeaseActivity.class);
        intent.putExtra("LOCAL", true);
        startActivity(intent);
      }
    });
    
    RelativeLayout anyLayout = (RelativeLayout) rootView.findViewById(R.id.pick_any);
    anyLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getActivity(), LeaseActivity.class);
        intent.putExtra("LOCAL", false);
        startActivity(intent);

        // Only this row pops the back stack after starting the activity; the other row leaves this
        // fragment in place.
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

    registrationLayout = (RelativeLayout) rootView.findViewById(R.id.registration_layout);
    loggedInLayout = (LinearLayout) rootView.findViewById(R.id.logged_in_layout);
    progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
    infoText = (TextView) rootView.findViewById(R.id.registration_info);
    leftText = (TextView) rootView.findViewById(R.id.registration_left);
    rightText = (TextView) rootView.findViewById(R.id.registration_right);
    passwordText = (TextView) rootView.findViewById(R.id.registration_password);
    emailLayout = (LinearLayout) rootView.findViewById(R.id.email_layout);
    passwordLayout = (LinearLayout) rootView.findViewById(R.id.password_layout);
    passwordRepeatLayout = (LinearLayout) rootView.findViewById(R.id.password_repeat_layout);
    emailEdit = (EditText) rootView.findViewById(R.id.lease_registration_email);
    passwordEdit = (EditText) rootView.findViewById(R.id.registration_password_edit);
    passwordRepeatEdit = (EditText) rootView.findViewById(R.id.registration_password_repeat);
    loggedInUser = (TextView) rootView.findViewById(R.id.logged_in_user);

    // Gives both texts the default link colour so they read as clickable links.
    leftText.setTextColor(leftText.getLinkTextColors().getDefaultColor());
    rightText.setTextColor(rightText.getLinkTextColors().getDefaultColor());
    
    leftText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // From LOGIN the left text goes back to START, and from START or SIGNUP it switches to
        // LOGIN. In LOGGED_IN and LOGGING_IN it does nothing.
        switch(state) {
          case LOGIN:
            setState(RegistrationState.START);
            break;
          case START:
          case SIGNUP:
            setState(RegistrationState.LOGIN);
            break;
          default:
            return;
        }
      }
    });
    
    rightText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String emailAddress = emailEdit.getText().toString();
        // The digest is computed on every click, whatever the state. Only the digest is passed to
        // logIn or register, never the typed text.
        String password = DigestHelper.hasher().hashString(passwordEdit.getText(), Charset.defaultCharset())
          .toString();
        // In START the right text opens SIGNUP. In LOGIN it logs in with the form values. In
        // SIGNUP it registers, but only when validatePasswords accepts the typed entries.
        switch (state) {
          case START:
            setState(RegistrationState.SIGNUP);
            break;
          case LOGIN:
            logIn(emailAddress, password);
            break;
          case SIGNUP:
            if (validatePasswords()) {
              register(emailAddress, password);
            }
            break;
          default:
            return;
        }
      }
    });

    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    String emailAddress = WorldPhone.getInstance().getEmailAddress();
    // A stored email means an earlier login succeeded. The stored password is already the digest,
    // so it is passed on unchanged.
    if (emailAddress != null) {
      setState(RegistrationState.LOGGING_IN);
      String password = WorldPhone.getInstance().getPassword();
      logIn(emailAddress, password);
    }
    else {
      setState(RegistrationState.START);
    }
  }

  private void setState(RegistrationState state) {
    this.state = state;
    boolean loggedIn = state == RegistrationState.LOGGED_IN;
    boolean loggingIn = state == RegistrationState.LOGGING_IN;
    // Exactly one of the form, the signed-in panel and the progress bar is visible for each state.
    registrationLayout.setVisibility(loggingIn || loggedIn ? View.GONE : View.VISIBLE);
    loggedInLayout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    progressBar.setVisibility(loggingIn ? View.VISIBLE : View.GONE);

    // START hides the email and password rows. LOGIN and SIGNUP show them and swap the label
    // texts.
    switch (state) {
      case START:
        infoText.setText(getResources().getString(R.string.lease_registration_info_start));
        leftText.setText(getResources().getString(R.string.lease_registration_left_start));
        rightText.setText(getResources().getString(R.string.lease_registration_right_start));
        emailLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        break;
      case LOGIN:
        infoText.setText(getResources().getString(R.string.lease_registration_info_login));
        leftText.setText(getResources().getString(R.string.lease_registration_left_login));
        rightText.setText(getResources().getString(R.string.lease_registration_right_login));
        passwordText.setText(getResources().getString(R.string.password_login));
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        break;
      case SIGNUP:
        infoText.setText(getResources().getString(R.string.lease_registration_info_signup));
        leftText.setText(getResources().getString(R.string.lease_registration_left_signup));
        rightText.setText(getResources().getString(R.string.lease_registration_right_signup));
        passwordText.setText(getResources().getString(R.string.password_signup));
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        passwordRepeatLayout.setVisibility(View.VISIBLE);
        // Returns early so the repeat-password row stays visible. START and LOGIN break to the
        // line below, which hides that row. LOGGED_IN and LOGGING_IN leave the inner rows alone,
        // since the whole form is hidden.
        return;
      default:
        return;
    }

    passwordRepeatLayout.setVisibility(View.GONE);
  }

  private void showToast(String message) {
    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
  }

  private void showProgress(String message) {
    progressDialog.setMessage(message);
    progressDialog.show();
  }

  private void dismissProgress() {
    progressDialog.dismiss();
  }

  private void logIn(final String email, final String password) {
    showProgress(getString(R.string.lease_registration_logging_in));
    WorldPhone.getInstance().getNorwoodClient().loginUser(email, password, new NorwoodClient.SimpleCallback() {

      @Override
      public void onSuccess2() {
        dismissProgress();
        showToast(getString(R.string.lease_registration_logging_success));
        // Moving to LOGGED_IN also hides the progress bar that an automatic login from onStart
        // showed.
        setState(RegistrationState.LOGGED_IN);
        loggedInUser.setText(email);
        // Saving the email and digest here is what lets onStart log in without the form next time.
        WorldPhone.getInstance().setEmailAddress(email);
        WorldPhone.getInstance().setPassword(password);
      }

      @Override
      public void onFailure(Throwable e) {
        dismissProgress();
        showToast(getString(R.string.lease_registration_logging_fail));
        // A failed login from stored credentials leaves the spinner for the form.
        setState(RegistrationState.LOGIN);
        Log.e("RegisterNumberFragment", "Error logging in.", e);
      }
    });
  }

  private void register(String email, String password) {
    showProgress(getString(R.string.lease_registration_registering));
    WorldPhone.getInstance().getNorwoodClient().registerUser(email, password, new NorwoodClient.SimpleCallback() {

      @Override
      public void onSuccess2() {
        dismissProgress();
        showToast(getString(R.string.lease_registration_success));
        // After registering, the user lands on the login form. The email and password fields keep
        // their text, so a tap on the right text logs in with the same values.
        setState(RegistrationState.LOGIN);
      }

      @Override
      public void onFailure(Throwable e) {
        dismissProgress();
        showToast(getString(R.string.lease_registration_fail));
        // The state stays at SIGNUP so the user can correct the form and try again.
        Log.e("RegisterNumberFragment", "Error registering user.", e);
      }
    });
  }

  /**
   * Checks the typed text, before hashing. For example, "abc12" has five characters and is
   * rejected as too short. "abc123" passes the length check and must then equal the repeat field
   * exactly.
   */
  private boolean validatePasswords() {
    String password = passwordEdit.getText().toString();
    String passwordRepeat = passwordRepeatEdit.getText().toString();
    if (password.length() < 6) {
      showToast(getString(R.string.lease_registration_password_short));
      return false;
    }
    else if (!password.equals(passwordRepeat)) {
      showToast(getString(R.string.lease_registration_password_mismatch));
      return false;
    }
    return true;
  }
}
