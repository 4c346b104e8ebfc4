/*
 * Runs the main screen: a status fragment at the top, four tab pages swapped one at a time into
 * fragment_container, and an account icon that toggles between the Personal and Business accounts.
 * A static instance lets other code reach it as the hub for placing calls, showing the incoming
 * dialog, opening the in-call screen, contact intents and registration updates. onCreate diverts
 * to the launcher when LinphoneService isn't ready; otherwise it wires the tabs, shows the dialer
 * and starts presence syncs, which onDestroy stops. Pages report back through setCurrentPage,
 * setDialerFragment and setListScrollState.
 */
package com.talradex.activities;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.fragments.StatusFragment;
import com.talradex.helpers.Consts;
import com.talradex.helpers.SecurePreferences;
import com.talradex.services.LinphoneService;
import sip.SipUtils;
import com.talradex.ui.AddressText;
import com.talradex.worldphone.R;

import account.CallHistoryFragment;
import account.ContactDetailFragment;
import account.DialerFragment;
import account.FavouritesFragment;
import account.SearchContactsFragment;

import contacts.Contact;

import navigation.MainTab;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/** The main screen: the status bar, the account icon, one page per tab and the tab bar. */
public class LinphoneActivity extends AppCompatActivity implements ContactDetailFragment.OnContactNumberClickListener {
    /**
     * Set in onCreate once the service is ready, and cleared only by the same instance in
     * onDestroy, so it is null before the first screen and after the last.
     */
    private static LinphoneActivity instance;

    /** Page order of the tab bar; getSelectedPage returns the index into it. */
    private static final MainTab[] PAGES = {MainTab.FAVOURITES, MainTab.HISTORY, MainTab.CONTACTS, MainTab.DIALER};
    /**
     * Parallel to PAGES: TAB_IDS[i] is the view of PAGES[i], so the two arrays must keep the same
     * order and length.
     */
    private static final int[] TAB_IDS = {R.id.tab_favourites, R.id.tab_history, R.id.tab_contacts, R.id.tab_dialer};

    private StatusFragment statusFragment;
    /**
     * Set by the dialer page through setDialerFragment; this class never clears it.
     */
    private DialerFragment dialerFragment;
    /**
     * Null until the first setCurrentPage; until then getSelectedPage returns -1.
     */
    private MainTab currentTab;
    /** The scroll state the contact lists report; a tab tap while a list still scrolls waits for idle. */
    private int listScrollState;
    /**
     * The tab tapped during a scroll, held until setListScrollState reports idle; a later tap
     * overwrites it, so only the last one opens.
     */
    private MainTab tabAfterScroll;
    /**
     * Keeps showIncomingCall from starting the dialog twice; it is reset only through
     * clearIncomingFlag.
     */
    private boolean incomingShown;

    public static LinphoneActivity getInstance() {
        return instance;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    public StatusFragment getStatusFragment() {
        return statusFragment;
    }

    public void setStatusFragment(StatusFragment statusFragment) {
        this.statusFragment = statusFragment;
    }

    public void setDialerFragment(DialerFragment dialerFragment) {
        this.dialerFragment = dialerFragment;
    }

    /** Shows the dialer page again, as it is, while calls are running. */
    public void refreshDialer() {
        // A new dialer is built only when another page is current; when the dialer is current
        // nothing is replaced.
        if (currentTab != MainTab.DIALER) {
            showPage(MainTab.DIALER, null);
        }
    }

    /** Marks the tab of the page now shown; the pages call it from onResume. */
    public void setCurrentPage(MainTab tab) {
        currentTab = tab;
        // Selects exactly one tab view, or none when the tab isn't in PAGES.
        for (int i = 0; i < PAGES.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(PAGES[i] == tab);
        }
    }

    public int getSelectedPage() {
        for (int i = 0; i < PAGES.length; i++) {
            if (PAGES[i] == currentTab) {
                return i;
            }
        }
        return -1;
    }

    public void setListScrollState(int scrollState) {
        listScrollState = scrollState;
        // Idle releases a deferred tap. The field is cleared before showPage, so a call back into
        // this method during the page swap finds nothing pending.
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE && tabAfterScroll != null) {
            MainTab tab = tabAfterScroll;
            tabAfterScroll = null;
            showPage(tab, null);
        }
    }

    private void onTabClicked(MainTab tab) {
        // Any non-idle state, dragging or settling, defers the switch instead of replacing the
        // page mid-scroll.
        if (listScrollState != RecyclerView.SCROLL_STATE_IDLE) {
            tabAfterScroll = tab;
            return;
        }
        showPage(tab, null);
    }

    /** Replaces the page in the container. */
    private Fragment showPage(MainTab tab, Bundle dialerArguments) {
        Fragment page;
        if (tab == MainTab.DIALER) {
            // dialerArguments is null for plain tab switches and carries the call extras built in
            // placeCall.
            page = DialerFragment.newInstance(dialerArguments);
        } else if (tab == MainTab.FAVOURITES) {
            page = new FavouritesFragment();
        } else if (tab == MainTab.HISTORY) {
            page = new CallHistoryFragment();
            // The history rows are filled only once the host asks for details.
            ((CallHistoryFragment) page).refreshList(true);
        } else {
            // CONTACTS, and any tab not matched above, gets the contacts search page.
            page = new SearchContactsFragment();
        }
        // The tab is marked first: a page resuming inside the commit (the dialer during a call) then
        // finds itself shown and commits nothing more.
        setCurrentPage(tab);
        // commitNow rather than commit, so the page is already added when showPage returns;
        // searchContacts calls into the returned page right away.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).commitNow();
        return page;
    }

    /**
     * Opens the dialer with the number and name in the field and places the call, as the dialer's
     * own call button would.
     */
    public void placeCall(String number, String displayName, Uri photo) {
        Bundle extras = new Bundle();
        extras.putString("SipUri", number);
        extras.putString("DisplayName", displayName);
        if (photo != null) {
            extras.putString("PhotoUri", photo.toString());
        }
        // The dialer is rebuilt even when already shown, so it always carries this number and
        // name.
        showPage(MainTab.DIALER, extras);
        // The call goes through a throwaway AddressText holding the number and name; it is never
        // added to the layout.
        AddressText address = new AddressText(this, null);
        address.setText(number);
        address.setDisplayedName(displayName);
        LinphoneManager.getInstance().newOutgoingCall(address);
    }

    /** Opens the system's new-contact form, filled with what is given. */
    public void addContact(String displayName, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        // Null values are left out, so those fields of the form open blank.
        if (displayName != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
        }
        if (number != null) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        }
        startActivity(intent);
    }

    /** Lets the user add the number to a new or an existing contact. */
    public void editContact(String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startActivity(intent);
    }

    /** Opens the contact in the system's contact editor. */
    public void openContactDetails(Contact contact) {
        // The contact id is a string holding the numeric row id; a non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.getId())));
        startActivity(intent);
    }

    /** Opens the contacts page with the query in its search field. */
    public void searchContacts(String query) {
        ((SearchContactsFragment) showPage(MainTab.CONTACTS, null)).searchFor(query);
    }

    /**
     * The call argument is not used; both variants open the in-call screen, which shows the
     * engine's current call.
     */
    public void openAudioCall(LinphoneCall call) {
        startInCallActivity(false);
    }

    public void openVideoCall(LinphoneCall call) {
        startInCallActivity(true);
    }

    private void startInCallActivity(boolean videoEnabled) {
        Intent intent = new Intent(this, InCallActivity.class);
        intent.putExtra("VideoEnabled", videoEnabled);
        startActivity(intent);
    }

    /** Brings up the incoming-call dialog for a ringing call, once until clearIncomingFlag. */
    public void showIncomingCall() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // Returns quietly when the dialog is already up or the engine is gone; one dialog is
        // opened for the first ringing call found.
        if (incomingShown || lc == null) {
            return;
        }
        for (LinphoneCall call : SipUtils.getCalls(lc)) {
            if (call.getState() == LinphoneCall.State.IncomingReceived) {
                // Set before startActivity, so another state event arriving while the dialog opens
                // is ignored.
                incomingShown = true;
                startActivity(new Intent(this, IncomingCallDialogActivity.class));
                return;
            }
        }
    }

    public void clearIncomingFlag() {
        incomingShown = false;
    }

    public void setInForeground(boolean inForeground) {
        // The app-wide flag is the inverse: onResume marks the app in front and onPause marks it
        // in the background.
        WorldPhone.getInstance().setInBackground(!inForeground);
    }

    /** Passes a registration change to the status bar and the dialer's call button. */
    public void updateRegistrationUi(LinphoneCore.RegistrationState state) {
        if (statusFragment != null) {
            statusFragment.onRegistrationChanged(state);
        }
        if (dialerFragment != null) {
            // The dialer update is posted with runOnUiThread, so an event from another thread
            // reaches it on the main thread; the status bar is called directly on the calling
            // thread.
            runOnUiThread(() -> dialerFragment.onRegistrationStateChanged(state));
        }
    }

    /** Shows the current registration state and credit again. */
    public void refreshLoginMessageOnUi() {
        // Before the service is ready there is no state to show, so nothing is updated.
        if (LinphoneService.isReady()) {
            updateRegistrationUi(LinphoneService.getInstance().getRegistrationState());
        }
    }

    /** The icon names the active account; tapping it switches between Personal and Business. */
    public void updateAccountIcon() {
        TextView accountIcon = findViewById(R.id.account_icon);
        boolean business = WorldPhone.getInstance().getActiveAccount().getAccountType() == Consts.AccountType.Business;
        accountIcon.setText(business ? R.string.account_business : R.string.account_personal);
        accountIcon.setBackgroundResource(business ? R.drawable.account_business : R.drawable.account_personal);
    }

    private void switchAccount(View view) {
        Consts.AccountType active = WorldPhone.getInstance().getActiveAccount().getAccountType();
        // Flips to the other type; the icon is redrawn by updateAccountIcon in onResume, not here.
        WorldPhone.getInstance().switchAccount(active == Consts.AccountType.Business ? Consts.AccountType.Personal : Consts.AccountType.Business);
    }

    /**
     * The notifications' extras: messages and voicemails open their lists; the marketing opt-out
     * is stored and its notification (id 0) closed.
     */
    private void handleIntentExtras(Intent intent) {
        // Only the first true flag in this order is acted on: messages win over voicemails, which
        // win over the opt-out.
        if (intent.getBooleanExtra("showMessages", false)) {
            startActivity(new Intent(this, MessageListActivity.class));
        } else if (intent.getBooleanExtra("showVoicemails", false)) {
            startActivity(new Intent(this, VoiceMailActivity.class));
        } else if (intent.getBooleanExtra("disableMarketingSpam", false)) {
            WorldPhone.getInstance().getPreferences().putBoolean("disableMarketingSpam", true, SecurePreferences.CommitMode.Apply);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
        }
        // Each extra is acted on once, not again when the activity is recreated.
        intent.removeExtra("showMessages");
        intent.removeExtra("showVoicemails");
        intent.removeExtra("disableMarketingSpam");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LinphoneService.isReady()) {
            // Opened with the app closed (a deep link): the launcher starts the service and then
            // opens this screen again with the intent's data.
            startActivity(new Intent(getIntent()).setClass(this, LinphoneLauncherActivity.class));
            finish();
            return;
        }
        instance = this;
        setContentView(R.layout.main);
        for (int i = 0; i < PAGES.length; i++) {
            final MainTab tab = PAGES[i];
            // Each listener captures its own final tab; the loop index can't be captured because
            // it changes.
            findViewById(TAB_IDS[i]).setOnClickListener(v -> onTabClicked(tab));
        }
        findViewById(R.id.account_icon).setOnClickListener(this::switchAccount);
        updateAccountIcon();
        // On recreation the fragment manager restores the status bar and the page itself; adding
        // them again would stack copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.status_container, new StatusFragment()).commitNow();
            showPage(MainTab.DIALER, null);
        }
        handleIntentExtras(getIntent());
        // Contacts' presence: periodic syncs while this screen lives.
        WorldPhone.getInstance().getStatusManager().start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes onResume hand this intent, not the creating one, to the dialer.
        setIntent(intent);
        if (intent.getData() != null) {
            // An intent with data gets a fresh dialer page, to which onResume then hands the link.
            showPage(MainTab.DIALER, null);
        }
        handleIntentExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setInForeground(true);
        // A dial link (tel:, sip:, ...) the activity was opened with goes to the dialer's field;
        // handleDialIntent clears the data, so it is offered once.
        if (dialerFragment != null) {
            dialerFragment.handleDialIntent(getIntent());
        }
        updateAccountIcon();
        refreshLoginMessageOnUi();
        // Fetches the credit; its reply shows in the status bar (updateRegistrationUi).
        WorldPhone.getInstance().getAccountModel().refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setInForeground(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the instance still registered stops the presence syncs, so destroying an old screen
        // after a new one exists leaves the new one's syncs running.
        if (instance == this) {
            instance = null;
            WorldPhone.getInstance().getStatusManager().stop();
        }
    }
}
