/*
 * Robolectric tests of getting a number. They cover the registration and login form on the account
 * page, then LeaseActivity's drill-down from countries to areas to numbers with the map label
 * following, text search and buying. Each level is a fragment stacked in the container, so the
 * helpers read the top fragment's rows. A row matches by its exact label or, for numbers, by its
 * digits alone. Each level loads from the test server asynchronously, hence Backend.await
 * throughout.
 */
package account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talradex.WorldPhone;
import com.talradex.activities.AccountActivity;
import com.talradex.activities.LeaseActivity;
import com.talradex.helpers.SecurePreferences;
import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;
import com.talradex.ui.MapView;
import com.talradex.worldphone.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.numbers.NumberManager;

/** Numbers: log in or register, browse countries, areas and numbers with the map, search, buy. */
@RunWith(RobolectricTestRunner.class)
public class LeaseTest {

    /** Prices show, and numbers can be bought, in the local country's currency (USD). */
    private static void inLocalCountry() {
        WorldPhone.getInstance().getDiagnostics().setForceStripe(true);
    }

    private static LeaseActivity lease(boolean local) {
        // The LOCAL extra chooses between browsing from the country list (false) and opening the
        // stored country directly (true).
        return Robolectric.buildActivity(LeaseActivity.class, new Intent().putExtra("LOCAL", local)).setup().get();
    }

    /** The level shown on top: levels are stacked in the container. */
    private static View top(LeaseActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Null before any level has been added; header turns that into an empty string.
        return fragment == null ? null : fragment.getView();
    }

    private static String header(LeaseActivity activity) {
        return top(activity) == null ? "" : ((TextView) top(activity).findViewById(R.id.lease_available_header)).getText().toString();
    }

    /** The visible rows' names (area_name) or numbers (number). */
    private static List<String> rows(LeaseActivity activity) {
        List<String> names = new ArrayList<>();
        LinearLayout items = top(activity).findViewById(R.id.available_items_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            TextView name = row.findViewById(R.id.area_name) != null ? row.findViewById(R.id.area_name) : row.findViewById(R.id.number);
            // Rows hidden by the search stay in the container, so only visible ones are counted.
            if (row.getVisibility() == View.VISIBLE) names.add(name.getText().toString());
        }
        return names;
    }

    private static void tap(LeaseActivity activity, String name) {
        LinearLayout items = top(activity).findViewById(R.id.available_items_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            TextView label = row.findViewById(R.id.area_name) != null ? row.findViewById(R.id.area_name) : row.findViewById(R.id.number);
            String text = label.getText().toString();
            // Numbers may be formatted on screen, so a row also matches when its label's digits
            // alone equal the name. For example, a label "+1 212-555-0101" matches "12125550101".
            if (text.equals(name) || text.replaceAll("\\D", "").equals(name)) {
                row.performClick();
                return;
            }
        }
        // Lists the visible rows in the failure message to show what was on screen.
        fail("no row " + name + " in " + rows(activity));
    }

    private static String mapLabel(LeaseActivity activity) {
        // Moves the main looper's clock on by 1.1 s before reading, so a delayed label update has
        // had time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return ((TextView) activity.findViewById(R.id.mapview).findViewById(2)).getText().toString();
    }

    @Test
    public void registerThenLogInWrongAndRightPassword() throws Exception {
        Backend.signIn("+61400000010", 0);
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        activity.findViewById(R.id.get_number).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The first click readies the form for registration and the second, with the fields
        // filled, registers. Later clicks with a changed password act as login attempts.
        activity.findViewById(R.id.registration_right).performClick();
        ((EditText) activity.findViewById(R.id.lease_registration_email)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.registration_password_edit)).setText("secret1");
        ((EditText) activity.findViewById(R.id.registration_password_repeat)).setText("secret1");
        activity.findViewById(R.id.registration_right).performClick();
        Backend.await(() -> activity.getString(R.string.lease_registration_success).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) activity.findViewById(R.id.registration_password_edit)).setText("wrong12");
        activity.findViewById(R.id.registration_right).performClick();
        Backend.await(() -> activity.getString(R.string.lease_registration_logging_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.logged_in_layout).getVisibility());

        ((EditText) activity.findViewById(R.id.registration_password_edit)).setText("secret1");
        activity.findViewById(R.id.registration_right).performClick();
        Backend.await(() -> activity.findViewById(R.id.logged_in_layout).getVisibility() == View.VISIBLE);
        assertEquals("ann@example.com", ((TextView) activity.findViewById(R.id.logged_in_user)).getText().toString());
        // A successful login also stores the address in the app, not just in the view.
        assertEquals("ann@example.com", WorldPhone.getInstance().getEmailAddress());

        // The stored login fails when the screen opens again: the form comes back.
        WorldPhone.getInstance().setPassword("changed elsewhere");
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        again.findViewById(R.id.get_number).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The form reappears and the spinner is gone once the stored login has been refused.
        Backend.await(() -> again.findViewById(R.id.registration_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void browseCountryAreaAndNumbersWithTheMapFollowing() throws Exception {
        Backend.signIn("+61400000011", 50);
        LeaseActivity activity = lease(false);
        // Three countries at the top level; the search and purchase tests rely on the same three.
        Backend.await(() -> rows(activity).size() == 3);

        tap(activity, "Australia");
        // Areas described as mobile are left out.
        Backend.await(() -> rows(activity).size() == 2);
        assertEquals("Australia", mapLabel(activity));

        tap(activity, "Sydney");
        // The header must name the area as well, because the areas level before it also had two
        // rows.
        Backend.await(() -> rows(activity).size() == 2 && header(activity).contains("Sydney"));
        assertEquals("Sydney", mapLabel(activity));
        // Compared by digits only, since the row's label may be formatted.
        assertTrue(rows(activity).get(0).replaceAll("\\D", "").equals("61291230001"));

        MapView map = activity.findViewById(R.id.mapview);
        // The invalidated flag is cleared first, so the assert shows that hidePin itself redraws
        // the view with id 1.
        shadowOf(map.<View>findViewById(1)).clearWasInvalidated();
        map.hidePin(); // the pin goes at once
        assertTrue(shadowOf(map.<View>findViewById(1)).wasInvalidated());
    }

    @Test
    public void searchBoxFiltersTheRows() throws Exception {
        Backend.signIn("+61400000012", 50);
        LeaseActivity activity = lease(false);
        Backend.await(() -> rows(activity).size() == 3);

        ((EditText) top(activity).findViewById(R.id.lease_search)).setText("KING");
        assertEquals(List.of("United Kingdom"), rows(activity));

        ((EditText) top(activity).findViewById(R.id.lease_search)).setText("xyz");
        assertTrue(rows(activity).isEmpty());
        // With no visible rows, the empty-state view is shown.
        assertEquals(View.VISIBLE, top(activity).findViewById(R.id.no_countries_available).getVisibility());
    }

    @Test
    public void buyingANumberAddsItToTheOwnedNumbers() throws Exception {
        WorldPhoneServer.Account account = Backend.signIn("+61400000013", 50);
        // Signed in to SIP as well (the HLR sign_in gives), so the owned numbers are fetched for it.
        WorldPhone.getInstance().getActiveAccount().setHlr("hlr-" + account.id);
        inLocalCountry();
        LeaseActivity activity = lease(false);
        Backend.await(() -> rows(activity).size() == 3);
        tap(activity, "United States");
        Backend.await(() -> rows(activity).size() == 1);
        tap(activity, "New York");
        Backend.await(() -> header(activity).contains("New York") && rows(activity).size() == 1);

        // Tapping a number buys it. A successful purchase finishes the lease screen, which is what
        // the wait detects.
        tap(activity, "12125550101");
        Backend.await(activity::isFinishing);

        // Checked on both sides: the server's owned numbers and the app's NumberManager list
        // fetched afterwards.
        assertTrue(account.ownedNumbers.containsKey("12125550101"));
        boolean shown = false;
        for (NumberManager.NumberEntry entry : WorldPhone.getInstance().getNumberManager().getNumbers()) {
            shown |= entry.number.equals("12125550101");
        }
        assertTrue(shown);
    }

    @Test
    public void tooLittleCreditShowsTheCreditError() throws Exception {
        // Signed in with 1 instead of the 50 the other tests use, so buying must end in the credit
        // error.
        WorldPhoneServer.Account account = Backend.signIn("+61400000014", 1);
        inLocalCountry();
        LeaseActivity activity = lease(false);
        Backend.await(() -> rows(activity).size() == 3);
        tap(activity, "United Kingdom");
        Backend.await(() -> rows(activity).size() == 1);
        tap(activity, "London");
        Backend.await(() -> header(activity).contains("London") && rows(activity).size() == 1);

        tap(activity, "442071230001");
        // The refusal shows as a toast with the credit alert's title. The screen stays open and
        // nothing is bought.
        Backend.await(() -> activity.getString(R.string.credit_alert_title).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(account.ownedNumbers.isEmpty());
    }

    @Test
    public void localSearchOpensTheStoredCountry() throws Exception {
        Backend.signIn("+61400000015", 50);
        // The stored country code is what a LOCAL lease opens; with GB it goes straight to the
        // United Kingdom's areas.
        WorldPhone.getInstance().getPreferences().putStringForResource(R.string.pref_country_code_key, "GB", SecurePreferences.CommitMode.Commit);

        // The server object's lock is held while the screen is built and destroyed.
        synchronized (Backend.server()) { // closed while its search runs: the spinner goes with the screen
            Robolectric.buildActivity(LeaseActivity.class, new Intent().putExtra("LOCAL", true)).setup().pause().stop().destroy();
        }
        // The progress dialog shown for the search must not outlive the destroyed screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ActivityController<LeaseActivity> controller = Robolectric.buildActivity(LeaseActivity.class, new Intent().putExtra("LOCAL", true)).setup();
        LeaseActivity activity = controller.get();
        // The header ends with the stored country's name, and the only visible area is that
        // country's one area.
        Backend.await(() -> header(activity).endsWith("United Kingdom"));
        Backend.await(() -> rows(activity).equals(List.of("London")));
        controller.recreate(); // as on rotation: the worker's state fragment is kept, not added again
        // Exactly one fragment tagged State after recreation; two would mean the screen added
        // another beside the one the fragment manager restored.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> "State".equals(f.getTag())).count());
    }
}
