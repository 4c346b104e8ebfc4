/*
 * Checks how the session store reads back saved payment methods written straight into the st_acc
 * table: the card's type and past expiry, a method with no expiry, and removal of one entry
 * leaving the other. The rows are inserted in order and read back in that order.
 */
package app.account;

import static org.junit.Assert.*;

import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

import java.util.Calendar;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saved payment methods, as the card picker lists and removes them. */
@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    @Test
    public void savedMethodsAreListedAndRemoved() {
        WorldPhone app = WorldPhone.getInstance();
        // The card's expiry of 2020-01-31 is already past, so it reads back as a date before now.
        app.getSettingsStore().getDatabase().execSQL("insert into st_acc (tkn, exp, ident, typ) values (?, ?, ?, ?)",
                new Object[]{"tok_visa", "2020-01-31", "4242424242424242", "CreditCard"});
        app.getSettingsStore().getDatabase().execSQL("insert into st_acc (tkn, exp, ident, typ) values (?, ?, ?, ?)",
                new Object[]{"src_alipay", "", "buyer@example.com", "Alipay"});

        Iterator<CardSaveRequest> accounts = app.getSessionStore().getAccounts().iterator();
        CardSaveRequest card = accounts.next();
        assertEquals(Consts.PaymentMethod.CreditCard, card.getPaymentMethod());
        assertTrue(card.getExpiry().before(Calendar.getInstance().getTime()));
        // The Alipay entry's empty expiry reads back as null, not as a date.
        assertNull(accounts.next().getExpiry());

        // Removing the card deletes its row, so a fresh listing has only the Alipay entry.
        card.remove();
        assertEquals(1, app.getSessionStore().getAccounts().size());
        assertEquals(Consts.PaymentMethod.Alipay, app.getSessionStore().getAccounts().iterator().next().getPaymentMethod());
    }
}
