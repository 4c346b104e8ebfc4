/*
 * Drives a three-step drill-down for leasing a phone number. A GLOBAL instance lists countries;
 * tapping one pushes a COUNTRY instance listing that country's areas; tapping an area pushes an
 * AREA instance listing numbers with per-minute and monthly prices. Each instance fixes its level
 * at construction, builds its layout in onCreateView and starts one asynchronous request there.
 * The request callback fills a shared items container while a progress dialog is shown. The
 * MapFragment taken from the host activity is moved to match the level on resume and one level
 * back on pause, and tapping a number buys it, refreshes owned numbers and finishes the activity.
 */
package account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.talradex.GanymedeManager;
import com.talradex.WorldPhone;
import com.talradex.activities.LeaseActivity;
import com.talradex.worldphone.R;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import app.telephony.Area;
import app.telephony.Country;
import app.telephony.Did;

import api.BaseRequest;
import api.BuyNumber;
import api.GetAreas;
import api.GetCountries;
import api.GetDids;

import responses.AreasResponse;
import responses.CountriesResponse;
import responses.DidsResponse;
import responses.Response;

/**
 * The constructors below carry level, country and area as fields instead of an arguments Bundle. A
 * re-creation by the framework goes through the no-argument constructor and so yields a GLOBAL
 * instance with no country or area.
 */
@SuppressLint("ValidFragment")
public class LeaseFragment extends Fragment {

    private static final String TAG = "WorldPhone:Leasing";

    /**
     * Depth of the drill-down: GLOBAL lists countries, COUNTRY lists the areas of country, AREA
     * lists the numbers in area.
     */
    public enum Level {
        GLOBAL,
        COUNTRY,
        AREA
    }

    private View rootView;
    private ProgressDialog progressDialog;
    /**
     * Obtained from the host activity in onAttach; every map call in this class goes through it.
     */
    private MapFragment mapFragment;
    private EditText searchField;
    private TextView cancelButton;
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    /**
     * Fixed at construction; it selects the setup branch in onCreateView, the map position in
     * onResume and onPause, and how codes are shown in addItem.
     */
    private Level level;
    private Country country;
    private Area area;
    /**
     * Areas shown at COUNTRY level after a successful load, with mobile entries removed; stays
     * null until then and is re-sent to the map in onResume.
     */
    private List<Area> areas;
    /**
     * Honoured only by loadAreas, and only when both a stored latitude and longitude exist.
     */
    private boolean sortByDistance;

    /**
     * Framework entry point; starts at the country list.
     */
    public LeaseFragment() {
        this(Level.GLOBAL);
    }

    public LeaseFragment(Level l) {
        this(l, null, null);
    }

    public LeaseFragment(Level l, Country c, Area a) {
        this(l, c, a, false);
    }

    public LeaseFragment(Level l, Country c, Area a, boolean sortByDistance) {
        this.level = l;
        this.country = c;
        this.area = a;
        this.sortByDistance = sortByDistance;
    }

    /**
     * Adds the country level item to the leasing view.
     */
    private void addCountryItem(final Country country, boolean last) {
        // Country rows use the country layout; the click opens a COUNTRY instance for this
        // country.
        addItem(true,
                country.countryCode,
                country.description,
                last,
                (View v) -> LeaseFragment.this.onCountryClicked(country, v));
    }

    /**
     * Adds the area level item to the leasing view.
     */
    private void addAreaItem(final Area area, boolean last) {

        // Area rows use the area layout; the click opens an AREA instance for this area.
        addItem(false,
                area.areaCode,
                area.description,
                last,
                (View v) -> LeaseFragment.this.onAreaClicked(area, v));
    }

    /**
     * Adds the item to the leasing view.
     */
    private void addItem(boolean isCountry, String areaCode, String description, boolean last, View.OnClickListener listener) {

        // description must be non-null, since trim would throw otherwise.
        description = description.trim();

        LayoutInflater li = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are appended to the same container at every level, and filterItems later walks its
        // children.
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.available_items_container);

        View v;
        // Inflated with the container as parent only for layout params; addView at the end
        // attaches it.
        v = li.inflate(isCountry ? R.layout.available_country_item : R.layout.available_area_item, container, false);

        TextView areaCodeView = (TextView) v.findViewById(R.id.area_code);
        areaCodeView.setText(String.format("+%s", areaCode));

        TextView areaNameView = (TextView) v.findViewById(R.id.area_name);
        areaNameView.setText(WordUtils.capitalizeFully(description));

        // GLOBAL keeps the plain "+code" already set; AREA level never reaches this method because
        // number rows come from addNumberItem.
        if (level == Level.GLOBAL) {
            areaCodeView.setText(String.format("+%s", areaCode));
        } else if (level == Level.COUNTRY) {
            // The area code is taken to start with the country code, and the rest is shown in
            // brackets: country code "1" with area code "1212" gives "+1 (212)", while area code
            // "1" gives just "+1". An area code shorter than the country code makes substring
            // throw.
            String appendage = areaCode.substring(country.countryCode.length());

            if (appendage.length() > 0) {
                appendage = String.format(" (%s)", appendage);
            }

            areaCodeView.setText(String.format("+%s%s", country.countryCode, appendage));
        }

        // The last row hides its divider; filterItems recomputes this for whichever row ends up
        // last visible.
        if (last) {
            v.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        v.setOnClickListener(listener);

        container.addView(v);
    }

    private void addNumberItem(final Did did) {
        LayoutInflater li = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.available_items_container);

        View v;
        v = li.inflate(R.layout.available_number_item, container, false);

        TextView numberView = (TextView) v.findViewById(R.id.number);

        // Stays false unless parsing succeeds and the number is valid, so the formatting branch
        // below never sees a null n.
        boolean isValid = false;
        Phonenumber.PhoneNumber n = null;

        // Parsing with no default region needs the number in international form, hence the "+"
        // prefix.
        try {
            // If parse throws, or the number is not valid, the raw did.number is shown instead
            // of the formatted value.
            n = phoneUtil.parse(String.format("+%s", did.number), null);
            isValid = phoneUtil.isValidNumber(n);
        } catch (NumberParseException e) {

        }

        numberView.setText(isValid ? phoneUtil.format(n, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) : did.number);

        // Create & format the NumberFormat
        TextView typeView = (TextView) v.findViewById(R.id.type);

        double perMinuteCharge = did.perMinuteCharges;

        String currencyCode = WorldPhone.getInstance().getCountryCurrency();
        NumberFormat format = NumberFormat.getCurrencyInstance();
        // Fraction digits follow the currency, not the locale: 2 for USD, 0 for JPY, so 1.5 JPY
        // prints with no decimals. Without a currency code the price column shows "N/A" below.
        if (currencyCode != null && !currencyCode.isEmpty()) {
            Currency currency = Currency.getInstance(currencyCode);
            format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            format.setCurrency(currency);
        }

        // Stays empty for a charge of zero or less, so such numbers show no per-minute label.
        String text = "";

        Drawable background = null;
        int legendColor = 0;

        if (perMinuteCharge > 0)
            text = format.format(perMinuteCharge);

        // Colour band by per-minute charge: 0.20 falls in the 2x band and 0.45 in the 3x band. A
        // charge of 0.10, zero, or exactly 0.30 (neither above nor below 0.30) falls to the
        // standard band.
        if (perMinuteCharge > 0.15 && perMinuteCharge < 0.30) {
            background = ResourcesCompat.getDrawable(getResources(), R.drawable.legend_2x, null);
            legendColor = ContextCompat.getColor(getContext(), R.color.legend_2x);
        } else if (perMinuteCharge > 0.30) {
            background = ResourcesCompat.getDrawable(getResources(), R.drawable.legend_3x, null);
            legendColor = ContextCompat.getColor(getContext(), R.color.legend_3x);
        } else {
            background = ResourcesCompat.getDrawable(getResources(), R.drawable.legend_std, null);
            legendColor = ContextCompat.getColor(getContext(), R.color.legend_std);
        }

        typeView.setText(text);
        typeView.setTextColor(legendColor);
        // setBackground exists only from Jelly Bean on; older versions need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            typeView.setBackgroundDrawable(background);
        } else {
            typeView.setBackground(background);
        }

        TextView priceView = (TextView) v.findViewById(R.id.price);

        // Only with a currency code does the row get a monthly price and a click listener. Without
        // one, the number can be seen but not bought.
        if (WorldPhone.getInstance().getCountryCurrency() != null && !WorldPhone.getInstance().getCountryCurrency().isEmpty()) {
            priceView.setText(format.format(did.monthlyCharges));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumberClicked(did);
                }
            });
        } else {
            priceView.setText("N/A");
        }

        container.addView(v);
    }

    /**
     * Moves the map to this instance's level. Any exception thrown while doing so finishes the
     * host activity, which includes mapFragment not being set.
     */
    private void restoreMap() {
        try {
            if (this.level == Level.GLOBAL) {

                mapFragment.showGlobal();

            } else if (this.level == Level.COUNTRY) {
                mapFragment.showCountry(country);
            } else {
                mapFragment.showArea(area);
            }
        }
        catch(Exception ex) {
            getActivity().finish();
        }
    }

    /**
     * Shows progress, then sends the purchase with the number, the current currency code and the
     * number's provider; the callback decides what the user sees.
     */
    private void purchaseNumber(final Did did) {
        showProgress(getString(R.string.did_completing_purchase));

        new BuyNumber(did.number, WorldPhone.getInstance().getCountryCurrency(), did.provider,
                new BaseRequest.Callback() {
                    @Override
                    public void onResult(BaseRequest.Status status, Response response) {

                        String errorMessage = getString(R.string.purchase_error_title);
                        String message = "";

                        switch (status) {
                            // NoData is handled as a completed purchase too.
                            case Success:
                            case NoData: {

                                Log.i(TAG, "Successfully purchased number: " + did.number);

                                // Log analytics
                                GanymedeManager.getInstance().logDIDPurchase(did);

                                // Update view
                                showProgress(getString(R.string.did_updating_owned_numbers));
                                // Run once the owned-number list is refreshed; it closes the
                                // dialog and ends the activity, taking the user out of the leasing
                                // flow.
                                Runnable finishActivity = new Runnable() {
                                    @Override
                                    public void run() {
                                        LeaseFragment.this.dismissProgress();
                                        LeaseFragment.this.finishActivity();
                                    }
                                };

                                // When refresh returns false the runnable is run here at once, so
                                // the activity still ends on this path.
                                if (!WorldPhone.getInstance().getNumberManager().refresh(finishActivity)) {
                                    // A refresh already running answers only its own caller.
                                    finishActivity.run();
                                }
                                message = getString(R.string.purchase_success);

                                // The success toast appears as soon as the refresh starts, before
                                // the activity finishes.
                                Toast.makeText(LeaseFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                                break;
                            }
                            // Falls through to default with the credit alert title in place of the
                            // generic purchase error, so the same error handling and toast follow.
                            case InsufficientCredit: {
                                errorMessage = getString(R.string.credit_alert_title);
                            }
                            default: {
                                // A Fail status also raises the timeout dialog, and the toast
                                // below is still shown for it.
                                LeaseFragment.this.handleError("buyReservedNumberViaNorwood", status);

                                if (!errorMessage.isEmpty()) {
                                    Toast.makeText(LeaseFragment.this.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                                }

                                // Only the failure path dismisses here; on success the dialog
                                // stays up until the finishActivity runnable runs.
                                LeaseFragment.this.dismissProgress();
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * getActivity is null once the fragment is detached, which can happen before the asynchronous
     * refresh calls back.
     */
    private void finishActivity() {
        //finish current activity.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * progressDialog is created in onCreateView, so this and showProgress need the view to have
     * been created first.
     */
    private void dismissProgress() {
        progressDialog.dismiss();
    }

    private void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Builds a non-cancelable alert whose OK button pops the back stack, returning to the previous
     * level; black spans force the colour of title and message. It is skipped when the fragment is
     * no longer added, and any exception while building it is swallowed.
     */
    private void showTimeoutError() {
        try {
            if (isAdded()) {
                SpannableString spannedTitle = new SpannableString(getResources().getString(R.string.timeout_error_title));
                spannedTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannedTitle.length(), 0);
                SpannableString spannedMessage = new SpannableString(getResources().getString(R.string.timeout_error_message));
                spannedMessage.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannedMessage.length(), 0);
                new AlertDialog.Builder(rootView.getContext())
                        .setTitle(spannedTitle)
                        .setMessage(spannedMessage)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        LeaseFragment.this.getFragmentManager().popBackStack();
                                    }
                                })
                        .show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the Fail status produces UI here, the timeout dialog; every other status is left to the
     * caller.
     */
    private void handleError(String module, BaseRequest.Status status) {
        switch (status) {
            case Fail:
                this.showTimeoutError();

                break;
            default:
                break;
        }
    }

    private void onAreaClicked(Area area, View view) {
        this.openArea(area);
    }

    private void onCountryClicked(Country country, View view) {
        this.openCountry(country);
    }

    /**
     * On success, appends one row per country, marking the final one as last, and hides the
     * placeholder that onCreateView made visible; an empty list leaves the placeholder showing.
     * The progress dialog is dismissed for every status.
     */
    private void onCountriesLoaded(BaseRequest.Status status, Response response) {
        switch (status) {
            case Success: {
                CountriesResponse countryResponse = (CountriesResponse) response;
                List<Country> countries = countryResponse.getItems();

                for (int i = 0; i < countries.size(); i++) {
                    addCountryItem(countries.get(i), i == countries.size() - 1);
                }

                if (countries.size() > 0) {
                    rootView.findViewById(R.id.no_countries_available).setVisibility(View.GONE);
                }
                break;
            }
            default: {
                handleError("loadCountries", status);
            }
        }

        dismissProgress();
    }

    /**
     * The cancel button is visible only while the search field has focus; the keyboard is asked to
     * hide on each focus change.
     */
    private void onSearchFocusChanged(View v, boolean hasFocus) {
        cancelButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);

        InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Consumes the keyboard's search action by clearing focus, which through onSearchFocusChanged
     * hides the cancel button and keyboard. Other actions return false and get default handling.
     */
    private static boolean onSearchEditorAction(TextView v, int a, KeyEvent k) {
        if (a == EditorInfo.IME_ACTION_SEARCH) {
            v.clearFocus();
            return true;
        }

        return false;
    }

    /**
     * Setting empty text fires onTextChanged, and filterItems with "" matches every row because
     * any string contains the empty string, so all rows reappear.
     */
    private void clearSearch(View v) {
        searchField.setText("");
        searchField.clearFocus();
    }

    /**
     * Steps the map one level back toward the globe; at GLOBAL it is left as it is.
     */
    private void resetMapForPause() {
        // Transition the map back to a lower-level.
        if (this.level == Level.AREA) {
            mapFragment.showCountry(country);
        } else if (this.level == Level.COUNTRY) {
            mapFragment.showGlobal();
        }
    }

    /**
     * Case-insensitive substring match on each row's area name: typing "ger" keeps "Germany" and
     * "Algeria" and hides the rest.
     */
    private void filterItems(CharSequence filtertx) {

        if (filtertx == null) {
            return;
        }

        // Number rows have no area name and the search bar is hidden at this level, so there is
        // nothing to filter.
        if (level == Level.AREA) {
            return;
        }

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.available_items_container);

        View last = null;
        boolean available = false;

        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            // Each row layout is expected to have a RelativeLayout root; any other root type would
            // make this cast throw.
            RelativeLayout rl = (RelativeLayout) linearLayout.getChildAt(i);
            TextView view = (TextView) rl.findViewById(R.id.area_name);

            // Rows without an area-name view keep their current visibility.
            if (view == null) {
                continue;
            }

            if (view.getText().toString().toLowerCase().contains(filtertx.toString().toLowerCase())) {
                available = true;
                rl.setVisibility(View.VISIBLE);

                // Dividers are restored on every match first, because an earlier filter may have
                // hidden one on a row that is no longer last.
                View v = rl.findViewById(R.id.divider);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }

                last = rl;
            } else {
                rl.setVisibility(View.GONE);
            }
        }

        // Hides the divider of the last row that is still visible.
        if (last != null) {
            View v = last.findViewById(R.id.divider);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        // The placeholder is shown only when no row matched.
        int visibility = available ? View.GONE : View.VISIBLE;
        View noAvailable = null;

        if (level == Level.COUNTRY) {
            noAvailable = rootView.findViewById(R.id.no_areas_available);
        } else if (level == Level.GLOBAL) {
            noAvailable = rootView.findViewById(R.id.no_countries_available);
        } else {
            return;
        }

        noAvailable.setVisibility(visibility);
    }

    /**
     * Event raised when a number is clicked, starts the purchase of that number.
     *
     * @param did The number available for purchase.
     */
    private void onNumberClicked(final Did did) {
        // Log analytics
        WorldPhone.getInstance().logAnalyticsEvent("", "Phone Numbers", "number_did_confirm", 0.0);

        // The purchase starts directly from the tap.
        purchaseNumber(did);
    }

    /**
     * The callback hands off to onCountriesLoaded, which fills the list and dismisses the dialog.
     */
    public void loadCountries() {
        showProgress(getString(R.string.progress_available_countries));

        new GetCountries((status, response) -> onCountriesLoaded(status, response));
    }

    public void loadAreas() {
        // Without a country there is nothing to request, so the method returns before any progress
        // is shown.
        if (country == null) {
            Log.e(TAG, "No country passed to load areas for.");

            return;
        }

        com.talradex.helpers.SecurePreferences prefs = WorldPhone.getInstance().getPreferences();

        // Float.MIN_VALUE is the default meaning no stored position; either coordinate still equal
        // to it later turns distance sorting off.
        double latitude = prefs.getFloat2(getResources().getString(R.string.pref_latitude), Float.MIN_VALUE);
        double longitude = prefs.getFloat2(getResources().getString(R.string.pref_longitude), Float.MIN_VALUE);

        showProgress(getString(R.string.progress_available_areas));

        new GetAreas(country.isoCode, new BaseRequest.Callback() {
            @Override
            public void onResult(BaseRequest.Status status, Response response) {
                switch (status) {
                    case Success: {
                        AreasResponse areaResponse = (AreasResponse) response;
                        List<Area> areas = areaResponse.getItems();

                        // A null or empty list adds no rows, keeps the placeholder visible and
                        // leaves areas and the map unchanged.
                        if (areas != null && areas.size() > 0) {
                            // Natural Area ordering is used unless distance sorting was requested
                            // and both coordinates are stored; in that case the nearest area comes
                            // first.
                            if (!LeaseFragment.this.sortByDistance || latitude == Float.MIN_VALUE || longitude == Float.MIN_VALUE) {
                                Collections.sort(areas);
                            } else {
                                Collections.sort(areas, new DistanceComparator(latitude, longitude));
                            }

                            for (int i = 0; i < areas.size(); i++) {
                                Area area = areas.get(i);

                                // Areas whose description contains "mobile" in any case are
                                // dropped from the list itself. Decrementing i after remove keeps
                                // the index on the element that shifted into slot i, so none is
                                // skipped.
                                if (!area.description.toLowerCase().contains("mobile")) {
                                    addAreaItem(area, i == areas.size() - 1);
                                } else {
                                    areas.remove(i);

                                    i--;
                                }
                            }

                            View noAreas = rootView.findViewById(R.id.no_areas_available);
                            // Shown again when every area was a mobile one.
                            noAreas.setVisibility(areas.isEmpty() ? View.VISIBLE : View.GONE);

                            // The filtered list is kept so onResume can re-send it to the map.
                            LeaseFragment.this.areas = areas;

                            mapFragment.showAreas(areas);
                        }
                        break;
                    }
                    default: {
                        handleError("loadCountryAreas", status);
                    }
                }

                // Dismissed for every status, after any rows are added.
                dismissProgress();
            }
        });
    }

    public void loadNumbers() {
        // Without an area there is nothing to request, so no progress is shown.
        if (area == null) {
            Log.e(TAG, "No area passed to load numbers for.");

            return;
        }

        showProgress(getString(R.string.progress_available_numbers));

        // Numbers are requested by the area's code and ISO code. On success each becomes a priced
        // row and the placeholder is hidden; an empty list keeps the placeholder.
        new GetDids(area.areaCode, area.isoCode,
                new BaseRequest.Callback() {
                    @Override
                    public void onResult(BaseRequest.Status status, Response response) {
                        switch (status) {
                            case Success: {
                                DidsResponse numberResponse = (DidsResponse) response;
                                List<Did> numbers = numberResponse.getItems();

                                if (numbers != null && numbers.size() > 0) {
                                    for (final Did number : numbers) {
                                        addNumberItem(number);
                                    }

                                    View noNumbers = rootView.findViewById(R.id.no_numbers_available);
                                    noNumbers.setVisibility(View.GONE);
                                }
                                break;
                            }
                            default: {
                                handleError("loadNumbers", status);
                            }
                        }

                        dismissProgress();
                    }
                });
    }

    /**
     * Pushes an AREA instance on top of this one and records it on the back stack, so Back or the
     * timeout dialog's OK returns here; the current country is passed along.
     */
    public void openArea(Area a) {
        Fragment fragment = new LeaseFragment(Level.AREA, country, a);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // The host must be a LeaseActivity, or this cast throws ClassCastException.
        this.mapFragment = ((LeaseActivity) c).getMapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Shared setup comes first: the search listeners and the progress dialog must exist before
        // the level branch below starts a load that calls showProgress.
        rootView = inflater.inflate(R.layout.lease_fragment, container, false);

        searchField = (EditText) rootView.findViewById(R.id.lease_search);
        searchField.setOnFocusChangeListener((view, focus) -> onSearchFocusChanged(view, focus));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterItems(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchField.setOnEditorActionListener((view, actionId, event) -> onSearchEditorAction(view, actionId, event));

        cancelButton = (TextView) rootView.findViewById(R.id.lease_search_cancel);
        cancelButton.setOnClickListener((View view) -> this.clearSearch(view));

        // A single non-cancelable spinner is reused for every load and for the purchase.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        RelativeLayout availableNumbersHeader = (RelativeLayout) rootView
                .findViewById(R.id.lease_numbers_header);
        TextView availableAreasHeader = (TextView) rootView
                .findViewById(R.id.lease_available_header);

        RelativeLayout searchBar = (RelativeLayout) rootView.findViewById(R.id.lease_search_area);

        LinearLayout legend = (LinearLayout) rootView.findViewById(R.id.lease_legend);
        // Each level shows its own placeholder up front, hides what does not apply and starts its
        // load; the loaders hide the placeholder once data arrives.
        if (this.level == Level.GLOBAL) {
            // Load countries.
            View noCountries = rootView.findViewById(R.id.no_countries_available);
            noCountries.setVisibility(View.VISIBLE);

            String title = getResources().getString(R.string.available_countries);
            availableAreasHeader.setText(title);

            availableNumbersHeader.setVisibility(View.GONE);
            legend.setVisibility(View.GONE);

            this.loadCountries();
        } else if (this.level == Level.COUNTRY) {
            // Log analytics
            WorldPhone.getInstance().logAnalyticsEvent("", "Phone Numbers", "number_country_select", 0.0);

            // Load areas.
            View noAreas = rootView.findViewById(R.id.no_areas_available);
            noAreas.setVisibility(View.VISIBLE);

            // country must be set at COUNTRY level, or this line throws.
            availableAreasHeader.setText(getResources().getString(R.string.available_areas_in) +
                    " " +
                    this.country.description);

            availableNumbersHeader.setVisibility(View.GONE);
            legend.setVisibility(View.GONE);

            this.loadAreas();
        } else {
            // Log analytics
            WorldPhone.getInstance().logAnalyticsEvent("", "Phone Numbers", "number_area_select", 0.0);

            View noNumbers = rootView.findViewById(R.id.no_numbers_available);
            noNumbers.setVisibility(View.VISIBLE);

            // area must be set at AREA level; its description fills the format string.
            availableAreasHeader.setText(String.format(getString(R.string.available_numbers_in),
                    this.area.description));
            this.loadNumbers();

            // Hide the search bar
            searchBar.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pulls the map back one level when this instance pauses; onResume moves it forward again.
        resetMapForPause();
    }

    @Override
    public void onResume() {
        // restoreMap runs before the null check below; with a null mapFragment it throws inside
        // restoreMap and finishes the activity there.
        restoreMap();

        try {
            if (this.mapFragment == null) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                // GLOBAL clears highlighted areas. Other levels re-send the stored area list,
                // which is non-null only after a successful COUNTRY load.
                if (this.level == Level.GLOBAL) {
                    this.mapFragment.clearActiveAreas();
                } else if (this.areas != null) {
                    this.mapFragment.showAreas(this.areas);
                }
            }
        } catch (Exception e) {
        }

        super.onResume();
    }

    /**
     * Pushes a COUNTRY instance with no area, kept on the back stack as in openArea.
     */
    public void openCountry(Country country) {
        Fragment fragment = new LeaseFragment(Level.COUNTRY, country, null);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Compares areas based on their distance from an assigned origin.
     */
    public class DistanceComparator implements Comparator<Area> {
        /**
         * Origin in the same millionths-of-a-degree units as the area coordinates, since haversine
         * divides all four values by one million.
         */
        private double originLat;
        private double originLng;

        public DistanceComparator(double latitude, double longitude) {
            originLat = latitude;
            originLng = longitude;
        }

        /**
         * Calculates an approximation of the distance between the origin and an area's coordinates.
         *
         * @param a The area to calculate the distance from the origin to.
         * @return The approximate distance.
         */
        private double distanceFromOrigin(Area a) {
            // Only relative size matters to compare, so the constant radius scales every distance
            // alike.
            return this.haversine(originLat, originLng, a.aLatitude, a.aLongitude);
        }

        /**
         * Returns the haversine distance between two coordinates given in millionths of degrees.
         */
        private double haversine(double lat1, double lng1, double lat2, double lng2) {
            // Coordinates arrive in millionths of a degree: 52520000 becomes 52.52 degrees.
            final double degUnits = 1000000.0;
            final double r = 63771000;

            lat1 = lat1 / degUnits;
            lat2 = lat2 / degUnits;
            lng1 = lng1 / degUnits;
            lng2 = lng2 / degUnits;

            double dLat = Math.toRadians(lat2 - lat1);
            double dLng = Math.toRadians(lng2 - lng1);
            // a is the haversine of the central angle, between 0 and 1; for two equal points it is
            // 0 and the distance is 0.
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                            Math.sin(dLng / 2) * Math.sin(dLng / 2);
            // c is the central angle in radians; multiplying by r gives the distance, so ordering
            // depends only on c.
            double c = 2 * Math.asin(Math.sqrt(a));

            return r * c;
        }

        @Override
        public int compare(Area area1, Area area2) {
            final double distance1 = this.distanceFromOrigin(area1);
            final double distance2 = this.distanceFromOrigin(area2);

            // Ascending, so the nearest area sorts first.
            return Double.compare(distance1, distance2);
        }
    }
}
