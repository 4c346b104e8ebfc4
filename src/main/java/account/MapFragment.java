/*
 * Wraps a MapView for the leasing screens: callers ask for the global view, a country or an area,
 * and it animates the camera and highlighted areas to match. Label animations are posted to a
 * Handler one second after the camera move. Each transition first drops pending posts, so a label
 * queued for an earlier request is discarded when a newer one starts. The handler is made in
 * onCreate and the map view in onCreateView, so these calls need both to have run.
 */
package account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talradex.model.LatLng;
import com.talradex.ui.MapView;
import com.talradex.worldphone.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

import app.telephony.Area;
import app.telephony.Country;

public class MapFragment extends Fragment {

    private MapView mapView;
    private Handler handler;

    private void animateTo(LatLng position, float zoomLevel) {
        this.mapView.animate(position, zoomLevel, 1000);
    }

    public void clearActiveAreas() {
        this.mapView.setActiveAreas(new ArrayList<Area>());
    }

    public void showAreas(List<Area> areas) {
        this.mapView.setActiveAreas(areas);
    }

    /**
     * Zooms to 4 over 1000 ms, then after 1000 ms animates in the capitalised area name over 500
     * ms; showCountry does the same at zoom 2.2 with a 250 ms label.
     */
    public void showArea(Area area) {
        handler.removeCallbacksAndMessages(null);

        this.setLabel(null);

        animateTo(new LatLng(area.aLatitude, area.aLongitude), 4);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.animateLabelIn(WordUtils.capitalizeFully(area.description), 500);
            }
        }, 1000);
    }

    public void showCountry(Country country) {
        handler.removeCallbacksAndMessages(null);

        this.setLabel(null);

        animateTo(new LatLng(country.latitude, country.longitude), 2.2f);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.animateLabelIn(WordUtils.capitalizeFully(country.description), 250);
            }
        }, 1000);
    }

    public void showGlobal() {
        handler.removeCallbacksAndMessages(null);

        this.clearActiveAreas();
        this.setLabel(null);

        this.mapView.hidePin();
        this.mapView.animateGlobalView(1000);
    }

    public void setLabel(String label) {
        this.mapView.setLabelText(WordUtils.capitalizeFully(label));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.map_fragment, container, false);
        this.mapView = (MapView) rootView.findViewById(R.id.mapview);
        return rootView;
    }

    @Override
    public void onPause() {
        // Cancels pending label posts so none runs while paused.
        this.handler.removeCallbacksAndMessages(null);

        super.onPause();
    }
}
