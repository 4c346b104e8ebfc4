/*
 * Starts an outgoing call for a contact, or shows the credit alert instead when the call would
 * need credit the account lacks; a null contact does nothing.
 */
package com.talradex.helpers;

import android.app.AlertDialog;
import android.content.Context;

import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.activities.LinphoneActivity;
import com.talradex.model.CreditManager;

public class CallStarter {
    Context context;
    AlertDialog dialog = null;

    public CallStarter(Context context) {
        this.context = context;
    }

    public void startCall(String contact, String address) {
        if (contact != null) {
            CreditManager creditManager = WorldPhone.getInstance().getAccountModel();
            // The alert wins only if all four hold: no credit, not an app-to-app call, the contact
            // not Online, and a Personal account. The && chain stops early, so the status lookup
            // runs only when there is no credit and the call is not app-to-app.
            if (!creditManager.hasAnyCredit() && !LinphoneManager.getInstance().getIsApp2AppCall()
                    && !WorldPhone.getInstance().getStatusManager().queryStatus(contact, false).equals(Consts.ConnectionStatus.Online)
                    && WorldPhone.getInstance().getActiveAccount().getAccountType() == Consts.AccountType.Personal) {
                creditManager.showCreditAlert(context);
            } else {
                LinphoneActivity.getInstance().placeCall(contact, address, null);
            }
        }
    }
}
