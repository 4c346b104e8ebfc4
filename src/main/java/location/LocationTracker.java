/*
 * Answers from LocationManager's cached fixes. getLastLocation picks the newest fix among the
 * enabled providers, and isEnabled reports whether GPS or network location is switched on.
 * fetchCountryCode reverse-geocodes the last fix and saves the country code in the app's
 * preferences. Geocoder lookups block and can use the network, so fetchCountryCode belongs off the
 * main thread.
 */
package location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.talradex.WorldPhone;
import com.talradex.helpers.SecurePreferences;
import com.talradex.worldphone.R;

import java.util.List;
import java.util.Locale;

/**
 * The device's last known location, read from LocationManager without requesting updates.
 */
public class LocationTracker {
    private final Context context;

    public LocationTracker(Context context) {
        // The application context outlives any activity, so holding it keeps no screen alive; the
        // fallback covers a context whose getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The newest last-known fix over all providers, or null when there is none or the location
     * permission is missing.
     */
    public Location getLastLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        // getProviders(true) lists only enabled providers. The newest fix wins by timestamp
        // regardless of accuracy, so a fix with time 5000 beats one with time 3000.
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // A missing permission throws on the first provider queried, so the search stops
                // and returns whatever was found before it, usually null.
                return best;
            }
        }
        return best;
    }

    public boolean isEnabled(Context context) {
        // This uses the context passed in, not the stored application context.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Geocodes the last location and stores its upper-case ISO country code under
     * pref_country_code_key. Returns the code, or null when none could be found.
     */
    public String fetchCountryCode() {
        Location location = getLastLocation();
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            // At most one address is requested. IOException, thrown when no geocoding backend or
            // network is available, is caught below and logged.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null) {
                String countryCode = addresses.get(0).getCountryCode().toUpperCase(Locale.US);
                WorldPhone.getInstance().getPreferences().putStringForResource(R.string.pref_country_code_key, countryCode, SecurePreferences.CommitMode.Apply);
                return countryCode;
            }
        } catch (Exception e) {
            WorldPhone.getInstance().getDiagnostics().logError("Country lookup failed", e);
        }
        return null;
    }
}
