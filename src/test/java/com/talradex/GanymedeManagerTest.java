/*
 * Tests GanymedeManager against the backend server. Before each test, a number is signed in on the
 * server with zero credit, and each test calls the manager and checks what reached the server or
 * the app's stored state. Sign-in results are read back through a freshly built SipAccount. Log
 * lines, rates and presence complete off the test thread, so they are awaited or run on a thread
 * of their own. Only the presence test creates a LinphoneService, which tearDown destroys.
 */
package com.talradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talradex.helpers.Consts;
import com.talradex.server.Backend;
import com.talradex.server.WorldPhoneServer;
import com.talradex.services.LinphoneService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import app.account.SipAccount;

/** Sign-in configures the SIP account from the server's answer; presence, remote log lines and calling rates. */
@RunWith(RobolectricTestRunner.class)
public class GanymedeManagerTest {
    /**
     * The server's record for the signed-in number, compared with the app's stored SIP settings,
     * logs and registration.
     */
    private WorldPhoneServer.Account account;
    private ServiceController<LinphoneService> service;

    @Before
    public void setUp() throws Exception {
        account = Backend.signIn("+61400000107", 0f);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    @Test
    public void signingInStoresTheSipConfigurationAndMarksTheUserOnline() throws Exception {
        GanymedeManager.getInstance().connectToServer(WorldPhone.getInstance().getActiveAccount());
        // A newly built SipAccount reads the stored settings, so the check covers what
        // connectToServer persisted, not just the active object.
        SipAccount stored = new SipAccount(Consts.AccountType.Personal);
        assertEquals("61400000107", stored.getDigestUser());
        assertEquals(account.sipPassword, stored.getPassword());
        assertTrue(stored.isFullyConfigured());
        assertTrue(account.registered);
    }

    @Test
    public void aTokenTheServerDidNotIssueLeavesTheAccountUnconfigured() {
        SipAccount active = WorldPhone.getInstance().getActiveAccount();
        active.setToken("not-issued");
        // For a token the server did not issue, connectToServer throws, and no configured account
        // is stored.
        assertThrows(Exception.class, () -> GanymedeManager.getInstance().connectToServer(active));
        assertFalse(new SipAccount(Consts.AccountType.Personal).isFullyConfigured());
    }

    @Test
    public void logLinesAndCallingRatesReachTheirPlace() throws Exception {
        GanymedeManager.getInstance().logMsg("hello", "info");
        // Log lines reach the server as level, a colon, then the message, and arrive
        // asynchronously.
        Backend.await(() -> account.logs.contains("info: hello"));
        GanymedeManager.getInstance().downloadCallingRates(true);
        // The rate table is fetched asynchronously; once it lands, +61412345678 is priced at
        // 0.12/min.
        Backend.await(() -> "0.12/min".equals(WorldPhone.getInstance().getAccountModel().lookupTariff("+61412345678").getCostText()));
    }

    @Test
    public void onceRegisteredTheAppSeesARegisteredUserOnlineAndAnUnknownNumberOffline() throws Exception {
        Backend.server().createAccount("505099", "+61400000108", 0f);
        Backend.server().setRegistered("+61400000108", true);
        WorldPhone.getInstance().setGcmToken("fcm-token-107");
        GanymedeManager.getInstance().connectToServer(WorldPhone.getInstance().getActiveAccount());
        // connectToServer starts LinphoneService, and the test builds and creates it from that
        // started intent.
        service = Robolectric.buildService(LinphoneService.class, shadowOf(WorldPhone.getInstance()).getNextStartedService()).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the core iterates every 20 ms
        assertTrue(LinphoneManager.isRegistered());

        Consts.ConnectionStatus[] found = new Consts.ConnectionStatus[2];
        // The lookups run on a thread of their own; the array carries their results back to the
        // test thread after join.
        Thread lookup = new Thread(() -> {
            found[0] = WorldPhone.getInstance().getStatusManager().getStatus("+61400000108");
            found[1] = WorldPhone.getInstance().getStatusManager().getStatus("+61400000199");
        });
        lookup.start();
        lookup.join();
        assertEquals(Consts.ConnectionStatus.Online, found[0]);
        assertEquals(Consts.ConnectionStatus.Offline, found[1]);
    }
}
