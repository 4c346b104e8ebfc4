/*
 * Lists the session's saved payment methods in a full-screen, white, untitled dialog, either for
 * choosing one or for removing them, depending on the mode passed to newInstance. In Select mode,
 * expired accounts are marked and cannot be chosen, and picking an account reports it to the host
 * activity and closes the dialog. In Manage mode, a tap asks for confirmation, removes the account
 * and redraws the list, or closes the dialog and reports null once none remain. In a local
 * country, the add buttons open AddStripeAccountDialog through the platform fragment manager and
 * close this dialog.
 */
package account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.account.CardSaveRequest;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;
import com.talradex.worldphone.R;

import java.util.Calendar;
import java.util.Iterator;

import localization.Localizer;

public class StripeAccountSelectFragment extends DialogFragment {

    /**
     * These defaults apply when the arguments carry no mode.
     */
    private Consts.ContactAction mode = Consts.ContactAction.Select;
    /**
     * An empty message leaves the message view hidden.
     */
    private String message = "";

    // Layout
    private View rootView = null;

    // Listener
    private OnAccountSelectedListener listener;

    /* Interfaces */
    public interface OnAccountSelectedListener {
        /**
         * Receives null in Manage mode after the last account has been removed.
         */
        public void onAccountSelected(CardSaveRequest selectedAccount);
    }

    /**
     * The list is cleared first so this can run again after a deletion without duplicating rows.
     */
    private void populateAccounts() {
        ((LinearLayout)rootView.findViewById(R.id.lay_account_list)).removeAllViews();
        // The inflater comes from the system service because this also runs from dialog callbacks,
        // where onCreateView's inflater is not available.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Iterator<CardSaveRequest> accounts = WorldPhone.getInstance().getSessionStore().getAccounts().iterator();

        while(accounts.hasNext()) {
            final CardSaveRequest account = accounts.next();
            View accountView = inflater.inflate(R.layout.stripe_account_list_item, null, false);

            // Expiry only matters in Select mode, so expired accounts can still be removed in
            // Manage mode. A null expiry counts as not expired. For example, an expiry one day in
            // the past disables the button and turns the name red.
            if(account.getExpiry() != null && account.getExpiry().before(Calendar.getInstance().getTime()) && mode.equals(Consts.ContactAction.Select)) {
                // A click listener is still attached below, but a disabled button does not deliver
                // clicks.
                accountView.findViewById(R.id.btn_submit).setEnabled(false);
                TextView name = (TextView) accountView.findViewById(R.id.tv_account_name);
                name.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
            }

            // Button action

            accountView.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (mode) {
                        case Select:
                                // Want to communicate account details back here
                                if (listener != null) {
                                    // account is captured per loop pass, so each button reports
                                    // its own row.
                                    listener.onAccountSelected(account);
                                }
                                // The dialog closes even when no listener is attached.
                                dismiss();
                            break;
                        case Manage:
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(Localizer.localize(getActivity(), getActivity().getString(R.string.stripe_remove)))
                                    .setMessage(Localizer.localize(getActivity(), getActivity().getString(R.string.stripe_remove_payment_method)))
                                    .setCancelable(true)
                                    .setPositiveButton(getActivity().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The store is queried again after the removal to
                                            // decide between closing and redrawing.
                                            account.remove();

                                            // Close if no more accounts

                                            if(WorldPhone.getInstance().getSessionStore().getAccounts().size() == 0) {
                                                // The dialog is dismissed before the null result is
                                                // reported.
                                                dismiss();
                                                if(listener != null) {
                                                    listener.onAccountSelected(null);
                                                }
                                            } else {
                                                // Rebuilds the rows from the store, which now lacks
                                                // the removed account.
                                                populateAccounts(); // Repopulate
                                            }
                                        }
                                    })
                                    .setNegativeButton(getActivity().getString(R.string.button_setup_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing
                                        }
                                    }).show();
                            break;
                    }
                }
            });

            // Button text
            switch(mode) {
                // The button label follows the mode: "select" in Select mode and "remove" in
                // Manage mode.
                case Select:
                    ((Button)accountView.findViewById(R.id.btn_submit)).setText(getString(R.string.stripe_select));
                    break;
                case Manage:
                    ((Button)accountView.findViewById(R.id.btn_submit)).setText(getString(R.string.stripe_remove));
                    break;
            }


            // Card type (CC / ALIPAY)
            switch(account.getPaymentMethod()) {
                // A credit card's display name is inserted into a format string, while Alipay
                // shows the display name as is.
                case CreditCard:
                    ImageView icon = (ImageView) accountView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.cc);

                    TextView name = (TextView) accountView.findViewById(R.id.tv_account_name);
                    String nameFormat = String.format(getString(R.string.stripe_cc_format), account.getDisplayName(false));
                    name.setText(nameFormat);
                    break;
                case Alipay:
                    icon = (ImageView) accountView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.alipay);

                    name = (TextView) accountView.findViewById(R.id.tv_account_name);
                    nameFormat = account.getDisplayName(false);
                    name.setText(nameFormat);
                    break;
            }

            ((LinearLayout)rootView.findViewById(R.id.lay_account_list)).addView(accountView);
        }
    }

    /**
     * The mode is stored by name. Because a String is Serializable, putSerializable works here and
     * onCreate can read it back with getString.
     */
    public static StripeAccountSelectFragment newInstance(Consts.ContactAction mode) {
        StripeAccountSelectFragment fragment = new StripeAccountSelectFragment();

        // Pass in parameters
        Bundle args = new Bundle();
        args.putSerializable("fragmentMode", mode.name());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as newInstance, but also stores a message to show above the list.
     */
    public static StripeAccountSelectFragment newInstanceWithMessage(Consts.ContactAction mode, String message) {
        StripeAccountSelectFragment fragment = new StripeAccountSelectFragment();

        // Pass in parameters
        Bundle args = new Bundle();
        args.putSerializable("fragmentMode", mode.name());
        args.putSerializable("fragmentMessage", message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement OnAccountSelectedListener makes attach fail with a
        // RuntimeException.
        if (context instanceof OnAccountSelectedListener) {
            listener = (OnAccountSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // valueOf rebuilds the mode from the name written by the factories.
        if (getArguments() != null && getArguments().containsKey("fragmentMode")) {
            mode = Consts.ContactAction.valueOf(getArguments().getString("fragmentMode"));
        }

        // Only newInstanceWithMessage writes this key, so the other factory leaves message empty.
        if(getArguments() != null && getArguments().containsKey("fragmentMessage")) {
            message = getArguments().getString("fragmentMessage");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout viewGroup = new RelativeLayout(getActivity());
        viewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(viewGroup);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls reuse the same view, and the title, visibility and list are applied again
        // each time.
        if(rootView == null) // Inflate only once
        {
            rootView = inflater.inflate(R.layout.fragment_stripe_account_select, container, false); // Don't attach to root
        }

        ((TextView)rootView.findViewById(R.id.tv_title)).setText(String.format(getString(R.string.stripe_account_select_manage_title), mode.name()));
        // Select mode hides the add-method section whatever the country.
        if (mode.equals(Consts.ContactAction.Select)) {
            rootView.findViewById(R.id.lay_add_new_method).setVisibility(View.GONE);
        }

        // The message view becomes visible only when a message was given.
        if(message.isEmpty() == false) {
            TextView tv_message = (TextView) rootView.findViewById(R.id.tv_pay_message);
            tv_message.setText(message);
            tv_message.setVisibility(View.VISIBLE);
        }

        // Populate account list
        populateAccounts();

        // Outside the local country, the add-method section is hidden in both modes.
        if(WorldPhone.getInstance().isLocalCountry())
        {
            // With Alipay turned off, only the Alipay row is hidden, and INVISIBLE keeps its space
            // in the layout.
            if(Consts.alipayEnabled) {
                rootView.findViewById(R.id.btn_add_alipay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The platform fragment manager is used because both dialogs are
                        // android.app fragments. This dialog closes once the add dialog is shown.
                        AddStripeAccountDialog.newInstance(Consts.PaymentMethod.Alipay.name()).show(getActivity().getFragmentManager(), "fragment_add_stripe_account");
                        dismiss();
                    }
                });
            } else {
                rootView.findViewById(R.id.lay_alipay_add).setVisibility(View.INVISIBLE);
            }

            rootView.findViewById(R.id.btn_add_cc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same add dialog in credit-card mode and closes this one.
                    AddStripeAccountDialog.newInstance(Consts.PaymentMethod.CreditCard.name()).show(getActivity().getFragmentManager(), "fragment_add_stripe_account");
                    dismiss();
                }
            });
        } else {
            rootView.findViewById(R.id.lay_add_new_method).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity. Both click paths check for null before calling
        // it.
        listener = null;
    }

}
