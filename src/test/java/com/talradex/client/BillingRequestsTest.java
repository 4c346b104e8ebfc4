/*
 * Runs NorwoodClient's billing, referral and login calls against the replacement server for one
 * signed-in account. Answers come back through ClientResults, and next() takes them in order. The
 * account object the server returns is read directly, so its fields show the server's side of each
 * purchase or credit.
 */
package com.talradex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talradex.WorldPhone;
import com.talradex.helpers.SecurePreferences;
import com.talradex.model.APIModels;
import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Products, Play and card purchases, referral credit and e-mail login through NorwoodClient. */
@RunWith(RobolectricTestRunner.class)
public class BillingRequestsTest extends ClientResults {
    private WorldPhoneServer server;
    private WorldPhoneServer.Account account;
    private NorwoodClient client;

    @Before
    public void setUp() throws Exception {
        server = Backend.server();
        // Signs in a fresh number with 0 as the float argument. The card test relies on the
        // account's world credit starting at 0.
        account = Backend.signIn("+61400000106", 0f);
        // Commit writes synchronously, so the value is stored before any request reads it.
        WorldPhone.getInstance().getPreferences().putString2("stc", "USD", SecurePreferences.CommitMode.Commit);
        client = WorldPhone.getInstance().getNorwoodClient();
    }

    @Test
    public void aPlayPurchaseCountsOnlyOncePaidAndIsConsumedOnce() throws Exception {
        // Uses the same currency code that was stored under "stc" in setUp.
        client.fetchProducts("USD", resultCallback());
        APIModels.Product product = ((APIModels.GetProductsResponse) next()).products.get(0);
        assertEquals("credit_10", product.androidId);

        client.purchaseProduct(product, "sig", "receipt-1", product.androidId, "GPA.1", "android", "AU", simpleCallback);
        // An unpaid receipt is refused, so credit only counts once the server has marked the
        // receipt as paid.
        assertEquals("failure", next());
        server.markReceiptPaid("receipt-1");
        client.purchaseProduct(product, "sig", "receipt-1", product.androidId, "GPA.1", "android", "AU", simpleCallback);
        assertEquals("success", next());
        // Consuming works once per paid receipt, and a second consume of the same receipt fails.
        client.consumeProductPurchase(product, "sig", "receipt-1", product.androidId, "android", simpleCallback);
        assertEquals("success", next());
        client.consumeProductPurchase(product, "sig", "receipt-1", product.androidId, "android", simpleCallback);
        assertEquals("failure", next());

        client.fetchPurchasedProducts(resultCallback());
        APIModels.GetPurchasedProductsResponse purchased = (APIModels.GetPurchasedProductsResponse) next();
        assertEquals(1, purchased.products.size());
        // Only one purchase was accepted, so the account's world credit equals that one product's
        // credit.
        assertEquals(product.credit, purchased.credit.worldCredit, 0.001);
    }

    @Test
    public void aCardChargeIsRefusedUntilTheCardIsPaid() throws Exception {
        client.purchaseWithStripe("card-1", 25f, "USD", "World Credit 25", false, simpleCallback);
        assertEquals("failure", next());
        // A refused charge must leave the credit untouched.
        assertEquals(0f, account.worldCredit, 0.001);
        server.markCardPaid("card-1");
        client.purchaseWithStripe("card-1", 25f, "USD", "World Credit 25", false, simpleCallback);
        assertEquals("success", next());
        // The same card succeeds once marked as paid, and the full 25 is added.
        assertEquals(25f, account.worldCredit, 0.001);
    }

    @Test
    public void referralCreditIsHandedOutOnce() throws Exception {
        String guid = server.addReferralCredit(account, 20);
        client.retrieveCredit(resultCallback());
        List<?> credits = (List<?>) next();
        assertEquals(guid, ((APIModels.ReferralCredit) credits.get(0)).guid);
        // The minutes are read before consuming, so the check covers just the 20 that were added.
        float minutes = account.minutes;
        client.consumeCredit(guid, simpleCallback);
        assertEquals("success", next());
        assertEquals(minutes + 20, account.minutes, 0.001);
        client.consumeCredit(guid, simpleCallback);
        // The guid is spent after one use, so the second consume fails.
        assertEquals("failure", next());
    }

    @Test
    public void loginNeedsTheRegisteredPassword() throws Exception {
        client.registerUser("me@example.org", "hash-1", simpleCallback);
        assertEquals("success", next());
        // The e-mail is registered with hash-1, so any other hash fails.
        client.loginUser("me@example.org", "hash-2", simpleCallback);
        assertEquals("failure", next());
        client.loginUser("me@example.org", "hash-1", simpleCallback);
        assertEquals("success", next());
        // The server's last query must not contain the password hash.
        assertFalse(server.lastQuery.contains("hash-1")); // the password is not in the logged URL
    }
}
