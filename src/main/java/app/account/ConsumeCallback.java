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
        WorldPhone.getInstance().getDebugLog().log("Consumed purchase.");
        consumeListener.manager.applyConsumption(consumeListener.purchase);

        // Log Purchases
        WorldPhone.getInstance().getDebugLog().log("Logging Purchase: purchase.sku: " + consumeListener.purchase.sku);
        for(Sku sku : consumeListener.manager.inappProduct.getSkus()) {
            WorldPhone.getInstance().getDebugLog().log("Checking Purchase : " + sku.id);
            if(sku.id.equals(consumeListener.purchase.sku)) {
                WorldPhone.getInstance().getDebugLog().log("Found Purchase Price: " + sku.detailedPrice.amount/1000000f);
                WorldPhone.getInstance().logSkuPurchase(sku);
                break;
            }
        }

        // Verify Google Play purchase
        consumeListener.manager.verifyPurchase(consumeListener.purchase, consumeListener.product);
    }

    @Override
    public void onError(int response, Exception e) {
        WorldPhone.getInstance().getDebugLog().log("Consume failed: Response Code: " + response + " Error: " + e);
        consumeListener.manager.showPurchaseFailure();
    }
}
