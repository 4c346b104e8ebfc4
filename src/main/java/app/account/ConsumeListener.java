/*
 * Holds a purchase, its server product and the BillingManager until Checkout has billing ready. It
 * then asks Play to consume the purchase by its token and passes the result to ConsumeCallback.
 */
package app.account;

import com.talradex.model.APIModels;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Purchase;

class ConsumeListener extends Checkout.EmptyListener {
    final BillingManager manager;
    final Purchase purchase;
    final APIModels.Product product;

    ConsumeListener(BillingManager manager, Purchase purchase, APIModels.Product product) {
        this.manager = manager;
        this.purchase = purchase;
        this.product = product;
    }

    @Override
    public void onReady(BillingRequests requests) {
        requests.consume(purchase.token, new ConsumeCallback(this));
    }

}
