/*
 * Wraps one stored payment-method row, built by SessionStore from the st_acc columns, and hands
 * out its values with optional masking. The expiry text is parsed again on every call. remove
 * deletes the row by its _id and leaves the object's fields unchanged.
 */
package app.account;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A saved payment method (a row of the st_acc table): its Stripe token, expiry, the identifier
 * shown to the user (card digits or Alipay account) and its type.
 */
public class CardSaveRequest {
    /**
     * The st_acc _id; remove uses it as the only key of its delete.
     */
    private final long id;
    private final String token;
    private final String expiry;
    private final String identifier;
    private final Consts.PaymentMethod paymentMethod;

    /**
     * Package-private, so objects are made only inside app.account, as SessionStore.getAccounts
     * does from each row.
     */
    CardSaveRequest(long id, String token, String expiry, String identifier, Consts.PaymentMethod paymentMethod) {
        this.id = id;
        this.token = token;
        this.expiry = expiry;
        this.identifier = identifier;
        this.paymentMethod = paymentMethod;
    }

    /**
     * Masked keeps only the last four characters visible.
     */
    public String getToken(boolean masked) {
        return masked ? mask(token) : token;
    }

    /**
     * Stored as "yyyy-MM-dd", the last day the method may be used; null when none is stored.
     */
    public Date getExpiry() {
        // A new SimpleDateFormat is made per call. Text that doesn't parse, such as "12/25",
        // yields null just like a missing expiry, so callers can't tell the two apart.
        try {
            return expiry == null || expiry.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(expiry);
        } catch (ParseException e) {
            return null;
        }
    }

    public Consts.PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Masked keeps only the last four characters visible, e.g. "************4242".
     */
    public String getDisplayName(boolean masked) {
        return masked ? mask(identifier) : identifier;
    }

    /**
     * Deletes this saved method from the store.
     */
    public void remove() {
        // Only the row is removed; a later getAccounts call no longer returns it, but this object
        // keeps its values.
        WorldPhone.getInstance().getSettingsStore().getDatabase().delete("st_acc", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Null and values of four or fewer characters come back unchanged. For "2088123456" (10
     * characters) the loop writes 6 stars, then "3456".
     */
    private static String mask(String value) {
        if (value == null || value.length() <= 4) {
            return value;
        }
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < value.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(value.substring(value.length() - 4)).toString();
    }
}
