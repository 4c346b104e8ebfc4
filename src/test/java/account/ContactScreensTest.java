/*
 * Robolectric tests of the main screen's list tabs. Every test starts from three contacts in a
 * provider registered under the contacts authority, a created LinphoneService and a fully set-up
 * LinphoneActivity. The service is destroyed after each test. The SIP core advances on the main
 * looper's clock, so waits go through waitFor, and openTab lays the list out so its rows have view
 * holders.
 */
package account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.contacts.ContactsProviderStandIn;
import com.talradex.GanymedeManager;
import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.activities.InCallActivity;
import com.talradex.activities.LinphoneActivity;
import com.talradex.server.Backend;
import com.talradex.services.LinphoneService;
import com.talradex.worldphone.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

/** Issue 11: the contacts, favourites and call-history tabs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {
    private LinphoneActivity activity;
    private ServiceController<LinphoneService> service;

    /** Ann (starred), Bob (called 3 times), Cy (never called); the SIP service and the main screen. */
    @Before
    public void openMainScreen() throws Exception {
        Backend.server();
        ContactsProviderStandIn contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // The true flag stars the first contact, and the 3 gives the second its call count; the
        // favourites test depends on both. The first number is stored with spaces.
        contacts.addPhone(contacts.addContact("Ann Lee", true, 0, 0), "+61 400 000 111", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        contacts.addPhone(contacts.addContact("Bob Stone", false, 3, 5000), "+61400000222", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        contacts.addPhone(contacts.addContact("Cy Young", false, 0, 0), "+61400000333", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

        service = Robolectric.buildService(LinphoneService.class).create();
        activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /** Backend.await, but with the app's clock running too: the SIP core iterates on it. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms looper time plus 10 ms of real sleep, about 5 s in all.
        // After that the final assert fails if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView openTab(int tabId) throws InterruptedException {
        activity.findViewById(tabId).performClick();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null);
        // A detached RecyclerView binds no rows. Measuring it and laying it out at 480x800 creates
        // view holders for the visible positions, which findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void searchNarrowsTheListAndABadQueryShowsNone() throws Exception {
        RecyclerView list = openTab(R.id.tab_contacts);
        assertEquals(3, list.getAdapter().getItemCount());

        EditText search = activity.findViewById(R.id.search_field);
        // Only one of the three names contains "st". The count is awaited rather than asserted at
        // once.
        search.setText("st");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        search.setText("zz");
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void openAContactAndCallANumber() throws Exception {
        WorldPhone app = WorldPhone.getInstance();
        Backend.signIn("61400000002", 0f);
        app.getActiveAccount().setHlr("hlr1");
        // Sign-in, the HLR value, the server connection and a credit of 5 are all set up before
        // the tab opens, so that clicking a number places a call.
        GanymedeManager.getInstance().connectToServer(app.getActiveAccount());
        app.getAccountModel().setWorldCredit(5f);
        RecyclerView list = openTab(R.id.tab_contacts);
        assertEquals("Ann Lee", name(list, 0));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click commits the detail dialog in a transaction. Idling the looper runs it so
        // findFragmentByTag can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        ContactDetailFragment detail = (ContactDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("contactDetailDialog");
        assertEquals("Ann Lee", ((TextView) detail.getView().findViewById(R.id.tv_contact_name)).getText().toString());
        LinearLayout numbers = detail.getView().findViewById(R.id.ll_contact_numbers);
        numbers.getChildAt(0).performClick();

        LinphoneCall call = LinphoneManager.getLc().getCalls()[0];
        // The number was stored with spaces, but the call's user name has none, so the spaces are
        // stripped before dialling.
        assertEquals("+61400000111", call.getRemoteAddress().getUserName());
        InCallActivity inCall = Robolectric.buildActivity(InCallActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The in-call screen is built from the intent the main screen started, and it shows the
        // contact's name, not the number.
        assertEquals("Ann Lee", ((TextView) inCall.findViewById(R.id.incall_name)).getText().toString());
    }

    @Test
    public void aContactWhoIsOnlineShowsSoOnItsRowOnceTheListStopsScrolling() throws Exception {
        // Only the second contact's number gets a registered account. The third has none, so its
        // row must not turn to the online colour.
        Backend.server().createAccount("505098", "+61400000222", 0f);
        Backend.server().setRegistered("+61400000222", true);
        Backend.signIn("61400000002", 0f);
        WorldPhone.getInstance().getActiveAccount().setHlr("hlr1");
        GanymedeManager.getInstance().connectToServer(WorldPhone.getInstance().getActiveAccount());
        RecyclerView list = openTab(R.id.tab_contacts);
        waitFor(LinphoneManager::isRegistered);
        TextView bob = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textView);
        assertEquals("Bob Stone", bob.getText().toString());

        // A one-pixel smooth scroll makes the list scroll and then settle before the colour is
        // checked.
        list.smoothScrollBy(0, 1);
        int online = ContextCompat.getColor(activity, com.mikepenz.materialize.R.color.primary);
        waitFor(() -> bob.getCurrentTextColor() == online);
        assertNotEquals(online, ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.textView)).getCurrentTextColor());
    }

    @Test
    public void favouritesListStarredThenFrequentContacts() throws Exception {
        RecyclerView list = openTab(R.id.tab_favourites);
        // Four items, with the starred contact at position 1 and the contact called three times at
        // position 3. Positions 0 and 2 are not checked here.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Ann Lee", name(list, 1));
        assertEquals("Bob Stone", name(list, 3));
    }

    @Test
    public void historyShowsTheCallsAndDeletesOne() throws Exception {
        LinphoneCore lc = LinphoneManager.getLc();
        // This call is hung up by the remote side before it is answered. The second call is ended
        // locally, so two log entries result.
        LinphoneCall missed = lc.deliverIncomingCall("sip:+61400000222@wp.example", false);
        waitFor(() -> lc.getCallsNb() == 1);
        lc.deliverRemoteHangUp(missed);
        waitFor(() -> lc.getCallsNb() == 0);
        LinphoneCall declined = lc.deliverIncomingCall("sip:+61400000999@wp.example", false);
        waitFor(() -> lc.getCallsNb() == 1);
        lc.terminateCall(declined);
        // Waits for both log entries and for no live call before the history tab is opened.
        waitFor(() -> lc.getCallLogs().length == 2 && lc.getCallsNb() == 0);

        activity.findViewById(R.id.tab_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = activity.findViewById(R.id.historyList);
        assertEquals(2, history.getAdapter().getCount());
        View newest = history.getAdapter().getView(0, null, history);
        // Newest first. A caller not in the contacts shows as a number in local form, with +61
        // replaced by a leading 0.
        assertEquals("0400000999", ((TextView) newest.findViewById(R.id.textView)).getText().toString());
        assertEquals("Bob Stone", ((TextView) history.getAdapter().getView(1, null, history).findViewById(R.id.textView)).getText().toString());

        // Carries the history list's id and the context info for row 0, as a long press on the
        // newest row would.
        MenuItem delete = new RoboMenuItem(R.id.historyList) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(newest, 0, 0);
            }
        };
        // Handed straight to the fragment in the container. The deletion must reach both the
        // core's call logs and the adapter, as checked next.
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).onContextItemSelected(delete);
        assertEquals(1, lc.getCallLogs().length);
        assertEquals(1, history.getAdapter().getCount());
    }
}
