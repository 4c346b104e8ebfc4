/*
 * Screen where the user enters a mobile number, either to request a sign-up SMS or to change an
 * existing account's number. The field is prefilled with the known number or the SIM country's
 * calling code, and it is formatted as the user types. On submit, submitPhoneNumber normalizes the
 * text, checks it with libphonenumber and formats it as E.164. When mobileNumber is null or empty
 * it calls signUp with a SignUpSmsCallback; otherwise it calls changeMobileNumber with a
 * ChangeNumberCallback. Both callbacks reach back into this fragment's dismissProgress and
 * listener. The host context must implement SignUpListener.
 */
package account;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talradex.WorldPhone;
import com.talradex.helpers.CountryCallingCodes;
import com.talradex.model.APIModels;
import com.talradex.worldphone.R;

import logging.Logger;

import org.linphone.mediastream.Version;

public class SignUpFragment extends SignUpBaseFragment {

  private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
  private ProgressDialog progressDialog;
  private EditText phoneEdit;
  /**
   * Package-visible so the callbacks can use it. It is set in onAttach and cleared in onDetach, so
   * users check it for null.
   */
  SignUpListener listener;

  final void dismissProgress() {
    // Copes with a dialog that was never shown or is already gone, since onPause and both
    // callbacks call this.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  private void showProgress(String message) {
    progressDialog.setMessage(message);
    progressDialog.show();
  }

  private String getSimCallingCode() {
    final TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    final String simCountry = tm.getSimCountryIso();
    // Maps the SIM's ISO country code to a calling code. The caller treats a null result as
    // nothing to prefill.
    return CountryCallingCodes.getCallingCode(getContext(), simCountry);
  }

  private void submitPhoneNumber(final EditText phoneEdit, final TextView errorMessage, final Button submit, View anchor) {
    String number = phoneEdit.getText().toString();

    // Turns an international 00 prefix into +, so 00441234567890 becomes +441234567890, and writes
    // the result back to the field.
    if (number.startsWith("00")) {
      number = "+" + number.substring(2);
      phoneEdit.setText(number);
    }

    final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
    // Moves focus to the root view so the field loses focus once the keyboard is hidden.
    anchor.getRootView().requestFocus();

    boolean isValid = true;
    PhoneNumber phoneNumber = null;
    try {
      // With a null default region, only numbers written with a leading + can parse. Anything else
      // throws and is reported as invalid.
      phoneNumber= phoneUtil.parse(number, null);
      isValid = phoneUtil.isValidNumber(phoneNumber);
    } catch (NumberParseException e) {
      isValid = false;
    }

    if (isValid) {
      errorMessage.setVisibility(View.GONE);

      if (phoneNumber != null) {
        final String e164Number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        // Taken before the request so that ChangeNumberCallback measures its delay from when the
        // user submitted.
        final long startTime = System.currentTimeMillis();
        PackageInfo pInfo = null;
        try {
          pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
        }
        // An empty version string is sent if the package info can't be read.
        final String version = (pInfo != null) ? pInfo.versionName : "";
        // A known number makes this a number change; without one it is a new sign-up.
        // ChangeNumberCallback clears mobileNumber on failure, so its resubmit takes the sign-up
        // branch.
        if ((mobileNumber == null) || mobileNumber.isEmpty()) {
          showProgress(getString(R.string.sign_up_requesting));
          final String deviceToken = getNotificationToken();
          client.signUp(
            imsi,
            e164Number,
            version,
            mac,
            deviceToken,
            new SignUpSmsCallback(this, e164Number, errorMessage));
        }
        else {
          showProgress(getString(R.string.sign_up_requesting));
          client.changeMobileNumber(
            mobileNumber,
            e164Number,
            version,
            new ChangeNumberCallback(this, e164Number, startTime, errorMessage, submit));
        }

      }
    } else {
      Logger.debug("SignUpFragment", "User entered invalid phone number: " + number);
      errorMessage.setText(getString(R.string.sign_up_error_invalid_number));
      errorMessage.setVisibility(View.VISIBLE);
    }
  }

  public interface SignUpListener {
    void onSignupSent(String requestedNumber, APIModels.SignupResponse response);
    void onNumberChanged(String oldNumber, String newNumber);
  }

  public SignUpFragment() {
    // Required empty public constructor
  }

  public static SignUpFragment newInstance(String imsi, String macAddress, String mobileNumber) {
    SignUpFragment fragment = new SignUpFragment();
    Bundle args = new Bundle();
    args.putString("imsi", imsi);
    args.putString("mac", macAddress);
    args.putString("mobile_number", mobileNumber);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Throws ClassCastException if the host does not implement SignUpListener.
    listener = (SignUpListener)context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      imsi = getArguments().getString("imsi");
      mac = getArguments().getString("mac");
      mobileNumber = getArguments().getString("mobile_number");
    }

    progressDialog = new ProgressDialog(getContext());
    // Not cancelable, so the user can't dismiss it while a request runs. Only the callbacks and
    // onPause close it.
    progressDialog.setCancelable(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

    final EditText phoneEdit = (EditText)view.findViewById(R.id.mobile_number);
    final Button submit = (Button)view.findViewById(R.id.submit);
    final TextView errorMessage = (TextView)view.findViewById(R.id.error_message);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      phoneEdit.setBackgroundResource(R.drawable.edit_text_grey_border);
    }
    phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    this.phoneEdit = phoneEdit;

    // Auto show keyboard
    ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
      InputMethodManager.SHOW_FORCED, 0);

    // On old API levels, show the keyboard again when the field is tapped
    if (Version.sdkStrictlyBelow(Version.API11_HONEYCOMB_30)) {
      phoneEdit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          InputMethodManager inputMethodManager = (InputMethodManager)
            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
      });
    }

    // Prefill order: the known number first, otherwise + and the SIM's calling code (for example
    // +44), otherwise leave the field as it is.
    if (mobileNumber != null && !mobileNumber.isEmpty()) {
      phoneEdit.setText(mobileNumber);
    }
    else {
      String simCallingCode = getSimCallingCode();
      if (simCallingCode != null) {
        phoneEdit.setText(String.format("+%s", simCallingCode));
      }
    }
    // Puts the cursor after any prefilled text so typing continues the number.
    phoneEdit.setSelection(phoneEdit.getText().length());

    // The clicked button becomes the anchor for hiding the keyboard. ChangeNumberCallback fires
    // this same listener through callOnClick.
    submit.setOnClickListener(view1 -> submitPhoneNumber(phoneEdit, errorMessage, submit, view1));
    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (phoneEdit != null) {
      showKeyboard(false, phoneEdit);
    }
    // Closes the dialog with the paused screen. A callback arriving later calls dismissProgress
    // again, which then finds nothing showing.
    dismissProgress();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Loads the primary number when no argument supplied one. If that number is non-empty, a later
    // submit becomes a number change.
    if (mobileNumber == null) {
      mobileNumber = com.talradex.WorldPhone.getInstance().getNumberManager().getPrimaryNumber();
    }
    if (phoneEdit != null) {
      showKeyboard(true, phoneEdit);
    }
  }
}
