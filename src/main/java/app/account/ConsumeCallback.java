/*
 * Receives the Play consume result for the purchase carried by its ConsumeListener. On success it
 * applies the consumption on the BillingManager, logs the price of the matching in-app SKU, then
 * passes the purchase to verifyPurchase. On error it only logs and shows the failure dialog, and
 * no server verification happens.
 */
package app.account;

import com.talradex.WorldPhone;

import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

class ConsumeCallback implements RequestListener<Object> {
    final ConsumeListener consumeListener;

    ConsumeCallback(ConsumeListener consumeListener) {
        this.consumeListener = consumeListener;
    }

    @Override
    public void onSuccess(Object o) {
        WorldPhone.getInstance().getDiagnostics().log("Consumed purchase.");
        consumeListener.manager.applyConsumption(consumeListener.purchase);

        // Log Purchases
        WorldPhone.getInstance().getDiagnostics().log("Logging Purchase: purchase.sku: " + consumeListener.purchase.sku);
        for(Sku sku : consumeListener.manager.inappProduct.getSkus()) {
            WorldPhone.getInstance().getDiagnostics().log("Checking Purchase : " + sku.id);
            if(sku.id.code.equals(consumeListener.purchase.sku)) {
                // The price amount is in micro-units, so dividing by 1,000,000 gives the currency
                // amount. Only the first SKU whose code matches is logged.
                WorldPhone.getInstance().getDiagnostics().log("Found Purchase Price: " + sku.detailedPrice.amount/1000000f);
                WorldPhone.getInstance().logSkuPurchase(sku);
                break;
            }
        }

        // Verify Google Play purchase
        consumeListener.manager.verifyPurchase(consumeListener.purchase, consumeListener.product);
    }

    @Override
    public void onError(int response, Exception e) {
        WorldPhone.getInstance().getDiagnostics().log("Consume failed: Response Code: " + response + " Error: " + e);
        consumeListener.manager.showPurchaseFailure();
    }
}
