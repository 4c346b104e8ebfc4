/*
 * Shows a dialog that takes a payment identifier and, for cards, an expiry, checks them, and
 * inserts one row into the settings database. The payment method arrives as an enum name in the
 * arguments bundle and is restored in onCreate. It then decides both the layout changes in
 * onCreateView and whether save parses an expiry. A failed check leaves the dialog open with a
 * toast; otherwise the row is inserted and the dialog is dismissed.
 */
package account;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;
import com.talradex.worldphone.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Adds a payment method to the saved ones (table st_acc): a card with its expiry, or an Alipay
 * account. The method is charged later under the token stored with it.
 */
public class AddStripeAccountDialog extends DialogFragment {

    /**
     * Used when the arguments carry no method name.
     */
    private Consts.PaymentMethod paymentMethod = Consts.PaymentMethod.CreditCard;

    /**
     * The method travels as its enum name so a recreated dialog can read it back from its
     * arguments; the name must match a Consts.PaymentMethod constant exactly.
     */
    public static AddStripeAccountDialog newInstance(String paymentMethodName) {
        AddStripeAccountDialog dialog = new AddStripeAccountDialog();

        Bundle args = new Bundle();
        args.putString("paymentMethod", paymentMethodName);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("paymentMethod")) {
            // valueOf throws IllegalArgumentException for a name that is not a constant.
            paymentMethod = Consts.PaymentMethod.valueOf(getArguments().getString("paymentMethod"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_add_stripe_account, container, false);

        final EditText identifier = (EditText) rootView.findViewById(R.id.et_identifier);
        final EditText expiry = (EditText) rootView.findViewById(R.id.et_expiry);

        // An Alipay account has no expiry.
        if (paymentMethod == Consts.PaymentMethod.Alipay) {
            identifier.setHint(R.string.stripe_alipay_account);
            expiry.setVisibility(View.GONE);
        }

        // Both fields are trimmed before the check; the hidden expiry field still passes its text
        // when it is not used.
        rootView.findViewById(R.id.btn_save).setOnClickListener(v -> save(identifier.getText().toString().trim(), expiry.getText().toString().trim()));

        return rootView;
    }

    /**
     * A card's "MM/YY" expiry is stored as the last day of that month, "yyyy-MM-dd".
     */
    private void save(String identifier, String expiry) {
        // Stays empty for methods other than CreditCard, so their row gets an empty exp; null
        // marks a card expiry that could not be parsed.
        String lastDay = "";

        if (paymentMethod == Consts.PaymentMethod.CreditCard) {
            try {
                SimpleDateFormat monthFormat = new SimpleDateFormat("MM/yy");
                // Strict parsing rejects an impossible month such as "13/25" instead of rolling it
                // into the next year.
                monthFormat.setLenient(false);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(monthFormat.parse(expiry));
                // Moves the parsed first day of the month to its last day: month "04" becomes day
                // 30, and month "02" becomes day 29 in a leap year and 28 otherwise.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                lastDay = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
            } catch (ParseException e) {
                lastDay = null;
            }
        }

        // A blank identifier fails for every method; an unreadable expiry fails only for cards.
        if (identifier.isEmpty() || lastDay == null) {
            Toast.makeText(getActivity(), getString(R.string.stripe_invalid_details), Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        // The identifier is stored both as the token and as the displayed identifier, and typ
        // holds the method's enum name.
        values.put("tkn", identifier);
        values.put("exp", lastDay);
        values.put("ident", identifier);
        values.put("typ", paymentMethod.name());
        WorldPhone.getInstance().getSettingsStore().getDatabase().insert("st_acc", null, values);

        dismiss();
    }
}
