/*
 * Robolectric tests of buying credit and showing it. Each test signs in a fresh account on the
 * test server, drives the real screens with clicks and waits with Backend.await for the
 * asynchronous outcome. It then checks both the screen and the server's record of the account.
 * accountPage opens the product list only once it has loaded, and payWithNewCard adds a card and
 * then pays for the first product with it.
 */
package account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talradex.WorldPhone;
import com.talradex.activities.AccountActivity;
import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;
import com.talradex.ui.AddressText;
import com.talradex.worldphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Credit: the no-credit alert's top-up opens the products, which are paid with a saved card. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The test server's record of the signed-in account. The assertions read its credit, minutes,
     * purchases and referral credits.
     */
    private WorldPhoneServer.Account account;

    @Before
    public void setUp() throws Exception {
        // A fresh account for each test. The card tests expect its worldCredit to start at 0: the
        // unpaid test checks 0 and the paid test checks exactly 10.
        account = Backend.signIn("+61400000020", 0);
        // The settings database handle is static, so saved cards outlive a test.
        WorldPhone.getInstance().getSettingsStore().getDatabase().delete("st_acc", null, null);
    }

    /** The account page, once it shows the server's products: as after a launch, it loads them itself. */
    private static AccountActivity accountPage(Intent intent) throws InterruptedException {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        ExpandableListView list = activity.findViewById(R.id.product_list);
        // Waiting on the group count, not just on an adapter, means tests start only after the
        // server's products have been grouped. 2 is the number of groups the test server offers.
        Backend.await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        return activity;
    }

    /** The row of a product as the screen draws it. */
    private static View product(AccountActivity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.product_list);
        // Builds the row from the adapter with no view to recycle, so the list need not be laid
        // out to reach it.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** With no saved card the product opens the add form; the card saved there then pays for the product. */
    private static void payWithNewCard(AccountActivity activity, String number) {
        // Forces card payment, so the product click opens the card picker fragment instead of
        // store billing.
        WorldPhone.getInstance().getDiagnostics().setForceStripe(true);
        FragmentManager fragments = activity.getFragmentManager();
        product(activity, 0, 0).performClick();
        // Fragment transactions are queued. Running them now lets findFragmentByTag see the
        // picker.
        fragments.executePendingTransactions();
        fragments.findFragmentByTag("fragment_stripe_account_select").getView().findViewById(R.id.btn_add_cc).performClick();
        fragments.executePendingTransactions();
        View form = fragments.findFragmentByTag("fragment_add_stripe_account").getView();
        ((EditText) form.findViewById(R.id.et_identifier)).setText(number);
        ((EditText) form.findViewById(R.id.et_expiry)).setText("12/39");
        form.findViewById(R.id.btn_save).performClick();

        // The product is clicked again so the picker reopens with the card just saved. Exactly one
        // card is expected because setUp clears saved cards.
        product(activity, 0, 0).performClick();
        fragments.executePendingTransactions();
        LinearLayout cards = fragments.findFragmentByTag("fragment_stripe_account_select").getView().findViewById(R.id.lay_account_list);
        assertEquals(1, cards.getChildCount());
        cards.getChildAt(0).findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void noCreditAlertTopUpOpensTheProducts() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WorldPhone.getInstance().getAccountModel().showCreditAlert(caller);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's click start the next activity before
        // getNextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        AccountActivity activity = accountPage(next);

        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.product_list)).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        // Group 0 holds the credit product and group 1 talk time. payWithNewCard buys (0, 0),
        // which is why the paid test expects a credit of 10.
        assertEquals("World Credit 10", ((TextView) product(activity, 0, 0).findViewById(R.id.textView)).getText().toString());
        assertEquals("Talk Time 100", ((TextView) product(activity, 1, 0).findViewById(R.id.textView)).getText().toString());
    }

    /** A device with Play services, which Robolectric lacks. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * instrumentedPackages makes Robolectric apply the shadow to a Play services class that lies
     * outside the Android framework.
     */
    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void playPurchaseEndsInStoreNotReady() throws Exception {
        AccountActivity activity = accountPage(null);
        product(activity, 0, 0).performClick();

        // Waits until the latest alert has the not-ready title. An alert with any other title
        // keeps the wait going.
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.billing_not_ready_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(account.purchases.isEmpty());
    }

    @Test
    public void unpaidCardChargeShowsTheFailure() throws Exception {
        AccountActivity activity = accountPage(null);
        payWithNewCard(activity, "4000000000000002");

        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.billing_purchase_fail_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Credit stays exactly 0 because, unlike in the next test, this card number was never
        // marked paid.
        assertEquals(0f, account.worldCredit, 0f);
    }

    @Test
    public void paidCardChargeGrantsTheProductsCredit() throws Exception {
        Backend.server().markCardPaid("4242424242424242");
        AccountActivity activity = accountPage(null);
        payWithNewCard(activity, "4242424242424242");

        Backend.await(() -> activity.getString(R.string.purchase_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10f, account.worldCredit, 0.001f);
        // The server's credit reaches 10 first. The app's account model catches up later, so it is
        // awaited rather than asserted.
        Backend.await(() -> WorldPhone.getInstance().getAccountModel().getWorldCredit() == 10f);
    }

    @Test
    public void dialledNumberShowsItsTariffFromTheRatesFile() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AddressText address = new AddressText(activity, null);
        TextView destination = new TextView(activity);
        address.setCallDestinationDisplay(destination);

        // The label is read straight after setText with no looper idle, so the lookup runs
        // synchronously. The spaced input still matches the +447 prefix.
        address.setText("+44 7700 900123");
        assertEquals("United Kingdom Mobile (+447) 0.12/min", destination.getText().toString());
    }

    @Test
    public void refreshedBalanceShowsInTheStatusBar() throws Exception {
        WorldPhone.getInstance().getDiagnostics().setForceStripe(true);
        // Credit is set on the server record. fetchPurchases(true) pulls it into the app, and that
        // is awaited before the view is refreshed.
        account.worldCredit = 12.5f;
        account.minutes = 0;
        WorldPhone.getInstance().getAccountModel().fetchPurchases(true);
        Backend.await(() -> WorldPhone.getInstance().getAccountModel().getWorldCredit() == 12.5f);

        TextView status = new TextView(Robolectric.buildActivity(Activity.class).setup().get());
        WorldPhone.getInstance().getAccountModel().refreshView(status);
        shadowOf(Looper.getMainLooper()).idle();
        // 12.5 must show with two decimals. The message argument prints the actual text when the
        // check fails.
        assertTrue(status.getText().toString(), status.getText().toString().contains("12.50"));
    }

    @Test
    public void referralCreditIsLoadedAndApplied() throws Exception {
        float minutes = account.minutes;
        Backend.server().addReferralCredit(account, 30);
        WorldPhone.getInstance().getProductCatalog().loadReferralCredits();

        Backend.await(() -> account.minutes == minutes + 30);
        // Applying the referral credit uses it up, leaving none on the server.
        assertTrue(account.referralCredits.isEmpty());
    }
}
