/*
 * Reads every saved payment method from st_acc into CardSaveRequest objects, one per row whose
 * type is known.
 */
package app.account;

import android.database.Cursor;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The user's saved payment methods, kept in the st_acc table (tkn, exp, ident, typ).
 */
public class SessionStore {

    /**
     * Read afresh on every call, in the order they were saved. A row whose type is no
     * Consts.PaymentMethod is skipped.
     */
    public Collection<CardSaveRequest> getAccounts() {
        List<CardSaveRequest> accounts = new ArrayList<>();
        // Columns are read by position, so the select list must keep the order _id, tkn, exp,
        // ident, typ that the constructor call below expects.
        Cursor cursor = WorldPhone.getInstance().getSettingsStore().getDatabase().rawQuery("select _id, tkn, exp, ident, typ from st_acc order by _id", null);
        try {
            while (cursor.moveToNext()) {
                try {
                    // An unknown name makes valueOf throw IllegalArgumentException, caught below.
                    // A null typ makes it throw NullPointerException, which passes up to the
                    // caller.
                    accounts.add(new CardSaveRequest(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                            Consts.PaymentMethod.valueOf(cursor.getString(4))));
                } catch (IllegalArgumentException e) {
                    WorldPhone.getInstance().getDiagnostics().log("Unknown payment method: " + cursor.getString(4));
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when a row throws.
            cursor.close();
        }
        return accounts;
    }
}
