package account;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talradex.WorldPhone;
import com.talradex.activities.AccountActivity;
import com.talradex.helpers.Consts;
import com.talradex.model.APIModels;
import com.talradex.worldphone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;

import app.account.BillingManager;
import app.account.CardSaveRequest;
import app.contacts.AddOnExpandableAdapter;

/**
 * The server's products, grouped by their display group. Tapping one buys it with a saved card
 * where cards are offered (the local country), otherwise through Play.
 */
public class AccountFragment extends Fragment implements BillingManager.Listener {

    private View rootView;
    private List<String> groups = new ArrayList<>();
    private HashMap<String, List<APIModels.Product>> productsByGroup = new HashMap<>();
    private APIModels.Product selectedProduct;

    /**
     * Builds the row of the product at childPosition in the group, or returns null when there is
     * none.
     */
    public View getChildView(String groupTitle, ViewGroup parent, int childPosition) {
        List<APIModels.Product> products = productsByGroup.get(groupTitle);

        if (products == null || childPosition >= products.size()) {
            return null;
        }

        return buildProductView(products.get(childPosition), parent);
    }

    private View buildProductView(final APIModels.Product product, ViewGroup parent) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.product_item, parent, false);

        ((TextView) view.findViewById(R.id.textView)).setText(product.name);
        ((TextView) view.findViewById(R.id.subtitleView)).setText(product.description);

        view.setOnClickListener(v -> onProductClicked(product));

        return view;
    }

    /**
     * Groups keep the order in which the server lists their first product.
     */
    private void showProducts() {
        List<APIModels.Product> products = WorldPhone.getInstance().getProductCatalog().products;

        groups.clear();
        productsByGroup.clear();

        HashMap<String, List<View>> children = new HashMap<>();

        if (products != null) {
            for (APIModels.Product product : products) {
                String group = product.displayGroup == null ? "" : product.displayGroup;

                if (!productsByGroup.containsKey(group)) {
                    groups.add(group);
                    productsByGroup.put(group, new ArrayList<APIModels.Product>());
                    children.put(group, new ArrayList<View>());
                }

                productsByGroup.get(group).add(product);
                children.get(group).add(buildProductView(product, null));
            }
        }

        rootView.findViewById(R.id.no_products).setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);

        ExpandableListView productList = (ExpandableListView) rootView.findViewById(R.id.product_list);
        productList.setAdapter(new AddOnExpandableAdapter(getActivity(), groups, children, this));

        for (int i = 0; i < groups.size(); i++) {
            productList.expandGroup(i);
        }
    }

    private void onProductClicked(APIModels.Product product) {
        selectedProduct = product;

        if (WorldPhone.getInstance().isLocalCountry()) {
            // With no saved payment method the list opens where one can be added.
            Consts.ContactAction mode = WorldPhone.getInstance().getSessionStore().getAccounts().isEmpty()
                    ? Consts.ContactAction.Manage : Consts.ContactAction.Select;
            StripeAccountSelectFragment.newInstanceWithMessage(mode, product.name)
                    .show(getActivity().getFragmentManager(), "fragment_stripe_account_select");
        } else {
            purchaseWithPlay(product);
        }
    }

    /**
     * Pays for the product last tapped with the chosen card.
     */
    public void purchaseWithCard(CardSaveRequest card) {
        if (selectedProduct != null) {
            WorldPhone.getInstance().getProductCatalog().purchaseWithCard(selectedProduct, getActivity(), card);
        }
    }

    /**
     * Play buys the product's Android SKU. The server then verifies the purchase before it is
     * consumed. Any failure but the user's own cancel shows a dialog.
     */
    private void purchaseWithPlay(final APIModels.Product product) {
        final BillingManager billingManager = WorldPhone.getInstance().getProductCatalog();

        if (!billingManager.checkBillingReady(getActivity())) {
            return;
        }

        ((AccountActivity) getActivity()).getCheckout().startPurchaseFlow(ProductTypes.IN_APP, product.androidId, null,
                new RequestListener<Purchase>() {
                    @Override
                    public void onSuccess(Purchase purchase) {
                        billingManager.verifyGooglePurchase(purchase, product, getActivity());
                    }

                    @Override
                    public void onError(int response, Exception e) {
                        // Without the Play store the billing service is unavailable or never
                        // connects: that gets the store-not-ready message.
                        boolean unavailable = response == ResponseCodes.BILLING_UNAVAILABLE || response == ResponseCodes.SERVICE_NOT_CONNECTED;

                        if (response != ResponseCodes.USER_CANCELED && getActivity() != null) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(unavailable ? R.string.billing_not_ready_title : R.string.billing_purchase_fail_title))
                                    .setMessage(getString(unavailable ? R.string.billing_not_ready_message : R.string.billing_purchase_fail_message))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.button_ok), null)
                                    .show();
                        }
                    }
                });
    }

    @Override
    public void onChanged() {
        if (rootView != null) {
            showProducts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_fragment, container, false);

        rootView.findViewById(R.id.get_number).setOnClickListener(v ->
                ((AccountActivity) getActivity()).replaceFragment(new RegisterNumberFragment(), R.id.container, true));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        BillingManager catalog = WorldPhone.getInstance().getProductCatalog();
        catalog.addListener(this);
        // The catalogue is fetched the first time the page opens after a launch; it shows on arrival.
        if (catalog.products == null || catalog.products.isEmpty()) {
            catalog.loadProducts();
        }
        showProducts();
    }

    @Override
    public void onPause() {
        WorldPhone.getInstance().getProductCatalog().removeListener(this);

        super.onPause();
    }
}
