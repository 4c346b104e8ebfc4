/*
 * Runs a phone dialer screen. It connects the inflated number pad, erase button and call button to
 * one address field, which every other path also writes into: saved state, launch arguments, dial
 * links, the clipboard and speech results. It also keeps the add-contact button and the call
 * button color in step with the call count and registration state. The clearOnResume flag ties
 * these paths to the lifecycle: any path that puts an address in the field sets it false, so the
 * next onResume keeps the text instead of blanking it. The static registered flag outlives each
 * fragment object and is reapplied in onCreateView and onResume.
 */
package account;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talradex.GanymedeManager;
import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.activities.InCallActivity;
import com.talradex.activities.LinphoneActivity;
import com.talradex.helpers.SecurePreferences;
import com.talradex.services.LinphoneService;
import com.talradex.ui.AddressAware;
import com.talradex.ui.AddressText;
import com.talradex.ui.CallButton;
import com.talradex.ui.EraseButton;
import com.talradex.worldphone.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.Timer;
import java.util.TimerTask;

import navigation.MainTab;

import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

public class DialerFragment extends Fragment implements CallButton.IDialerHandler, CallButton.RequestSpeechRecognitionListener {
    /**
     * Points to the fragment whose view was most recently created in onCreateView.
     */
    private static DialerFragment instance;
    private ImageView addContactButton;
    private View.OnClickListener addContactListener;
    /**
     * Static, so the last value passed to applyRegistered is shared by all instances and reapplied
     * when a new view is built.
     */
    private static boolean registered;
    private AddressText addressField;
    private CallButton callButton;
    private TextView callDestinationView;
    /**
     * When true, the next onResume blanks the field. onPause, a restored address, a dial link and
     * launch arguments set it false, and onResume sets it back to true after skipping one clear.
     */
    private boolean clearOnResume = true;
    /**
     * Limits the plan-expiry toast to once per fragment object; nothing resets it.
     */
    private boolean planExpiredShown = false;
    private boolean unusedFlag = true;
    /**
     * Inner bundle that onCreate unwraps from the "bundleArgs" key written by newInstance; null
     * when the fragment has no arguments.
     */
    private Bundle argumentBundle = null;

    /**
     * Copies the field's full, untrimmed text as a plain text clip with an empty label.
     */
    private void copyAddressToClipboard()
    {
        /* Gets a handle to the clipboard service. */
        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Creates a new text clip to put on the clipboard
        ClipData clip = ClipData.newPlainText("", addressField.getText().toString());
        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip);
    }
    /**
     * Offers paste or copy in a dialog that closes itself after three seconds. Returning true
     * marks the long press as consumed.
     */
    private boolean showClipboardDialog(View view)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT).setPositiveButton("PASTE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                pasteFromClipboard();
            }
        }).setNegativeButton("COPY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                copyAddressToClipboard();
            }
        });
        dialogBuilder.setCancelable(true);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // A new Timer is made for each dialog, and its single task runs on the timer's own
        // background thread.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                dialog.dismiss(); // when the task active then close the dialog
                t.cancel(); // also just stop the timer thread
            }
        }, 3000); // after 3 second (or 3000 miliseconds), the task will be active.
        return true;
    }

    /**
     * Nests the caller's bundle under "bundleArgs" rather than using it as the arguments directly.
     * onCreate unwraps it, and onCreateView reads SipUri, DisplayName and PhotoUri from it. A null
     * args gives a null inner bundle, so the field is not prefilled.
     */
    public static DialerFragment newInstance(Bundle args)
    {

        final DialerFragment dialerFragment = new DialerFragment();
        final Bundle bundle = new Bundle();
        bundle.putBundle("bundleArgs",args);
        dialerFragment.setArguments(bundle);
        return dialerFragment;
    }

    /**
     * Replaces the whole field with the clip text, but only when every character is a digit, '+'
     * or whitespace. For example, "+1 555 0100" is pasted, while "555-0100" fails on the hyphen,
     * shows a toast and leaves the field unchanged. An empty clip text passes the check and
     * empties the field.
     */
    private void pasteFromClipboard() {
        /*
         * Gets a handle to the clipboard service.
         */
        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        Boolean valid = true;

        if (!clipboard.hasPrimaryClip()) {
            Toast.makeText(getActivity().getApplicationContext(), "Nothing to paste!", Toast.LENGTH_LONG).show();
        } else {
            ClipData clip = clipboard.getPrimaryClip();

            // A URI or intent clip has no text; its text form is checked like any other.
            String data = clip.getItemAt(0).coerceToText(getActivity()).toString();
            // only digits, '+' and whitespace are accepted
            for(int i = 0; i < data.length(); i++)
            {
                char myChar = data.charAt(i);
                if(!Character.isDigit(myChar) && myChar != '+' && !Character.isWhitespace(myChar))
                {
                    valid = false;
                    break;
                }
            }
            if(!valid)
                Toast.makeText(getActivity().getApplicationContext(), "Can't paste, it's not valid number!", Toast.LENGTH_LONG).show();
            else
                addressField.setText(data);
        }
    }

    /**
     * Replays the saved address through the shared as-you-type formatter one character at a time,
     * so the restored text is formatted the same way as typed input. It returns true and
     * suppresses the next onResume clear only when a saved address exists. The formatter is
     * cleared even when none is found.
     */
    private boolean restoreSavedAddress(Bundle savedInstanceState)
    {
        if(savedInstanceState != null)
        {
            String oldAddressStr = (String)savedInstanceState.getSerializable("saved_address");
            AsYouTypeFormatter formatter = GanymedeManager.getInstance().getAsYouTypeFormatter();
            // Clearing first drops digits left over from earlier input, which would otherwise
            // prefix the replayed number.
            formatter.clear();

            if(oldAddressStr != null)
            {
                String formatted = "";
                for(int i = 0; i < oldAddressStr.length(); i++)
                {
                    // Each call returns the whole formatted string so far, so keeping the last
                    // result is enough.
                    formatted = formatter.inputDigit(oldAddressStr.charAt(i));

                }
                // formatted holds the formatter output after the last character. An empty saved
                // string leaves it empty and empties the field.
                addressField.getEditableText().replace(0,addressField.length(), formatted);
                clearOnResume = false;
                return true;
            }
            else
            {
                return false;
            }
        }
        else
            return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(LinphoneActivity.isInstanceCreated()) {
            LinphoneActivity.getInstance().setDialerFragment(this);
        }
    }

    /**
     * Does nothing when the button or the state is null. If the button throws on the given state,
     * it falls back to the in-progress color.
     */
    private void updateCallButtonColor(LinphoneCore.RegistrationState state)
    {
        if (callButton != null && state != null) {
            try {
                callButton.setDefaultColor(state);
            } catch(Exception e) {
                callButton.setDefaultColor(LinphoneCore.RegistrationState.RegistrationProgress);
            }
        }
    }

    /**
     * Enabled while any call is active or the field holds non-blank text. The single space that
     * onResume writes counts as blank after trimming.
     */
    public void updateAddContactState()
    {
        addContactButton.setEnabled(LinphoneManager.getLc().getCallsNb() > 0 || !addressField.getText().toString().trim().isEmpty());
    }
    /**
     * Fills the field from an incoming link, then asks for confirmation before calling. An imto
     * link becomes "sip:" plus its last path segment, so a path ending in "user1" gives
     * "sip:user1". Call, sip and tel links, and unknown schemes after a log entry, use the
     * scheme-specific part, so "tel:+15550100" gives "+15550100". Before onCreateView the field is
     * null, so the intent is left untouched.
     */
    public void handleDialIntent(Intent intent) {
        if (intent != null && intent.getData() != null && addressField != null) {
            String scheme = intent.getData().getScheme();
            // These are prefix tests, so a scheme such as "sips" takes the sip branch.
            if (scheme.startsWith("imto")) {
                addressField.setText("sip:" + intent.getData().getLastPathSegment());
            } else if (scheme.startsWith("call") || scheme.startsWith("sip") || scheme.startsWith("tel")) {
                addressField.setText(intent.getData().getSchemeSpecificPart());
            } else {
                Log.e("Unknown scheme: ", scheme);
                addressField.setText(intent.getData().getSchemeSpecificPart());
            }
            addressField.clearDisplayedName();
            addressField.clearContactName();
            clearOnResume = false;

            // Clearing the data stops the same intent from being handled again if it is passed in
            // a second time.
            intent.setData(null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(addressField.getContext(), AlertDialog.THEME_HOLO_LIGHT)
                    .setMessage(addressField.getText().toString())
                    .setPositiveButton("CALL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Passes the field itself, so the call uses whatever the field holds
                            // when CALL is pressed.
                            LinphoneManager.getInstance().newOutgoingCall(addressField);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
            dialogBuilder.setCancelable(true);
            dialogBuilder.create().show();
        }
    }

    public void onRegistrationStateChanged(LinphoneCore.RegistrationState state)
    {
        updateCallButtonColor(state);
    }

    /**
     * Stores the flag even when the core is unavailable, so a later call can reapply it. The
     * flag's value does not change the button: the button is enabled with its listener, then
     * updateAddContactState sets its final enabled state.
     */
    public void applyRegistered(boolean state)
    {
        registered = state;
        if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null)
            return;

        if(addContactButton != null)
        {
            addContactButton.setEnabled(true);
            addContactButton.setImageResource(R.drawable.add_contact);
            addContactButton.setOnClickListener(addContactListener);

            updateAddContactState();
        }
    }

    /**
     * Shows the call-button tooltip once: the "cbtt" preference is set after the first showing. A
     * NullPointerException along the way is swallowed, so onCreateView still returns its view.
     */
    public  void showToolTip()
    {
        try
        {
        if(getActivity() != null && callButton != null && WorldPhone.getInstance() != null && !WorldPhone.getInstance().getPreferences().getBoolean2("cbtt", false)) {
            Tooltip.make(getActivity(),
                    new Tooltip.Builder(101)
                            .anchor(callButton, Tooltip.Gravity.TOP)
                            .closePolicy(new Tooltip.ClosePolicy()
                                    .insidePolicy(true, false)
                                    .outsidePolicy(true, false), 10000)
                            .activateDelay(1000)
                            .typeface(Typeface.create("sans-serif-light", Typeface.NORMAL))
                            .text(getActivity().getString(R.string.tool_tip_call_button))
                            .maxWidth(1000)
                            .withArrow(true)
                            .withOverlay(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .build()
            ).show();
            WorldPhone.getInstance().getPreferences().putBoolean("cbtt", true, SecurePreferences.CommitMode.Apply);
        }
        }catch(NullPointerException e)
        {

        }
    }

    /**
     * Trimmed, so the single space that onResume leaves yields an empty number.
     */
    @Override
    public String getCallingNumber() {
        return addressField.getText().toString().trim();
    }



    /**
     * Forwards every result that has extras to the call button without checking the request code,
     * including the 999 speech request started in startVoiceRecognition.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(data != null && data.getExtras() != null) {
            Bundle b = data.getExtras();
            if (callButton != null)
                callButton.processResults(b);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //retrieve argument bundle passed to newInstance.
        if(getArguments() != null )
        argumentBundle = getArguments().getBundle("bundleArgs");

    }

    /**
     * Builds the view and connects the call button, erase button and number pad to the same
     * address field. The order at the end matters: saved state is restored first and launch
     * arguments then overwrite the field, so arguments win when both exist. Both paths set
     * clearOnResume false, so the following onResume keeps the text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;

        View view = inflater.inflate(R.layout.dialer, container, false);

        callButton = (CallButton) view.findViewById(R.id.Call );

        callButton.setDialerHandler(this);

        callDestinationView = (TextView)view.findViewById(R.id.call_destination );

        addressField = (AddressText)view.findViewById(R.id.Adress);
        addressField.setDialerFragment(this);
        addressField.setCallDestinationDisplay(callDestinationView);
        addressField.setContactNameDisplay((TextView)view.findViewById(R.id.contact_name));
        addressField.setWorldPhoneStatusDisplay((TextView)view.findViewById(R.id.world_phone_status));

        EraseButton eraseButton = (EraseButton)view.findViewById(R.id.Erase);
        eraseButton.setAddressWidget(addressField);

        callButton.setAddressWidget(addressField);

        try
        {
            // The service may not be running yet. The RuntimeException is ignored and the button
            // keeps its default color.
            updateCallButtonColor(LinphoneService.getInstance().getRegistrationState());
        }
        catch (RuntimeException exception){}


        AddressAware numpad = (AddressAware) view.findViewById(R.id.Dialer);
        // The number pad is optional in the layout.
        if (numpad != null)
        {
            numpad.setAddressWidget(addressField);
        }

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return showClipboardDialog(view);
            }
        });
        addressField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return showClipboardDialog(view);
            }
        });

        addContactButton = (ImageView) view.findViewById(R.id.addContact);
        addContactListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneActivity.getInstance().editContact(addressField.getText().toString().trim());
            }
        };
        // Starts disabled only when the activity exists and a call is active. The applyRegistered
        // call below recomputes this when the core is available.
        addContactButton.setEnabled(!LinphoneActivity.isInstanceCreated() || (LinphoneManager.getLc().getCallsNb() <= 0));


        applyRegistered(registered);
        restoreSavedAddress(savedInstanceState);
        if(argumentBundle != null)
        {
            clearOnResume = false;
            String sipUri = argumentBundle.getString("SipUri");
            String dName = argumentBundle.getString("DisplayName");
            String  pUri = argumentBundle.getString("PhotoUri");


            addressField.setText(sipUri);


            if(dName != null )
                    addressField.setDisplayedName(dName);

            if(pUri != null)
                addressField.setPictureUri(Uri.parse(pUri));

        }

        showToolTip();
        return view;
    }

    /**
     * Because onResume re-arms the flag, a pause always makes the following resume keep the
     * field's text. The call button's progress display is dismissed as well.
     */
    @Override
    public void onPause() {
        super.onPause();
        clearOnResume = false;

        if(callButton != null) {
            callButton.dismissProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // While calls are active and no in-call screen is idle, the activity refreshes the dialer,
        // and the field, tab and add-contact state are left as they are.
        if (lc != null && lc.getCallsNb() > 0 && (InCallActivity.getInstance() == null || (InCallActivity.getInstance() != null && !InCallActivity.getInstance().isIdle()))) {
            LinphoneActivity.getInstance().refreshDialer();
        }
        else
        {
            if(LinphoneActivity.isInstanceCreated())
            {
                LinphoneActivity.getInstance().setCurrentPage(MainTab.DIALER);
                LinphoneActivity.getInstance().setDialerFragment(this);
            }

            if(clearOnResume)
            {
                // Blanks the field with a single space rather than an empty string; trimmed
                // readers treat it as empty. Clearing the formatter makes the next typed digit
                // start a new number.
                addressField.setText(" ");
                GanymedeManager.getInstance().getAsYouTypeFormatter().clear();
            }
            else
            {
                // Skips this one clear and re-arms it for the next resume.
                clearOnResume = true;
            }

            applyRegistered(registered);
        }

        if (WorldPhone.getInstance().getProductCatalog().hasLoggedExpiry() && !planExpiredShown)
        {
            planExpiredShown = true;
            Toast.makeText(getActivity().getApplicationContext(), "Your World Phone Ultimate plan has expired", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saved trimmed under "saved_address", the key that restoreSavedAddress reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState ) {
        super.onSaveInstanceState(outState);

        if(addressField != null && outState != null) {
            outState.putSerializable("saved_address", addressField.getText().toString().trim());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pushes the current registration state to the activity's UI once both the activity and
        // the service are available.
        if(LinphoneActivity.getInstance() != null && LinphoneService.isReady()) {
            LinphoneActivity.getInstance().updateRegistrationUi(LinphoneService.getInstance().getRegistrationState());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }
    /**
     * Asks the speech recognizer for up to three English free-form results, with partial results.
     * The answer comes back through onActivityResult and goes to the call button.
     */
    @Override
    public void startVoiceRecognition() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, LinphoneActivity.getInstance().getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        startActivityForResult(intent, 999);
    }

}
