/*
 * Runs in-app billing for the account. It receives Google Play inventory through the Checkout
 * library, turns owned purchases into account changes, and reports purchases to the app's server
 * client. start stores the Checkout and loads inventory. onLoaded then consumes owned one-time
 * items, processes the ultimate_plan_1 subscription, collects the rent-number SKUs and sorts them
 * by price, and notifies listeners. One-time items go through consumePurchase, ConsumeListener,
 * ConsumeCallback and then verifyPurchase. The subscription is never consumed; it updates
 * CreditManager's subscription bookkeeping instead. Card payments, referral credits and direct
 * grants go straight to the server client, and isUltimateOnly reads the catalogue loaded by
 * loadProducts.
 */
package app.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.talradex.GanymedeManager;
import com.talradex.WorldPhone;
import com.talradex.client.NorwoodClient;
import com.talradex.helpers.Consts;
import com.talradex.model.APIModels;
import com.talradex.model.CreditManager;
import com.talradex.worldphone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localization.Localizer;
import logging.Logger;

import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class BillingManager implements Inventory.Callback {

    /**
     * Null until start runs. loadInventory and isBillingReady treat null as billing not ready, and
     * consumePurchase dereferences it for non-subscription SKUs, so start must run first.
     */
    private Checkout checkout;
    private Inventory inventory;
    /**
     * Package-private because ConsumeCallback reads its SKUs. It is set in onLoaded, so
     * getInappPurchase and ConsumeCallback need the inventory loaded first.
     */
    Inventory.Product inappProduct;
    private Inventory.Product subsProduct;
    /**
     * Server catalogue. loadProducts resets it to an empty list before fetching, then replaces it
     * with the response list, which may be null.
     */
    public ArrayList<APIModels.Product> products;

    /**
     * Holds only the most recent dialog from showProgress, so dismissProgress can close only that
     * one.
     */
    private ProgressDialog progressDialog;

    /**
     * Cached result of updateSubscriptionState, compared with its previous value to detect the
     * change from active to inactive.
     */
    private boolean ultimateActive;
    private boolean expiryLogged = false;
    /**
     * tokenSent and lastTokenSent limit how often handleSubscription reports the subscription
     * token. Both live only in memory, so a new BillingManager reports again.
     */
    private boolean tokenSent = false;
    private Calendar lastTokenSent = null;

    private ArrayList<Listener> listeners = new ArrayList<>();

    /**
     * Rent-number SKUs in ascending price order, rebuilt from skuById by sortSkus. Null until the
     * first sortSkus call.
     */
    private List<Sku> skus;
    private final List<String> rentNumberSkuIds = Arrays.asList("rentnumber_t1", "rentnumber_t2", "rentnumber_t3", "rentnumber_t4",
                "rentnumber_t5","rentnumber_t6","rentnumber_t7", "rentnumber_t8");
    /**
     * onLoaded fills this only with SKUs whose code is in rentNumberSkuIds, keyed by code, so a
     * repeated load overwrites entries instead of duplicating them.
     */
    private HashMap<String, Sku> skuById = new HashMap<>();

    public interface Listener { void onChanged(); }

    private void logUltimateExpiry(CreditManager creditManager) {
        // Passes the renewal time and the extra minutes divided by 60. Setting expiryLogged lets
        // hasLoggedExpiry report that this has happened.
        GanymedeManager.getInstance().logUlimateExpiry(creditManager.getUltimateRenewalTime(), creditManager.getExtraMinutes() / 60);
        expiryLogged = true;
    }

    /**
     * Keeps CreditManager's subscription clock in step with a purchased plan. The first time a
     * plan is seen, it grants 1500 extra minutes and anchors the update time. After that, an
     * auto-renewing purchase is credited again once more than a month has passed since the last
     * update, and its token is reported at most once per day.
     */
    private void handleSubscription(Purchase purchase) {

        long now = System.currentTimeMillis();
        CreditManager creditManager = WorldPhone.getInstance().getAccountModel();
        // Measured before the first-time branch writes the update time. When the update time was
        // 0, the difference equals now, so an auto-renewing purchase also enters the renewal
        // branch below on its first pass.
        long timeSinceUpdate = now - creditManager.getUltimateUpdateTime();

        if (creditManager.getUltimateUpdateTime() == 0) {
            creditManager.setUltimateUpdateTime(purchase.time);
            creditManager.setExtraMinutes(1500.0f);

            // 2,629,746,000 ms is 30.436875 days, one twelfth of a 365.2425-day year. The renewal
            // check below uses the same value.
            long purchaseMonth = 2629746000L;

            if(purchase.autoRenewing) {
                long purchaseTime = purchase.time;
                // Moves the anchor forward in whole months until it is within one month of now.
                // For a purchase 70 days old it moves twice, to about 60.9 days after purchase,
                // leaving about 9.1 days used in the current period.
                while(now - purchaseTime > purchaseMonth) {
                    purchaseTime += purchaseMonth;
                }
                creditManager.setUltimateUpdateTime(purchaseTime);
            }
            GanymedeManager.getInstance().logSubscriptionInitiation(purchase);
        }

        if (purchase.autoRenewing) {
            // Requires strictly more than one month since the last update. It re-anchors to now,
            // not to the purchase schedule, and sets extra minutes back to 1500 instead of adding
            // to them.
            if (timeSinceUpdate > 2629746000L) {
                creditManager.setUltimateUpdateTime(now);
                creditManager.setExtraMinutes(1500.0f);
                GanymedeManager.getInstance().logSubscriptionRenewal(purchase);
            }

            // Report the token at most once a day.
            boolean haventSentInWhile = true;
            // A null lastTokenSent leaves the flag true, so the first call always sends. After
            // that, the flag is true only when the last send was more than one day ago.
            if (lastTokenSent != null) {
                Calendar checkDate = Calendar.getInstance();
                checkDate.add(Calendar.DAY_OF_MONTH, -1);
                if (lastTokenSent.before(checkDate)) {
                    haventSentInWhile = true;
                } else {
                    haventSentInWhile = false;
                }
            }
            // If tokenSent is true and a send happened within the past day, both operands are
            // false and nothing is reported. A send records the time first, so the next call sees
            // it.
            if (haventSentInWhile || !tokenSent) {
                lastTokenSent = Calendar.getInstance();
                tokenSent = true;
                WorldPhone.getInstance().getDiagnostics().log("Sending token to server: " + purchase.token);
                GanymedeManager.getInstance().logMsg("UltimatePlanToken," + purchase.token, Consts.ToastType.info.name());
            }
        }
    }

    /**
     * Maps the token of every owned purchase found in onLoaded to its SKU code. Entries are only
     * added, never removed.
     */
    Map<String, String> tokenToSku = new HashMap<>();

    /**
     * Called by ConsumeCallback once Play reports the item consumed, before the price lookup and
     * verifyPurchase. It logs the talk time and notifies listeners.
     */
    final void applyConsumption(Purchase purchase) {
        WorldPhone.getInstance().getDiagnostics().log("Applying consumption for SKU: " + purchase.sku);
        GanymedeManager.getInstance().logTalkTime(purchase);

        notifyListeners();
    }

    /// For subscription purchases
    private void handleSubscriptionPurchase(Purchase purchase) {
        // Only ultimate_plan_1 is treated as a subscription. Any other subscription SKU returns
        // here without touching state or listeners.
        if (!purchase.sku.equals("ultimate_plan_1")) {
            return;
        }
        handleSubscription(purchase);

        // Checked again after every subscription purchase, so an expiry is logged on the first
        // call where the plan reads as inactive.
        updateSubscriptionState();
    }

    private void sortSkus() {
        // Build a list of SKUs
        skus = new ArrayList<>(skuById.values());

        // Sorts ascending by price amount, in micro-units in the Checkout library. It compares the
        // longs directly, so there is no int cast of a difference. Equal prices return 0, and
        // Collections.sort is stable, so tied SKUs keep their HashMap iteration order, which is
        // unspecified.
        Collections.sort(skus, new Comparator<Sku>() {
            @Override
            public int compare(Sku lhs, Sku rhs) {

                long a = lhs.detailedPrice.amount;
                long b = rhs.detailedPrice.amount;

                if (a > b) {
                    return 1;
                }
                if (a < b) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * ConsumeCallback shows this when Play refuses the consumption. Nothing is shown when there is
     * no WorldPhone instance to host the dialog.
     */
    final void showPurchaseFailure() {
        if (WorldPhone.getInstance() != null) {
            new AlertDialog.Builder(WorldPhone.getInstance())
                    .setTitle(WorldPhone.getInstance().getString(R.string.billing_purchase_fail_title))
                    .setMessage(WorldPhone.getInstance().getString(R.string.billing_purchase_fail_message))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * Second step for a consumed one-time item. It sends the signature, token, SKU and device id
     * to the server client, then shows a success toast and refreshes the account. With no product,
     * it skips the server and shows the failure dialog directly.
     */
    final void verifyPurchase(Purchase purchase, APIModels.Product product) {
        if (product != null) {
            WorldPhone.getInstance().getNorwoodClient().consumeProductPurchase(
                    product,
                    purchase.signature,
                    purchase.token,
                    purchase.sku,
                    WorldPhone.getInstance().getAndroidId(),
                    new NorwoodClient.SimpleCallback() {
                        @Override
                        public void onSuccess2() {
                            WorldPhone.getInstance().getDiagnostics().log("Purchase consumed.");
                            if (WorldPhone.getInstance() != null) {
                                Toast.makeText(WorldPhone.getInstance(), WorldPhone.getInstance().getString(R.string.purchase_success), Toast.LENGTH_LONG).show();
                            }
                            WorldPhone.getInstance().getAccountModel().refresh();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            WorldPhone.getInstance().getDiagnostics().log("Purchase verification error.");
                            if (t != null){
                                t.printStackTrace();
                            }

                            if (WorldPhone.getInstance() != null){
                                new AlertDialog.Builder(WorldPhone.getInstance())
                                        .setTitle(WorldPhone.getInstance().getString(R.string.billing_purchase_fail_title))
                                        .setMessage(WorldPhone.getInstance().getString(R.string.billing_purchase_fail_message))
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }
                        }
                    }
            );
        } else {
            // onLoaded reaches this branch for owned items, because it calls consumePurchase with
            // a null product. The dialog is styled through the WPDefaultDialog theme.
            new AlertDialog.Builder(new ContextThemeWrapper(WorldPhone.getInstance(), R.style.WPDefaultDialog))
                    .setTitle(WorldPhone.getInstance().getString(R.string.billing_purchase_fail_title))
                    .setMessage(WorldPhone.getInstance().getString(R.string.billing_purchase_fail_message))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then charges through purchaseWithStripe with the
     * card token and the product credit in the country currency. The dialog is dismissed on both
     * outcomes, before any toast or alert.
     */
    public void purchaseWithCard(APIModels.Product product, final Context context, CardSaveRequest cardSaveRequest) {
        showProgress(context.getString(R.string.did_completing_purchase), context);

        WorldPhone.getInstance().getNorwoodClient().purchaseWithStripe(cardSaveRequest.getToken(false),
                product.credit, WorldPhone.getInstance().getCountryCurrency(), product.name, false,
                new NorwoodClient.SimpleCallback() {
                    @Override
                    public void onSuccess2() {
                        WorldPhone.getInstance().getAccountModel().refresh();
                        dismissProgress();
                        Toast.makeText(context, context.getString(R.string.purchase_success), Toast.LENGTH_LONG).show();
                        // Logged only on success, after the account refresh has been requested.
                        WorldPhone.getInstance().logPurchase(product);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        WorldPhone.getInstance().getDiagnostics().log("Stripe Purchase error.");
                        if (t != null){
                            t.printStackTrace();
                        }
                        dismissProgress();
                        if (context != null) {
                            new AlertDialog.Builder(context)
                                    .setTitle(Localizer.localize(context, context.getString(R.string.billing_purchase_fail_title)))
                                    .setMessage(Localizer.localize(context, context.getString(R.string.billing_purchase_fail_message)))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                        }
                    }
                });
    }

    //----------- Referral handling --------------//

    public void loadReferralCredits() {

        // applyReferralCredit stores each returned credit locally and consumes it on the server.
        // Listeners are told once after the whole list. A null list leaves state and listeners
        // unchanged.
        WorldPhone.getInstance().getNorwoodClient().retrieveCredit(new NorwoodClient.ResultCallback<List<APIModels.ReferralCredit>>() {
            @Override
            public void onSuccess(List<APIModels.ReferralCredit> result) {
                if (result != null) {
                    for (APIModels.ReferralCredit credit : result) {
                        applyReferralCredit(credit);
                    }

                    notifyListeners();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                WorldPhone.getInstance().getDiagnostics().log("No bonus credit");
            }
        });
    }

    public void loadInventory(Inventory.Request request) {
        // if billing is not ready
        if (checkout == null) {
            return;
        }

        // Inventory results come back through onLoaded on this object, which fills skuById. The
        // sortSkus call below uses whatever skuById holds now, and onLoaded sorts again after
        // filling it.
        inventory = checkout.loadInventory(request, this);

        // Referral credits are fetched on every inventory load, whatever the inventory result.
        loadReferralCredits();

        sortSkus();

    }

    /**
     * Server-first path for a new Play purchase. The server client records it with order id and
     * country code, and only on success does the purchase go to consumePurchase. A null purchase
     * does nothing and shows no dialog.
     */
    public void verifyGooglePurchase(final Purchase purchase, final APIModels.Product product, final Context context) {
        if (purchase != null) {
            WorldPhone.getInstance().getDiagnostics().log("Purchased Token: " + purchase.token + ", " + purchase.sku);
            WorldPhone.getInstance().getNorwoodClient().purchaseProduct
                    (
                            product,
                            purchase.signature,
                            purchase.token,
                            purchase.sku,
                            purchase.orderId,
                            WorldPhone.getInstance().getAndroidId(),
                            WorldPhone.getInstance().getCountryCode(),
                            new NorwoodClient.SimpleCallback() {
                                @Override
                                public void onSuccess2() {
                                    WorldPhone.getInstance().getDiagnostics().log("Purchase verified.");
                                    consumePurchase(purchase, product);
                                    System.out.println("Google Play Order ID: " + purchase.orderId);
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    WorldPhone.getInstance().getDiagnostics().log("Purchase verification error.");
                                    if (t != null){
                                        t.printStackTrace();
                                    }
                                    if (context != null) {
                                        new AlertDialog.Builder(context)
                                                .setTitle(WorldPhone.getInstance().getString(R.string.billing_purchase_fail_title))
                                                .setMessage(WorldPhone.getInstance().getString(R.string.billing_purchase_fail_message))
                                                .setCancelable(false)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).show();
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Asks the server to grant a product without a Play receipt: signature, token, SKU and order
     * id are all null. The account is refreshed on both success and failure. A null product sends
     * nothing.
     */
    public void grantProduct(final APIModels.Product product, final Context context) {
        if (product != null) {
            WorldPhone.getInstance().getNorwoodClient().purchaseProduct
                    (
                            product,
                            null,
                            null,
                            null,
                            null,
                            WorldPhone.getInstance().getAndroidId(),
                            WorldPhone.getInstance().getCountryCode(),
                            new NorwoodClient.SimpleCallback() {
                                @Override
                                public void onSuccess2() {
                                    WorldPhone.getInstance().getDiagnostics().log("Purchase verified.");
                                    new AlertDialog.Builder(context)
                                            .setTitle("Successful purchase")
                                            .setMessage("Your purchase has been successful.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                                    WorldPhone.getInstance().getAccountModel().refresh();
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    WorldPhone.getInstance().getDiagnostics().log("Purchase verification error.");
                                    if (t != null){
                                        t.printStackTrace();
                                    }
                                    if (context != null) {
                                        new AlertDialog.Builder(context)
                                                .setTitle("Unsuccessful purchase")
                                                .setMessage("Your purchase could not be verified.")
                                                .setCancelable(false)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).show();
                                    }
                                    WorldPhone.getInstance().getAccountModel().refresh();

                                }
                            }
                    );
        }
    }

    public void addListener(Listener listener) {
        // Duplicates are allowed, so a listener added twice is called twice per notification.
        listeners.add(listener);
    }

    public void updateSubscriptionState() {
        boolean wasActive = ultimateActive;

        CreditManager creditManager = WorldPhone.getInstance().getAccountModel();
        // Active only while the renewal time is still in the future and the account model reports
        // ultimate. A renewal time equal to now counts as expired.
        ultimateActive = System.currentTimeMillis() - creditManager.getUltimateRenewalTime() < 0 && creditManager.isUltimate();

        // Logs only when the state changes from active to inactive. Repeated calls while inactive
        // never log, and neither does the first call after construction.
        if (!ultimateActive && wasActive) {
            logUltimateExpiry(creditManager);
        }
    }

    public void applyReferralCredit(final APIModels.ReferralCredit credit) {
        final NorwoodClient client = WorldPhone.getInstance().getNorwoodClient();

        CreditManager creditManager = WorldPhone.getInstance().getAccountModel();
        // The token is stored before the server is asked to consume the credit. A failed consume
        // only prints the stack trace, so the local token stays either way.
        creditManager.storeToken(credit.minutes, credit.guid);

        client.consumeCredit(credit.guid, new NorwoodClient.SimpleCallback() {
            @Override
            public void onSuccess2() {
            }
            @Override
            public void onFailure(Throwable t) {
                if (t != null){
                    t.printStackTrace();
                }
            }
        });
    }

    public void consumePurchase(Purchase purchase, APIModels.Product product) {
        // The subscription is applied without being consumed. Every other SKU is consumed once
        // Checkout is ready, and ConsumeCallback carries on from there.
        if (purchase.sku.equals("ultimate_plan_1")) {
            WorldPhone.getInstance().getDiagnostics().log("Applying subscription purchase (but not consumed).");
            handleSubscriptionPurchase(purchase);

            notifyListeners();
        } else {
            WorldPhone.getInstance().getDiagnostics().log("Consuming purchase with sku: " + purchase.sku);
            // Needs start to have set checkout.
            checkout.whenReady(new ConsumeListener(this, purchase, product));
        }
    }

    public void dismissProgress() {
        // Any exception while checking or dismissing is swallowed, so the calling callback still
        // shows its toast or alert.
        try{
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e){}
    }

    public void showProgress(String message, Context context) {
        // Replaces the held reference without dismissing any earlier dialog, so after a second
        // call the first dialog has no handle left.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public List<String> getRentNumberSkus() {
        // Returns the fixed-size list from Arrays.asList, so callers cannot add or remove
        // elements.
        return rentNumberSkuIds;
    }

    public void loadProducts() {

        // Reset first, so isUltimateOnly returns false while the fetch is in progress.
        products = new ArrayList<>();

        WorldPhone.getInstance().getNorwoodClient().fetchProducts(WorldPhone.getInstance().getCountryCurrency(), new NorwoodClient.ResultCallback<APIModels.GetProductsResponse>() {
            @Override
            public void onSuccess(APIModels.GetProductsResponse result) {
                // May be null. loadPurchases is called anyway, so purchases load whether or not
                // the catalogue arrived.
                products = result.products;

                if (products != null) {
                    WorldPhone.getInstance().getDiagnostics().log("GANYMEDE SUCCESSFULLY RETRIEVED: " + products.size() + " PRODUCTS");
                }

                WorldPhone.getInstance().loadPurchases();

            }

            @Override
            public void onFailure(Throwable t) {
                // Failures are silent unless diagnostics debug is on. products then stays the
                // empty list set above.
                if (t != null && WorldPhone.getInstance().getDiagnostics().isDebugEnabled()) {
                    Logger.error("GANYMEDE ERROR", " getProducts failed" + t.getStackTrace());
                    t.printStackTrace();
                }
            }
        });
    }

    public org.solovyev.android.checkout.Purchase getInappPurchase(org.solovyev.android.checkout.Sku sku) {
        // Returns null when the SKU has no purchase in the PURCHASED state. inappProduct must
        // already be set by onLoaded.
        return inappProduct.getPurchaseInState(sku, org.solovyev.android.checkout.Purchase.State.PURCHASED);
    }

    @Override
    public void onLoaded(Inventory.Products products) {
        // The Checkout library keys products by the Play product types inapp and subs.
        inappProduct = products.get("inapp");
        subsProduct = products.get("subs");

        if (inappProduct.supported) {
            for (Sku sku : inappProduct.getSkus()) {
                Purchase p = getInappPurchase(sku);
                if (p != null) {
                    // Any one-time item still owned is consumed here. Because the product is null,
                    // verifyPurchase later takes its failure-dialog branch instead of calling the
                    // server.
                    consumePurchase(p, null);
                    tokenToSku.put(p.token, p.sku);
                    WorldPhone.getInstance().getDiagnostics().log("Purchased Token: " + p.token + ", " + p.sku);
                    WorldPhone.getInstance().getDiagnostics().log("Sending token to server: " + p.token + " Sku: " + p.sku);
                    GanymedeManager.getInstance().logMsg(String.format("IAPToken. Token: %s, Sku: %s", p.token, p.sku),
                            Consts.ToastType.info.name());
                }

                // Collected whether or not the SKU is owned, so skuById lists what is offered, not
                // what was bought.
                if (rentNumberSkuIds.contains(sku.id.code)) {
                    skuById.put(sku.id.code, sku);
                }
            }
        }

        if (subsProduct != null && subsProduct.supported) {
            for (Sku sku : subsProduct.getSkus()) {
                Purchase p = getSubsPurchase(sku);
                if (p != null) {
                    // Subscriptions are handled without consumption. A subscription SKU other than
                    // the ultimate plan is still recorded in tokenToSku, even though
                    // handleSubscriptionPurchase ignores it.
                    handleSubscriptionPurchase(p);
                    tokenToSku.put(p.token, p.sku);
                    WorldPhone.getInstance().getDiagnostics().log("Purchased Token: " + p.token + ", " + p.sku);

                }
            }
        }

        // Sorted after skuById is filled and before listeners run, so onChanged sees the
        // rent-number list in price order.
        sortSkus();

        notifyListeners();
    }

    public Purchase getSubsPurchase(Sku sku) {
        return subsProduct.getPurchaseInState(sku, Purchase.State.PURCHASED);
    }

    public boolean hasLoggedExpiry() {
        return expiryLogged;
    }

    public boolean isBillingReady() {
        // Billing is ready only with a Checkout and a positive conversion rate. A rate of exactly
        // 0 counts as not ready.
        return !(checkout == null || WorldPhone.getInstance().getConversionRate() <= 0.0f);
    }

    public boolean checkBillingReady(final Context context) {
        if (isBillingReady()) {
            return true;
        }
        // Not ready: shows a non-cancelable alert and returns false so the caller can stop.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.billing_not_ready_title))
                .setMessage(context.getString(R.string.billing_not_ready_message))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

        return false;
    }

    public boolean isUltimateActive() {
        return ultimateActive;
    }

    /**
     * True when the server's catalogue offers nothing but the ultimate plan, so only the plan
     * counts as credit. False before the catalogue has loaded.
     */
    public boolean isUltimateOnly() {
        if (products == null || products.isEmpty()) {
            return false;
        }
        for (APIModels.Product product : products) {
            if (!"ultimate_plan_1".equals(product.androidId)) {
                return false;
            }
        }
        return true;
    }

    public void notifyListeners() {
        // A listener that adds or removes a listener inside onChanged makes this for-each over the
        // ArrayList throw ConcurrentModificationException.
        for (Listener l : listeners) {
            l.onChanged();
        }
    }

    public boolean removeListener(Listener l) {
        // Removes only the first matching entry. Returns false if the listener was never added.
        return listeners.remove(l);
    }

    public void start(Checkout checkout, Inventory.Request request) {
        // Stored before loadInventory is called, because loadInventory returns early while
        // checkout is null.
        this.checkout = checkout;
        loadInventory(request);
    }
}
