/*
 * Checks CreditManager, taken from WorldPhone.getAccountModel, in two ways. lookupTariff must
 * choose the tariff of the longest listed prefix of a number, ignoring spaces, and give null when
 * none matches. Credit must be kept separately per account type across WorldPhone.switchAccount.
 */
package com.talradex.model;

import static org.junit.Assert.*;

import com.talradex.Tariff;
import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;
import com.talradex.server.Backend;

import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditManagerTest {
    @Before
    public void setDeviceId() {
        // A device's ANDROID_ID is 16 hex digits; it ends every preference's cipher IV.
        Settings.Secure.putString(WorldPhone.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @Test
    public void tariffLookupTakesTheLongestListedPrefix() {
        CreditManager credit = WorldPhone.getInstance().getAccountModel();
        // "+44 7700 900123" falls under the mobile prefix +447. The landline +442079460000 does
        // not start with +447, so it gets a different rate.
        Tariff mobile = credit.lookupTariff("+44 7700 900123");
        assertEquals("United Kingdom Mobile (+447) 0.12/min", mobile.getCostDisplay());
        assertEquals("0.05/min", credit.lookupTariff("+442079460000").getCostText());
        // The prefix +999 matches nothing listed.
        assertNull(credit.lookupTariff("+999123"));
    }

    @Test
    public void accountSwitchKeepsEachAccountsCredit() throws Exception {
        WorldPhone app = WorldPhone.getInstance();
        CreditManager credit = app.getAccountModel();
        credit.setWorldCredit(5.5f);

        switchAndWait(app, Consts.AccountType.Business);
        // The first switch to Business starts from 0, not from Personal's 5.5.
        assertEquals(0f, credit.getWorldCredit(), 0f);
        credit.setWorldCredit(2f);

        switchAndWait(app, Consts.AccountType.Personal);
        // Each switch back must restore the credit last set for that type: 5.5 for Personal and 2
        // for Business.
        assertEquals(5.5f, credit.getWorldCredit(), 0f);
        switchAndWait(app, Consts.AccountType.Business);
        assertEquals(2f, credit.getWorldCredit(), 0f);
    }

    private static void switchAndWait(WorldPhone app, Consts.AccountType type) throws InterruptedException {
        app.switchAccount(type);
        Backend.await(() -> app.getActiveAccount().getAccountType() == type);
        Thread.sleep(200); // the switch's own thread copies the credit just after the type
    }
}
