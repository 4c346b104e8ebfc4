/*
 * Hosts the account page. onCreate starts an in-app billing checkout bound to this activity, which
 * the fragments fetch through getCheckout, and on first creation puts AccountFragment into the
 * container. A card picked in StripeAccountSelectFragment is routed to that fragment's
 * purchaseWithCard. The checkout is started in onCreate, fed every activity result and stopped in
 * onDestroy, so it lives exactly as long as the activity.
 */
package com.talradex.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talradex.WorldPhone;
import com.talradex.worldphone.R;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;

import account.AccountFragment;
import account.StripeAccountSelectFragment;

import app.account.CardSaveRequest;

/**
 * The account page: products to top up with, bought through Play or with a saved card, and the way
 * to a number of one's own.
 */
public class AccountActivity extends BillingBaseActivity implements StripeAccountSelectFragment.OnAccountSelectedListener {
    private ActivityCheckout checkout;

    public ActivityCheckout getCheckout() {
        return checkout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_activity);

        checkout = Checkout.forActivity(this, WorldPhone.getInstance().getBilling());
        checkout.start();

        // On recreation the fragment manager restores the page itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            replaceFragment(new AccountFragment(), R.id.container, false);
        }
    }

    /**
     * The card chosen in StripeAccountSelectFragment pays for the product picked on the account
     * page. Null means the last saved method was removed, and nothing is bought.
     */
    @Override
    public void onAccountSelected(CardSaveRequest selectedAccount) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

        if (selectedAccount != null && fragment instanceof AccountFragment) {
            ((AccountFragment) fragment).purchaseWithCard(selectedAccount);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Purchase flows report back through onActivityResult; without this forwarding the
        // checkout never learns how a purchase ended.
        checkout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        checkout.stop();

        super.onDestroy();
    }
}
